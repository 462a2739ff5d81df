/*
 * Maps one row of ct_report_field through MyBatis-Plus: a column of a dynamic report, with its
 * display name, a link, and flags for showing it and searching on it.
 */
package com.bellerex.ct.dynamicreport.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 报表字段管理
 */
@TableName(value = "ct_report_field")
@ToString
@EqualsAndHashCode
@Data
@TableComment("报表字段管理")
public class ReportField {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @Schema(description = "主键")
    private String id;

    /**
     * Points at DynamicReport.id; DynamicReport keeps these rows in its non-persisted reportFields
     * list.
     */
    @TableField(value = "dynamicreportid")
    @Schema(description = "动态报表id")
    private String dynamicReportId;

    @TableField(value = "name")
    @Schema(description = "字段名称")
    private String name;

    @TableField(value = "showname")
    @Schema(description = "字段显示名称")
    private String showName;

    @TableField(value = "href")
    @Schema(description = "字段href")
    private String href;

    /**
     * Primitive booleans, so a field built without setting them is neither shown nor searchable.
     */
    @TableField(value = "onshow")
    @Schema(description = "是否显示")
    private boolean onShow;

    @TableField(value = "onsearch")
    @Schema(description = "是否查询")
    private boolean onSearch;
}
