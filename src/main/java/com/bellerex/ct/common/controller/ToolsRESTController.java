/*
 * Exposes helper REST endpoints under rest/tools for the code tool's front end: reading dictionary
 * items, turning Chinese text into property, class and table names, and checking whether a table
 * exists. Each handler delegates to ToolsService and wraps the result in R.SUCCESS. Any exception
 * is logged through LoggerBox.EXCEPTION_LOGGER and returned as R.ERROR() instead of being thrown.
 */
package com.bellerex.ct.common.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.common.domain.Common;
import com.bellerex.ct.common.service.ToolsService;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用工具相关
 */
@RestController
@RequestMapping({"rest/tools"})
public class ToolsRESTController {
    // The only collaborator; all lookups, conversions and database checks happen there.
    @Autowired
    private ToolsService toolsService;

    /**
     * 获取字典项：sys_dict中某编码下的字典项，或已登记实体对应表的数据
     *
     * @param common 表名称tableName，字典编码dictCode
     * @return
     */
    @GetMapping(value = "dictItems")
    public R getDictItems(Common common) {
        try {
            // Common is bound from query parameters, so a caller sends tableName or dictCode as
            // plain request parameters. Which one the service uses is left to the service.
            return R.SUCCESS(toolsService.getDictItems(common));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取字典项出错", e);
            return R.ERROR();
        }
    }

    /**
     * 由汉字获取属性名、类名、表名
     *
     * @param hanzi 汉字
     * @return
     */
    @GetMapping(value = "pinyin")
    public R getPinYin(@RequestParam("hanzi") String hanzi) {
        try {
            // hanzi is required; Spring rejects a request without it before this method runs.
            return R.SUCCESS(toolsService.getPinYin(hanzi));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("由汉字获取拼音名称出错", e);
            return R.ERROR();
        }
    }

    /**
     * 判断表是否在数据库中存在
     *
     * @param tableName 表名称
     * @return
     */
    @GetMapping(value = "tableExist")
    public R tableExist(@RequestParam("tableName") String tableName) {
        try {
            // tableName is required and is passed on unchanged, so its case reaches the service
            // exactly as the client sent it.
            return R.SUCCESS(toolsService.tableExist(tableName));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("查询表是否存在出错", e);
            return R.ERROR();
        }
    }
}
