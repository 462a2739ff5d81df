/*
 * REST endpoints under rest/field/ForeignKey that read and save the foreign-key settings of an
 * entity's fields, where the path id names the entity. Each handler delegates to
 * FieldForeignKeyService and wraps the outcome in R. Any exception is logged with a message and
 * answered with R.ERROR() instead of being propagated.
 */
package com.bellerex.ct.fieldinfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.service.FieldForeignKeyService;
import com.bellerex.util.view.R;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实体对应外键相关操作
 */
@RestController
@RequestMapping({"rest/field/ForeignKey"})
public class FieldForeignKeyRESTController {
    @Autowired
    private FieldForeignKeyService keyService;

    /**
     * 获取实体中字段的外键等设置信息
     *
     * @param id 实体id
     * @return
     */
    @GetMapping(value = "{id}")
    public R get(@PathVariable("id") String id) {
        try {
            // Wraps whatever findByBuildEntityId returns for the entity id as the success payload.
            return R.SUCCESS(keyService.findByBuildEntityId(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据实体id，查询这个实体对应的外键配置出错", e);
            return R.ERROR();
        }
    }

    /**
     * 保存实体中的字段的外键设置信息
     *
     * @param id
     * @param forms
     * @return
     */
    @PostMapping(value = "{id}")
    public R post(@PathVariable("id") String id, @RequestBody List<FieldInfo> forms) {
        try {
            // The request body is the entity's field list carrying the key settings, saved under
            // the path id. A successful save returns a result with no data.
            keyService.saveRelations(id, forms);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存外键设置出错", e);
            return R.ERROR();
        }
    }

}
