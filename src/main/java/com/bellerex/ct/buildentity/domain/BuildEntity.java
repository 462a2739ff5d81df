/*
 * Persistent record of one entity definition in ct_build_entity. Its fields live in FieldInfo rows
 * linked by buildEntityId and travel with it in fieldInfoList only when a request or response
 * carries them. The boolean flags mark optional parts of the entity, such as audit columns,
 * logical delete and uploads.
 */
package com.bellerex.ct.buildentity.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * 实体定义：一个业务实体对应一张表，其字段保存在ct_field_info中
 */
@Data
@TableName("ct_build_entity")
@TableComment("实体定义信息")
public class BuildEntity {
    /**
     * With ASSIGN_UUID, MyBatis-Plus fills this id with a generated UUID string on insert when it
     * is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @ApiModelProperty(value = "包名")
    private String packageName;

    @ApiModelProperty(value = "类名")
    private String className;

    @ApiModelProperty(value = "类描述")
    private String classDesc;

    @ApiModelProperty(value = "表名")
    private String tableName;

    /**
     * 0: 字符串主键（UUID），1: 自增主键
     */
    @ApiModelProperty(value = "主键策略")
    private int idPloy;

    @ApiModelProperty(value = "是否有创建审计字段")
    private boolean hasAuditCreate;

    @ApiModelProperty(value = "是否有修改审计字段")
    private boolean hasAuditModify;

    @ApiModelProperty(value = "是否逻辑删除")
    private boolean hasDeleted;

    @ApiModelProperty(value = "是否有附件")
    private boolean hasUpload;

    /**
     * Read by findActivedBySearch to select enabled entities, and set through updateActived.
     */
    @ApiModelProperty(value = "是否启用")
    private boolean actived;

    /**
     * Logical delete marker kept as an int column, separate from hasDeleted, which describes the
     * entity being defined.
     */
    @ApiModelProperty(value = "逻辑删除")
    private int deleted;

    /**
     * The creation time is stored as text, not as a date type.
     */
    @ApiModelProperty(value = "创建时间")
    private String createTime;

    /**
     * Marked as not a column, so MyBatis-Plus never reads or writes it; the field list must be
     * loaded and saved separately.
     */
    @TableField(exist = false)
    private List<FieldInfo> fieldInfoList;
}
