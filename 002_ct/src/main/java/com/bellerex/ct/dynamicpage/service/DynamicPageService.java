/*
 * Serves generic list, detail, create, update, delete and Excel export operations for a table
 * described by a ListConfigInfo configuration. At runtime it chooses between an entity-class path
 * and a raw-SQL path. Each write method resolves the entity class from the build entity's package
 * and class name through getClassByFullName. When that class loads, the method works through
 * baseDao with a bean filled by processFieldConfig; otherwise it builds parameterized SQL through
 * processInsertSql or processUpdateSql against the configured table name. List and export queries
 * share the same where and order rewriting through CTProcesser, and a FROM clause produced by
 * StaticPageService. Write results are a map whose code is 0 on success, 1 when no submitted field
 * had a value, and 2 when no form field is configured for the operation.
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

/**
 * Spring service whose database calls all go through the baseDao it inherits from BaseService.
 */
@Service
public class DynamicPageService extends BaseService{
    @Autowired
    private ListConfigService listConfigService;
    /**
     * Supplies the FROM clause text for list and export queries, and the page data model for
     * getDataModel.
     */
    @Autowired
    private StaticPageService staticPageService;

    /**
     * Fills the given Page with the total row count and, when that count is positive, one page of
     * rows. The page's searchCondition and orderCondition are overwritten with their rewritten
     * forms, so the caller gets back the same Page object, changed.
     */
    @Transactional(readOnly = true)
    public Page get(ListConfigInfo listConfigInfo, Page page){

        String initialWhereStr = listConfigInfo.getInitialWhereStr();
        // When the table tracks soft deletes, rows flagged as deleted are filtered out by
        // extending the initial filter. For example, "status=1" becomes "status=1 and deleted=0 ",
        // and a blank filter becomes " deleted=0 ".
        if(listConfigInfo.getBuildEntity().isHasDeleted()){
            if(StringUtil.isNotBlank(initialWhereStr)){
                initialWhereStr += " and deleted=0 " ;
            }else{
                initialWhereStr = " deleted=0 " ;
            }
        }
        // parseWhere2Wrapper merges the user's search condition with the initial filter into one
        // statement plus positional parameters. objs must be passed with every query built from
        // that statement so the placeholders line up.
        WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initialWhereStr);
        page.searchCondition = whereStatementWrapper.getStatement();
        Object[] objs =  whereStatementWrapper.getParams();

        // Field configs are read in ascending initOrder and handed to getSql, which builds the
        // FROM clause from them.
        List<ListConfigFieldInfo> listConfigFieldInfoList = baseDao.findBySql2Entity(ListConfigFieldInfo.class,
                " select * from ct_list_config_field_info where listconfiginfoid=? order by initOrder asc",listConfigInfo.getId());

        String sqlFrom = staticPageService.getSql(listConfigInfo,listConfigFieldInfoList);
        // The count query uses the same FROM and where text as the data query, so the total
        // matches what paging sees.
        StringBuilder countSql = new StringBuilder("select count(*) from "+sqlFrom);
        countSql.append(" ").append(page.searchCondition);
        page.total = baseDao.getCountBySql(countSql.toString(),objs);
        // When the count is zero the data query is skipped and page.data is not assigned here.
        if(page.total>0){
            Class beanClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
            // The requested order is combined with the configured initial order, and the result is
            // appended directly after the where text.
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,listConfigInfo.getInitialOrderStr());
            StringBuilder sql = new StringBuilder("select * ");
            sql.append(" from ").append(sqlFrom).append(" ");
            sql.append(page.searchCondition);
            sql.append(page.orderCondition);
            // Rows come back as column-name maps, with the page number and size taken from the
            // Page.
            List<Map<String, Object>> pageInfo = baseDao.pageBySql2Map(true,sql.toString(),page.page,page.pageSize,objs);
            if(beanClass == null){
                page.data = pageInfo;
            }else {
                page.data = pageInfo;
            }
        }
        return page;
    }

    /**
     * 根据配置ID和实体数据ID获取单条业务数据
     * @param listConfigInfo
     * @return
     */
    @Transactional(readOnly = true)
    public Object get(ListConfigInfo listConfigInfo, String id){
        // Loads the entity through baseDao when its class is found on the context class loader.
        // Otherwise it queries the configured table by id and returns the first row map, or null
        // when no row matches.
        Class beanClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
        if(beanClass!=null){
            return baseDao.get(beanClass,id);
        }else{
            /**
             * 直接去查询可能需要一些转换
             */
            List<Map<String, Object>> list = baseDao.findBySql2Map(" select * from "+listConfigInfo.getBuildEntity().getTableName()+" where id=? ",id);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /**
     * 添加数据入库：
     * 1、根据配置获取到相关的配置以及对应的数据实体类的类对象
     * 2、转化提交数据成类对象或者Map集合对象
     * 3、进行数据库入库操作，得到结果，反馈给控制层
     */

    @Transactional
    public Object post(ListConfigInfo listConfigInfo, Object object) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Map objMap = new HashMap();
        Class beanClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());

        List<FormConfigInfo> formConfigList =  listConfigInfo.getFormConfigList();
        // Only fields flagged to show on the add form are written. If none are configured, nothing
        // is inserted and code 2 is returned.
        List<FormConfigInfo> formConfigInfoNewList = formConfigList.stream().filter(item->item.isAddShow()).collect(Collectors.toList());

        // The request body is converted to a fastjson JSONObject so each configured field can be
        // looked up by name. The helpers skip fields that are absent or null in the body.
        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(object);

        String id = "";
        if(CollectionUtils.isEmpty(formConfigInfoNewList)){
            objMap.put("code","2");
            objMap.put("msg","没有配置业务新增的表单字段信息");
        }else{
            if(beanClass!=null){
                // A fresh instance needs an accessible no-arg constructor; when creation fails,
                // InstantiationException or IllegalAccessException propagates to the caller.
                Object obj = beanClass.newInstance();
                obj = processFieldConfig(formConfigInfoNewList,obj,jsonObject);
                // 先获取主键，供附件关联关系使用
                id = baseDao.insert(obj);
                objMap.put("code","0");
                objMap.put("msg","数据对象保存成功");
                // For each Upload field, the file identifiers come from the raw request parameter
                // of the same name, not from the JSON body. For example, "a1,b2" links two
                // attachments to the new id, and a blank parameter links none.
                for(FormConfigInfo formConfigInfo:formConfigInfoNewList){
                    if(formConfigInfo.getFormFieldType().equals("Upload")){
                        String fileId = null;
                        String filesStr = CurrentInfo.getRequest().getParameter(formConfigInfo.getName());
                        if(StringUtil.isNotBlank(filesStr)){
                            UploadUtil.saveAttachRelation(beanClass,formConfigInfo.getName(),id,filesStr.split(","));
                        }
                    }
                }
            }else{
                // On the SQL path, code 0 comes back with the column text and params when at least
                // one field has a value. idPloy 0 means the id is generated as a dash-free UUID
                // and sent as the first parameter.
                Map sqlMap = processInsertSql(formConfigInfoNewList,listConfigInfo.getBuildEntity().getIdPloy(),jsonObject);
                if("0".equals(sqlMap.get("code").toString())){
                    StringBuilder sql = new StringBuilder(" insert into ");
                    sql.append(listConfigInfo.getBuildEntity().getTableName()).append(" ").append(sqlMap.get("sql").toString());
                    List list = (List) sqlMap.get("params");
                    Object[] objs = new Object[list.size()];
                    list.toArray(objs);
                    baseDao.execNoResultSql(sql.toString(),objs);
                    // With idPloy 0 the id is that UUID at objs[0]. Otherwise the database
                    // generated the id, and it is read back with MySQL's last_insert_id().
                    id = listConfigInfo.getBuildEntity().getIdPloy()==0 ? (String) objs[0] : baseDao.findBySql("select last_insert_id()").get(0).toString();
                    objMap.put("code","0");
                    objMap.put("msg","通过SQL语句保存数据成功");
                }else{
                    objMap.put("code","1");
                    objMap.put("msg","没有提交要保存的表单字段信息");
                }
            }
        }



        return objMap;
    }

    /**
     * 更新数据库操作
     * @param listConfigInfo
     * @param id
     * @param object
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    @Transactional
    public Object put(ListConfigInfo listConfigInfo, String id, Object object) throws IllegalAccessException, InvocationTargetException {

        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(object);
        Map objMap = new HashMap();

        Class beanClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName());
        List<FormConfigInfo> formConfigList =  listConfigInfo.getFormConfigList();
        // Same flow as post, but it uses the fields flagged for the update form and returns code 2
        // when none are configured.
        List<FormConfigInfo> formConfigInfoNewList = formConfigList.stream().filter(item->item.isUpdateShow()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(formConfigInfoNewList)){
            objMap.put("code","2");
            objMap.put("msg","没有配置业务修改的表单字段信息");
        }else{
            if(beanClass!=null){
                // The current row is loaded first, so only non-null submitted fields change and
                // all other properties keep their stored values.
                Object obj = baseDao.get(beanClass,id);
                obj = processFieldConfig(formConfigInfoNewList,obj,jsonObject);
                baseDao.update(obj);
                objMap.put("code","0");
                objMap.put("msg","数据对象更新成功");
                for(FormConfigInfo formConfigInfo:formConfigInfoNewList){
                    if(formConfigInfo.getFormFieldType().equals("Upload")){
                        String filesStr = CurrentInfo.getRequest().getParameter(formConfigInfo.getName());
                        if(StringUtil.isNotBlank(filesStr)){
                            // Upload fields pass the record id and the comma-split identifiers
                            // from the request parameter to updateAttachmentRow; a blank parameter
                            // skips the call.
                            UploadUtil.updateAttachmentRow(beanClass,formConfigInfo.getName(),id,filesStr.split(","));
                        }
                    }
                }
            }else{
                Map sqlMap = processUpdateSql(formConfigInfoNewList,jsonObject);
                if("0".equals(sqlMap.get("code").toString())){
                    StringBuilder sql = new StringBuilder(" update ");
                    sql.append(listConfigInfo.getBuildEntity().getTableName()).append(" set ").append(sqlMap.get("sql").toString()).append(" where id=? ");
                    List list = (List) sqlMap.get("params");
                    // The id is appended after the SET parameters so it binds to the trailing
                    // where id=? placeholder. For example, fields name and age give the params
                    // [name, age, id].
                    list.add(id);
                    Object[] objs = new Object[list.size()];
                    list.toArray(objs);
                    baseDao.execNoResultSql(sql.toString(),objs);
                    objMap.put("code","0");
                    objMap.put("msg","通过SQL语句更新数据成功");
                }else{
                    objMap.put("code","1");
                    objMap.put("msg","没有提交要更新的表单字段信息");
                }
            }
        }
        return objMap;
    }

    /**
     * 删除数据操作
     *
     * @param listConfigInfo
     * @param ids
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    @Transactional
    public boolean del(ListConfigInfo listConfigInfo, String[] ids) throws InstantiationException, IllegalAccessException {
        // Deletes each id either physically or, when the config uses logical delete, by setting
        // deleted = 1. It returns true only when the summed affected-row counts equal the number
        // of ids. So an id that matches no row gives false even though other rows were changed,
        // and nothing here throws to undo them.
        Class beanClass = getClassByFullName(listConfigInfo.getBuildEntity().getPackageName() + "." + listConfigInfo.getBuildEntity().getClassName());
        List<FormConfigInfo> formConfigList = listConfigInfo.getFormConfigList();
        int result = 0;
        if (beanClass != null) {
            String idName = listConfigInfo.getBuildEntity().getClassName();
            if (!listConfigInfo.isLogicalDel()) {
                for (String id : ids) {
                    Object c = baseDao.get(beanClass, id);
                    result += baseDao.delete(c);
                }
                // 逻辑删除对于文件的处理，不应该删除物理文件，而应该保留
                for (FormConfigInfo formConfigInfo : formConfigList) {
                    if (StringUtil.isNotBlank(formConfigInfo.getFormFieldType())) {
                        if (formConfigInfo.getFormFieldType().equals("Upload")) {
                            // Once all records are deleted, each Upload field removes the
                            // attachment rows for the whole id array in one call. The
                            // logical-delete branch does not touch attachments.
                            UploadUtil.deleteAttachmentRow(ids, beanClass, formConfigInfo.getName(), true);
                        }
                    }
                }
            } else {
                for (String id : ids) {
                    // 生成更新sql
                    result += baseDao.execNoResultSql("update " + listConfigInfo.getBuildEntity().getTableName() + " set deleted = 1 where id = ?", id);
                }
            }
        } else {
            // With no entity class, the same physical-or-logical choice is made with plain SQL
            // against the configured table.
            if (!listConfigInfo.isLogicalDel()) {
                for (String id : ids) {
                    // 生成删除sql
                    result += baseDao.execNoResultSql("delete from " + listConfigInfo.getBuildEntity().getTableName() + " where id = ?", id);
                }
            } else {
                for (String id : ids) {
                    // 生成更新sql
                    result += baseDao.execNoResultSql("update " + listConfigInfo.getBuildEntity().getTableName() + " set deleted = 1 where id = ?", id);
                }
            }
        }

        return result == ids.length;
    }


    /**
     * 导出Excel数据
     *
     * @param listConfigInfo
     * @param page
     * @return
     */
    @Transactional(readOnly = true)
    public ExcelWriter exportExcel(ListConfigInfo listConfigInfo,Page page) {

        // Builds the same filter as get, but exports every matching row without paging.
        String initialWhereStr = listConfigInfo.getInitialWhereStr();
        if(listConfigInfo.getBuildEntity().isHasDeleted()){
            initialWhereStr = StringUtil.isNotBlank(initialWhereStr) ? initialWhereStr + " and deleted=0 " : " deleted=0 " ;
        }
        String initialOrderStr = listConfigInfo.getInitialOrderStr();
        WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initialWhereStr);
        page.searchCondition = whereStatementWrapper.getStatement();
        Object[] objs =  whereStatementWrapper.getParams();
        page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,initialOrderStr);
        // When the ck_ids request parameter lists checked ids, only those rows are exported, and
        // the search condition and its parameters are dropped.
        String checkedIdsStr = CurrentInfo.getRequest().getParameter("ck_ids");
        String[] checkedIds = null;
        if(StringUtil.isNotBlank(checkedIdsStr)){
            checkedIds = checkedIdsStr.split(",");
        }
        // 获取业务列表配置信息中，需要在列表中展示的字段信息
        List<ListConfigFieldInfo> listConfigFieldInfoList = listConfigInfo.getFieldConfigList();
        // 获取该业务字段的信息
        List<FieldInfo> fieldInfo = baseDao.findBySql2Entity(FieldInfo.class,
                "select * from ct_field_info where buildEntityId=? ", listConfigInfo.getBuildEntity().getId());

        List dataList = null;
        String sqlFrom = staticPageService.getSql(listConfigInfo,listConfigFieldInfoList);
        StringBuilder sql = new StringBuilder("select * from   ");
        sql.append(sqlFrom);
        // For n ids, "?," is appended n times and the last comma is replaced by ") " on the final
        // pass. For example, ids a,b give " where id in (?,?) ", and the id array becomes the
        // parameter list.
        if(checkedIds!=null&&checkedIds.length>0){
            sql.append(" where id in (");
            for(int i=0,j=checkedIds.length;i<j;i++){
                sql.append("?,");
                if(i==(j-1)){
                    sql.deleteCharAt(sql.length()-1).append(") ");
                }
            }
            objs = checkedIds;
        }else{
            sql.append(page.searchCondition);
        }
        sql.append(page.orderCondition);
        // The whole result set is loaded into memory before the workbook is built.
        dataList = baseDao.findBySql2Map(true,sql.toString(),objs);

        // Excel 格式数据
        Map headerMap = new LinkedHashMap();
        String columnType = ";;1";
        for(ListConfigFieldInfo configFieldInfo : listConfigFieldInfoList){
            // A field from another table that is not an entity field uses
            // customFieldFullName_name; for example, custom name "Org" with name "Dept" gives
            // "org_dept". Entity fields use the bare name, and the remaining this-table fields use
            // name_customFieldFullName.
            if(!configFieldInfo.isThisTableField()&&configFieldInfo.getColumnType()!=ColumnType.ENTITY_FIELD.getOrdinal()){
                headerMap.put(configFieldInfo.getDescription()+columnType,(configFieldInfo.getCustomFieldFullName()+"_"+configFieldInfo.getName()).toLowerCase());
            }else if(configFieldInfo.getColumnType()==ColumnType.ENTITY_FIELD.getOrdinal()){
                headerMap.put(configFieldInfo.getDescription()+columnType,configFieldInfo.getName().toLowerCase());
            }else{
                headerMap.put(configFieldInfo.getDescription()+columnType,(configFieldInfo.getName()+"_"+configFieldInfo.getCustomFieldFullName()).toLowerCase());
            }
        }
        return ExcelOperator.createExcel(dataList,headerMap);
    }

    /**
     * Loads the class with the current thread's context class loader. When the class cannot be
     * found it logs and returns null, and callers treat null as the signal to fall back to SQL on
     * the table name.
     */
    public Class getClassByFullName(String classFullName) {
        Class beanClass = null;
        try {
            beanClass = Thread.currentThread().getContextClassLoader().loadClass(classFullName);
        } catch (ClassNotFoundException e) {
            LoggerBox.EXCEPTION_LOGGER.record("通过给定的类全路径名称无法获取到该类对象", e);
        }
        return beanClass;
    }
    /**
     * 解析提交的表单字段的改变内容值，并构建修改对象
     * @param formConfigList
     * @param obj
     * @return
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object   processFieldConfig(List<FormConfigInfo> formConfigList,Object obj,JSONObject jsonObject) throws IllegalAccessException, InvocationTargetException {
        // 获取当前请求
        CurrentInfo.getRequest();
        // Each configured field with a non-null JSON value is copied onto the bean with commons
        // BeanUtils.setProperty, which converts the value to the property type. The same obj is
        // changed in place and returned.
        for(FormConfigInfo formConfigInfo:formConfigList){
            Object fieldValue = jsonObject.get(formConfigInfo.getName());
            if (fieldValue!=null) {
                // 将提交的数据值，写入到类对象中
                BeanUtils.setProperty(obj,formConfigInfo.getName(),fieldValue);
            }
        }
        return obj;
    }

    /**
     * 当二次开发没有配置对应的业务实体对象时，用于得到保存的Sql语句
     * @param formConfigList
     * @param idPloy
     * @param jsonObject
     * @return
     */
    public Map processInsertSql(List<FormConfigInfo> formConfigList,int idPloy,JSONObject jsonObject) {
        // Builds an insert column list and placeholder list from fields with non-null JSON values.
        // For example, idPloy 0 with only name gives columns "id, name", placeholders "?, ?" and
        // params [uuid, name].
        Map result = new HashMap();
        StringBuilder fieldSql = idPloy==0?new StringBuilder(" id,"):new StringBuilder(" ");
        StringBuilder valuesSql = idPloy==0?new StringBuilder(" ?,"):new StringBuilder(" ");
        List params = new ArrayList();
        if(idPloy == 0){
            params.add(UUID.randomUUID().toString().replace("-",""));
        }
        // 获取当前请求
        CurrentInfo.getRequest();
        for(FormConfigInfo formConfigInfo:formConfigList) {
            String fieldName = formConfigInfo.getName();
            Object fieldValue = jsonObject.get(fieldName);
            if (fieldValue != null) {
                fieldSql.append(" ").append(fieldName).append(",");
                valuesSql.append(" ").append("?").append(",");
                params.add(fieldValue);
            }
        }
        // The threshold leaves out the generated UUID, so code 1 is returned when no form field
        // had a value even though the id parameter exists.
        if(params.size()>(idPloy==0?1:0)){
            // Dropping the last character removes the trailing comma that every append leaves
            // behind.
            String fieldNames = fieldSql.substring(0,fieldSql.length()-1);
            String placeholders = valuesSql.substring(0,valuesSql.length()-1);
            StringBuilder sql = new StringBuilder(" ( ").append(fieldNames).append(" ) VALUES ( ").append(placeholders).append(" ) ");
            result.put("sql",sql.toString());
            result.put("params",params);
            result.put("code","0");
        }else{
            // 没有需要保存的数据
            result.put("code","1");
        }

        return result;
    }

    /**
     * 获取修改SqL与参数
     *
     * @param formConfigList
     * @param jsonObject
     * @return
     */
    public Map processUpdateSql(List<FormConfigInfo> formConfigList, JSONObject jsonObject) {
        // Builds the SET list for fields with non-null JSON values. For example, name and age give
        // "  name=? , age=? " and params [name, age]. Code 1 is returned when nothing was
        // submitted.
        Map result = new HashMap();
        StringBuilder fieldSql = new StringBuilder(" ");
        List params = new ArrayList();
        // 获取当前请求
        CurrentInfo.getRequest();

        for(FormConfigInfo formConfigInfo:formConfigList) {
            String fieldName = formConfigInfo.getName();
            Object fieldValue = jsonObject.get(fieldName);
            if (fieldValue != null) {
                fieldSql.append(" ").append(fieldName).append("=? ").append(",");
                params.add(fieldValue);
            }
        }
        if(params.size()>0){
            result.put("sql",fieldSql.substring(0,fieldSql.length()-1));
            result.put("params",params);
            result.put("code","0");
        }else{
            result.put("code","1");
        }

        return result;
    }

    public Map<String,Object> getDataModel(ListConfigInfo listConfigInfo,String id){
        if(listConfigInfo!=null){
            // The build entity is reloaded by buildEntityId rather than taken from getBuildEntity.
            // Null is returned when no config was resolved.
            BuildEntity buildEntity = baseDao.get(BuildEntity.class,listConfigInfo.getBuildEntityId());
            return staticPageService.getDataModel(listConfigInfo,buildEntity);
        }
        return null;
    }

}
