/*
 * Manages dynamic reports, each a stored SQL statement with a list of field definitions and an
 * optional link to a data source configuration. It pages through report definitions, loads one
 * report along with its fields and data source, and saves or soft-deletes reports. Saving inserts
 * a new report, or updates an existing one and rewrites all of its fields. It can run a report's
 * SQL to suggest fields from the column names, and it can page the report's result rows. SQL runs
 * either on a separate connection built from the linked data source or on the service's own
 * connection.
 */
package com.bellerex.ct.dynamicreport.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.ct.datasource.domain.DataSourceConfig;
import com.bellerex.ct.datasource.jdbc.SqlExecutor;
import com.bellerex.ct.datasource.service.DataSourceConfigService;
import com.bellerex.ct.dynamicreport.domain.DynamicReport;
import com.bellerex.ct.dynamicreport.domain.ReportField;
import com.bellerex.ct.dynamicreport.mapper.DynamicReportMapper;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service(value="DynamicReportService")
public class DynamicReportService extends BaseService<DynamicReportMapper, DynamicReport> {

	@Autowired
	private ReportFieldService reportFieldService;
	@Autowired
	private DataSourceConfigService dataSourceConfigService;
	
	/**
	 * Passed as the base WHERE condition when listing, so rows with deleted=1 stay out of the
	 * report list.
	 */
	private String notDeletedCondition = " deleted=0 ";
	/**
	 * Fallback ordering handed to rewriteOrderStr together with the caller's order string.
	 */
	private String defaultOrder = " updatetime desc";
	
	@Transactional(readOnly=true)
	public Page pageReports(Page page) {
		// Turns the free-form search condition into a parameterized statement; the count and page
		// queries reuse the same params array.
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, notDeletedCondition);
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		page.total = this.getCountBySql("select count(*) from ct_dynamic_report "+page.searchCondition, params );
		// When the count is zero the page query is skipped and page.data is left unchanged.
		if(page.total>0) {
			//设置默认排序方式
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, defaultOrder);
			page.data = this.pageBySql2Entity("select * from ct_dynamic_report "+page.searchCondition+page.orderCondition, page.page, page.pageSize, params);
		}
		return page;
	}
	
	@Transactional(readOnly=true)
	public DynamicReport getDynamicReport(String id) {
		DynamicReport report = this.getById(id);
		if(report == null) {
			return null;
		}
		//查询子表
		report.setReportFields(this.reportFieldService.findBySql2Entity("select * from ct_report_field where dynamicreportid=?", id));
		//查询数据源
		if(StringUtil.isNotBlank(report.getDataSourceConfigId())) {
			report.setDataSourceConfig(this.dataSourceConfigService.getById(report.getDataSourceConfigId()));
		}else {
			report.setDataSourceConfig(new DataSourceConfig());
		}
		return report;
	}
	
	@Transactional
	public DynamicReport saveReport(DynamicReport report) {
		// A 14-digit yyyyMMddHHmmss string, written only on the update path.
		String datetime = DateUtil.format( "yyyyMMddHHmmss");
		DynamicReport old = null;
		// A blank id is turned into null so that save() assigns a new id, which the field loop
		// then reads through report.getId().
		if(StringUtil.isBlank(report.getId())) {
			report.setId(null);
		}else {
			old = this.getDynamicReport(report.getId());
		}
		List reportFields = report.getReportFields() == null ? new ArrayList() : report.getReportFields();
		DataSourceConfig dsc = report.getDataSourceConfig();
		
		// An id that matches no stored report also takes the insert path, with its id cleared.
		if(old == null ||  StringUtil.isBlank(old.getId()) ) {
			report.setId(null);
			this.save(report);
			Iterator it = reportFields.iterator();
			while(it.hasNext()) {
				ReportField reportField  = (ReportField)it.next();
				reportField.setId(null);
				reportField.setDynamicReportId(report.getId());
				this.reportFieldService.save(reportField);
			}
		}else {
			// Only name, code, SQL, data source id and update time are copied onto the loaded
			// record; other incoming properties are ignored.
			old.setName(report.getName());
			old.setCode(report.getCode());
			old.setSqlStr(report.getSqlStr());
			old.setUpdateTime(datetime);
			old.setDataSourceConfigId(report.getDataSourceConfigId());
			//进行更新操作
			this.updateById(old);
			//删除所有关联字段信息
			this.execNoResultSql(" delete from ct_report_field where dynamicreportid=?",old.getId());
			// The fields are rewritten in full: the old rows were just deleted, and each incoming
			// field is inserted again. Unlike the insert path, this loop keeps each field's own
			// id.
			Iterator it = reportFields.iterator();
			while(it.hasNext()) {
				ReportField reportField  = (ReportField)it.next();
				reportField.setDynamicReportId(old.getId());
				this.reportFieldService.save(reportField);
			}
		}
		// Returns the incoming object, not the loaded record that was actually updated.
		return report;
	}
	
	//逻辑删除：将报表标记为已删除
	@Transactional
	public boolean deleteByIds(String[] ids) {
		// Null or empty input changes nothing, and the method returns true in every case.
		if(ids!=null && ids.length>0) {
			for(String id : ids) {
				this.execNoResultSql(" update ct_dynamic_report set deleted=1 where id=? ", id);
			}
		}
		return true;
	}
	
	@Transactional(readOnly=true)
	public Map parseSqlFields(String sql,String dataSourceId) {
		Map map = new HashMap();
		List reportFields = new ArrayList();
		if(StringUtil.isBlank(sql)) {
			map.put("code", "1");
			map.put("msg", "sql语句为空");
			map.put("data", reportFields);
		}else {
			List fieldMaps = null;
			//如果指定了数据源，则使用该数据源执行，否则使用默认数据源
			if(StringUtil.isNotBlank(dataSourceId)){
				DataSourceConfig dsc = dataSourceConfigService.getById(dataSourceId);
				if(dsc != null){
					// A new connection is opened for each call and closed in the finally block,
					// even if the query throws.
					SqlExecutor executor = new SqlExecutor(dsc.getDriverClass(), dsc.getDbUrl(), dsc.getDbUser(), dsc.getDbPass());
					try {
						fieldMaps = executor.queryMaps(sql);
					} finally {
						//执行完毕后，需要close
						executor.close();
					}
				}else{
					map.put("code", "3");
					map.put("msg", "数据源信息错误，无法获取到数据源信息");
					map.put("data", reportFields);
					return map;
				}
			}else{
				fieldMaps = this.findBySql2Map(sql);
			}
			//不为空的话，进行字段解析
			if(CollectionUtils.isEmpty(fieldMaps)) {
				map.put("code", "2");
				map.put("msg", "此SQL语句查询后无数据，无法解析字段");
				map.put("data", reportFields);
			}else {
				Map firstRow = (Map) fieldMaps.get(0);
				Set<String> fieldNames = firstRow.keySet();
				Iterator<String> names = fieldNames.iterator();
				while(names.hasNext()) {
					String name = names.next();
					ReportField reportField = new ReportField();
					reportField.setName(name);
					reportField.setShowName(name);
					reportField.setOnShow(true);
					reportField.setOnSearch(false);
					reportFields.add(reportField);
				}
				map.put("code", "0");
				map.put("msg", "解析SQL成功");
				map.put("data", reportFields);
			}
		}
		return map;
	}
	
	@Transactional(readOnly=true)
	public Page pageReportData(String id, Page page) {
		DynamicReport report = this.getDynamicReport(id);
		DataSourceConfig dataSource = report.getDataSourceConfig();
		// An empty base condition means only the caller's filters apply to the report data.
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,"");
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		// The external connection is used only when the report has a data source id; otherwise the
		// service's own connection runs the SQL.
		if(dataSource != null && StringUtil.isNotBlank(report.getDataSourceConfigId())) {
			SqlExecutor executor = new SqlExecutor(dataSource.getDriverClass(), dataSource.getDbUrl(), dataSource.getDbUser(), dataSource.getDbPass());
			try {
				// The report SQL is wrapped as the derived table mbap_ct_dr, so search conditions
				// and ordering apply to its output columns.
				page.total = executor.getCountBySql("select count(1) from ("+report.getSqlStr()+" ) mbap_ct_dr "+page.searchCondition,params);
				if(page.total>0){
					//设置默认排序方式
					page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, "");
					page.data = executor.pageBySql2Map("select * from ( "+report.getSqlStr()+" ) mbap_ct_dr "+page.searchCondition+page.orderCondition,page.page, page.pageSize, params);
				}
			} finally {
				executor.close();
			}
		}else {
			page.total = this.getCountBySql("select count(1) from ("+report.getSqlStr()+" ) mbap_ct_dr "+page.searchCondition,params);
			if(page.total>0){
				//设置默认排序方式
				page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, "");
				page.data = this.pageBySql2Map("select * from ( "+report.getSqlStr()+" ) mbap_ct_dr "+page.searchCondition+page.orderCondition,page.page, page.pageSize, params);
			}
		}
		return page;
	}
}
