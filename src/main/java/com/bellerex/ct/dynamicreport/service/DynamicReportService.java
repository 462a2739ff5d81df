/*
 * Manages dynamic report definitions stored in ct_dynamic_report, with their field rows in
 * ct_report_field, and runs each report's stored SQL to return paged results. Listing applies a
 * soft-delete filter and sorts by update time, and fetching one report attaches its fields and
 * data source config. Saving either updates an existing report and replaces its fields, or inserts
 * new rows, and delete only flags rows. analysisSql runs an ad-hoc query and builds default field
 * settings from the first row's column names. getData wraps a report's SQL as a subquery and runs
 * it on a separate connection when a data source id is set, otherwise on the service's own
 * baseDao.
 */
package com.bellerex.ct.dynamicreport.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.ct.datasource.domain.DataSourceConfig;
import com.bellerex.ct.datasource.util.BaseDaoUtil;
import com.bellerex.ct.dynamicreport.domain.DynamicReport;
import com.bellerex.ct.dynamicreport.domain.ReportField;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.MapToEntity;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 报表生成服务
 */
@Service("DynamicReportService")
public class DynamicReportService extends BaseService {
    /**
     * Default WHERE fragment passed to parseWhere2Wrapper, so reports flagged deleted=1 by delete
     * are left out of the list.
     */
    private String initialWhereStr = " deleted=0 ";
    /**
     * Default ORDER BY fragment handed to rewriteOrderStr when listing, so the most recently
     * updated reports come first.
     */
    private String initialOrderStr = " updatetime desc";

    /**
     * 查询动态报表列表
     *
     * @param page
     * @return
     */
    @Transactional(readOnly = true)
    public Page get(Page page) {
        // Merges the caller's search condition with the deleted=0 default into a statement plus
        // positional parameters. The statement replaces page.searchCondition, so the count and the
        // page query use the same filter text and parameters.
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr);
        page.searchCondition = wrapper.getStatement();
        Object[] objects = wrapper.getParams();
        // Counts first, and the page query runs only when the total is positive, so an empty
        // result leaves page.data as the caller passed it.
        page.total = baseDao.getCountBySql("select count(*) from ct_dynamic_report " + page.searchCondition, objects);
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            List<Map<String, Object>> list = baseDao.pageBySql2Map("select * from ct_dynamic_report " + page.searchCondition + page.orderCondition, page.page, page.pageSize, objects);
            page.data = MapToEntity.listMapToEntity(list, DynamicReport.class);
        }
        return page;
    }

    /**
     * 获取详细信息，包括字段信息+数据源信息
     *
     * @param id
     * @return
     */
    @Transactional(readOnly = true)
    public DynamicReport get(String id) {
        // Returns null for an unknown id, and in that case no fields or data source are loaded.
        DynamicReport report = baseDao.get(DynamicReport.class, id);
        if (report == null) {
            return null;
        }
        // Field rows are keyed by dynamicreportid, the same column that post deletes and rewrites.
        report.setReportFields(baseDao.findBySql2Entity(ReportField.class, "select * from ct_report_field where dynamicreportid=?", new Object[]{id}));
        if (StringUtil.isNotBlank(report.getDataSourceConfigId())) {
            report.setDataSourceConfig(baseDao.get(DataSourceConfig.class, report.getDataSourceConfigId()));
        } else {
            // Sets an empty config instead of null when no data source id is stored; getData tells
            // this case apart by checking the blank dataSourceConfigId.
            report.setDataSourceConfig(new DataSourceConfig());
        }
        return report;
    }

    /**
     * 保存动态报表
     *
     * @param report
     */
    @Transactional
    public DynamicReport post(DynamicReport report) {
        // Timestamp as yyyyMMddHHmmss text, written only on the update path.
        String updatetime = DateUtil.format("yyyyMMddHHmmss");
        DynamicReport oldReport = null;
        // Normalises a blank id to null so that the insert branch runs.
        if (StringUtil.isBlank(report.getId())) {
            report.setId(null);
        } else {
            // Loads the stored report through get(String). If no row has this id, oldReport stays
            // null and the report is inserted as a new one.
            oldReport = this.get(report.getId());
        }
        List<ReportField> reportFieldList = report.getReportFields() == null ? new ArrayList<>() : report.getReportFields();
        DataSourceConfig dataSourceConfig = report.getDataSourceConfig();
        if (oldReport != null && StringUtil.isNotBlank(oldReport.getId())) {
            // The update path copies only name, code, sqlStr, dataSourceConfigId and the new
            // update time onto the stored row, so other values on the incoming report are not
            // written.
            oldReport.setName(report.getName());
            oldReport.setCode(report.getCode());
            oldReport.setSqlStr(report.getSqlStr());
            oldReport.setUpdateTime(updatetime);
            oldReport.setDataSourceConfigId(report.getDataSourceConfigId());
            baseDao.update(oldReport);
            // Replaces field rows wholesale: it deletes every old row for this report, then
            // inserts each submitted field under the report id. An empty list leaves the report
            // with no fields.
            baseDao.execNoResultSql(" delete from ct_report_field where dynamicreportid=?", new Object[]{oldReport.getId()});
            for (ReportField field : reportFieldList) {
                field.setDynamicReportId(oldReport.getId());
                field.setId(baseDao.insert(field));
            }
        } else {
            // Clears the id again, which covers a non-blank id that matched no row, so insert
            // assigns a new id that is then stored back.
            report.setId(null);
            report.setId(baseDao.insert(report));
            for (ReportField field : reportFieldList) {
                // Clears each field id so every insert creates a new row linked to the new report.
                field.setId(null);
                field.setDynamicReportId(report.getId());
                field.setId(baseDao.insert(field));
            }
        }
        // Returns the incoming object with ids filled in. On the update path, the copied values
        // were saved through oldReport.
        return report;
    }

    /**
     * 删除报表
     *
     * @param ids
     * @return
     */
    @Transactional
    public boolean delete(String[] ids) {
        // Soft delete sets deleted to 1 for each id, which hides the report from get(Page). Null
        // or empty input changes nothing, and the method still returns true.
        if (ids != null && ids.length > 0) {
            for (String id : ids) {
                baseDao.execNoResultSql(" update ct_dynamic_report set deleted=1 where id=? ", new Object[]{id});
            }
        }
        return true;
    }

    /**
     * 分析sql，获取字段列表
     *
     * @param sqlStr
     * @param dataSourceConfigId
     * @return
     */
    @Transactional(readOnly = true)
    public Map analysisSql(String sqlStr, String dataSourceConfigId) {
        // The returned map uses code "0" for success, "1" for blank SQL, "2" for no rows and "3"
        // for an unknown data source id. Each returned map carries the field list under data, and
        // the list is empty on failure.
        Map map = new HashMap();
        List reportFieldList = new ArrayList();
        if (StringUtil.isBlank(sqlStr)) {
            map.put("code", "1");
            map.put("msg", "sql语句为空");
            map.put("data", reportFieldList);
            return map;
        }
        List<Map<String, Object>> list = null;
        if (StringUtil.isNotBlank(dataSourceConfigId)) {
            DataSourceConfig dataSourceConfig = baseDao.get(DataSourceConfig.class, dataSourceConfigId);
            if (dataSourceConfig != null) {
                // Builds a connection from the stored config for this single query; the finally
                // block closes it even if the query throws.
                BaseDaoUtil baseDaoUtil = new BaseDaoUtil(dataSourceConfig.getDriverClass(), dataSourceConfig.getDbUrl(), dataSourceConfig.getDbUser(), dataSourceConfig.getDbPass());
                try {
                    list = baseDaoUtil.findBySql2Map(sqlStr);
                } finally {
                    baseDaoUtil.closeDataSource();
                }
            } else {
                map.put("code", "3");
                map.put("msg", "数据源信息错误，无法获取到数据源信息");
                map.put("data", reportFieldList);
                return map;
            }
        } else {
            // With no data source id, the query runs on the service's own baseDao.
            list = baseDao.findBySql2Map(sqlStr);
        }
        if (!CollectionUtils.isEmpty(list)) {
            // Field names come only from the keys of the first row, so a query that returns no
            // rows cannot be analysed. For example, a first row {id=1, name=a} yields two fields,
            // id and name, each shown under its own name, visible and not searchable.
            Map<String, Object> fieldMap = list.get(0);
            Set<String> keySet = fieldMap.keySet();
            for (String fieldName : keySet) {
                ReportField reportField = new ReportField();
                reportField.setName(fieldName);
                reportField.setShowName(fieldName);
                reportField.setOnShow(true);
                reportField.setOnSearch(false);
                reportFieldList.add(reportField);
            }
            map.put("code", "0");
            map.put("msg", "解析SQL成功");
            map.put("data", reportFieldList);
        } else {
            map.put("code", "2");
            map.put("msg", "此SQL语句查询后无数据，无法解析字段");
            map.put("data", reportFieldList);
        }
        return map;
    }


    /**
     * 获取指定动态报表id，sql语句的数据，分页
     *
     * @param id
     * @param page
     * @return
     */
    @Transactional(readOnly = true)
    public Page getData(String id, Page page) {
        DynamicReport report = this.get(id);
        DataSourceConfig dataSourceConfig = report.getDataSourceConfig();
        // Passes an empty default condition, so only the caller's filters apply to the report's
        // rows.
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, "");
        page.searchCondition = wrapper.getStatement();
        Object[] objects = wrapper.getParams();
        // 未配置数据源时，get(id)返回的是空的数据源对象，此时使用默认数据源
        if (dataSourceConfig != null && StringUtil.isNotBlank(report.getDataSourceConfigId())) {
            BaseDaoUtil baseDaoUtil = new BaseDaoUtil(dataSourceConfig.getDriverClass(), dataSourceConfig.getDbUrl(), dataSourceConfig.getDbUser(), dataSourceConfig.getDbPass());
            try {
                // Wraps the stored SQL as a subquery aliased mbap_ct_dr, so search and order
                // conditions apply to its output columns. For example, sqlStr "select a from t" is
                // counted as "select count(1) from (select a from t ) mbap_ct_dr " followed by the
                // condition.
                page.total = baseDaoUtil.getCountBySql("select count(1) from (" + report.getSqlStr() + " ) mbap_ct_dr " + page.searchCondition, objects);
                if (page.total>0) {
                    page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, "");
                    page.data = baseDaoUtil.pageBySql2Map("select * from ( " + report.getSqlStr() + " ) mbap_ct_dr " + page.searchCondition + page.orderCondition, page.page, page.pageSize, objects);
                }
            } finally {
                // Closes the external connection even if the count or page query throws.
                baseDaoUtil.closeDataSource();
            }
        } else {
            // Runs the same count-then-page sequence on the default baseDao when no data source id
            // is configured.
            page.total = baseDao.getCountBySql("select count(1) from (" + report.getSqlStr() + " ) mbap_ct_dr " + page.searchCondition, objects);
            if (page.total>0) {
                page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, "");
                page.data = baseDao.pageBySql2Map("select * from ( " + report.getSqlStr() + " ) mbap_ct_dr " + page.searchCondition + page.orderCondition, page.page, page.pageSize, objects);
            }
        }
        return page;
    }
}
