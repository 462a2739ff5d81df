/*
 * Maps one row of the ct_dynamic_report table through MyBatis-Plus, holding a report's SQL text,
 * the id of its data source config, a logical-deletion flag and insert/update time strings. Two
 * non-column fields carry the report's field definitions and its data source config alongside the
 * row.
 */
package com.bellerex.ct.dynamicreport.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.ct.datasource.domain.DataSourceConfig;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.util.date.DateUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 动态报表管理
 */
@TableName(value = "ct_dynamic_report")
@ToString
@EqualsAndHashCode
@Data
@TableComment("动态报表管理")
public class DynamicReport {
    /**
     * MyBatis-Plus fills this with a UUID string on insert when the id is still null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @Schema(description = "主键")
    private String id;

    @TableField(value = "name")
    @Schema(description = "报表名称")
    private String name;

    @TableField(value = "code")
    @Schema(description = "报表编码")
    private String code;

    @TableField(value = "sqlstr")
    @Schema(description = "SQL语句")
    private String sqlStr;

    @TableField(value = "datasourceconfigid")
    @Schema(description = "数据源配置id")
    private String dataSourceConfigId;

    @TableField(value = "deleted")
    @Schema(description = "逻辑删除：0有效，1删除，2锁定")
    private Integer deleted = 0;

    @TableField(value = "updatetime")
    @Schema(description = "更新时间")
    private String updateTime;

    @TableField(value = "inserttime")
    @Schema(description = "插入时间")
    private String insertTime;


    /**
     * Marked both JPA-transient and exist = false so neither mapper reads or writes it; the
     * ReportField rows it holds link back through their dynamicReportId.
     */
    @Transient
    @TableField(exist = false)
    private List<ReportField> reportFields;

    @Transient
    @TableField(exist = false)
    private DataSourceConfig dataSourceConfig;

    /**
     * Both timestamps take one DateUtil string, so a newly built record starts with equal insert
     * and update times.
     */
    public DynamicReport() {
        String time = DateUtil.format("yyyyMMddHHmmss");
        this.insertTime = time;
        this.updateTime = time;
        this.deleted = 0;
    }
}
