/*
 * Maps one row of ct_list_config_field_info through MyBatis-Plus: it ties a field (fieldId) to a
 * list configuration (listConfigInfoId) and holds that column's display, search, sort and format
 * settings. Lombok @Data generates the accessors, and the field initialisers set the defaults a
 * new instance starts with.
 */
package com.bellerex.ct.listconfiginfo.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.listconfiginfo.domain.enums.ListAlignment;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
@TableName("ct_list_config_field_info")
@TableComment("列表配置字段信息")
public class ListConfigFieldInfo {
    /**
     * With ASSIGN_UUID, MyBatis-Plus fills a UUID string into id when a row is inserted without
     * one.
     */
    @TableId(value = "id", type= IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @ApiModelProperty(value = "列表配置信息id")
    private String listConfigInfoId;

    @ApiModelProperty(value = "字段信息id")
    private String fieldId;

    @ApiModelProperty(value = "字段名称")
    private String name;

    @ApiModelProperty(value = "字段描述")
    private String description;

    @ApiModelProperty(value = "是否显示")
    private boolean showType;

    @ApiModelProperty(value = "是否搜索")
    private boolean searchType;

    @ApiModelProperty(value = "是否排序")
    private boolean orderType;

    @ApiModelProperty(value = "初始排序")
    private int initOrder = 0;

    @ApiModelProperty(value = "搜索排序")
    private int searchOrder;

    @ApiModelProperty(value = "列宽")
    private String width;

    /**
     * Alignment is stored as the int ordinal of ListAlignment, so a new column defaults to left.
     */
    @ApiModelProperty(value = "对齐方式")
    private int align = ListAlignment.left.getOrdinal();

    @ApiModelProperty(value = "列表显示字数")
    private String wordCount;

    @ApiModelProperty(value = "是否为日期字段")
    private boolean dateField;

    @ApiModelProperty(value = "日期展示格式")
    private String datePattern;

    /**
     * Holds a ColumnType ordinal and defaults to ENTITY_FIELD, so a column counts as an entity
     * field unless it is set to a custom field.
     */
    @ApiModelProperty(value = "字段类型,实体里面的字段或自定义字段")
    private int columnType = ColumnType.ENTITY_FIELD.getOrdinal();

    @ApiModelProperty(value = "自定义字段的显示字段")
    private String customFieldFullName;

    /**
     * Defaults to true, so each new column belongs to the list's own table until it is set
     * otherwise.
     */
    @ApiModelProperty(value = "是否是本表字段")
    private boolean thisTableField = true;

    private List<FieldInfo> fields;

}
