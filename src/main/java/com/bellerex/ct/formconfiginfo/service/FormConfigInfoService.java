/*
 * Keeps the per-list form configuration of an entity's fields in step with the fields themselves,
 * and lets single settings, ordering and validation rules be edited. getFormConfigInfoList is the
 * entry point: it purges configs whose field is gone, then either builds a fresh set through
 * initFormConfigInfos or tops up the stored set through createFormConfigInfos, and attaches
 * validation rules. Both paths end in createFormConfigInfo, which picks display flags and an input
 * type from the field's name, related table and type, and saves the row. updateFormConfigField
 * writes one column, using convertValue to match the value to the entity field's type.
 */
package com.bellerex.ct.formconfiginfo.service;

import com.bellerex.core.ct.CommonUtil;
import com.bellerex.ct.fieldinfo.service.FieldInfoService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.FormFieldType;
import com.bellerex.ct.formconfiginfo.mapper.FormConfigInfoMapper;
import com.bellerex.ct.formvalidationrule.service.FormValidationRuleService;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.reflect.ReflectUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Query and persistence calls made without a visible definition here, such as findBySql, save,
 * getById and execNoResultSql, are inherited through BaseService.
 */
@Service("FormConfigInfoService")
public class FormConfigInfoService extends BaseService<FormConfigInfoMapper, FormConfigInfo> {

	/**
	 * Used to read, delete and save the validation rules that hang off a config id.
	 */
	@Autowired
	private FormValidationRuleService formValidationRuleService;

	/**
	 * Used to load the entity field behind each config, both to build new configs and to read its
	 * related table name.
	 */
	@Autowired
	private FieldInfoService fieldInfoService;


	@Transactional
	public List<FormConfigInfo> getFormConfigInfoList(String buildEntityId, String listConfigInfoId) {
		// The cleanup query does not filter on fc.deleted, so logically deleted configs whose
		// field is missing or deleted are removed too. Each config's rules are deleted before the
		// config row itself, so no rule is left pointing at a removed config.
		List<FormConfigInfo> result = new ArrayList<>();
		//删除已经逻辑删的字段tpl
		List<String> delConfigIds = findBySql("select fc.id from ct_form_config_info fc LEFT JOIN ct_field_info fi ON fc.fieldinfoid=fi.id where (fi.id is null or fi.deleted!=0) and fc.listconfiginfoid=? "
				, listConfigInfoId);
		if (!CollectionUtils.isEmpty(delConfigIds)) {
			for (String id : delConfigIds) {
				formValidationRuleService.deleteByFormConfigInfoId(id);
				this.deleteFormConfigInfo(id);
			}
		}

		//获取表单配置
		List<FormConfigInfo> formConfigInfos = this.findBySql2Entity("select * from ct_form_config_info where deleted=0 and listconfiginfoid=? order by initOrder asc",
				listConfigInfoId);
		// When the list has no live configs, one config is created and saved per live field of the
		// entity. That path returns without validation rules or the shFGL flag set.
		if (CollectionUtils.isEmpty(formConfigInfos)){
			//实体未被使用情况
			result =  initFormConfigInfos(buildEntityId,listConfigInfoId);
		}else{
			//找出实体新加字段
			List<String> fieldInfoIds = findBySql("SELECT fi.id id FROM ct_field_info fi LEFT JOIN ct_form_config_info fc ON fi.id=fc.fieldinfoid AND fc.deleted=0 AND fc.listconfiginfoid=?" +
					" WHERE fi.deleted=0 AND fi.buildentityid=? AND fc.id IS NULL",listConfigInfoId,buildEntityId);
			// Configs for fields added since the last call are appended after the configs ordered
			// by initOrder, so new fields show last until the order is saved again.
			if (!CollectionUtils.isEmpty(fieldInfoIds)){
				formConfigInfos.addAll(createFormConfigInfos(fieldInfoIds,listConfigInfoId));
			}
			//组装校验规则
			List<FormConfigInfo> formConfigInfosList = new ArrayList<>();
			for (FormConfigInfo f : formConfigInfos) {
				List<FormValidationRule> rules = formValidationRuleService.findByFormConfigInfoId(f.getId());
				f.setFormValidRules(rules);
				// After the cleanup above, every loaded config points at an existing, undeleted
				// field, so this lookup finds a row for the stored configs.
				FieldInfo fieldInfo =fieldInfoService.getById(f.getFieldInfoId());
				//根据字段的表名为空判断是否为非单表字段
				String table = fieldInfo.getRelaTableName();
				if (StringUtil.isBlank(table)){
					f.setShFGL(false);
				}else {
					f.setShFGL(true);
				}
				formConfigInfosList.add(f);
			}
			result = formConfigInfosList;
		}
		return result;
	}

	@Transactional
	public void updateFormConfigField(String id, String fieldName, String value) {
		// The column name is spliced into the SQL, so everything except letters and digits is
		// stripped, underscores included; "form_field_type" becomes "formfieldtype". The same
		// cleaned name is used to find the FormConfigInfo field that picks the value conversion.
		String columnName =CommonUtil.trimAll(CommonUtil.JsoupClean(fieldName)).replaceAll("[^\\w]|_","");
		this.execNoResultSql(" update ct_form_config_info set "+ columnName +"=?  where id=? ", convertValue(value,FormConfigInfo.class,columnName),id);
		// The row is read back after the update; only its list config and field ids are used, and
		// only in the formFieldType branch.
		FormConfigInfo formConfigInfo = this.getById(id);
		// Only a change of the input type keeps the list config's datefield in step: date, time
		// and datetime pickers set it to 1, all other types to 0, for the row with the same list
		// config and field.
		if (columnName.equals("formFieldType")){
			//改变列表配置表字段搜索
			if (value.equals(FormFieldType.DateTimePicker.getValue())||value.equals(FormFieldType.TimePicker.getValue())||value.equals(FormFieldType.DatePicker.getValue())){
				this.execNoResultSql("update ct_list_config_field_info set datefield=1 where listconfiginfoid=? and fieldid =?",formConfigInfo.getListConfigInfoId(),formConfigInfo.getFieldInfoId());
			}else {
				this.execNoResultSql("update ct_list_config_field_info set datefield=0 where listconfiginfoid=? and fieldid =?",formConfigInfo.getListConfigInfoId(),formConfigInfo.getFieldInfoId());
			}
		}
	}
	@Transactional
	public List<FormConfigInfo> initFormConfigInfos(String buildEntityId, String listConfigInfoId) {
		List<FormConfigInfo> result = new ArrayList<>();
		// An entity with no live fields gives an empty list, and nothing is saved.
		List<FieldInfo> fieldInfos = fieldInfoService.findBySql2Entity("select * from ct_field_info where buildentityid=? and deleted=0 ",buildEntityId);
		if (fieldInfos.size() > 0){
			for (FieldInfo f : fieldInfos){
				result.add(createFormConfigInfo(f,listConfigInfoId));
			}
		}
		return result;
	}
	public FormConfigInfo createFormConfigInfo(FieldInfo fi,String listconfiginfoid){
		FormConfigInfo formConfigInfo = new FormConfigInfo();
		formConfigInfo.setListConfigInfoId(listconfiginfoid);
		formConfigInfo.setBuildEntityId(fi.getBuildEntityId());
		formConfigInfo.setFieldInfoId(fi.getId());
		formConfigInfo.setName(fi.getName());
		formConfigInfo.setDescription(fi.getDescription());
		formConfigInfo.setAddShow(true);
		formConfigInfo.setUpdateShow(true);
		// Detail visibility compares the name exactly, so only "id" is hidden there, while the
		// add/update check below lowercases the name first.
		formConfigInfo.setDetailShow("id".equals(fi.getName()) ? false:true);
		// Id, audit and deleted columns are kept off the add and update forms; the id column is
		// also hidden from the detail view.
		if(fi.getName().toLowerCase().equals("xiugshj") ||
				fi.getName().toLowerCase().equals("chuangjshj") ||
				fi.getName().toLowerCase().equals("updatetime") ||
				fi.getName().toLowerCase().equals("inserttime") ||
				fi.getName().toLowerCase().equals("chuangjr") ||
				fi.getName().toLowerCase().equals("xiugr") ||
				fi.getName().toLowerCase().equals("id") ||
				fi.getName().toLowerCase().equals("deleted")){
			formConfigInfo.setAddShow(false);
			formConfigInfo.setUpdateShow(false);
		}
		formConfigInfo.setInitOrder(fi.getInitOrder());
		//判断映射表对应关系
		if(StringUtil.isNotBlank(fi.getRelaTableName())){
			formConfigInfo.setFormFieldType(FormFieldType.select.getValue());
		}else {
			formConfigInfo.setFormFieldType(FormFieldType.input.getValue());
		}
		if (StringUtil.isNotBlank(fi.getType()) && fi.getType().equals("Upload")){
			formConfigInfo.setFormFieldType(FormFieldType.Upload.getValue());
		}
		formConfigInfo.setColValue("12");
		// The names are compared in lower case, so "UpdateTime" and "updatetime" are handled the
		// same.
		if("xiugshj".equals(formConfigInfo.getName().toLowerCase()) ||
				"chuangjshj".equals(formConfigInfo.getName().toLowerCase()) ||
				"updatetime".equals(formConfigInfo.getName().toLowerCase()) ||
				"inserttime".equals(formConfigInfo.getName().toLowerCase())){
			formConfigInfo.setDateField(true);
			formConfigInfo.setDatePattern("yyyy-MM-dd HH:mm:ss");
			formConfigInfo.setFormFieldType(FormFieldType.DateTimePicker.getValue());
		}
		// The row is saved before it is returned, so every caller persists new configs.
		this.save(formConfigInfo);
		return formConfigInfo;
	}

	@Transactional
	public Object convertValue(String value, Class clazz, String fieldName) {
		Field field = ReflectUtil.getField(clazz, fieldName,true);
		if(field.getType().toString().equals("boolean")){
			if(Boolean.parseBoolean(value)){
				return 1;
			}else{
				return 0;
			}
		}else if (field.getType().toString().equals("int") || field.getType().toString().equals("Integer")) {
			return Integer.parseInt(value);
		}else{
			return value;
		}
	}

	@Transactional
	public void saveValidationRule(String id, FormValidationRule rule) {
		// Each config keeps at most one rule: existing rules are deleted before the new one is
		// saved. An unknown id makes f null and throws.
		FormConfigInfo f = getById(id);
		formValidationRuleService.deleteByFormConfigInfoId(f.getId());
		FormValidationRule r = new FormValidationRule();
		// Only actived, content and vuecontent come from the incoming rule; the config, entity and
		// field ids are taken from the stored config, so ids set on the argument are ignored.
		r.setActived(rule.isActived());
		r.setFormConfigInfoId(id);
		r.setBuildEntityId(f.getBuildEntityId());
		r.setFieldInfoId(f.getFieldInfoId());
		r.setContent(rule.getContent());
		r.setVuecontent(rule.getVuecontent());
		formValidationRuleService.save(r);
	}

	@Transactional
	public void updateInitOrder(String value) {
		//按逗号分隔的id顺序设置initOrder
		String[] ids = value.split(",");
		// Each id gets its position in the list as its order, so "a,b,c" sets a to 0, b to 1 and c
		// to 2. Ids left out of the list keep their old initOrder.
		if (ids != null && ids.length>0) {
			for (int i=0;i<ids.length;i++) {
				this.execNoResultSql(" update ct_form_config_info set initorder=? where id=? ",i,ids[i]);
			}

		}

	}

	public List<FormConfigInfo> createFormConfigInfos(List<String> fieldInfoIds, String listconfiginfoId) {
		List<FormConfigInfo> list = new ArrayList<FormConfigInfo>();
		for (String fieldId : fieldInfoIds) {
			// Each id is resolved to its field and turned into a saved config, and the configs
			// keep the order of the ids.
			list.add(createFormConfigInfo(fieldInfoService.getById(fieldId), listconfiginfoId));
		}
		return list;
	}

	@Transactional
	public void deleteFormConfigInfo(String id) {
		// This is a physical delete, not a change to the deleted flag, and it does not touch the
		// config's validation rules.
		execNoResultSql("delete from ct_form_config_info where id=?", id);
	}


	@Transactional(readOnly = true)
	public List<List<Object>> getFormFieldTypes() {
		List<List<Object>> fieldTypes = new ArrayList<List<Object>>();
		// Each enum constant becomes a three-element list of value, name and index, in the enum's
		// declaration order.
		for (FormFieldType t : FormFieldType.values()) {
			List<Object> fieldType = new ArrayList<Object>();
			fieldType.add(t.getValue());
			fieldType.add(t.getName());
			fieldType.add(t.getIndex());
			fieldTypes.add(fieldType);
		}
		return fieldTypes;
	}

}
