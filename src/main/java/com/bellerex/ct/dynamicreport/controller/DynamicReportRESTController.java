/*
 * Exposes the REST endpoints for dynamic reports under rest/dynamicreport. A report is built from
 * an SQL statement and can run against a configured data source. The endpoints cover listing,
 * reading, saving and deleting reports, analysing an SQL statement into its result fields, and
 * fetching paged report data. Each handler delegates to DynamicReportService, returns R.SUCCESS on
 * success, and logs and returns R.ERROR() on any exception.
 */
package com.bellerex.ct.dynamicreport.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.dynamicreport.domain.DynamicReport;
import com.bellerex.ct.dynamicreport.service.DynamicReportService;
import com.bellerex.util.view.Page;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 动态报表相关
 */
@RestController
@RequestMapping({"rest/dynamicreport"})
public class DynamicReportRESTController {
    // The only collaborator; every handler is a thin wrapper around one of its methods.
    @Autowired
    private DynamicReportService dynamicReportService;

    /**
     * 分页查询动态报表列表
     *
     * @param page 分页及查询条件
     * @return
     */
    @GetMapping
    public R get(Page page) {
        // Handles a GET on the bare path. The get(String) overload handles GET on
        // rest/dynamicreport/{id}, so the two never clash.
        try {
            return R.SUCCESS(dynamicReportService.get(page));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("分页查询动态报表列表出错", e);
            return R.ERROR();
        }
    }

    /**
     * 获取动态报表详细信息，包括字段信息和数据源信息
     *
     * @param id 报表id
     * @return
     */
    @GetMapping(value = "{id}")
    public R get(@PathVariable("id") String id) {
        try {
            return R.SUCCESS(dynamicReportService.get(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取动态报表详细信息出错", e);
            return R.ERROR();
        }
    }

    /**
     * 保存动态报表（新增，或更新并替换其字段）
     *
     * @param report 报表及其字段
     * @return
     */
    @PostMapping
    public R post(@RequestBody DynamicReport report) {
        try {
            // One endpoint serves both create and update, and the service chooses between them
            // from the report it receives.
            return R.SUCCESS(dynamicReportService.post(report));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存动态报表出错", e);
            return R.ERROR();
        }
    }

    /**
     * 删除动态报表（逻辑删除）
     *
     * @param ids 报表id
     * @return
     */
    @DeleteMapping
    public R delete(@RequestParam("ids") String[] ids) {
        try {
            // Same ids binding as other batch deletes: repeated parameters or one comma-separated
            // value.
            return R.SUCCESS(dynamicReportService.delete(ids));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除动态报表出错", e);
            return R.ERROR();
        }
    }

    /**
     * 分析sql，获取字段列表
     *
     * @param sqlStr             sql语句
     * @param dataSourceConfigId 数据源配置id，为空时使用默认数据源
     * @return
     */
    @PostMapping(value = "analysisSql")
    public R analysisSql(@RequestParam(value = "sqlStr", required = false) String sqlStr,
                         @RequestParam(value = "dataSourceConfigId", required = false) String dataSourceConfigId) {
        try {
            // Both parameters are optional and reach the service as null when absent. A null
            // dataSourceConfigId selects the default data source, as the method comment states.
            return R.SUCCESS(dynamicReportService.analysisSql(sqlStr, dataSourceConfigId));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("分析sql获取字段列表出错", e);
            return R.ERROR();
        }
    }

    /**
     * 分页获取动态报表sql语句的数据
     *
     * @param id   报表id
     * @param page 分页及查询条件
     * @return
     */
    @GetMapping(value = "getData/{id}")
    public R getData(@PathVariable("id") String id, Page page) {
        try {
            // The report id comes from the path and the paging and filter values from query
            // parameters bound into Page.
            return R.SUCCESS(dynamicReportService.getData(id, page));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("分页获取动态报表数据出错", e);
            return R.ERROR();
        }
    }
}
