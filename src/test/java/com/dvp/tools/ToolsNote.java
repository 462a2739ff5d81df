package com.dvp.tools;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * A table class the start-up scan registers (package com.dvp), whose rows the tools' dictItems answers.
 */
@Data
@TableName("dvp_tools_note")
@TableComment("字典项测试")
public class ToolsNote {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @TableField("name")
    @ApiModelProperty(value = "名称")
    private String name;

    @TableField("deleted")
    @ApiModelProperty(value = "逻辑删除")
    private Integer deleted;
}
