/*
 * Maps one row of ct_project_info that holds a project path and a Vue project path, keyed by the
 * ip column.
 */
package com.bellerex.ct.projectinfo.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 本机的项目信息，按本机mac地址保存一行
 */
@Data
@TableName("ct_project_info")
@TableComment("项目信息")
public class ProjectInfo {
    /**
     * With IdType.INPUT, MyBatis-Plus generates no key, so ip must be set before an insert.
     */
    @TableId(value = "ip", type = IdType.INPUT)
    @ApiModelProperty(value = "本机标识")
    private String ip;

    @ApiModelProperty(value = "项目路径")
    private String path;

    @ApiModelProperty(value = "Vue项目路径")
    private String vuePath;
}
