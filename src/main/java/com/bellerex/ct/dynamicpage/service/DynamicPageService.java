/*
 * Serves generic list, detail, create, update, delete and Excel export for pages described by a
 * ListConfigInfo, whose BuildEntity supplies the table name, id policy, class name and whether
 * rows carry a deleted flag. SQL is assembled as strings at runtime. Listing and export merge the
 * caller's search text with the configured initial where clause through CTProcesser, then select
 * from the FROM clause that StaticPageService builds. post and put pick the form fields to write,
 * move Upload values out of the payload, write the row through processInsertSql or
 * processUpdateSql, and then link attachments to the row id through UploadUtil. del removes rows,
 * or marks them deleted.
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
import com.bellerex.ct.listconfiginfo.service.ListConfigFieldInfoService;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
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

@Service
public class DynamicPageService {


   /**
    * listConfigService runs the count, paging and plain map queries; buildEntityService runs the
    * writes and the export query.
    */
   @Autowired
   private ListConfigService listConfigService;
   @Autowired
   private ListConfigFieldInfoService listConfigFieldInfoService;
   @Autowired
   private FieldInfoService fieldService;
   @Autowired
   private BuildEntityService buildEntityService;
   @Autowired
   private StaticPageService staticPageService;


    @Transactional(readOnly = true)
    public Page get(ListConfigInfo listConfigInfo, Page page) {
        // The field rows are read in initOrder order and passed to StaticPageService, which uses
        // them to build the FROM clause.
        String sql=
                "select * from ct_list_config_field_info where listconfiginfoid=? order by initOrder asc";

        String initWhere =listConfigInfo.getInitialWhereStr();
        // For an entity with a deleted column, the filter is appended: an initial where of
        // "status=1" becomes "status=1 and deleted=0 ", and a blank one becomes " deleted=0 ".
        if (listConfigInfo.getBuildEntity().isHasDeleted()) {
            if (StringUtil.isNotBlank(initWhere)) {
                initWhere += " and deleted=0 ";
            } else {
                initWhere = " deleted=0 ";
            }
        }
        // The wrapper returns a statement with positional placeholders plus their params. The same
        // params bind both the count and the page query, so both must use the same searchCondition
        // text.
        WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initWhere);
        page.searchCondition = whereStatementWrapper.getStatement();
        Object[] params= whereStatementWrapper.getParams();
        List<ListConfigFieldInfo> configFieldInfoList =listConfigFieldInfoService.findBySql2Entity(sql,listConfigInfo.getId());
        String sqlFrom = staticPageService.getSql(listConfigInfo,configFieldInfoList);
       sql="select count(*) from "+sqlFrom+" "+page.searchCondition;
         page.total=listConfigService.getCountBySql(sql,params);
         // Rows are fetched only when the count is positive. With no matches, page.data keeps
         // whatever the caller passed in.
         if(page.total>0){
             // The caller's order is combined with the configured initial order before it is
             // appended after the where text.
             page.orderCondition= CTProcesser.rewriteOrderStr(page.orderCondition, listConfigInfo.getInitialOrderStr());
             page.data=listConfigService.pageBySql2Map(true,"select *  from "+sqlFrom+" "+page.searchCondition+page.orderCondition, page.page, page.pageSize,params);
         }
        return page;
    }

    @Transactional(readOnly = true)
    public Object get(ListConfigInfo listConfigInfo, String id) {
        // The query matches on the id column only. An unmatched id returns null rather than an
        // empty map.
        List<Map<String, Object>> list = listConfigService.findBySql2Map("select * from "+listConfigInfo.getBuildEntity().getTableName()+" where id=? ", id);
        if(CollectionUtils.isEmpty(list)){
            return null;
        }
        Map<String, Object> map=list.get(0);
        List<FormConfigInfo> formConfigInfoList = listConfigInfo.getFormConfigList();
        // For each Upload field, the column value in the row map is overwritten by the attachment
        // list. That list is looked up by packageName.className, the field name and the row id.
        for (FormConfigInfo formConfigInfo : formConfigInfoList) {
            if(formConfigInfo.getFormFieldType().equals("Upload")){
                List attachmentVOList=UploadUtil.getAttachmentList(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName(),formConfigInfo.getName(),id);
                map.put(formConfigInfo.getName(),attachmentVOList);
            }
        }
        return map;
    }

    @Transactional
    public Object post(ListConfigInfo listConfigInfo, Object object) throws InstantiationException, IllegalAccessException, java.lang.reflect.InvocationTargetException {

       Map<String,String> resultMap = new HashMap<>();
        // Keeps the fields shown on the add form, plus the listed audit-style names compared
        // case-insensitively. This lets processInsertSql fill those columns even when the form
        // does not show them.
        List<FormConfigInfo> fieldConfig = listConfigInfo.getFormConfigList().stream().filter(e -> {
            if (e.isAddShow() ||
                    e.getName().toLowerCase().equals("xiugshj") ||
                    e.getName().toLowerCase().equals("chuangjshj") ||
                    e.getName().toLowerCase().equals("updatetime") ||
                    e.getName().toLowerCase().equals("inserttime") ||
                    e.getName().toLowerCase().equals("chuangjr")
                    ||
                    e.getName().toLowerCase().equals("xiugr") ||
                    e.getName().toLowerCase().equals("deleted")){
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());

       JSONObject jsonObject = (JSONObject)JSONObject.toJSON(object);

        JSONObject uploadJson = new JSONObject();

        // Upload values are moved into uploadJson and removed from the payload, so they never
        // become insert columns.
        for (FormConfigInfo fieldConfigInfo: fieldConfig) {
            if(fieldConfigInfo.getFormFieldType().equals("Upload")){
                uploadJson.put(fieldConfigInfo.getName(),jsonObject.get(fieldConfigInfo.getName()));
                jsonObject.remove(fieldConfigInfo.getName());
            }
        }
        String id = "";
        if (!CollectionUtils.isEmpty(fieldConfig)) {
            Map<String,Object> sqlMap = processInsertSql(fieldConfig,listConfigInfo.getBuildEntity().getIdPloy(), jsonObject);
            // A code other than "0" means no column besides a generated id had a value. In that
            // case the insert is skipped, id stays "", and attachment linking below is skipped
            // too.
            if("0".equals(sqlMap.get("code").toString())) {

                String sql = " insert into " + listConfigInfo.getBuildEntity().getTableName() + " " + sqlMap.get("sql").toString();

                List<Object> valueList = (List)sqlMap.get("params");

                // processInsertSql adds no null values, so toString is safe here. An empty-string
                // value is bound as SQL NULL instead.
                Object[] values = new Object[valueList.size()];
                for (int i = 0; i < valueList.size(); i++) {
                    if(StringUtils.isEmpty(valueList.get(i).toString())){
                        values[i] = null;
                    } else {
                        values[i] = valueList.get(i);
                    }
                }
                buildEntityService.execNoResultSql(sql, values);
                // With idPloy 0, the first bound value is the generated UUID. Any other policy
                // reads the database's last_insert_id() after the insert.
                id=listConfigInfo.getBuildEntity().getIdPloy()==0?(String)values[0]:buildEntityService.findBySql("select last_insert_id()").get(0).toString();
                resultMap.put("code", "0");
                resultMap.put("msg", "通过SQL语句保存数据成功");
            } else {
                resultMap.put("code", "1");
                resultMap.put("msg", "没有提交要保存的表单字段信息");
            }

            for (FormConfigInfo fieldConfigInfo: fieldConfig) {
                if(fieldConfigInfo.getFormFieldType().equals("Upload")){
                     // A request parameter with the field's name takes priority. Otherwise the
                     // payload value is parsed as a JSON array of objects and their id values are
                     // joined: [{"id":"a"},{"id":"b"}] gives "a,b".
                     String uploadJsonStr = CurrentInfo.getRequest().getParameter(fieldConfigInfo.getName());
                      if(StringUtil.isBlank(uploadJsonStr)){
                          String uploadStr=uploadJson.getString(fieldConfigInfo.getName());
                          if(!StringUtil.isBlank(uploadStr)){
                              JSONArray uploadArray=JSONArray.parseArray(uploadStr);
                              uploadJsonStr="";
                             if(!CollectionUtils.isEmpty(uploadArray)){
                                 for (int i=0;i<uploadArray.size();i++){
                                     uploadJsonStr+=uploadArray.getJSONObject(i).get("id")+",";
                                 }
                                 // Drops the trailing comma. When the array is empty, the string
                                 // stays "" and the relation is not saved.
                                 uploadJsonStr=uploadJsonStr.substring(0,uploadJsonStr.length()-1);
                             }
                          }
                      }
                    if(StringUtil.isNotBlank(uploadJsonStr) && StringUtil.isNotBlank(id)){
                        UploadUtil.saveAttachRelation(listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName(), fieldConfigInfo.getName(), id, uploadJsonStr.split(","));
                    }
                }
            }

        } else {
            // Code 2 means the configuration offers no fields for adding at all, which differs
            // from code 1 (fields configured but no values sent).
            resultMap.put("code", "2");
            resultMap.put("msg", "没有配置业务新增的表单字段信息");
        }

        return resultMap;
    }


    @Transactional
    public Object put(ListConfigInfo listConfigInfo, String id, Object object) throws IllegalAccessException, InvocationTargetException {
        JSONObject jsonObject = (JSONObject)JSONObject.toJSON(object);
        Map<String, String> resultMap = new HashMap<>();
        // Keeps the fields shown on the edit form, plus the listed modification-audit names.
        // processUpdateSql can then stamp these columns on every update.
        List<FormConfigInfo> fieldConfig = listConfigInfo.getFormConfigList().stream().filter(e -> {
            if (e.isUpdateShow() || e.getName().toLowerCase().equals("xiugshj") ||
                    e.getName().toLowerCase().equals("updatetime")||
                    e.getName().toLowerCase().equals("xiugr")){
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());

        JSONObject uploadJson = new JSONObject();

        for (FormConfigInfo fieldConfigInfo: fieldConfig) {
            if(fieldConfigInfo.getFormFieldType().equals("Upload")){
                uploadJson.put(fieldConfigInfo.getName(),jsonObject.get(fieldConfigInfo.getName()));
                jsonObject.remove(fieldConfigInfo.getName());
            }
        }
        if (!CollectionUtils.isEmpty(fieldConfig)) {

            Map<String,Object> sqlMap = processUpdateSql(fieldConfig, jsonObject);
            if("0".equals(sqlMap.get("code").toString())) {

                String sql = " update " + listConfigInfo.getBuildEntity().getTableName() + " set " + sqlMap.get("sql").toString()+" where id=? ";

                List<Object> valueList = (List)sqlMap.get("params");
                // The row id is added last, so it binds to the trailing "where id=?" after all the
                // set placeholders.
                valueList.add(id);
                Object[] values = new Object[valueList.size()];
                for (int i = 0; i < valueList.size(); i++) {
                    // As in post, empty strings are bound as NULL. So a field cleared on the form
                    // is stored as NULL, not as "".
                    if(StringUtils.isEmpty(valueList.get(i).toString())){
                        values[i] = null;
                    } else {
                        values[i] = valueList.get(i);
                    }
                }
                buildEntityService.execNoResultSql(sql, values);
                resultMap.put("code", "0");
                resultMap.put("msg", "通过SQL语句更新数据成功");
            } else {
                resultMap.put("code", "1");
                resultMap.put("msg", "没有提交要更新的表单字段信息");
            }
            for (FormConfigInfo fieldConfigInfo: fieldConfig) {
                if(fieldConfigInfo.getFormFieldType().equals("Upload")){
                    String uploadJsonStr = CurrentInfo.getRequest().getParameter(fieldConfigInfo.getName());
                    if(StringUtil.isBlank(uploadJsonStr)){
                        String uploadStr=uploadJson.getString(fieldConfigInfo.getName());
                        if(!StringUtil.isBlank(uploadStr)){
                            JSONArray uploadArray=JSONArray.parseArray(uploadStr);
                            uploadJsonStr="";
                            if(!CollectionUtils.isEmpty(uploadArray)){
                                for (int i=0;i<uploadArray.size();i++){
                                    uploadJsonStr+=uploadArray.getJSONObject(i).get("id")+",";
                                }
                                uploadJsonStr=uploadJsonStr.substring(0,uploadJsonStr.length()-1);
                            }
                        }
                    }
                    // Unlike post, any non-null string triggers the update, even "" from an empty
                    // array. "".split(",") yields one empty element. The call also runs when the
                    // row update itself was skipped with code 1.
                    if(uploadJsonStr!=null){
                        UploadUtil.updateAttachmentRow(listConfigInfo.getBuildEntity().getPackageName() +"."+listConfigInfo.getBuildEntity().getClassName(), fieldConfigInfo.getName(), id, uploadJsonStr.split(","));
                    }
                }
            }
        } else {
            resultMap.put("code", "2");
            resultMap.put("msg", "没有配置业务修改的表单字段信息");
        }
        return resultMap;
    }

    @Transactional
    public boolean del(ListConfigInfo listConfigInfo, String[] ids) throws InstantiationException, IllegalAccessException {
       List<FormConfigInfo> formConfigInfoList =   listConfigInfo.getFormConfigList();
        int count = 0;
        listConfigInfo.getBuildEntity().getClassName();
        // A non-logical config deletes rows physically and removes their attachment rows. A
        // logical one only sets deleted = 1 and leaves attachments alone.
        if(!listConfigInfo.isLogicalDel()) {
            for (String id : ids) {
                String sql = "delete from " + listConfigInfo.getBuildEntity().getTableName() + " where id = ?";
                // Each id is deleted separately, and the affected-row counts are summed for the
                // check at the end.
                count += buildEntityService.execNoResultSql(sql, id);
            }
            for (FormConfigInfo formConfigInfo:formConfigInfoList) {
                    if (StringUtil.isNotBlank(formConfigInfo.getFormFieldType()) && formConfigInfo.getFormFieldType().equals("Upload")) {
                        // Runs once per Upload field for the whole id array. It does not depend on
                        // how many rows were actually deleted.
                        UploadUtil.deleteAttachmentRow(ids,listConfigInfo.getBuildEntity().getPackageName()+"."+listConfigInfo.getBuildEntity().getClassName(),formConfigInfo.getName(), true);
                    }
            }

        } else {
            for (String id : ids) {
                String sql = "update " + listConfigInfo.getBuildEntity().getTableName() + " set deleted = 1 where id = ?";
                count += buildEntityService.execNoResultSql(sql, id);
            }
        }
        // Returns true only when the affected rows equal the number of ids. With three ids, one of
        // which does not exist, 2 != 3 gives false. A repeated id also gives false, because its
        // second delete affects no rows.
        if(count == ids.length) {
            return true;
        } else {
            return false;
        }
    }

    @Transactional(readOnly = true)
    public ExcelWriter exportExcel(ListConfigInfo listConfigInfo, Page page)  {
        String initWhere =listConfigInfo.getInitialWhereStr();
        if (listConfigInfo.getBuildEntity().isHasDeleted()) {
            initWhere = StringUtil.isNotBlank(initWhere) ? initWhere + " and deleted=0 " : " deleted=0 ";
        }
        String initOrder = listConfigInfo.getInitialOrderStr();
        WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,initWhere);
        page.searchCondition = whereStatementWrapper.getStatement();
        Object[] params= whereStatementWrapper.getParams();
            page.orderCondition= CTProcesser.rewriteOrderStr(page.orderCondition, initOrder);
            // A non-blank ck_ids parameter (comma-separated ids) exports exactly those rows. The
            // search condition and its params are then ignored.
            String idsStr = CurrentInfo.getRequest().getParameter("ck_ids");
            String [] ids = null;
            if(StringUtil.isNotBlank(idsStr)) {
                ids = idsStr.split(",");
            }
            List<ListConfigFieldInfo> listFieldConfig = listConfigInfo.getFieldConfigList();
            fieldService.findBySql2Entity("select * from ct_field_info where buildEntityId=? ", listConfigInfo.getBuildEntity().getId());

            StringBuilder sb = new StringBuilder("select * from   ");
            sb.append(staticPageService.getSql(listConfigInfo, listFieldConfig));
            Object [] args = null;
            // One placeholder is added per id, and the trailing comma is replaced on the last
            // pass. For three ids this gives " where id in (?,?,?) ".
            if(ids != null && ids.length > 0) {
                sb.append(" where id in (");
                int len = ids.length;
                for(int i = 0;i < len;i ++) {
                    sb.append("?,");
                    if(i == len-1) {
                        sb.deleteCharAt(sb.length()-1).append(") ");
                    }
                }
                args = ids;
            } else {
                args = params;
                sb.append(page.searchCondition);
            }

                // The order clause is appended in both branches, so selected ids are exported in
                // the configured order too.
                sb.append(page.orderCondition);

            List<Map<String,Object>>  listMap = buildEntityService.findBySql2Map(true, sb.toString(), args);
            // A LinkedHashMap keeps the spreadsheet columns in field-config order. Each key is the
            // field description plus ";;1", and each value is the lowercased result column to
            // read. Fields with the same description overwrite earlier ones.
            Map<String,String> mapAlias = new LinkedHashMap<>();
            for (ListConfigFieldInfo listConfigFieldInfo:listFieldConfig){
                // Entity fields read their own name. Other same-table fields read
                // name_customFieldFullName, and joined fields read customFieldFullName_name. For
                // example, name "Title" with custom name "t" from another table reads "t_title".
                if(listConfigFieldInfo.isThisTableField() || listConfigFieldInfo.getColumnType()==ColumnType.ENTITY_FIELD.getOrdinal()){
                    if(listConfigFieldInfo.getColumnType()==ColumnType.ENTITY_FIELD.getOrdinal()){
                        mapAlias.put(listConfigFieldInfo.getDescription()+";;1",listConfigFieldInfo.getName().toLowerCase());
                    } else {
                        mapAlias.put(listConfigFieldInfo.getDescription()+";;1",(listConfigFieldInfo.getName()+"_"+listConfigFieldInfo.getCustomFieldFullName()).toLowerCase());
                    }
                } else {
                    mapAlias.put(listConfigFieldInfo.getDescription()+";;1",(listConfigFieldInfo.getCustomFieldFullName()+"_"+listConfigFieldInfo.getName()).toLowerCase());
                }

            }
            return ExcelOperator.createExcel(listMap,mapAlias);
    }

    /**
     * Resolves a class through Class.forName with the caller's class loader. An unknown name
     * throws ClassNotFoundException.
     */
    public Class<?> getClassByFullName(String fullName) throws ClassNotFoundException {
        return Class.forName(fullName);
    }

    /**
     * Copies each non-null payload value onto the bean property with the form field's name, using
     * BeanUtils' type conversion. The same object is returned; fields whose value is null or
     * missing are left untouched.
     */
    public Object processFieldConfig(List<FormConfigInfo> formConfigList,Object object,JSONObject jsonObject) throws IllegalAccessException, InvocationTargetException {

        CurrentInfo.getRequest();
        for (FormConfigInfo formConfigInfo : formConfigList) {
            Object fieldValue = jsonObject.get(formConfigInfo.getName());
            if(fieldValue!=null) {
                BeanUtils.setProperty(object, formConfigInfo.getName(),fieldValue );
            }
        }




        return object;
    }


    /**
     * Returns a map holding code ("0" or "1") and, for code "0", sql as "( cols ) VALUES ( ?, … )"
     * and params as the matching values in column order. The caller prefixes the table name.
     */
    public Map processInsertSql(List<FormConfigInfo> formConfigList, int idPolicy, JSONObject jsonObject) {
        Map map = new HashMap<>();

        // Policy 0 puts the id column first and binds a random UUID with its dashes removed (32
        // hex characters). Other policies leave id to the database.
        String keyStr = idPolicy==0?" id,":" ";
        String valueStr =idPolicy==0? " ?,":" ";
        List<Object> valueList = new ArrayList<>();
        if(idPolicy==0){
            valueList.add(UUID.randomUUID().toString().replace("-", ""));
        }
        CurrentInfo.getRequest();
        for (FormConfigInfo formConfigInfo : formConfigList) {
            String fieldName = formConfigInfo.getName();
            // A configured field named id, in any case, is never written from the payload.
            if(!fieldName.toLowerCase().equals("id")) {
                Object value = jsonObject.get(fieldName);
                if(value!=null) {
                    keyStr += " " + fieldName + ",";
                    valueStr += " " + "?,";
                    valueList.add(value);
                    // replace the value just added, keeping its position
                    if(fieldName.toLowerCase().equals("xiugshj")
                            || fieldName.toLowerCase().equals("chuangjshj")
                            || fieldName.toLowerCase().equals("updatetime")
                            ||fieldName.toLowerCase().equals("inserttime")){
                        valueList.set(valueList.size() - 1, DateUtil.format("yyyyMMddHHmmss"));
                    }
                    if(fieldName.toLowerCase().equals("chuangjr")
                    ||  fieldName.toLowerCase().equals("xiugr") ){
                        valueList.set(valueList.size() - 1, AuthInfoUtil.getStaff().getName());
                    }
                }else {
                    // Missing audit fields are still written: timestamps get the current time in
                    // yyyyMMddHHmmss, user fields get the current staff name, and deleted gets 0.
                    // Other missing fields are left out of the insert.
                    if(fieldName.toLowerCase().equals("xiugshj") || fieldName.toLowerCase().equals("chuangjshj")|| fieldName.toLowerCase().equals("updatetime") ||fieldName.toLowerCase().equals("inserttime")){
                        keyStr += " "+fieldName+",";
                        valueStr += " "+ "?,";
                        valueList.add(DateUtil.format("yyyyMMddHHmmss"));
                    }
                    if(fieldName.toLowerCase().equals("chuangjr") || fieldName.toLowerCase().equals("xiugr")){
                        keyStr += " "+fieldName+",";
                        valueStr += " "+ "?,";
                        valueList.add(AuthInfoUtil.getStaff().getName());
                    }
                    if(fieldName.toLowerCase().equals("deleted")){
                        keyStr += " "+fieldName+",";
                        valueStr += " "+ "?,";
                        valueList.add(0);
                    }
                }

            }

        }
        // At least one column beyond the generated id is required. With policy 0 and no values,
        // the list holds only the UUID, so its size of 1 yields code "1".
        if(valueList.size()>(idPolicy==0?1:0)) {
            // Strips the trailing comma from each list: " id, name," becomes " id, name", giving
            // "(  id, name ) VALUES (  ?, ? )".
            String sql = " ( " + keyStr.substring(0, keyStr.length() - 1) + " ) VALUES ( " + valueStr.substring(0, valueStr.length() - 1) + " ) ";
            map.put("sql", sql);
            map.put("params", valueList);
            map.put("code","0");
        } else {
            map.put("code","1");
        }
        return map;
    }

    /**
     * Returns code "0" with sql as a "col=? ," list (trailing comma removed) and params in the
     * same order. Otherwise it returns code "1". The caller adds the table name, the where clause
     * and the id param.
     */
    public Map processUpdateSql(List<FormConfigInfo> formConfigList,  JSONObject jsonObject) {
        Map map = new HashMap<>();
        String sql = " ";
        List<Object> valueList = new ArrayList<>();
        CurrentInfo.getRequest();
        for (FormConfigInfo formConfigInfo : formConfigList) {
            String fieldName = formConfigInfo.getName();
            // The value is looked up by the exact field name first, then by its lowercased form.
            // This covers payloads whose keys were lowercased.
            Object value = jsonObject.get(fieldName)!=null?jsonObject.get(fieldName):jsonObject.get(fieldName.toLowerCase());
            if(value!=null) {
                sql += " " + fieldName+"=? ,";
                valueList.add(value);
                // replace the value just added, keeping its position
                if( fieldName.toLowerCase().equals("xiugshj")|| fieldName.toLowerCase().equals("updatetime")){
                    valueList.set(valueList.size() - 1, DateUtil.format("yyyyMMddHHmmss"));

                }
                if( fieldName.toLowerCase().equals("xiugr")  ){
                    valueList.set(valueList.size() - 1, AuthInfoUtil.getStaff().getName());
                }

            }else if( fieldName.toLowerCase().equals("xiugshj")|| fieldName.toLowerCase().equals("updatetime")){
                sql += " " + fieldName+"=? ,";
                valueList.add(DateUtil.format("yyyyMMddHHmmss"));
            }else if( fieldName.toLowerCase().equals("xiugr")  ){
                sql += " " + fieldName+"=? ,";
                valueList.add(AuthInfoUtil.getStaff().getName());
            }

        }
        if(valueList.size()>0) {
            // Removes only the final comma: " a=? , b=? ," becomes " a=? , b=? ".
            map.put("sql", sql.substring(0, sql.length()-1));
            map.put("params", valueList);
            map.put("code","0");
        } else {
            map.put("code","1");
        }
        return map;
    }
   /**
    * Loads the BuildEntity by the config's buildEntityId and passes both to StaticPageService. A
    * null config returns null.
    */
   public Map<String,Object> getDataModel(ListConfigInfo listConfigInfo, String id){
       if(listConfigInfo!=null) {
           BuildEntity buildEntity = buildEntityService.getById(listConfigInfo.getBuildEntityId());
           return staticPageService.getDataModel(listConfigInfo, buildEntity);
       }
       return null;
    } 
}
