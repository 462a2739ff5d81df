package com.dvp.scan;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.gitee.sunchenbin.mybatis.actable.annotation.Foreign;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * A table class in a package the start-up scan reads by default (com.dvp), with a relation field; the
 * tools' dictItems answers its rows.
 */
@Data
@TableName("dvp_scan_note")
@TableComment("扫描测试")
public class ScanNote {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @TableField("title")
    @ApiModelProperty(value = "标题")
    private String title;

    @TableField("dictid")
    @Foreign(table = "sys_dict", column = "code", entityPath = "com.bellerex.pp.core.dict.domain.Dict")
    @ApiModelProperty(value = "字典")
    private String dictId;

    @TableField("chuangjr")
    @ApiModelProperty(value = "创建人")
    private String chuangJR;

    @TableField("deleted")
    @ApiModelProperty(value = "逻辑删除")
    private Integer deleted;
}
