/*
 * Exposes the REST endpoints for form configuration under rest/form/config. One form configuration
 * row belongs to each field of a list configuration and controls whether that field appears on the
 * add, update and detail forms. The endpoints read the configurations of a list configuration with
 * their validation rules, change one setting, save a validation rule, reorder the rows and list
 * the form control types. Each handler delegates to FormConfigInfoService and logs and returns
 * R.ERROR() on any exception.
 */
package com.bellerex.ct.formconfiginfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.common.domain.Common;
import com.bellerex.ct.formconfiginfo.service.FormConfigInfoService;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单配置相关
 */
@RestController
@RequestMapping({"rest/form/config"})
public class FormConfigInfoRESTController {
    // The only collaborator; all reading and writing of form configurations happens there.
    @Autowired
    private FormConfigInfoService formConfigInfoService;

    /**
     * 获取列表配置下的表单配置及其校验规则，实体新加的字段同时生成表单配置
     *
     * @param buildEntityId    实体id
     * @param listConfigInfoId 列表配置id
     * @return
     */
    @GetMapping(value = "getFormConfigInfoList")
    public R getFormConfigInfoList(@RequestParam("buildEntityId") String buildEntityId,
                                   @RequestParam("listConfigInfoId") String listConfigInfoId) {
        try {
            // Not a pure read: the method comment states that configurations are also created for
            // fields added to the entity since the last call.
            return R.SUCCESS(formConfigInfoService.getFormConfigInfoList(buildEntityId, listConfigInfoId));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取列表配置对应的表单配置出错", e);
            return R.ERROR();
        }
    }

    /**
     * 修改表单配置中一个字段的设置
     *
     * @param id     表单配置id
     * @param common configName 设置名称，value 设置的值
     * @return
     */
    @PutMapping(value = "updateFormConfigField/{id}")
    public R updateFormConfigField(@PathVariable("id") String id, @RequestBody Common common) {
        // Only configName and value are read from the Common body; the other fields of Common are
        // ignored by this endpoint.
        try {
            // The setting name is passed as free text, so which names the service accepts is
            // decided there.
            formConfigInfoService.updateFormConfigField(id, common.getConfigName(), common.getValue());
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("修改表单配置字段设置出错", e);
            return R.ERROR();
        }
    }

    /**
     * 保存表单配置的校验规则
     *
     * @param id   表单配置id
     * @param rule 校验规则
     * @return
     */
    @PostMapping(value = "saveValidationRule/{id}")
    public R saveValidationRule(@PathVariable("id") String id, @RequestBody FormValidationRule rule) {
        // The target configuration id comes from the path and is passed apart from the rule body.
        try {
            formConfigInfoService.saveValidationRule(id, rule);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存表单校验规则出错", e);
            return R.ERROR();
        }
    }

    /**
     * 按给定的表单配置id顺序修改排序
     *
     * @param ids 逗号分隔的表单配置id
     * @return
     */
    @PutMapping(value = "updateInitOrder")
    public R updateInitOrder(@RequestParam("ids") String ids) {
        // ids is bound as one raw string, not an array, so any splitting is left to the service.
        // The order of the ids is the new order.
        try {
            formConfigInfoService.updateInitOrder(ids);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("修改表单配置排序出错", e);
            return R.ERROR();
        }
    }

    /**
     * 获取表单控件类型
     *
     * @return
     */
    @GetMapping(value = "getFormFieldTypes")
    public R getFormFieldTypes() {
        try {
            // No input is needed; the values come from the service.
            return R.SUCCESS(formConfigInfoService.getFormFieldTypes());
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取表单控件类型出错", e);
            return R.ERROR();
        }
    }
}
