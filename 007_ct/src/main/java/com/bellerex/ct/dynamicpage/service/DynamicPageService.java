/*
 * Serves generic list, detail, create, update, delete and Excel export for a page described by a
 * ListConfigInfo, whose build entity supplies the table name, an optional entity class and whether
 * rows carry a deleted flag. Each operation first tries to load the entity class from its package
 * and class name. When that works the DAO handles entity objects; otherwise SQL text is built
 * against the table name. Create and update keep only the form configs flagged for adding or
 * editing, copy the matching keys from the submitted JSON, and then link uploaded attachments from
 * request parameters using the new or given id. Listing and export merge the configured initial
 * where and order strings with the page's conditions and select from the FROM clause that
 * StaticPageService builds.
 */
package com.bellerex.ct.dynamicpage.service;

import cn.hutool.poi.excel.ExcelWriter;

import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.core.util.CurrentInfo;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
import com.bellerex.ct.staticpage.service.StaticPageService;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.utils.UploadUtil;
import com.bellerex.util.file.ExcelOperator;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.view.Page;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class DynamicPageService extends BaseService {
	
	@Autowired
	private ListConfigService listConfigService;
	
	@Autowired
	private StaticPageService staticPageService;
	

	/**
	 * 
	 * @param listConfigInfo：前端页面配置信息
	 * @param page：用于封装SearchCondition,OrderCondition,以及向前端传送数据的空page
	 * @return
	 */
	@Transactional(readOnly=true)
	public Page get(ListConfigInfo listConfigInfo, Page page) {
		// 获取listConfigInfo信息中的表名称，初始化的wherestr等的其他信息
		
		String initialWhereStr = listConfigInfo.getInitialWhereStr();
		// 是否拼接deleted
		boolean hasDeleted = listConfigInfo.getBuildEntity().isHasDeleted();
		
		// When the entity has a deleted column, soft-deleted rows are hidden by extending the
		// initial filter, e.g. "status=1" becomes "status=1 and deleted=0 ", and an empty filter
		// becomes " deleted=0 ".
		if (hasDeleted) {
			if (StringUtil.isNotBlank(initialWhereStr)) {
				
				initialWhereStr += " and deleted=0 ";
			} else {
				
				initialWhereStr = " deleted=0 ";
			}
		}
		// The page's search condition and the initial filter are merged into one statement plus
		// bound parameters; searchCondition is overwritten with that statement so the count and
		// the page query below use the same text with the same params.
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(
				page.searchCondition, initialWhereStr,
				new Object[] {});
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		
		
		
		// 获取字段配置信息
		String fieldSql = "select * from ct_list_config_field_info where listconfiginfoid=? order by initOrder asc";
		// Field configs are read in initOrder so StaticPageService receives them in display order
		// when it builds the FROM clause.
		List<ListConfigFieldInfo> listConfigFieldInfoList = baseDao.findBySql2Entity(ListConfigFieldInfo.class, fieldSql,
				new Object[] {listConfigInfo.getId()});
		
		String sqlFrom = staticPageService.getSql(listConfigInfo,listConfigFieldInfoList);
		//用总数去填充数据
		String countSql = "select count(*) from " + sqlFrom + " " + page.searchCondition;
		// The count runs first; when it is zero the row query is skipped and page.data keeps
		// whatever the caller put there.
		page.total = baseDao.getCountBySql(countSql, params);
		
		if (page.total>0) {
			// 获取业务实体
			Class rootClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
			// 将initialOrderStr和排序条件进行在重写一下
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, listConfigInfo.getInitialOrderStr());
			// Rows come back as maps for the requested page number and page size, bound with the
			// same params as the count query.
			List list = baseDao.pageBySql2Map(true, "select *  from " + sqlFrom + " " + page.searchCondition + page.orderCondition, page.page,
							page.pageSize, params);
			
			
			if (rootClass == null) {// 未绑定实体
				page.data = list;
			} else {
				page.data = list;
			}
		}
		
		
		return page;
	}
	
	@Transactional(readOnly=true)
	public Object get(ListConfigInfo listConfigInfo, String id) {
		// 获取完整的类名称
		Class rootClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
		
		
		// With an entity class the DAO loads the object by id; otherwise a plain select on the
		// table returns the first row as a map, or null when no row has that id.
		if (null != rootClass) {
			return baseDao.get(rootClass, id);
		} else {
			
			String sql = "select * from "+listConfigInfo.getBuildEntity().getTableName() + " where id=? ";
			List list = baseDao.findBySql2Map(sql, new Object[] {id});
			return list.isEmpty() ? null : list.get(0);
		}
	}
	
	
	/**
	 * 动态URL增加
	 * @param listConfigInfo
	 * @param object 前台提交的数据Json对象
	 * @return
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	
	@Transactional
	public Object post(ListConfigInfo listConfigInfo, Object object) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		//需要返回给前台的信息Map
		Map data = new HashMap();
		// insertId stays empty unless an insert ran, and the attachment loop below needs it to be
		// non-blank.
		String insertId = "";
		Class rootClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
		List<FormConfigInfo> formConfigList = listConfigInfo.getFormConfigList();
		//包含表单新增字段的集合
		List<FormConfigInfo> addFormConfigList = formConfigList.stream().filter(e -> e.isAddShow()).collect(Collectors.toList());
		// The submitted object is converted to a JSONObject so that values can be looked up by
		// form config name.
		JSONObject json = (JSONObject) JSONObject.toJSON(object);
		// When no field is flagged addShow, neither the insert nor the attachment linking runs and
		// code 2 is returned.
		if(!CollectionUtils.isEmpty(addFormConfigList)) {
			//如果获得了业务实体就是用业务对象去进行新增
			if(null!=rootClass) {
				//通过实体对象的新增操作执行
				Object obj = rootClass.newInstance();
				//将配置了表单新增的字段放入到业务实体对象中
				obj = processFieldConfig(addFormConfigList, obj, json);
				// The value returned by insert is kept as the new row id for linking attachments.
				insertId = baseDao.insert(obj);
				data.put("code", "0");
				data.put("msg", "数据对象保存成功");
			}else {
				//通过SQL去进行业务实现
				Map sqlMap =processInsertSql(addFormConfigList, listConfigInfo.getBuildEntity().getIdPloy(), json);
				Object[] params = null;
				String insertSql = "";
				// Code "0" from processInsertSql means at least one submitted field had a value;
				// code "1" means nothing is inserted and insertId stays empty.
				if("0".equals(sqlMap.get("code").toString())) {
					//代表将所需要的表单提交字段保存成功了
					insertSql = " insert into "+listConfigInfo.getBuildEntity().getTableName()+" "+sqlMap.get("sql").toString();
					List paramsList = (List) sqlMap.get("params");
					params  = new Object[paramsList.size()];
					paramsList.toArray(params);
					baseDao.execNoResultSql(insertSql,params);
					// With idPloy 0 the id is the UUID that processInsertSql placed first in
					// params; with any other strategy the database-generated key is read back with
					// last_insert_id().
					insertId = listConfigInfo.getBuildEntity().getIdPloy() == 0 ? (String) params[0] : baseDao.findBySql("select last_insert_id()").get(0).toString();
					data.put("code", "0");
					data.put("msg", "通过SQL语句保存数据成功");
				}else {
					data.put("code", "1");
					data.put("msg", "没有提交要保存的表单字段信息");
				}
			}
			//通用上传控件的保存——上传控件
			for (FormConfigInfo form : addFormConfigList) {
				// An Upload field sends a comma-separated list of attachment ids in the request
				// parameter named after the field, e.g. "a1,a2" links two attachments to the new
				// row; rootClass is passed as null when no entity class is bound.
				if(form.getFormFieldType().equals("Upload")) {
					String reqValue = null;
					reqValue = CurrentInfo.getRequest().getParameter(form.getName());
					if(StringUtil.isNotBlank(reqValue) && StringUtil.isNotBlank(insertId)) {
						UploadUtil.saveAttachRelation(rootClass,form.getName(), insertId, reqValue.split(","));
					}
				}
			}
		}else {
			//未配置新增字段信息
			data.put("code", "2");
			data.put("msg", "没有配置业务新增的表单字段信息");
		}
		return data;
	}
	
	/**
	 * 根据ID进行修改页面数据
	 * @param listConfigInfo
	 * @param id
	 * @param object
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	@Transactional
	public Object put(ListConfigInfo listConfigInfo,String id, Object object) throws IllegalAccessException, InvocationTargetException{
		JSONObject json = (JSONObject) JSONObject.toJSON(object);
		Map data = new HashMap();
		Class rootClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
		List<FormConfigInfo> formConfigList = listConfigInfo.getFormConfigList();
		//包含表单修改字段的集合
		List<FormConfigInfo> updateFormConfigList = formConfigList.stream().filter(e -> e.isUpdateShow()).collect(Collectors.toList());
		// Follows the same flow as post, but for fields flagged updateShow. In the entity branch
		// the object is loaded by id first, so properties that were not submitted keep their
		// stored values.
		if(!CollectionUtils.isEmpty(updateFormConfigList)) {
			//如果获得了业务实体就是用业务对象去进行修改
			if(null!=rootClass) {
				//通过实体对象的修改操作执行
				Object obj = baseDao.get(rootClass, id);
				//将配置了表单编辑可修改的字段放入到业务实体对象中
				obj = processFieldConfig(updateFormConfigList, obj, json);
				baseDao.update(obj);
				data.put("code", "0");
				data.put("msg", "数据对象更新成功");
			}else {
				//通过SQL去进行业务实现
				Map sqlMap =processUpdateSql(updateFormConfigList, json);
				Object[] params = null;
				String updateSql = "";
				if("0".equals(sqlMap.get("code").toString())) {
					//代表将所需要的表单提交字段保存成功了
					updateSql = " update "+listConfigInfo.getBuildEntity().getTableName()+" set "+sqlMap.get("sql").toString()+" where id=? ";
					List paramsList = (List) sqlMap.get("params");
					// The id is appended after the field values because its placeholder comes
					// after all the set placeholders; two changed fields give three params.
					paramsList.add(id);
					params  = new Object[paramsList.size()];
					paramsList.toArray(params);
					baseDao.execNoResultSql(updateSql,params);
					data.put("code", "0");
					data.put("msg", "通过SQL语句更新数据成功");
				}else {
					data.put("code", "1");
					data.put("msg", "没有提交要更新的表单字段信息");
				}
			}
			
			// Attachment rows are updated for each Upload field that has a non-blank request
			// value, whichever branch ran above.
			for (FormConfigInfo form : updateFormConfigList) {
				if(form.getFormFieldType().equals("Upload")) {
					String reqValue = null;
					reqValue = CurrentInfo.getRequest().getParameter(form.getName());
					if(StringUtil.isNotBlank(reqValue)) {
						UploadUtil.updateAttachmentRow(rootClass,form.getName(), id, reqValue.split(","));
					}
				}
			}
			
		}else {
			//未配置修改字段信息
			data.put("code", "2");
			data.put("msg", "没有配置业务修改的表单字段信息");
		}
		
		return data;
	}
	
	/**
	 * 根据ID集合删除数据
	 * @param listConfigInfo
	 * @param ids
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	@Transactional
	public boolean del(ListConfigInfo listConfigInfo, String[] ids) throws InstantiationException, IllegalAccessException {
		// 获取可能绑定的业务实体
		Class rootClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
		//查询实体对应的表中的附件字段，判断是否需要删除附件
		List<FormConfigInfo> formConfigList = listConfigInfo.getFormConfigList();
		// 返回的受影响的实体数量
		int resultCount = 0;
		//获取实体的实体名
		String className = listConfigInfo.getBuildEntity().getClassName();
		// With a bound entity, physical deletion loads each row and deletes it through the DAO.
		// Logical deletion, in both branches, sets deleted = 1 by SQL. Every branch adds the
		// affected count per id.
		if (null != rootClass) {
			if(!listConfigInfo.isLogicalDel()) {
				for (String id : ids) {
					//执行物理删除，真实的删除其他表的引用，同时删除表信息
					Object obj = baseDao.get(rootClass,id); 
					resultCount += baseDao.delete(obj);
				}
			}else {
				for (String id : ids) {
					// 根据绑定的业务实体 的逻辑删除标志来设置逻辑删除
					resultCount += baseDao.execNoResultSql("update " + listConfigInfo.getBuildEntity().getTableName() + " set deleted = 1 where id = ?", new Object[] {id});
				}
			}
		} else {
			//未绑定业务实体，直接通过SQL删除
			if(!listConfigInfo.isLogicalDel()) {
				for (String id : ids) {
					// 物理删除
					resultCount += baseDao.execNoResultSql("delete from " + listConfigInfo.getBuildEntity().getTableName() + " where id = ?", new Object[] {id});
				}
			}else {
				for (String id : ids) {
					// 逻辑删除
					resultCount += baseDao.execNoResultSql("update " + listConfigInfo.getBuildEntity().getTableName() + " set deleted = 1 where id = ?", new Object[] {id});
				}
			}
		}
		// Attachments are removed only when the affected count equals the number of ids, e.g. 3
		// ids with 2 affected rows returns false and skips the attachment step.
		if (resultCount == ids.length) {
			for (FormConfigInfo form : formConfigList) {
				//非空判断
				if(StringUtil.isNotBlank(form.getFormFieldType())) {
					// For each Upload field, deleteAttachmentRow is called once with all ids
					// together.
					if(form.getFormFieldType().equals("Upload")) {
						//rootClass为null直接通过SQL删除，通过涉及字段查找即可
						UploadUtil.deleteAttachmentRow(ids,rootClass,form.getName(), true);
					}
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 根据列表配置信息和勾选的数据ID进行导出Excel的操作
	 * @param listConfigInfo
	 * @param page
	 * @return
	 */
	@Transactional(readOnly=true)
	public ExcelWriter exportExcel(ListConfigInfo listConfigInfo,Page page) {
		// 获取listConfigInfo信息中的表名称，初始化的wherestr等的其他信息
		String initialWhereStr = listConfigInfo.getInitialWhereStr();
		// The deleted filter is added the same way as in the list query.
		if (listConfigInfo.getBuildEntity().isHasDeleted()) {
			initialWhereStr = StringUtil.isNotBlank(initialWhereStr) ? initialWhereStr + " and deleted=0 " : " deleted=0 ";
		}
		String initialOrderStr = listConfigInfo.getInitialOrderStr();
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(
				page.searchCondition, initialWhereStr,
				new Object[] {});
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
		//获取导出数据的Id集合，未勾选时按查询条件导出
		String reqValue = CurrentInfo.getRequest().getParameter("ck_ids");
		// ck_ids holds the checked row ids, comma-separated; when it is blank, every row matching
		// the search condition is exported.
		String[] ids = StringUtil.isNotBlank(reqValue) ? reqValue.split(",") : new String[0];
		//获取字段配置信息
		List<ListConfigFieldInfo> listConfigFieldInfoList = listConfigInfo.getFieldConfigList();
		//通过构建实体Id从字段集合中获取完整的字段信息
		String fieldSql = "select * from ct_field_info where buildEntityId=? ";
		List<FieldInfo> fieldInfoList = baseDao.findBySql2Entity(FieldInfo.class, fieldSql,
				new Object[] {listConfigInfo.getBuildEntity().getId()});
		//构建查找语句
		String sqlFrom = staticPageService.getSql(listConfigInfo,listConfigFieldInfoList);
		StringBuilder sb = new StringBuilder("select * from   " + sqlFrom);
		List<Map<String,Object>> listMap = null;
		System.out.println(ids.length);
		// With checked ids the search condition is replaced by one placeholder per id, and the
		// trailing comma is removed after the last one, e.g. ids a,b give " where id in (?,?) ".
		// The ids then become the params, replacing the search params.
		if(ids!=null&&ids.length>0) {
			sb.append(" where id in (");
			int i=0,len=ids.length;
			for (String id : ids) {
				sb.append("?,");
				i++;
				if(i==len) {
					sb.deleteCharAt(sb.length()-1).append(") ");
				}
			}
			params = ids;
		}else {
			sb.append(page.searchCondition);
		}
		
		// The rewritten order condition is appended in both cases, so checked rows are exported in
		// the same order as the list.
		listMap = baseDao.findBySql2Map(true,sb.append(page.orderCondition).toString(),params);
		Map<String, String> headerMap = new LinkedHashMap<String, String>();
		// Each header key is the description plus ";;1", and each value is a lower-cased column
		// key. Related-table fields use customFieldFullName_name, entity fields use name only, and
		// own-table fields use name_customFieldFullName. The LinkedHashMap keeps columns in field
		// config order.
		for (ListConfigFieldInfo listConfigFieldInfo : listConfigFieldInfoList) {
			if(!listConfigFieldInfo.isThisTableField()&&listConfigFieldInfo.getColumnType()!=ColumnType.ENTITY_FIELD.getOrdinal()) {//如果不是自定义的字段
				//那就从关联表的显示字段当中加载内容
				headerMap.put(listConfigFieldInfo.getDescription()+";;"+"1"
						,(listConfigFieldInfo.getCustomFieldFullName()+"_"+listConfigFieldInfo.getName()).toLowerCase());
			}else if(listConfigFieldInfo.getColumnType()==ColumnType.ENTITY_FIELD.getOrdinal()){
				//自定义字段
				headerMap.put(listConfigFieldInfo.getDescription()+";;"+"1"
						,(listConfigFieldInfo.getName()).toLowerCase());
			}else {
				//本表字段
				headerMap.put(listConfigFieldInfo.getDescription()+";;"+"1"
						,(listConfigFieldInfo.getName()+"_"+listConfigFieldInfo.getCustomFieldFullName()).toLowerCase());
			}
		}
		return ExcelOperator.createExcel(listMap, headerMap);
	}
	
	/**
	 * 通过类的全路径名称获取类对象，获取不到时返回null
	 * @param fullClassName 类的全路径名称，例如：com.bellerex.btl.task.Task
	 * @return
	 */
	public Class getClassByFullName(String fullClassName) {
		//返回的类对象
		Class<?> beanClass = null;
		// The thread context class loader is used; a missing class is logged and null is returned,
		// which every caller above treats as "no entity bound" and handles with plain SQL.
		try {
			//通过完整的类路径名称生成类对象
			beanClass = Thread.currentThread().getContextClassLoader().loadClass(fullClassName);
		} catch (ClassNotFoundException e) {
			
			LoggerBox.EXCEPTION_LOGGER.record("通过给定的类全路径名称无法获取到该类对象", e);
		}
		return beanClass;
	}
	
	/**
	 * 处理表单配置信息与json，在obj对象中填充完Json中有的字段信息
	 * @param formConfigList
	 * @param obj
	 * @param json
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object processFieldConfig(List<FormConfigInfo> formConfigList , Object obj ,JSONObject json) throws IllegalAccessException, InvocationTargetException {
		CurrentInfo.getRequest();
		Object fieldValue;
		// Only non-null JSON values are copied, by property name, through BeanUtils.setProperty,
		// which converts them to the property's type. Keys absent from the JSON leave the object's
		// existing values, and the same object is returned.
		for (FormConfigInfo formConfigInfo : formConfigList) {
			fieldValue = json.get(formConfigInfo.getName());
			if (fieldValue!=null) {
				BeanUtils.setProperty(obj, formConfigInfo.getName(), fieldValue);
			}
		}
		return obj;
	}
	
	/**
	 * 生成插入对象的SQL片段
	 * @param formConfigList 表单配置信息
	 * @param idPloy 主键策略，注意，必须使用id的主键命名方式
	 * @param json
	 * @return 如果表单配置信息不为空，sql，params，code三个属性都将有值，否则只有code=1
	 */
	public Map processInsertSql(List<FormConfigInfo> formConfigList, int idPloy ,JSONObject json) {
		Map map = new HashMap();
		// With idPloy 0 the column list and placeholders start with id, and a new UUID with its
		// dashes removed becomes the first param; other strategies leave the id to the database.
		String sql = idPloy == 0 ? " id," : " ";
		String sqlValuePlaceholder  = idPloy == 0 ? " ?," : " ";
		List params = new ArrayList<>();
		if(idPloy ==0) {
			//手动生成一个UUID
			String id = UUID.randomUUID().toString().replace("-", "");
			params.add(id);
		}
		CurrentInfo.getRequest();
		String paramName = "";
		Object fieldValue;
		
		for (FormConfigInfo formConfigInfo : formConfigList) {
			
			paramName = formConfigInfo.getName();
			
			fieldValue = json.get(paramName);
			
			if (fieldValue!=null) {
				sql += " "+paramName+",";
				sqlValuePlaceholder += " ?,";
				params.add(fieldValue);
			}
		}
		// A statement is built only when some field value was added beyond the generated id, and
		// the trailing commas are trimmed. For example, idPloy 0 with name and age present gives "
		// (  id, name, age ) VALUES (  ?, ?, ? ) " with params [uuid, name, age].
		if(params.size()>(idPloy == 0 ? 1 : 0)) {
			//判断是否需要进行SQL组合构建
			sql = sql.substring(0,sql.length()-1); 
			sqlValuePlaceholder = sqlValuePlaceholder.substring(0,sqlValuePlaceholder.length()-1);
			map.put("sql", " ( "+sql+" ) VALUES ( "+sqlValuePlaceholder+" ) ");
			//此处不用考虑是否顺序，因为所选字段都使用了占位符
			map.put("params", params);
			map.put("code", "0");
		}else {
			map.put("code", "1");
		}
		return map;
	}
	
	/**
	 * 生成修改对象的SQL片段
	 * @param formConfigList 表单配置信息
	 * @param json
	 * @return 如果表单配置信息不为空，sql，params，code三个属性都将有值，否则只有code=1，但顺序不保证和字段暴露顺序相同
	 */
	public Map processUpdateSql(List<FormConfigInfo> formConfigList,JSONObject json) {
		Map map = new HashMap();
		String sql = " ";
		List params = new ArrayList<>();
		CurrentInfo.getRequest();
		String paramName = "";
		Object fieldValue;
		
		for (FormConfigInfo formConfigInfo : formConfigList) {
			
			paramName = formConfigInfo.getName();
			
			fieldValue = json.get(paramName);
			
			if (fieldValue!=null) {
				sql += " "+paramName+"=? ,";
				params.add(fieldValue);
			}
		}
		// Params follow the form config order. For example, name and age present give "  name=? ,
		// age=? " once the last comma is trimmed; with no values only code 1 is set.
		if(params.size()>0) {
			//判断是否需要进行SQL组合构建
			sql = sql.substring(0,sql.length()-1); 
			map.put("sql", sql);
			//此处不用考虑是否顺序，因为所选字段都使用了占位符
			map.put("params", params);
			map.put("code", "0");
		}else {
			map.put("code", "1");
		}
		return map;
	}
	
	/**
	 * 通过列表配置信息获取需要动态显示的信息，其中包括渲染所需要的数据模型，以及渲染的方式——关联字段集合等
	 * @param listConfigInfo 列表的配置信息
	 * @param key 用于区分方法调用的关键词查询
	 * @return
	 */
	public Map<String,Object> getDataModel(ListConfigInfo listConfigInfo , String key){
		// A null config yields null; otherwise the build entity is fetched from the database by
		// the config's buildEntityId and passed to StaticPageService along with the config.
		if(listConfigInfo!=null) {
			//通过构建实体的信息ID获取构建实体
			BuildEntity buildEntity = baseDao.get(BuildEntity.class, listConfigInfo.getBuildEntityId());
			return staticPageService.getDataModel(listConfigInfo, buildEntity);
		}else {
			return null;
		}
	}
	
}
