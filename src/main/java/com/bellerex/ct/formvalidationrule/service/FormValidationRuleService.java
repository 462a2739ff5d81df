/*
 * Reads and removes validation rules by the form configuration they belong to, through SQL run by
 * the inherited BaseService helpers.
 */
package com.bellerex.ct.formvalidationrule.service;

import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.ct.formvalidationrule.mapper.FormValidationRuleMapper;
import com.bellerex.mybatis.ty.service.BaseService;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单验证规则服务层
 */
@Service
public class FormValidationRuleService extends BaseService<FormValidationRuleMapper, FormValidationRule> {

    @Transactional(readOnly = true)
    public List<FormValidationRule> findByFormConfigInfoId(String formConfigInfoId) {
        // No ORDER BY and no filter on actived, so every rule of the configuration comes back in
        // whatever order the database returns.
        return findBySql2Entity("select * from ct_form_validation_rule where formconfiginfoid=?", formConfigInfoId);
    }

    @Transactional
    public void deleteByFormConfigInfoId(String formConfigInfoId) {
        // A hard delete of every rule of the configuration; when no rule matches, nothing is
        // removed and no error is raised.
        execNoResultSql("delete from ct_form_validation_rule where formconfiginfoid=?", formConfigInfoId);
    }
}
