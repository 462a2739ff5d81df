/*
 * Persistent record of one validation rule for a form field, stored in ct_form_validation_rule. It
 * is tied to its form configuration by formConfigInfoId and also carries the entity and field ids.
 * It holds the rule as text in two forms, content and vuecontent, plus an enabled flag.
 */
package com.bellerex.ct.formvalidationrule.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 表单字段的验证规则，按formConfigInfoId归属表单配置
 */
@Data
@TableName("ct_form_validation_rule")
@TableComment("表单验证规则")
public class FormValidationRule {
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    @ApiModelProperty(value = "主键")
    private String id;

    /**
     * Key for FormValidationRuleService, which finds and deletes rules by this value.
     */
    @ApiModelProperty(value = "表单配置信息id")
    private String formConfigInfoId;

    @ApiModelProperty(value = "实体id")
    private String buildEntityId;

    @ApiModelProperty(value = "字段信息id")
    private String fieldInfoId;

    @ApiModelProperty(value = "规则内容")
    private String content;

    /**
     * A second form of the rule kept beside content. The two are stored independently and neither
     * is derived from the other here.
     */
    @ApiModelProperty(value = "Vue规则内容")
    private String vuecontent;

    /**
     * Plain flag column; the service lookups return rules whether or not they are enabled.
     */
    @ApiModelProperty(value = "是否启用")
    private boolean actived;
}
