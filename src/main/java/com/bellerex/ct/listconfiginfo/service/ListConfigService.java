/*
 * Maintains list-view configurations for build entities: one ct_list_config_info row per config
 * and one ct_list_config_field_info row per entity field, plus the form configs and validation
 * rules linked to the config. get either creates a config with default buttons and a field row for
 * every non-deleted field, or reloads an existing config and reconciles its field rows with the
 * entity's current fields. Both paths then ask FormConfigInfoService to generate form information.
 * setListConfigFieldInfo builds a field row from a FieldInfo and inserts it, and createField,
 * createByFieldInfoId and addListConfigField all use it. Other methods update single columns by
 * property name, reorder fields, page through configs, soft-delete a config and deep-copy a config
 * with its field rows, form configs and validation rules.
 */
package com.bellerex.ct.listconfiginfo.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.formconfiginfo.service.FormConfigInfoService;
import com.bellerex.ct.formvalidationrule.domain.FormValidationRule;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.domain.enums.ListAlignment;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.reflect.ReflectUtil;
import com.bellerex.util.view.Page;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * @Description 列表配置服务类
 */
@Service
public class ListConfigService extends BaseService {

    /**
     * Used only by get, on both branches, to generate form configuration for the entity and list
     * config id; get ignores its return value.
     */
    @Autowired
    private FormConfigInfoService formConfigInfoService;

    /**
     * @param id            列表配置id
     * @param buildEntityId 实体id
     * @return 列表配置信息
     * @see 通过实体id获取默认字段列表配置的全部信息
     */
    @Transactional
    public ListConfigInfo get(String id, String buildEntityId) {
        // The entity is loaded first because the create branch uses it both as a guard and for the
        // default config name, taken from its class description.
        BuildEntity buildEntity = baseDao.get(BuildEntity.class, buildEntityId); // 取得此实体的信息
        // An empty id with an existing entity means no list config exists yet, so one is created.
        // Otherwise the id is treated as an existing config and refreshed. For example, get("",
        // "e1") creates a config for e1, while get("c7", "e1") reloads c7.
        if (StringUtil.isEmpty(id) && buildEntity != null) {// 生成此实体的列表信息
            ListConfigInfo info = new ListConfigInfo();
            info.setBuildEntityId(buildEntityId);
            info.setAddBtn(true);
            info.setUpdateBtn(true);
            info.setDeleteBtn(true);
            info.setLogicalDel(false);
            info.setDetailBtn(true);
            info.setRefreshBtn(true);
            info.setExporeExcelBtn(true);
            info.setInitPageSize("20");
            info.setName(buildEntity.getClassDesc());
            // The insert must run before the field rows are built, because each field row stores
            // this new id as its list config id. The returned id is copied onto the object so the
            // field rows and the caller can see it.
            String newId = baseDao.insert(info);
            info.setId(newId);
            info.setFieldConfigList(createField(info.getId(), buildEntityId)); // 创建字段配置信息
            formConfigInfoService.getFormConfigInfoList(buildEntityId, newId);// 同时生成此实体的表单信息
            return info;
        } else {// 获取列表配置信息
            // The refresh path reconciles field rows in two steps: it deletes rows whose field is
            // missing or soft-deleted, then creates rows for fields that have none yet. Both steps
            // run inside this method's transaction, so a failure also rolls back the deletions.
            ListConfigInfo listConfigInfo = baseDao.get(ListConfigInfo.class, id);
            /**
             * 删除无效的listconfigfieldinfo
             */
            List<String> listConfigFieldInfoIds = baseDao.findBySql("" +
                    " select lcf.id " +
                    " from ct_list_config_field_info lcf " +
                    " LEFT JOIN ct_field_info fi ON lcf.fieldid=fi.id " +
                    " where lcf.listconfiginfoid=? and (fi.id is null or fi.deleted!=0) ", id);
            if (!CollectionUtils.isEmpty(listConfigFieldInfoIds)) {
                for (String listConfigFieldInfoId : listConfigFieldInfoIds) {
                    deleteListConfigField(listConfigFieldInfoId);
                }
            }
            /**
             * 取出所有名称按配置字段
             */
            List<ListConfigFieldInfo> fieldConfigList = baseDao.findBySql2Entity(ListConfigFieldInfo.class,
                    "select * from ct_list_config_field_info where listconfiginfoid=? order by initorder", id);
            // This anti-join lists the entity's non-deleted fields that have no row for this
            // config. The listconfiginfoid test sits in the ON clause, not in WHERE, so rows that
            // belong to other configs do not hide a field.
            List<String> newFieldInfoIds = baseDao.findBySql(""
                            + "SELECT "
                            + "fi.id id "
                            + "FROM ct_field_info fi "
                            + "LEFT JOIN ct_list_config_field_info lcf "
                            + "ON fi.id=lcf.fieldid AND lcf.listconfiginfoid=? "
                            + "WHERE fi.deleted=0 AND fi.buildentityid=? AND lcf.id IS NULL"
                    ,
                    id, buildEntityId);
            if (!CollectionUtils.isEmpty(newFieldInfoIds)) {
                // New rows are appended after the list that is already sorted by initorder, so
                // they come last in the returned list whatever initOrder they copied from their
                // field. A later reload sorts them by that value.
                fieldConfigList.addAll(createByFieldInfoId(newFieldInfoIds, id));// 创建字段配置信息
            }
            listConfigInfo.setFieldConfigList(fieldConfigList);
            formConfigInfoService.getFormConfigInfoList(buildEntityId, id);// 同时生成此实体的表单信息
            return listConfigInfo;
        }
    }

    /**
     * @param id            列表配置id
     * @param buildEntityId 实体id
     * @return 生成的列表字段对象
     * @see 通过实体id创建所有字段的信息
     */
    @Transactional
    public List<ListConfigFieldInfo> createField(String id, String buildEntityId) {
        // Builds one stored field row for each non-deleted field of the entity, in the order the
        // query returns them. An entity with no fields yields an empty list and no inserts.
        List<ListConfigFieldInfo> infoList = new ArrayList<>();
        List<FieldInfo> list = this.baseDao.findBySql2Entity(FieldInfo.class,
                "select * from ct_field_info where buildentityid=? and deleted=0 ", buildEntityId);
        if (list.size() > 0) {
            for (FieldInfo fi : list) {
                infoList.add(setListConfigFieldInfo(fi, id));
            }
        }
        return infoList;
    }

    /**
     * @param fi 源字段信息
     * @param id 列表配置id
     * @return 返回生成的列表字段对象
     * @see 通过源字段信息，创建目标字段信息的方法
     */
    public ListConfigFieldInfo setListConfigFieldInfo(FieldInfo fi, String id) {
        // Defaults are: shown, searchable, sortable, 15 initial characters, empty width and left
        // aligned. Each call inserts a row, so calling it twice for the same field and config
        // creates two rows.
        ListConfigFieldInfo newFi = new ListConfigFieldInfo();
        newFi.setFieldId(fi.getId());
        newFi.setName(fi.getName());
        newFi.setDescription(fi.getDescription());
        newFi.setListConfigInfoId(id);
        newFi.setShowType(true);// 此字段是否显示在列表中
        newFi.setSearchType(true);// 此字段是够显示在条件查询中
        // Upload fields stay in the config but are hidden from both the list and the search form.
        // getById also drops them by type.
        if (fi.getType().equals("Upload")) {
            newFi.setShowType(false);
            newFi.setSearchType(false);
        }
        newFi.setOrderType(true);// 是否可排序
        newFi.setWordCount("15");// 初始显示字数
        newFi.setWidth("");
        newFi.setAlign(ListAlignment.left.getOrdinal());
        newFi.setInitOrder(fi.getInitOrder());// 初始化顺序，此顺序占所有字段排序顺序的前面
        // A field counts as a relation only when both its related table name and its related table
        // id are non-blank. Such rows become custom entity columns that show the related display
        // name.
        if (StringUtil.isNotBlank(fi.getRelaTableName()) && StringUtil.isNotBlank(fi.getRelaTableId())) {
            newFi.setColumnType(ColumnType.CUSTOM_ENTITY_FIELD.getOrdinal());
            newFi.setCustomFieldFullName(fi.getRelaTableShowName());
        }
        // This check uses the field name, so only fields named exactly updateTime or insertTime
        // get the date flag and pattern.
        if ("updateTime".equals(newFi.getName()) || "insertTime".equals(newFi.getName())) {
            newFi.setDateField(true);
            newFi.setDatePattern("yyyy-MM-dd HH:mm:ss");
        }
        // The insert comes last so that every default and override above is stored. The generated
        // id is set on the returned object.
        newFi.setId(baseDao.insert(newFi)); // 加入fieldInfoList
        return newFi;
    }

    /**
     * @param id    列表配置id
     * @param order 排序的字段id顺序内容
     * @see 按给定的字段id顺序修改字段的排序
     */
    @Transactional
    public void sortField(String id, String[] order) {
        // Each id's array index becomes its initorder; for example, order ["b","a"] sets b to 0
        // and a to 1. The listconfiginfoid condition leaves ids from another config unchanged. A
        // null or empty array does nothing.
        if (order != null && order.length > 0) {
            String sql = "update ct_list_config_field_info set initorder=? where id=? and listconfiginfoid=?";
            for (int i = 0; i < order.length; i++) {
                baseDao.execNoResultSql(sql, i, order[i], id);
            }
        }
    }

    /**
     * @param id       列表配置id
     * @param property 属性
     * @param value    属性值
     * @see 通过id修改内容的使用状态信息
     */
    @Transactional
    public void putListConfig(String id, String property, Object value) {
        // The property is concatenated into the SQL as a column name, so after cleaning and
        // trimming, every non-word character and every underscore is stripped. For example,
        // "init_order" becomes "initorder". The value itself stays a bound parameter.
        property = CommonUtil.JsoupClean(property);
        property = CommonUtil.trimAll(property);
        property = property.replaceAll("[^\\w]|_", "");// 特殊符号过滤
        baseDao.execNoResultSql("update ct_list_config_info set " + property + "=? where id=?", value, id);
    }

    @Transactional
    public void putListConfig(ListConfigInfo listConfigInfo) {
        // Stamps the update time before updating the whole object. The single-column variant above
        // leaves updateTime unchanged.
        listConfigInfo.setUpdateTime(DateUtil.format());
        baseDao.update(listConfigInfo);
    }

    /**
     * 修改字段列表配置以及条件配置的信息
     *
     * @param id       要修改的表的id
     * @param property 字段名
     * @param change   修改后的值，按字段类型转换
     */
    @Transactional
    public void putfield(String id, String property, String change) {
        // Uses the same column-name filtering as putListConfig. getParam then converts the text
        // using the ListConfigFieldInfo field of that name, so the bound value takes the Java type
        // of that field.
        property = CommonUtil.JsoupClean(property);
        property = CommonUtil.trimAll(property);
        property = property.replaceAll("[^\\w]|_", "");// 特殊符号过滤
        baseDao.execNoResultSql("update ct_list_config_field_info set " + property + "=? where id=?", getParam(change, ListConfigFieldInfo.class, property), id);
    }

    /**
     * 批量修改字段配置的boolean类型属性
     *
     * @param ids      要修改的字段配置id
     * @param property 字段名
     * @param change   修改后的值
     */
    @Transactional
    public void putallfield(List<Object> ids, String property, boolean change) {
        // The column name gets the same filtering as putListConfig, and the bound value is always
        // a boolean.
        property = CommonUtil.JsoupClean(property);
        property = CommonUtil.trimAll(property);
        property = property.replaceAll("[^\\w]|_", "");// 特殊符号过滤
        // The boolean value is put at index 0 of a copy of the ids so the parameter array matches the
        // SQL order: first the SET value, then one placeholder per id. An empty id list changes nothing.
        if (ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(ids);
        params.add(0, change);
        baseDao.execNoResultSql("update ct_list_config_field_info set " + property + "=? where id in(" + CommonUtil.getSqlStr(ids.size())
                + ")", params.toArray());
    }

    /**
     * 按属性类型把文本数据转换为boolean/int或保留原文本
     */
    public Object getParam(String change, Class c, String property) {
        Field field = ReflectUtil.getField(c, property, true);
        System.out.println(field.getType() + "a");
        // Only a primitive boolean field passes this test, because Boolean.class is not assignable
        // from boolean.class; a Boolean wrapper field therefore keeps the raw text. Any text other
        // than "true" (ignoring case) becomes false. Int and Integer fields are parsed, so "5"
        // becomes 5, and non-numeric text throws NumberFormatException. Every other type gets the
        // text unchanged.
        if (field.getType().isAssignableFrom(boolean.class)) {
            return Boolean.parseBoolean(change);
        } else if (field.getType().isAssignableFrom(int.class) || field.getType().isAssignableFrom(Integer.class)) {
            return Integer.parseInt(change);
        }
        return change;
    }

    /**
     * @param fieldInfoIds 字段id
     * @param id           列表配置id
     * @return 返回生成的列表字段对象
     * @see 通过fieldInfo创建listConfigField
     */
    public List<ListConfigFieldInfo> createByFieldInfoId(List<String> fieldInfoIds, String id) {
        // Loads each field by id and builds a stored row for it, keeping the order of the given
        // ids.
        List<ListConfigFieldInfo> listConfigFieldInfos = new ArrayList<>();
        for (String fieldInfoId : fieldInfoIds) {
            FieldInfo fi = baseDao.get(FieldInfo.class, fieldInfoId);
            listConfigFieldInfos.add(setListConfigFieldInfo(fi, id));

        }
        return listConfigFieldInfos;
    }

    /**
     * 获取可查看和做条件的字段信息
     *
     * @param id 列表配置id
     * @return 列表配置信息
     */
    public ListConfigInfo getById(String id) {
        // Unlike get, this method only reads. It attaches the entity, the field rows and the
        // non-deleted form configs, and creates nothing.
        ListConfigInfo configInfo = baseDao.get(ListConfigInfo.class, id);
        configInfo.setBuildEntity(baseDao.get(BuildEntity.class, configInfo.getBuildEntityId()));
        // The f.type!='Upload' test also drops rows whose field no longer exists. A missing field
        // makes f.type NULL under the left join, and comparing NULL is never true.
        List<ListConfigFieldInfo> customList = baseDao.findBySql2Entity(ListConfigFieldInfo.class,
                ""
                        + "select cf.* "
                        + "from ct_list_config_field_info cf "
                        + "left join ct_field_info f "
                        + "on cf.fieldId=f.id "
                        + "  where cf.listconfiginfoid=? "
                        + " and f.type!='Upload' "
                        + " order by cf.initorder asc ",
                id);
        configInfo.setFieldConfigList(customList);
        List<FormConfigInfo> customForm = baseDao.findBySql2Entity(FormConfigInfo.class,
                "select * from ct_form_config_info where listConfigInfoId=? " + "and deleted=0 order by initorder asc",
                id);
        configInfo.setFormConfigList(customForm);
        return configInfo;
    }




    /**
     * 删除列表字段配置信息
     *
     * @param listConfigFieldInfoId
     */
    @Transactional
    public void deleteListConfigField(String listConfigFieldInfoId) {
        // Physically deletes one row. get uses it to remove rows whose field is gone.
        baseDao.execNoResultSql("delete from ct_list_config_field_info where id=? ", listConfigFieldInfoId);
    }

    /**
     * 列表配置列表查询
     *
     * @param page
     * @return
     */
    @Transactional(readOnly = true)
    public Page get(Page page) {
        // The caller's search condition is replaced by the built where statement, with deleted=0
        // passed as the default. Its parameters are bound to both the count query and the data
        // query.
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " deleted=0 ");
        page.searchCondition = wrapper.getStatement();
        Object[] params = wrapper.getParams();
        page.total = baseDao.getCountBySql("select count(1) from ct_list_config_info " + page.searchCondition, params);
        // Rows are fetched only when the count is positive; with zero matches, page.data stays as
        // the caller passed it. When the caller gives no order, " updateTime desc " is passed as
        // the default.
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, " updateTime desc ");
            page.data = baseDao.pageBySql2Entity(ListConfigInfo.class, "select * from ct_list_config_info " + page.searchCondition
                    + page.orderCondition, page.page, page.pageSize, params);
        }
        return page;
    }

    /**
     * 列表配置列表查询
     *
     * @param page
     * @return
     */
    @Transactional(readOnly = true)
    public Page getAll(Page page) {
        // Works like get(Page), but returns every matching row without paging and defaults to
        // newest insertTime first.
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " deleted=0 ");
        page.searchCondition = wrapper.getStatement();
        Object[] params = wrapper.getParams();
        page.total = baseDao.getCountBySql("select count(1) from ct_list_config_info " + page.searchCondition, params);
        if (page.total > 0) {
            System.out.println(page.searchCondition + "-----------------------");
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, " insertTime desc ");
            page.data = baseDao.findBySql2Entity(ListConfigInfo.class, "select * from ct_list_config_info " + page.searchCondition
                    + page.orderCondition, params);
        }
        return page;
    }

    /**
     * 列表配置删除（逻辑删除）
     *
     * @param id
     */
    @Transactional
    public boolean delete(String id) {
        // This is a soft delete: only the deleted flag is set, and the field and form configs
        // stay. The method returns true whether or not a row matched.
        baseDao.execNoResultSql("update ct_list_config_info set deleted=1 where id=?", id);
        return true;
    }

    @Transactional
    public List<FieldInfo> getRelatableField(String id) {
        // Returns the entity's non-deleted fields whose related table name is both non-null and
        // non-empty.
        return baseDao.findBySql2Entity(FieldInfo.class,
                "select * from ct_field_info where deleted=0 and buildentityid =? and (relatablename is not null and relatablename!='')", id);
    }

    @Transactional
    public List<FieldInfo> getFieldInfoByRelaentityid(String id) {
        // The id is matched against buildentityid, so this returns every non-deleted field of that
        // entity.
        return baseDao.findBySql2Entity(FieldInfo.class,
                "select * from ct_field_info where deleted=0 and buildentityid =? "
                ,
                id);
    }

    @Transactional
    public ListConfigInfo addListConfigField(List<ListConfigFieldInfo> fields, String id) {
        // The returned config is never stored; it only carries the new field rows back to the
        // caller.
        ListConfigInfo conf = new ListConfigInfo();
        List<ListConfigFieldInfo> fieldConfigList = new ArrayList<ListConfigFieldInfo>();
        if (!CollectionUtils.isEmpty(fields)) {
            for (ListConfigFieldInfo lcf : fields) {
                // setListConfigFieldInfo inserts each row with defaults, and the row is then
                // updated with the caller's description and full name, so each field costs one
                // insert and one update. An initOrder of -1 places these rows before any row with
                // a higher order when sorted by initorder.
                ListConfigFieldInfo newFi = setListConfigFieldInfo(baseDao.get(FieldInfo.class, lcf.getFieldId()), id);
                newFi.setThisTableField(false);
                newFi.setInitOrder(-1);
                newFi.setColumnType(ColumnType.CUSTOM_ENTITY_FIELD.getOrdinal());
                newFi.setDescription(lcf.getDescription());
                newFi.setCustomFieldFullName(lcf.getCustomFieldFullName());
                baseDao.update(newFi);
                fieldConfigList.add(newFi);
            }
        }
        conf.setFieldConfigList(fieldConfigList);
        return conf;
    }

    @Transactional
    public int delListConfigField(String id) {
        // Deletes using an entity that carries only the id; the returned int is whatever
        // baseDao.delete returns.
        ListConfigFieldInfo fi = new ListConfigFieldInfo();
        fi.setId(id);
        return baseDao.delete(fi);
    }

    @Transactional
    public String copyListConfigInfo(String id){
        // The loaded object is reused as the copy, and clearing its id lets insert create a new
        // row. The code is built from the new name and the current time, so a config named
        // "Orders" gets "Orders_copy_" followed by the timestamp.
        ListConfigInfo listConfigInfo = baseDao.get(ListConfigInfo.class, id);
        listConfigInfo.setName(listConfigInfo.getName() + "_copy");
        listConfigInfo.setId(null);
        listConfigInfo.setInsertTime(DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
        listConfigInfo.setUpdateTime(DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
        listConfigInfo.setCode(listConfigInfo.getName()+"_"+ DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
        String newListConfigInfoId = baseDao.insert(listConfigInfo);

        // Field rows are copied with every column, including order and visibility flags, and
        // re-pointed at the new config. This query has no deleted filter.
        List<ListConfigFieldInfo> fieldInfos = baseDao.findBySql2Entity(ListConfigFieldInfo.class,"select * from ct_list_config_field_info where listConfigInfoId=?",id);
        for(ListConfigFieldInfo fieldInfo : fieldInfos){
            fieldInfo.setId(null);
            fieldInfo.setListConfigInfoId(newListConfigInfoId);
            baseDao.insert(fieldInfo);
        }

        List<FormConfigInfo> formConfigInfos = baseDao.findBySql2Entity(FormConfigInfo.class,"select * from ct_form_config_info where listConfigInfoId=?",id);
        for(FormConfigInfo formConfigInfo : formConfigInfos){
            // The old form config id is kept before it is cleared, because its validation rules
            // are found by that id and then re-pointed at the new form config id. All inserts in
            // the copy share this method's transaction.
            String formConfigId = formConfigInfo.getId();
            formConfigInfo.setId(null);
            formConfigInfo.setListConfigInfoId(newListConfigInfoId);
            String newFormConfigId = baseDao.insert(formConfigInfo);

            List<FormValidationRule> formValidationRules = baseDao.findBySql2Entity(FormValidationRule.class,"select * from ct_form_validation_rule where formconfiginfoid=? ",formConfigId);
            for(FormValidationRule formValidationRule : formValidationRules){
                formValidationRule.setFormConfigInfoId(newFormConfigId);
                formValidationRule.setId(null);
                baseDao.insert(formValidationRule);
            }
        }

        return newListConfigInfoId;
    }

}
