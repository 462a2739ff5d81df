/*
 * Manages list-view configurations for a build entity: one row in ct_list_config_info plus one
 * column row per entity field in ct_list_config_field_info, with form rows delegated to
 * FormConfigInfoService. Initialization either reconciles an existing configuration's columns
 * against the entity's current fields or creates a fresh configuration with default buttons and
 * one column per field. buildListConfigFieldInfo is where every new column gets its defaults and
 * is saved; the other builders go through it. Single-column edits run direct SQL on a column name
 * stripped to letters and digits, while whole-object saves renumber column and form order by list
 * position. Copying clones the configuration, its columns, its forms and each form's validation
 * rules under new ids.
 */
package com.bellerex.ct.listconfiginfo.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.service.FieldInfoService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.service.FormConfigInfoService;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.formconfiginfo.domain.enums.FormFieldType;
import com.bellerex.ct.formconfiginfo.mapper.FormConfigInfoMapper;
import com.bellerex.ct.formvalidationrule.service.FormValidationRuleService;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.ct.listconfiginfo.domain.enums.ListAlignment;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.mapper.ListConfigInfoMapper;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.reflect.ReflectUtil;
import com.bellerex.util.view.Page;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * getById, save, updateById and the raw SQL helpers called on this are inherited, since the class
 * declares none of them itself.
 */
@Service(value = "listConfigInfoService")
public class ListConfigInfoService extends BaseService<ListConfigInfoMapper, ListConfigInfo> {

	@Autowired
	private FormConfigInfoService formConfigInfoService;
	@Autowired
	private BuildEntityService buildEntityService;
	@Autowired
	private ListConfigFieldInfoService listConfigFieldInfoService;
	@Autowired
	private FieldInfoService fieldInfoService;
	@Autowired
	private FormValidationRuleService formValidationRuleService;
	/**
	 * Used only by getListConfigInfoDetail, which passes it the list configuration id.
	 */
	@Autowired
	private FormConfigInfoMapper formConfigInfoMapper;

	/**
	 * Takes the existing-configuration path when id is non-empty or the build entity is not found,
	 * and otherwise creates a new configuration; the return value of getFormConfigInfoList is not
	 * used on either path.
	 */
	@Transactional
	public ListConfigInfo initListConfigInfo(String id, String buildId) {
		BuildEntity entity = buildEntityService.getById(buildId);
		if (!StringUtil.isEmpty(id) || entity == null) {
			ListConfigInfo info = this.getById(id);

			// 逻辑删除字段不显示
			List<String> removedFieldConfigIds = this.findBySql(
					" select lcf.id from ct_list_config_field_info lcf LEFT JOIN ct_field_info fi ON lcf.fieldid=fi.id where lcf.listconfiginfoid=? and (fi.id is null or fi.deleted!=0) ",
					new Object[] { id });
			// A column counts as removed when its field row is absent (the LEFT JOIN yields null)
			// or its deleted flag is non-zero; each one is hard-deleted before the columns are
			// read.
			if (!CollectionUtils.isEmpty(removedFieldConfigIds)) {
				for (String fieldConfigId : removedFieldConfigIds) {
					this.deleteListConfigField(fieldConfigId);
				}
			}

			// Read after the deletions, so only live columns remain, sorted by initorder.
			List<ListConfigFieldInfo> fieldConfigList = this.listConfigFieldInfoService.findBySql2Entity(
					"select * from ct_list_config_field_info where listconfiginfoid=? order by initorder",
					new Object[] { id });

			// 查找buildEntity下尚未加入列配置的字段，如果有就插入当前的显示列里
			List<String> newFieldIds = this.findBySql(
					"SELECT fi.id id FROM ct_field_info fi LEFT JOIN ct_list_config_field_info lcf ON fi.id=lcf.fieldid AND lcf.listconfiginfoid=? WHERE fi.deleted=0 AND fi.buildentityid=? AND lcf.id IS NULL",
					new Object[] { id, buildId });
			// The new ids are non-deleted fields of buildId that have no column in this
			// configuration; their columns are saved by buildListConfigFieldInfo and appended
			// after the stored ones in query order, not by initorder.
			if (!CollectionUtils.isEmpty(newFieldIds)) {
				fieldConfigList.addAll(this.buildFieldConfigListByIds(newFieldIds, id));
			}
			info.setFieldConfigList(fieldConfigList);
			this.formConfigInfoService.getFormConfigInfoList(buildId, id);
			return info;
		}

		// Reached only with an empty id and an existing entity: all buttons on, page size "10",
		// logical delete following the entity, and the name taken from its class description.
		ListConfigInfo info = new ListConfigInfo();
		info.setBuildEntityId(buildId);
		// 都默认显示
		info.setAddBtn(true);
		info.setUpdateBtn(true);
		info.setDeleteBtn(true);
		info.setLogicalDel(entity.isHasDeleted());// 默认跟随buildentity的是否逻辑删除
		info.setDetailBtn(true);
		info.setRefreshBtn(true);
		info.setExporeExcelBtn(true);
		info.setInitPageSize("10");
		info.setName(entity.getClassDesc());
		this.save(info);
		// Columns are given info.getId() as read after save, so save has to come first.
		info.setFieldConfigList(buildFieldConfigList(info.getId(), buildId));
		this.formConfigInfoService.getFormConfigInfoList(buildId, info.getId());
		return info;
	}

	@Transactional
	public List<ListConfigFieldInfo> buildFieldConfigList(String listConfigId, String buildId) {
		List<ListConfigFieldInfo> list = new ArrayList<ListConfigFieldInfo>();
		List<FieldInfo> fieldInfos = this.fieldInfoService
				.findBySql2Entity("select * from ct_field_info where buildentityid=? and deleted=0 ", new Object[] { buildId });
		if (fieldInfos.size() > 0) {
			for (FieldInfo fieldInfo : fieldInfos) {
				list.add(buildListConfigFieldInfo(fieldInfo, listConfigId));
			}
		}
		return list;

	}

	/**
	 * Copies id, name and description from the field and turns show, search and order on, then
	 * turns all three off for Upload-type fields and for the listed names compared
	 * case-insensitively, so "ID" or "UpdateTime" are hidden too. The column is saved before it is
	 * returned, so callers that change it afterwards must update it again, as buildListConfigInfo
	 * does.
	 */
	public ListConfigFieldInfo buildListConfigFieldInfo(FieldInfo fieldInfo, String listConfigId) {
		ListConfigFieldInfo listConfigFieldInfo = new ListConfigFieldInfo();
		listConfigFieldInfo.setFieldId(fieldInfo.getId());
		listConfigFieldInfo.setName(fieldInfo.getName());
		listConfigFieldInfo.setDescription(fieldInfo.getDescription());
		listConfigFieldInfo.setListConfigInfoId(listConfigId);
		listConfigFieldInfo.setShowType(true);
		listConfigFieldInfo.setSearchType(true);
		listConfigFieldInfo.setOrderType(true);
		if (fieldInfo.getType().equals("Upload") || fieldInfo.getName().toLowerCase().equals("xiugshj")
				|| fieldInfo.getName().toLowerCase().equals("chuangjshj")
				|| fieldInfo.getName().toLowerCase().equals("updatetime")
				|| fieldInfo.getName().toLowerCase().equals("inserttime")
				|| fieldInfo.getName().toLowerCase().equals("chuangjr")
				|| fieldInfo.getName().toLowerCase().equals("xiugr") 
				|| fieldInfo.getName().toLowerCase().equals("id")
				|| fieldInfo.getName().toLowerCase().equals("deleted")) {
			listConfigFieldInfo.setShowType(false);
			listConfigFieldInfo.setSearchType(false);
			listConfigFieldInfo.setOrderType(false);
		}
		// Fixed defaults: word count "15", empty width, left alignment; both initorder and search
		// order start from the field's own initOrder.
		listConfigFieldInfo.setWordCount("15");
		listConfigFieldInfo.setWidth("");
		listConfigFieldInfo.setAlign(ListAlignment.left.getOrdinal());
		listConfigFieldInfo.setInitOrder(fieldInfo.getInitOrder());
		listConfigFieldInfo.setSearchOrder(fieldInfo.getInitOrder());
		// Only when both the relation table name and id are non-blank does the column become a
		// CUSTOM_ENTITY_FIELD carrying the field's relation show name.
		if(StringUtil.isNotBlank(fieldInfo.getRelaTableName())&&StringUtil.isNotBlank(fieldInfo.getRelaTableId())) {
			listConfigFieldInfo.setColumnType(ColumnType.CUSTOM_ENTITY_FIELD.getOrdinal());
			listConfigFieldInfo.setCustomFieldFullName(fieldInfo.getRelaTableShowName());
		}
		
		// 判断是否是日期字段
		if ("xiugshj".equals(listConfigFieldInfo.getName().toLowerCase())
				|| "chuangjshj".equals(listConfigFieldInfo.getName().toLowerCase())
				|| "updatetime".equals(listConfigFieldInfo.getName().toLowerCase())
				|| "inserttime".equals(listConfigFieldInfo.getName().toLowerCase())) {
			// The four timestamp names also get the full date-time pattern; saveListConfigInfo
			// flags them as date fields again but sets no pattern.
			listConfigFieldInfo.setDateField(true);
			listConfigFieldInfo.setDatePattern("yyyy-MM-dd HH:mm:ss");
		}
		listConfigFieldInfoService.save(listConfigFieldInfo);
		return listConfigFieldInfo;
	}

	@Transactional
	public void updateFieldOrder(String id, String[] fieldConfigIds) {
		if (fieldConfigIds != null && fieldConfigIds.length > 0) {
			for (int i = 0; i < fieldConfigIds.length; i++) {
				String sql = "update ct_list_config_field_info set initorder=? where id=? and listconfiginfoid=?";
				this.execNoResultSql(sql, new Object[] { i, fieldConfigIds[i], id });
			}
		}
	}

	@Transactional
	public void updateListConfigColumn(String id, String column, Object value) {
		// After cleaning, the regex drops every non-word character and every underscore, so
		// "init_page-size" becomes "initpagesize"; only the value and id are bound, and the value
		// is passed without conversion.
		String sql = "update ct_list_config_info set "
				+ CommonUtil.trimAll(CommonUtil.JsoupClean(column)).replaceAll("[^\\w]|_", "") + "=? where id=?";
		this.execNoResultSql(sql, new Object[] { value, id });
	}

	@Transactional
	public void updateListConfigInfo(ListConfigInfo listConfigInfo) {
		// updateTime is stamped with DateUtil.format() just before the whole-row update.
		listConfigInfo.setUpdateTime(DateUtil.format());
		this.updateById(listConfigInfo);
	}

	@Transactional
	public void updateListConfigFieldColumn(String id, String column, String value) {
		// The stripped name must match a field of ListConfigFieldInfo, because convertValue looks
		// it up there to convert the value string.
		column = CommonUtil.trimAll(CommonUtil.JsoupClean(column)).replaceAll("[^\\w]|_", "");
		String sql = "update ct_list_config_field_info set " + column + "=? where id=?";
		this.execNoResultSql(sql, new Object[] { convertValue(value, ListConfigFieldInfo.class, column), id });
		// A description change is also copied to the form rows of the same configuration whose
		// name equals this column's name, found by reading the column back after its update.
		if (column.equals("description")) {
			ListConfigFieldInfo info = this.listConfigFieldInfoService.getById(id);
			String sql2 = "update ct_form_config_info set description=? where listconfiginfoid=? and name=?";
			this.execNoResultSql(sql2, new Object[] { value, info.getListConfigInfoId(), info.getName() });
		}
	}

	@Transactional
	public void updateFieldColumnByIds(List<Object> ids, String column, boolean value) {
		// Same name stripping as the single-row updates, applied to one boolean column on many
		// rows at once.
		column = CommonUtil.trimAll(CommonUtil.JsoupClean(column)).replaceAll("[^\\w]|_", "");
		// The value is put in front of a copy of the ids so the parameter array matches placeholder
		// order: the SET value first, then one "?" per id. An empty ids list changes nothing.
		if (ids.isEmpty()) {
			return;
		}
		List<Object> params = new ArrayList<Object>(ids);
		params.add(0, value);
		String sql = "update ct_list_config_field_info set " + column + "=? where id in("
				+ CommonUtil.getSqlStr(ids.size()) + ")";
		this.execNoResultSql(sql, params.toArray());
	}

	/**
	 * Chooses by the declared field type: boolean gives Boolean.parseBoolean (anything other than
	 * "true" in any case is false), int or Integer gives Integer.parseInt (non-numeric text throws
	 * NumberFormatException), and all other types keep the string. A boxed Boolean field falls
	 * through to the string case, because Boolean.class.isAssignableFrom(boolean.class) is false.
	 */
	public Object convertValue(String value, @SuppressWarnings("rawtypes") Class clazz, String fieldName) {
		Field field = ReflectUtil.getField(clazz, fieldName, true);
		if (field.getType().isAssignableFrom(boolean.class)) {
			return Boolean.parseBoolean(value);
		}
		if (field.getType().isAssignableFrom(int.class) || field.getType().isAssignableFrom(Integer.class)) {
			return Integer.parseInt(value);
		}
		return value;
	}

	/**
	 * Loads each field by id and builds and saves its column, keeping the order of ids.
	 */
	public List<ListConfigFieldInfo> buildFieldConfigListByIds(List<String> ids, String listConfigId) {
		List<ListConfigFieldInfo> infos = new ArrayList<ListConfigFieldInfo>();
		for (String id : ids) {
			FieldInfo fieldInfo = this.fieldInfoService.getById(id);
			infos.add(buildListConfigFieldInfo(fieldInfo, listConfigId));
		}
		return infos;
	}

	/**
	 * Assembles the editing view: the configuration, its build entity, its columns and its forms.
	 */
	public ListConfigInfo getListConfigInfoDetail(String id) {
		ListConfigInfo info = this.getById(id);
		info.setBuildEntity(this.buildEntityService.getById(info.getBuildEntityId()));
		// The Upload filter sits in WHERE, so columns whose field row is missing are dropped as
		// well, because a null type fails the comparison.
		List<ListConfigFieldInfo> fieldConfigList = this.listConfigFieldInfoService.findBySql2Entity(
				"select cf.* from ct_list_config_field_info cf left join ct_field_info f on cf.fieldId=f.id   where cf.listconfiginfoid=?  and f.type!='Upload'  order by cf.initorder asc ",
				new Object[] { id });
		info.setFieldConfigList(fieldConfigList);

		List<FormConfigInfo> forms = formConfigInfoMapper.getFormConfigInfoByBuildEntityId(id);

		// Non-deleted fields of the entity lacking a non-deleted form row for this configuration
		// get forms created by createFormConfigInfos, which are appended to the mapper's list.
		List<String> fieldIdsWithoutForm = this.findBySql(
				"SELECT fi.id id FROM ct_field_info fi LEFT JOIN ct_form_config_info fc ON fi.id=fc.fieldinfoid AND fc.deleted=0 AND fc.listconfiginfoid=? WHERE fi.deleted=0 AND fi.buildentityid=? AND fc.id IS NULL",
				new Object[] { id, info.getBuildEntityId() });
		if (!CollectionUtils.isEmpty(fieldIdsWithoutForm)) {
			forms.addAll(this.formConfigInfoService.createFormConfigInfos(fieldIdsWithoutForm, id));
		}

		// ShFGL is set true only when the form's field has a non-blank relation table name; forms
		// with no field info keep their current value.
		for (FormConfigInfo formConfigInfo : forms) {
			FieldInfo fieldInfo = formConfigInfo.getFieldInfo();
			if (ObjectUtils.isNotEmpty(fieldInfo)) {
				// 表单非关联表字段不显示关联表时显示字段全名
				if (StringUtil.isBlank(fieldInfo.getRelaTableName())) {
					formConfigInfo.setShFGL(false);
				} else {
					formConfigInfo.setShFGL(true);
				}
			}
		}
		info.setFormConfigList(forms);
		return info;
	}

	@Transactional
	public void deleteListConfigField(String fieldConfigId) {
		String sql = "delete from ct_list_config_field_info where id=?";
		this.execNoResultSql(sql, new Object[] { fieldConfigId });
	}

	@Transactional(readOnly = true)
	public Page pageListConfigInfo(Page page) {
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " deleted=0 ", new Object[0]);
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		String countSql = "select count(1) from ct_list_config_info " + page.searchCondition;
		page.total = this.getCountBySql(countSql, params);
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, " updateTime desc ");
			String sql = "select * from ct_list_config_info " + page.searchCondition + page.orderCondition;
			page.data = this.pageBySql2Entity(sql, page.page, page.pageSize, params);
		}
		return page;
	}

	@Transactional(readOnly = true)
	public Page pageListConfigInfoByInsertTime(Page page) {
		WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " deleted=0 ", new Object[0]);
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();
		String countSql = "select count(1) from ct_list_config_info " + page.searchCondition;
		page.total = this.getCountBySql(countSql, params);
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, " insertTime desc ");
			String sql = "select * from ct_list_config_info " + page.searchCondition + page.orderCondition;
			page.data = this.findBySql2Entity(sql, params);
		}
		return page;
	}

	@Transactional
	public boolean deleteListConfigInfo(String id) {
		String sql = "update ct_list_config_info set deleted=1 where id=?";
		this.execNoResultSql(sql, new Object[] { id });
		return true;
	}

	@Transactional
	public List<FieldInfo> findRelaFields(String buildId) {
		return this.fieldInfoService.findBySql2Entity(
				"select * from ct_field_info where deleted=0 and buildentityid =? and (relatablename is not null and relatablename!='')",
				new Object[] { buildId });
	}

	@Transactional
	public List<FieldInfo> findFieldsByBuildEntity(String buildId) {
		return this.fieldInfoService.findBySql2Entity(
				"select * from ct_field_info where deleted=0 and buildentityid =? ", new Object[] { buildId });
	}

	@Transactional
	public ListConfigInfo buildListConfigInfo(List<ListConfigFieldInfo> listConfigFieldInfos, String listConfigId) {
		ListConfigInfo info = new ListConfigInfo();
		List<ListConfigFieldInfo> infos = new ArrayList<ListConfigFieldInfo>();
		if (!CollectionUtils.isEmpty(listConfigFieldInfos)) {
			for (ListConfigFieldInfo listConfigFieldInfo : listConfigFieldInfos) {
				FieldInfo field = this.fieldInfoService.getById(listConfigFieldInfo.getFieldId());
				ListConfigFieldInfo fieldConfig = buildListConfigFieldInfo(field, listConfigId);
				fieldConfig.setThisTableField(false);
				fieldConfig.setInitOrder(-1);
				fieldConfig.setColumnType(ColumnType.CUSTOM_ENTITY_FIELD.getOrdinal());
				fieldConfig.setDescription(listConfigFieldInfo.getDescription());
				fieldConfig.setCustomFieldFullName(listConfigFieldInfo.getCustomFieldFullName());
				listConfigFieldInfoService.updateById(fieldConfig);
				infos.add(fieldConfig);
			}
		}
		info.setFieldConfigList(infos);
		return info;
	}

	@Transactional
	public int deleteFieldConfig(String id) {
		// Returns 1 when removeById reports success and 0 otherwise.
		if (this.listConfigFieldInfoService.removeById(id)) {
			return 1;
		}
		return 0;
	}

	@Transactional
	public String copyListConfigInfo(String listConfigId) {
		// The loaded entity becomes the new row: its id is cleared before save, its name gets
		// "_copy", and its code is that new name, "_" and the current yyyy-MM-dd HH:mm:ss time, so
		// "Orders" gets a code starting "Orders_copy_".
		ListConfigInfo listConfigInfo = this.getById(listConfigId);
		listConfigInfo.setName(listConfigInfo.getName() + "_copy");
		listConfigInfo.setId(null);
		listConfigInfo.setInsertTime(
				DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		listConfigInfo.setUpdateTime(
				DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		listConfigInfo.setCode(listConfigInfo.getName() + "_"
				+ DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		this.save(listConfigInfo);
		// The id read back after save becomes the parent of every copied column and form.
		String newListConfigId = listConfigInfo.getId();
		List<ListConfigFieldInfo> fieldConfigs = this.listConfigFieldInfoService
				.findBySql2Entity("select * from ct_list_config_field_info where listConfigInfoId=?", new Object[] { listConfigId });
		// Columns are copied in query order and keep their original initorder values.
		for (ListConfigFieldInfo listConfigFieldInfo : fieldConfigs) {
			listConfigFieldInfo.setId(null);
			listConfigFieldInfo.setListConfigInfoId(newListConfigId);
			this.listConfigFieldInfoService.save(listConfigFieldInfo);
		}
		List<FormConfigInfo> formConfigs = this.formConfigInfoService.findBySql2Entity(
				"select * from ct_form_config_info where listConfigInfoId=?", new Object[] { listConfigId });
		for (FormConfigInfo formConfigInfo : formConfigs) {
			// The old form id is kept before it is cleared, so its validation rules can be found
			// and reattached to the new form.
			String id = formConfigInfo.getId();
			formConfigInfo.setId(null);
			formConfigInfo.setListConfigInfoId(newListConfigId);
			this.formConfigInfoService.save(formConfigInfo);
			String newFormId = formConfigInfo.getId();
			List<FormValidationRule> rules = this.formValidationRuleService.findBySql2Entity(
					"select * from ct_form_validation_rule where formconfiginfoid=? ", new Object[] { id });
			for (FormValidationRule formValidationRule : rules) {
				formValidationRule.setFormConfigInfoId(newFormId);
				formValidationRule.setId(null);
				this.formValidationRuleService.save(formValidationRule);
			}
		}

		return newListConfigId;
	}

	@Transactional
	public ListConfigInfo saveListConfigInfo(ListConfigInfo listConfigInfo) {
		BuildEntity buildEntity = listConfigInfo.getBuildEntity();
		// The build entity is taken from the payload and updated as is; a payload without one
		// leaves it unchanged.
		if (buildEntity != null) {
			this.buildEntityService.updateById(buildEntity);
		}
		List<ListConfigFieldInfo> fields = listConfigInfo.getFieldConfigList();
		int order = 0;
		for (ListConfigFieldInfo listConfigFieldInfo : fields) {
			// Name-based date flags are written here, but the form loop below runs afterwards and
			// overwrites datefield for each column sharing a form's configuration and field id, so
			// the form type wins.
			listConfigFieldInfo.setInitOrder(order++);
			// 判断是否是日期字段
			if ("xiugshj".equals(listConfigFieldInfo.getName().toLowerCase())
					|| "chuangjshj".equals(listConfigFieldInfo.getName().toLowerCase())
					|| "updatetime".equals(listConfigFieldInfo.getName().toLowerCase())
					|| "inserttime".equals(listConfigFieldInfo.getName().toLowerCase())) {
				listConfigFieldInfo.setDateField(true);
			}
			this.listConfigFieldInfoService.updateById(listConfigFieldInfo);
		}
		List<FormConfigInfo> formFields = listConfigInfo.getFormConfigList();
		order = 0;
		for (FormConfigInfo formConfigInfo : formFields) {
			// DateTimePicker, TimePicker and DatePicker set datefield=1 on the matching column row
			// and any other type sets 0; getFormFieldType must be non-null.
			if (formConfigInfo.getFormFieldType().equals(FormFieldType.DateTimePicker.getValue())
					|| formConfigInfo.getFormFieldType().equals(FormFieldType.TimePicker.getValue())
					|| formConfigInfo.getFormFieldType().equals(FormFieldType.DatePicker.getValue())) {
				// 设置表格字段类型为时间字段
				String sql = "update ct_list_config_field_info set datefield=1 where listconfiginfoid=? and fieldid =?";
				this.execNoResultSql(sql, new Object[] { formConfigInfo.getListConfigInfoId(),
						formConfigInfo.getFieldInfoId() });
			} else {
				String sql = "update ct_list_config_field_info set datefield=0 where listconfiginfoid=? and fieldid =?";
				this.execNoResultSql(sql, new Object[] { formConfigInfo.getListConfigInfoId(),
						formConfigInfo.getFieldInfoId() });
			}
			formConfigInfo.setInitOrder(order++);
			formConfigInfoService.updateById(formConfigInfo);
		}
		this.updateById(listConfigInfo);
		return listConfigInfo;
	}
}
