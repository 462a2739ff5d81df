/*
 * Serves generic list, form, insert, update, delete and Excel-export operations for tables
 * described by list and form configuration objects, building SQL at run time instead of using
 * mapped entities. Read paths add a deleted=0 filter when the entity has a deleted column, merge
 * it with the page's search condition into a statement plus bound parameters, and rewrite the
 * order clause. Write paths filter the form configuration, move Upload fields out of the submitted
 * JSON, build parameterized SQL through buildInsertSql or buildUpdateSql, and then link
 * attachments to the row id through UploadUtil. Insert and update return maps whose code is "0" on
 * success, "1" when nothing was written and "2" when no form fields are configured.
 */
package com.bellerex.ct.dynamicpage.service;

import cn.hutool.poi.excel.ExcelWriter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.service.FieldInfoService;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigInfoService;
import com.bellerex.ct.listconfiginfo.service.SqlService;
import com.bellerex.ct.staticpage.service.StaticPageService;
import com.bellerex.mybatis.util.AuthInfoUtil;
import com.bellerex.upload.utils.UploadUtil;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.file.ExcelOperator;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.CurrentInfo;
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
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state of its own beyond the injected services. Per-request input such as attachment ids
 * and checked export ids is read from the current request through CurrentInfo.
 */
@Service("dynamicPageService")
public class DynamicPageService {
    @Autowired
    private ListConfigInfoService listConfigInfoService;
    @Autowired
    private SqlService sqlService;
    @Autowired
    private FieldInfoService fieldInfoService;
    @Autowired
    private BuildEntityService buildEntityService;
    @Autowired
    private StaticPageService staticPageService;

    /**
     * Fills in the given page and returns that same object. searchCondition is replaced by the
     * parsed statement and total is always set, but orderCondition and data are only assigned when
     * total is positive. The field list loaded here, ordered by initOrder, is what getTableName
     * uses to build the FROM target.
     */
    @Transactional(readOnly = true)
    public Page queryPage(ListConfigInfo cfg, Page page){
        String initialWhereStr = cfg.getInitialWhereStr();
        // Example: an initial where of "status=1" becomes "status=1 and deleted=0 ", and a blank
        // one becomes " deleted=0 ".
        if(cfg.getBuildEntity().isHasDeleted()){
            if(StringUtil.isNotBlank(initialWhereStr)){
                initialWhereStr += " and deleted=0 ";
            }else{
                initialWhereStr = " deleted=0 ";
            }
        }
        // The returned params must be bound in order with the returned statement, so both the
        // count query and the page query below reuse the same array.
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initialWhereStr, new Object[0]);
        page.searchCondition = wrapper.getStatement();
        Object[] params = wrapper.getParams();
        List<ListConfigFieldInfo> fieldList = sqlService.findBySql2Entity(
                "select * from ct_list_config_field_info where listconfiginfoid=? order by initOrder asc",new Object[]{cfg.getId()});
        String tableName = staticPageService.getTableName(cfg, fieldList);
        page.total = listConfigInfoService.getCountBySql("select count(*) from "+tableName+" "+page.searchCondition, params);
        // Skips the page query on an empty result, so page.data keeps whatever value the caller
        // passed in.
        if(page.total > 0){
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, cfg.getInitialOrderStr());
            page.data = listConfigInfoService.pageBySql2Map(true,"select *  from "+tableName+" "+page.searchCondition + page.orderCondition, page.page, page.pageSize, params);
        }
        return page;
    }

    /**
     * Returns null when no row has the given id. Otherwise it returns the first row's column map,
     * with each Upload field's value replaced by its attachment list. That list is looked up by
     * the entity's package-qualified class name, the field name and the row id.
     */
    @Transactional(readOnly = true)
    public Object getFormData(ListConfigInfo listConfigInfo,String id){
        List<Map> rows = listConfigInfoService.findBySql2Map(true, "select * from "+ listConfigInfo.getBuildEntity().getTableName()+" where id=? ", new Object[]{id});
        if(CollectionUtils.isEmpty(rows)){
            return null;
        }
        Map data = rows.get(0);
        List<FormConfigInfo> form = listConfigInfo.getFormConfigList();
        for(FormConfigInfo fc : form){
            //判断是否上传
            if(fc.getFormFieldType().equals("Upload")){
                String fullClassName = listConfigInfo.getBuildEntity().getPackageName() + "." +listConfigInfo.getBuildEntity().getClassName();
                List attachments = UploadUtil.getAttachmentList(fullClassName,fc.getName(), id);
                data.put(fc.getName(),attachments);
            }
        }
        return data;
    }

    @Transactional
    public Object insertData(ListConfigInfo listConfigInfo,Object bean) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Map<String,Object> retMap = new HashMap<>();
        // Keeps the fields shown on the add form. It also keeps the audit and flag columns matched
        // by lowercase name even when they are hidden, so that buildInsertSql can fill them in.
        List<FormConfigInfo> formConfig = listConfigInfo.getFormConfigList().stream().filter(cfg->{
            if(cfg.isAddShow() || cfg.getName().toLowerCase().equals("xiugshj") ||
                    cfg.getName().toLowerCase().equals("chuangjshj")  ||
                    cfg.getName().toLowerCase().equals("updatetime")  ||
                    cfg.getName().toLowerCase().equals("inserttime")  ||
                    cfg.getName().toLowerCase().equals("chuangjr")  ||
                    cfg.getName().toLowerCase().equals("xiugr")  ||
                    cfg.getName().toLowerCase().equals("deleted")    ){
                return true;
            }else{
                return false;
            }
        }).collect(Collectors.toList());
        // Upload values are moved into upJson so they are not written as table columns, but they
        // stay available for attachment linking after the insert.
        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(bean);
        JSONObject upJson = new JSONObject();
        //判断是否有上传控件
        for (FormConfigInfo formConfigInfo : formConfig) {
            if(formConfigInfo.getFormFieldType().equals("Upload")){
                upJson.put(formConfigInfo.getName(),jsonObject.get(formConfigInfo.getName()));
                jsonObject.remove(formConfigInfo.getName());
            }
        }
        // Stays empty when no insert SQL is built, which makes the attachment-linking check
        // further down skip every Upload field.
        String idValue = "";
        if(!CollectionUtils.isEmpty(formConfig)){
            Map<String,Object> sqlMap = this.buildInsertSql(formConfig,listConfigInfo.getBuildEntity().getIdPloy(), jsonObject);
            if("0".equals(sqlMap.get("code").toString())){
                String insertSql = " insert into "+listConfigInfo.getBuildEntity().getTableName()+" "+sqlMap.get("sql").toString();
                List<Object> sqlParams = (List<Object>) sqlMap.get("params");
                // buildInsertSql only adds non-null values, so the toString call below sees real
                // objects. Empty strings are turned into null so that blank form inputs are stored
                // as SQL NULL.
                Object[] sqlParamsArray = new Object[sqlParams.size()];
                for(int i = 0; i < sqlParams.size(); i++){
                    if(StringUtils.isEmpty(sqlParams.get(i).toString())){
                        sqlParamsArray[i] = null;
                    }else{
                        sqlParamsArray[i] = sqlParams.get(i);
                    }
                }
                buildEntityService.execNoResultSql(insertSql, sqlParamsArray);
                // With idPloy 0 the key is the generated UUID, which buildInsertSql placed at
                // index 0. Otherwise the key is read back with MySQL's last_insert_id(), which
                // reports the auto-increment value of the same database session.
                idValue = listConfigInfo.getBuildEntity().getIdPloy()==0?(String)sqlParamsArray[0]:buildEntityService.findBySql("select last_insert_id()").get(0).toString();
                retMap.put("code","0");
                retMap.put("msg","通过SQL语句保存数据成功");
            }else{
                retMap.put("code","1");
                retMap.put("msg","没有提交要保存的表单字段信息");
            }
            for(FormConfigInfo fc : formConfig){
                //判断是否上传
                if(fc.getFormFieldType().equals("Upload")){
                    //为上传控件时，保存附件关联信息
                    String attachmentIds = CurrentInfo.getRequest().getParameter(fc.getName());
                    // Attachment ids from the request parameter take precedence. The submitted
                    // JSON is only used when that parameter is blank. Example:
                    // [{"id":"a"},{"id":"b"}] gives "a,b," and then "a,b" once the trailing comma
                    // is cut. An empty array leaves the value as "".
                    if(StringUtil.isBlank(attachmentIds)){
                        String attachmentsJson = upJson.getString(fc.getName());
                        if(!StringUtil.isBlank(attachmentsJson)){
                            JSONArray arr = JSONArray.parseArray(attachmentsJson);
                            attachmentIds = "";
                            if(!CollectionUtils.isEmpty(arr)){
                                for(int i = 0;i < arr.size();i++){
                                    attachmentIds += arr.getJSONObject(i).get("id")+",";
                                }
                                attachmentIds = attachmentIds.substring(0,attachmentIds.length()-1);
                            }
                        }
                    }
                    String fullClassName = listConfigInfo.getBuildEntity().getPackageName() + "." +listConfigInfo.getBuildEntity().getClassName();
                    // Links attachments only when there are ids and the insert produced a key. A
                    // failed build (code "1") therefore links nothing.
                    if(StringUtil.isNotBlank(attachmentIds) && StringUtil.isNotBlank(idValue)){
                        String[] ids = attachmentIds.split(",");
                        //将当前表实体的主键值传入上传控件作为上传文件的关联主键
                        UploadUtil.saveAttachRelation(fullClassName,fc.getName(), idValue, ids);
                    }
                }
            }
        }else{
            retMap.put("code","2");
            retMap.put("msg","没有配置业务新增的表单字段信息");
        }
        return retMap;
    }

    @Transactional
    public Object updateData(ListConfigInfo listConfigInfo,String id,Object bean) throws IllegalAccessException, InvocationTargetException {
        JSONObject jsonObject = (JSONObject)JSONObject.toJSON(bean);
        Map<String,Object> retMap = new HashMap<>();
        // Besides the fields visible on the update form, keeps the three modification-audit
        // columns so that buildUpdateSql can refresh them on every update.
        List<FormConfigInfo> formConfig = listConfigInfo.getFormConfigList().stream().filter(cfg->{
            if(cfg.isUpdateShow() || cfg.getName().toLowerCase().equals("xiugshj")  ||
                    cfg.getName().toLowerCase().equals("updatetime") ||
                    cfg.getName().toLowerCase().equals("xiugr")
            ){
                return true;
            }else{
                return false;
            }
        }).collect(Collectors.toList());
        JSONObject upJson = new JSONObject();
        //判断是否有上传控件
        for (FormConfigInfo formConfigInfo : formConfig) {
            if(formConfigInfo.getFormFieldType().equals("Upload")){
                upJson.put(formConfigInfo.getName(),jsonObject.get(formConfigInfo.getName()));
                jsonObject.remove(formConfigInfo.getName());
            }
        }

        if(!CollectionUtils.isEmpty(formConfig)){
            Map<String,Object> sqlMap = this.buildUpdateSql(formConfig, jsonObject);
            if("0".equals(sqlMap.get("code").toString())){
                String updateSql = " update "+listConfigInfo.getBuildEntity().getTableName()+" set "+sqlMap.get("sql").toString()+" where id=? ";
                List<Object> sqlParams = (List<Object>) sqlMap.get("params");
                // The id is appended last to match the trailing "where id=?" placeholder.
                sqlParams.add(id);
                Object[] sqlParamsArray = new Object[sqlParams.size()];
                for(int i = 0; i < sqlParams.size(); i++){
                    // Example: params ["a", "", "20240101..."] become ["a", null, ...], which sets
                    // the second column to NULL.
                    if(StringUtils.isEmpty(sqlParams.get(i).toString())){
                        sqlParamsArray[i] = null;
                    }else{
                        sqlParamsArray[i] = sqlParams.get(i);
                    }
                }
                buildEntityService.execNoResultSql(updateSql, sqlParamsArray);
                retMap.put("code","0");
                retMap.put("msg","通过SQL语句更新数据成功");
            }else{
                retMap.put("code","1");
                retMap.put("msg","没有提交要更新的表单字段信息");
            }
            for(FormConfigInfo fc : formConfig){
                //判断是否上传
                if(fc.getFormFieldType().equals("Upload")){
                    //为上传控件时，保存附件关联信息
                    String attachmentIds = CurrentInfo.getRequest().getParameter(fc.getName());
                    if(StringUtil.isBlank(attachmentIds)){
                        String attachmentsJson = upJson.getString(fc.getName());
                        if(!StringUtil.isBlank(attachmentsJson)){
                            JSONArray arr = JSONArray.parseArray(attachmentsJson);
                            attachmentIds = "";
                            if(!CollectionUtils.isEmpty(arr)){
                                for(int i = 0;i < arr.size();i++){
                                    attachmentIds += arr.getJSONObject(i).get("id")+",";
                                }
                                attachmentIds = attachmentIds.substring(0,attachmentIds.length()-1);
                            }
                        }
                    }
                    String fullClassName = listConfigInfo.getBuildEntity().getPackageName() + "." +listConfigInfo.getBuildEntity().getClassName();
                    // Unlike insert, any non-null value triggers the update. An empty JSON array
                    // gives "", which splits into a one-element array holding an empty string.
                    // attachmentIds stays null only when both the request parameter and the JSON
                    // value are blank.
                    if(attachmentIds!=null){
                        UploadUtil.updateAttachmentRow(fullClassName,fc.getName(), id, attachmentIds.split(","));
                    }
                }
            }
        }else{
            retMap.put("code","2");
            retMap.put("msg","没有配置业务修改的表单字段信息");
        }
        return retMap;
    }
    @Transactional
    public boolean deleteData(ListConfigInfo listConfigInfo,String[] ids) throws InstantiationException, IllegalAccessException {
        List<FormConfigInfo> formConfig = listConfigInfo.getFormConfigList();
        int delRow = 0;
        String className = listConfigInfo.getBuildEntity().getClassName();
        if(!listConfigInfo.isLogicalDel()){
            for(String id : ids){
                int row = buildEntityService.execNoResultSql("delete from " + listConfigInfo.getBuildEntity().getTableName() + " where id = ?", new Object[]{id});
                delRow = delRow+row;
            }
            //将上传控件图片信息也删除
            for(FormConfigInfo fc : formConfig){
                //判断是否上传
                if(StringUtil.isNotBlank(fc.getFormFieldType()) && fc.getFormFieldType().equals("Upload")){
                    UploadUtil.deleteAttachmentRow(ids,listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName(),fc.getName(), true);
                }
            }

        }else{
            for(String id : ids){
                int row = buildEntityService.execNoResultSql("update "+listConfigInfo.getBuildEntity().getTableName()+" set deleted = 1 where id = ?", new Object[]{id});
                delRow = delRow+row;
            }
        }

        if(delRow == ids.length){
            return true;
        }else{
            return false;
        }
    }

    @Transactional(readOnly = true)
    public ExcelWriter exportExcel(ListConfigInfo listConfigInfo, Page page){
        String initialWhereStr = listConfigInfo.getInitialWhereStr();
        if(listConfigInfo.getBuildEntity().isHasDeleted()){
            initialWhereStr = StringUtil.isNotBlank(initialWhereStr) ? initialWhereStr + " and deleted=0 " : " deleted=0 ";
        }
        String initOrderStr = listConfigInfo.getInitialOrderStr();
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initialWhereStr, new Object[0]);
        page.searchCondition = wrapper.getStatement();
        Object[] params = wrapper.getParams();
        page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initOrderStr);

        String checkedIds = CurrentInfo.getRequest().getParameter("ck_ids");
        String[] ids = null;
        if(StringUtil.isNotBlank(checkedIds)){
            ids = checkedIds.split(",");
        }

        List<ListConfigFieldInfo> selectFieldList = listConfigInfo.getFieldConfigList();
        //本表的字段信息
        fieldInfoService.findBySql2Entity("select * from ct_field_info where buildEntityId=? ", new Object[]{listConfigInfo.getBuildEntity().getId()});

        StringBuilder selectSql = new StringBuilder("select * from   ");
        selectSql.append(staticPageService.getTableName(listConfigInfo, selectFieldList));

        Object[] queryParams = null;
        // Builds one placeholder per id. Example: three ids give "?,?,?," and, on the last pass,
        // the trailing comma is swapped for ") ", producing " where id in (?,?,?) ".
        if(ids!=null && ids.length>0){
            selectSql.append(" where id in (");
            int idsLength = ids.length;
            for(int i =0; i<idsLength; i++){
                selectSql.append("?,");
                if(i  == idsLength -1){
                    selectSql.deleteCharAt(selectSql.length() - 1).append(") ");
                }
            }
            queryParams = ids;
        }else{
            selectSql.append(page.searchCondition);
            queryParams = params;
        }
        selectSql.append(page.orderCondition);

        List<Map<String, Object>> list = buildEntityService.findBySql2Map(true,selectSql.toString(), queryParams);
        // Insertion order sets the column order in the sheet. Each key is the description plus
        // ";;1", and two fields with the same description share one key: the later value wins, but
        // the column stays in the first position.
        Map<String,String> headerMap = new LinkedHashMap<>();
        for(ListConfigFieldInfo fieldInfo : selectFieldList){
            // Chooses the result-column alias by field kind. Example: with name "Title" and custom
            // full name "Dept", a field from another table that is not an entity field maps to
            // "dept_title", an entity field maps to "title", and any other field maps to
            // "title_dept".
            if(!fieldInfo.isThisTableField() && fieldInfo.getColumnType() != ColumnType.ENTITY_FIELD.getOrdinal()){
                headerMap.put(fieldInfo.getDescription()+";;1",(fieldInfo.getCustomFieldFullName()+"_"+fieldInfo.getName()).toLowerCase());
            }else if(fieldInfo.getColumnType() == ColumnType.ENTITY_FIELD.getOrdinal()){
                headerMap.put(fieldInfo.getDescription()+";;1",(fieldInfo.getName()).toLowerCase());
            }else{
                headerMap.put(fieldInfo.getDescription()+";;1",(fieldInfo.getName()+"_"+fieldInfo.getCustomFieldFullName()).toLowerCase());
            }
        }
        return ExcelOperator.createExcel(list, headerMap);
    }

    /**
     * Class.forName with one argument resolves and initializes the class using this class's own
     * class loader.
     */
    public Class loadClass(String fullClassName) throws ClassNotFoundException {
        return Class.forName(fullClassName);
    }

    /**
     * Copies each configured field that has a non-null value in formJson onto the bean. Commons
     * BeanUtils converts the value to the property type, and absent or null keys leave the
     * property unchanged.
     */
    public Object setFormValues(List<FormConfigInfo> formConfig,Object bean,JSONObject formJson) throws IllegalAccessException, InvocationTargetException {
        CurrentInfo.getRequest();
        for(FormConfigInfo cfg : formConfig){
            Object val = formJson.get(cfg.getName());
            if(val!=null){
                BeanUtils.setProperty(bean, cfg.getName(), val);
            }
        }
        return bean;
    }

    /**
     * Returns a map whose "sql" has the form "( cols ) VALUES ( ?,... )" for the caller to put
     * after the table name, with "params" in column order. Example with idPloy 0, name="x" and
     * inserttime absent: the sql is " (  id, name, inserttime ) VALUES (  ?, ?, ? ) " and the
     * params are [uuid, "x", timestamp].
     */
    public Map buildInsertSql(List<FormConfigInfo> formConfig,int buildIdPloy,JSONObject formJson){
        Map sqlMap = new HashMap<>();
        String insertSql = " ";
        String insertSqlParams = " ";
        insertSql = buildIdPloy == 0 ? " id," : " " ;
        insertSqlParams = buildIdPloy == 0 ? " ?," : " " ;
        List<Object> sqlParams = new ArrayList<>();
        // idPloy 0 means the key is generated here as a 32-character hex UUID with the dashes
        // removed. It is always the first parameter, which insertData relies on when it reads the
        // key back.
        if(buildIdPloy == 0){
            sqlParams.add(UUID.randomUUID().toString().replace("-", ""));
        }
        CurrentInfo.getRequest();

        for(FormConfigInfo cfg : formConfig){
            String cfgName = cfg.getName();
            // Skips any configured id field so that the id column is never listed twice.
            if(cfgName.toLowerCase().equals("id")){
                continue;
            }
            Object val = formJson.get(cfgName);
            if(val != null){
                insertSql = insertSql + " "+cfgName+",";
                insertSqlParams = insertSqlParams+" ?,";
                sqlParams.add(val);
                //判断入库时间，修改时间
                if(cfgName.toLowerCase().equals("xiugshj") || cfgName.toLowerCase().equals("chuangjshj") ||
                        cfgName.toLowerCase().equals("updatetime") || cfgName.toLowerCase().equals("inserttime") ){
                    sqlParams.remove(sqlParams.size() - 1);
                    sqlParams.add(DateUtil.format("yyyyMMddHHmmss"));
                }
                //判断入库人员
                if(cfgName.toLowerCase().equals("chuangjr") || cfgName.toLowerCase().equals("xiugr") ){
                    sqlParams.remove(sqlParams.size() - 1);
                    sqlParams.add(AuthInfoUtil.getStaff().getName());
                }
            }else{
                //判断入库时间，修改时间
                if(cfgName.toLowerCase().equals("xiugshj") || cfgName.toLowerCase().equals("chuangjshj") ||
                        cfgName.toLowerCase().equals("updatetime") || cfgName.toLowerCase().equals("inserttime") ){
                    insertSql = insertSql + " "+cfgName+",";
                    insertSqlParams = insertSqlParams+" ?,";
                    sqlParams.add(DateUtil.format("yyyyMMddHHmmss"));
                }
                //判断入库人员
                if(cfgName.toLowerCase().equals("chuangjr") || cfgName.toLowerCase().equals("xiugr") ){
                    insertSql = insertSql + " "+cfgName+",";
                    insertSqlParams = insertSqlParams+" ?,";
                    sqlParams.add(AuthInfoUtil.getStaff().getName());
                }
                //判断是否有deleted字段
                if(cfgName.toLowerCase().equals("deleted") ){
                    insertSql = insertSql + " "+cfgName+",";
                    insertSqlParams = insertSqlParams+" ?,";
                    sqlParams.add(0);
                }
            }
        }
        // Requires at least one column beyond the generated id; with only the UUID the code is "1"
        // and no sql is returned. The substring calls drop the trailing comma from both lists.
        if(sqlParams.size() >(buildIdPloy == 0 ? 1 : 0)){
            sqlMap.put("sql"," ( "+insertSql.substring(0,insertSql.length()-1)+" ) VALUES ( "+insertSqlParams.substring(0,insertSqlParams.length()-1)+" ) ");
            sqlMap.put("params",sqlParams);
            sqlMap.put("code","0");
        }else{
            sqlMap.put("code","1");
        }
        return sqlMap;
    }

    /**
     * Returns a map whose "sql" holds "col=? , col=? " pairs for the caller to place after "set",
     * and whose params are in the same order. Example: with title="a" and updatetime absent, the
     * sql is "  title=? ,  updatetime=? " and the params are ["a", timestamp]. The code is "1"
     * when no column qualifies.
     */
    public Map buildUpdateSql(List<FormConfigInfo> formConfig,JSONObject formJson){
        Map sqlMap = new HashMap<>();
        String updateSql = " ";
        List<Object> sqlParams = new ArrayList<>();
        CurrentInfo.getRequest();

        for(FormConfigInfo cfg : formConfig){
            String cfgName = cfg.getName();
            // Tries the exact configured name first and then its lowercase form, so a JSON key
            // that differs only in case still matches. buildInsertSql does not apply this
            // fallback.
            Object val = formJson.get(cfgName)!=null?formJson.get(cfgName):formJson.get(cfgName.toLowerCase());
            if(val != null){
                updateSql = updateSql + " "+cfgName+"=? ,";
                sqlParams.add(val);
                //判断修改时间
                if(cfgName.toLowerCase().equals("xiugshj")  ||
                        cfgName.toLowerCase().equals("updatetime")){
                    sqlParams.remove(sqlParams.size() - 1);
                    sqlParams.add(DateUtil.format("yyyyMMddHHmmss"));
                }
                //判断修改人员
                if(cfgName.toLowerCase().equals("xiugr") ){
                    sqlParams.remove(sqlParams.size() - 1);
                    sqlParams.add(AuthInfoUtil.getStaff().getName());
                }
            }else if(cfgName.toLowerCase().equals("xiugshj")  ||
                    cfgName.toLowerCase().equals("updatetime")){
                updateSql = updateSql + " "+cfgName+"=? ,";
                sqlParams.add(DateUtil.format("yyyyMMddHHmmss"));
            }else if(cfgName.toLowerCase().equals("xiugr") ){
                updateSql = updateSql + " "+cfgName+"=? ,";
                sqlParams.add(AuthInfoUtil.getStaff().getName());
            }
        }
        if(sqlParams.size() >0){
            sqlMap.put("sql",updateSql.substring(0,updateSql.length()-1));
            sqlMap.put("params",sqlParams);
            sqlMap.put("code","0");
        }else{
            sqlMap.put("code","1");
        }
        return sqlMap;
    }

    /**
     * Returns null for a null configuration. Otherwise it loads the BuildEntity by its stored id,
     * instead of using the one attached to the configuration, and hands both to the static page
     * service.
     */
    public Map<String, Object> getFormPage(ListConfigInfo listConfigInfo,String id){
        if(listConfigInfo != null){
            BuildEntity buildEntity = buildEntityService.getById(listConfigInfo.getBuildEntityId());
            return staticPageService.getFormPage(listConfigInfo,buildEntity);
        }else{
            return null;
        }
    }
}
