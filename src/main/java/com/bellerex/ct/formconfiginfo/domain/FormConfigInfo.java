/*
 * Persistent record of how one field appears on generated forms, stored in ct_form_config_info. It
 * belongs to a list configuration and links to its entity and field. The last three members are
 * not columns: fieldInfo is filled by FormConfigInfoMapper's nested select, and formValidRules
 * carries the validation rules that belong to the row.
 */
package com.bellerex.ct.formconfiginfo.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * 表单配置：列表配置下每个字段一行，决定新增、修改、详情表单的显示
 */
@Data
@TableName("ct_form_config_info")
@TableComment("表单配置信息")
public class FormConfigInfo {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @ApiModelProperty(value = "列表配置信息id")
    private String listConfigInfoId;

    @ApiModelProperty(value = "实体id")
    private String buildEntityId;

    /**
     * Links to FieldInfo.id. FormConfigInfoMapper uses this column to load fieldInfo.
     */
    @ApiModelProperty(value = "字段信息id")
    private String fieldInfoId;

    @ApiModelProperty(value = "字段名称")
    private String name;

    @ApiModelProperty(value = "字段描述")
    private String description;

    @ApiModelProperty(value = "新增时显示")
    private boolean addShow;

    @ApiModelProperty(value = "修改时显示")
    private boolean updateShow;

    @ApiModelProperty(value = "详情时显示")
    private boolean detailShow;

    /**
     * Sort key for the mapper's query; it is the value that updateInitOrder rewrites.
     */
    @ApiModelProperty(value = "初始排序")
    private int initOrder;

    /**
     * Holds a FormFieldType constant name as text, for example "DatePicker".
     */
    @ApiModelProperty(value = "表单控件类型")
    private String formFieldType;

    /**
     * Grid width kept as text.
     */
    @ApiModelProperty(value = "栅格宽度")
    private String colValue;

    @ApiModelProperty(value = "是否为日期字段")
    private boolean dateField;

    /**
     * Goes with dateField, giving the display format for date fields.
     */
    @ApiModelProperty(value = "日期展示格式")
    private String datePattern;

    /**
     * 0 marks a live row; the mapper query returns only those.
     */
    @ApiModelProperty(value = "逻辑删除")
    private int deleted;

    /**
     * Not a column, so it exists only in requests and responses.
     */
    @ApiModelProperty(value = "是否关联表字段")
    @TableField(exist = false)
    private boolean shFGL;

    /**
     * Filled only by FormConfigInfoMapper.getFormConfigInfoByBuildEntityId; rows loaded through
     * the generic CRUD methods leave it null.
     */
    @TableField(exist = false)
    private FieldInfo fieldInfo;

    /**
     * Not a column; FormValidationRule rows are stored separately and linked by formConfigInfoId.
     */
    @TableField(exist = false)
    private List<FormValidationRule> formValidRules;
}
