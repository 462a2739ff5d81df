package com.bellerex.ct.formvalidationrule.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;

/**
 * Gives MyBatis-Plus generic CRUD access to ct_form_validation_rule and adds no queries of its
 * own.
 */
public interface FormValidationRuleMapper extends BaseMapper<FormValidationRule> {
}
