/*
 * Holds one row of ct_list_config_info: a list configuration tied to a built entity through
 * buildEntityId, with flags for which list buttons appear and whether rows are deleted logically.
 * Lombok @Data supplies the accessors that MyBatis-Plus and JSON binding use. The tests show
 * logicalDel switching the dynamic page delete between setting a row's deleted to 1 and removing
 * the row. This row's own deleted becomes 1 when its entity is deleted.
 */
package com.bellerex.ct.listconfiginfo.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * 业务列表配置：一个实体可有多个列表配置，字段配置与表单配置按listConfigInfoId归属
 */
@Data
@TableName("ct_list_config_info")
@TableComment("列表配置信息")
public class ListConfigInfo {
    /**
     * ASSIGN_UUID lets MyBatis-Plus fill a UUID string on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @ApiModelProperty(value = "实体id")
    private String buildEntityId;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "编码")
    private String code;

    @ApiModelProperty(value = "新增按钮")
    private boolean addBtn;

    @ApiModelProperty(value = "修改按钮")
    private boolean updateBtn;

    @ApiModelProperty(value = "删除按钮")
    private boolean deleteBtn;

    @ApiModelProperty(value = "是否逻辑删除")
    private boolean logicalDel;

    @ApiModelProperty(value = "详情按钮")
    private boolean detailBtn;

    @ApiModelProperty(value = "刷新按钮")
    private boolean refreshBtn;

    @ApiModelProperty(value = "导出Excel按钮")
    private boolean exporeExcelBtn;

    @ApiModelProperty(value = "初始每页条数")
    private String initPageSize;

    @ApiModelProperty(value = "初始查询条件")
    private String initialWhereStr;

    @ApiModelProperty(value = "初始排序")
    private String initialOrderStr;

    @ApiModelProperty(value = "逻辑删除")
    private int deleted;

    @ApiModelProperty(value = "插入时间")
    private String insertTime;

    @ApiModelProperty(value = "更新时间")
    private String updateTime;

    /**
     * These three members are not columns, so they stay null unless code fills them after a read.
     */
    @TableField(exist = false)
    private BuildEntity buildEntity;

    @TableField(exist = false)
    private List<ListConfigFieldInfo> fieldConfigList;

    @TableField(exist = false)
    private List<FormConfigInfo> formConfigList;
}
