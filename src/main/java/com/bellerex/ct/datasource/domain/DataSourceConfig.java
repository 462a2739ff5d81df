/*
 * Maps one row of the ct_data_source_config table through MyBatis-Plus, holding a named database
 * connection's type, JDBC driver class, URL, credentials and enabled flag. The id is assigned as a
 * UUID by MyBatis-Plus on insert, and Lombok's @Data supplies the getters and setters.
 */
package com.bellerex.ct.datasource.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import com.bellerex.util.date.DateUtil;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@TableName("ct_data_source_config")
@TableComment("数据源配置信息")
@Data
public class DataSourceConfig {

    /**
     * 主键
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @Schema(description = "主键")
    private String id;

    /**
     * 数据源名称
     */
    @TableField("name")
    @Schema(description = "数据源名称")
    private String name;

    /**
     * 数据库类型
     */
    @TableField("type")
    @Schema(description = "数据库类型")
    private String type;

    /**
     * Fully qualified JDBC driver class name, stored in column driverclass.
     */
    @TableField("driverclass")
    @Schema(description = "数据库驱动类")
    private String driverClass;

    @TableField("dburl")
    @Schema(description = "数据库对应的url")
    private String dbUrl;

    @TableField("dbuser")
    @Schema(description = "数据库用户名")
    private String dbUser;

    /**
     * Password kept as a plain String in column dbpass.
     */
    @TableField("dbpass")
    @Schema(description = "数据库密码")
    private String dbPass;

    /**
     * 0启用，1或空不启用
     */
    @TableField("onuse")
    @Schema(description = "数据源是否启用---0启用，1或空不启用")
    private String onUse;

    /**
     * Initialised at construction as a yyyyMMddHHmmss string, so a new object already carries its
     * creation time; because it is fixed-width digits, text order matches time order.
     */
    @TableField("updatetime")
    @Schema(description = "更新时间")
    private String updateTime = DateUtil.format("yyyyMMddHHmmss");

    /**
     * Starts with the same construction-time value as updateTime; a row loaded from the table gets
     * the stored column value instead.
     */
    @TableField("inserttime")
    @Schema(description = "插入时间")
    private String insertTime = DateUtil.format("yyyyMMddHHmmss");
}
