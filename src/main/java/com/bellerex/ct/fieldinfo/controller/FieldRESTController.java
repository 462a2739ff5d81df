/*
 * Read-only REST endpoints under rest/field that return field configuration for an entity named by
 * the path id, plus the list of field types. Each handler delegates to one FieldInfoService method
 * and wraps the result in R.SUCCESS. Every handler catches any exception, logs it with a message
 * and returns R.ERROR(), so clients receive a failure result rather than an HTTP error.
 */
package com.bellerex.ct.fieldinfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.fieldinfo.service.FieldInfoService;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 字段配置相关
 */
@RestController
@RequestMapping({"rest/field"})
public class FieldRESTController {
    @Autowired
    private FieldInfoService fieldInfoService;

    /**
     * 获取实体中字段的信息
     *
     * @param id  实体id
     * @return
     */
    @GetMapping(value = "{id}")
    public R get(@PathVariable("id") String id) {
        try {
            // Returns the basic field configuration of the entity; getAll and getUnique below
            // return other views through their own service methods.
            return R.SUCCESS(fieldInfoService.findByBuildEntityId(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据实体id，查询这个实体对应的字段配置出错", e);
            return R.ERROR();
        }
    }

    /**
     * 获取实体中所有的字段的信息，包括外键和外键表名,根据实体id，包括哪些内容根据字段状态
     *
     * @param id  实体id
     * @return
     */
    @GetMapping(value = "getAll/{id}")
    public R getAll(@PathVariable("id") String id) {
        try {
            return R.SUCCESS(fieldInfoService.getAll(id));
        } catch (Exception e) {
            // Uses the same log message as get, so the logged text alone does not tell these
            // handlers apart.
            LoggerBox.EXCEPTION_LOGGER.record("根据实体id，查询这个实体对应的字段配置出错", e);
            return R.ERROR();
        }
    }

    /**
     * 获取实体中所有的字段的信息，包括外键和外键表名,根据实体id，包括哪些是独立唯一字段
     *
     * @param id  实体id
     * @return
     */
    @GetMapping(value = "getUnique/{id}")
    public R getUnique(@PathVariable("id") String id) {
        try {
            // Delegates to getUnique for the entity's field information with its unique-field
            // settings. A failure is logged with the same message as get.
            return R.SUCCESS(fieldInfoService.getUnique(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据实体id，查询这个实体对应的字段配置出错", e);
            return R.ERROR();
        }
    }


    /**
     * 获取字段类型
     *
     * @return
     */
    @GetMapping(value = "type")
    public R getType() {
        try {
            // Takes no entity id and returns the field types from the service.
            return R.SUCCESS(fieldInfoService.getType());
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取字段类型出错", e);
            return R.ERROR();
        }
    }
}
