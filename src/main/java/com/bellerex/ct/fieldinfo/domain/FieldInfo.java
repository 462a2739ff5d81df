/*
 * Persistent record of one field of an entity definition in ct_field_info, tied to its entity by
 * buildEntityId. Besides name, type and length, it can point to a related entity or table, or to a
 * dictionary code, which front-end controls can use to show related values. Rows are soft-deleted
 * through the deleted column rather than removed.
 */
package com.bellerex.ct.fieldinfo.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 实体的字段信息，按buildEntityId归属实体
 */
@Data
@TableName("ct_field_info")
@TableComment("字段信息")
public class FieldInfo {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    /**
     * Holds the owning BuildEntity id. FieldInfoService queries fields by this value.
     */
    @ApiModelProperty(value = "实体id")
    private String buildEntityId;

    @ApiModelProperty(value = "字段名称")
    private String name;

    @ApiModelProperty(value = "字段描述")
    private String description;

    /**
     * For fields read from a live table by GeneratorService, this holds the database type name
     * rather than a Java type name.
     */
    @ApiModelProperty(value = "字段类型")
    private String type;

    /**
     * Kept as text, matching the string lengths in DbTypeMapping.
     */
    @ApiModelProperty(value = "字段长度")
    private String length;

    /**
     * Sort key for every field list returned by FieldInfoService; both of its queries order by it
     * ascending.
     */
    @ApiModelProperty(value = "初始排序")
    private int initOrder;

    @ApiModelProperty(value = "是否审计字段")
    private boolean shfaudit;

    /**
     * 0 marks a live field. findByBuildEntityId returns only rows with 0, while getAll returns all
     * rows.
     */
    @ApiModelProperty(value = "逻辑删除")
    private int deleted;

    @ApiModelProperty(value = "关联实体id")
    private String relaEntityID;

    @ApiModelProperty(value = "关联表名")
    private String relaTableName;

    /**
     * Together with relaTableName and relaTableShowName, names the related table, the key column
     * it is joined on and the column shown to users.
     */
    @ApiModelProperty(value = "关联表主键")
    private String relaTableId;

    @ApiModelProperty(value = "关联表显示字段")
    private String relaTableShowName;

    @ApiModelProperty(value = "关联字典编码")
    private String relaDictCode;
}
