// Stand-in for the platform library com.bellerex.pp.core.dict.domain: the data dictionary entity.
package com.bellerex.pp.core.dict.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@TableName("sys_dict")
@TableComment("数据字典")
public class Dict {

    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    @TableField("code")
    @ApiModelProperty(value = "编码")
    private String code;

    @TableField("name")
    @ApiModelProperty(value = "名称")
    private String name;

    @TableField("parentcode")
    @ApiModelProperty(value = "上级编码")
    private String parentCode;

    @TableField("sort")
    @ApiModelProperty(value = "排序")
    private Integer sort;

    @TableField("deleted")
    @ApiModelProperty(value = "是否删除")
    private Integer deleted;
}
