/*
 * Manages entity definitions stored in ct_build_entity and their field rows in ct_field_info, and
 * renders a definition into a Java source file. Reads offer paged, keyword and active-only
 * listings. post either inserts a new definition with its fields, an id field and the flagged
 * audit fields, or updates an existing one and reconciles its stored fields against the submitted
 * list. createEntityFile loads the non-deleted fields in initorder sequence and passes them to the
 * entity.ftl template, writing to the location built by getPath from the project root that
 * ProjectInfoService returns.
 */
package com.bellerex.ct.buildentity.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.projectinfo.service.ProjectInfoService;
import com.bellerex.gitee.sunchenbin.mybatis.actable.manager.util.ConfigurationUtil;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.core.BusinessConstants;
import com.bellerex.util.freemarker.FreeMarkerUtil;
import com.bellerex.util.freemarker.FreeMarkerUtilFactory;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.MapToEntity;
import com.bellerex.util.view.Page;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class BuildEntityService extends BaseService {
    
    @Autowired
    private ConfigurationUtil springContextUtil;
    @Autowired
    private ProjectInfoService projectInfoService;
    /**
     * Default ordering that CTProcesser.rewriteOrderStr combines with any order the caller passed
     * in the Page.
     */
    private String initialOrderStr = " createtime desc";
    
    /**
     * Always limits rows to deleted=0; a non-blank keyword also matches tablename or classdesc.
     * params holds the two keyword values first, then any parameters returned by the where
     * wrapper, and the same array is bound to both the count and the page query. When the count is
     * zero, page.data and page.orderCondition are left as they were.
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String keyword) {
        List<Object> params = new ArrayList<Object>();
        String initialWhereStr = "";
        if (!StringUtil.isEmpty(keyword)) {
            initialWhereStr = " deleted=0 and (tablename like ? or classdesc like ?) ";
            params.add("%" + keyword + "%");
            params.add("%" + keyword + "%");
        }
        else {
            initialWhereStr = " deleted=0 ";
        }
        WhereStatementWrapper where = CTProcesser.parseWhere2Wrapper(page.searchCondition,
                initialWhereStr, new Object[0]);
        page.searchCondition = where.getStatement();
        Object[] whereParams = where.getParams();
        if (whereParams.length > 0) {
            for (Object param : whereParams) {
                params.add(param);
            }
        }
        page.total = baseDao.getCountBySql(
                "select count(*) from ct_build_entity d " + page.searchCondition,
                params.toArray());
        if (page.total > 0) {
            // 拼接传入的orderString
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,
                    initialOrderStr);
            page.data = baseDao.pageBySql2Entity(BuildEntity.class,
                    "select * from ct_build_entity d " + page.searchCondition
                            + page.orderCondition,
                    page.page, page.pageSize, params.toArray());
        }
        return page;
    }
    
    /**
     * <pre>
     * 方法说明:获取应用内可以使用的基础实体
     * </pre>
     */
    public List<BuildEntity> getActived(String keyword) {
        List<BuildEntity> entities = null;
        if (StringUtil.isNotBlank(keyword)) {
            entities = baseDao.findBySql2Entity(BuildEntity.class,
                    "select * from ct_build_entity where actived=? and(classdesc like ? or tablename like ?) and deleted =0 order by createtime desc",
                    new Object[] { true, "%" + keyword + "%", "%" + keyword + "%" });
        }
        else {
            entities = baseDao.findBySql2Entity(BuildEntity.class,
                    "select * from ct_build_entity where actived=? and deleted =0 order by createtime desc",
                    new Object[] { true });
        }
        return entities;
    }
    
    /**
     * <pre>
     * 方法说明:设置生效状态
     * </pre>
     * 
     * @param id
     */
    public boolean actived(String id, boolean actived) {
        if (baseDao.execNoResultSql(
                "update ct_build_entity set actived=? where id=?",
                new Object[] { actived, id }) > 0) {
            return true;
        }
        return false;
    }
    
    @Transactional(readOnly = true)
    public List<BuildEntity> getList(String keyword) {
        List<Map<String, Object>> maps = null;
        String sql = "select * from ct_build_entity where deleted=0  order by createtime desc";
        if (StringUtil.isEmpty(keyword)) {
            maps = baseDao.findBySql2Map(sql, new Object[0]);
        }
        else {
            sql = "select * from ct_build_entity where deleted=0 and (packagename like ? or classdesc like ? or classname like ?) order by createtime desc";
            maps = baseDao.findBySql2Map(sql, new Object[] { "%" + keyword + "%",
                    "%" + keyword + "%", "%" + keyword + "%" });
        }
        return MapToEntity.listMapToEntity(maps, BuildEntity.class);
    }
    
    /**
     * A match on either package plus class name or the id sends the call to the update branch. In
     * that branch an empty id means only the package and class name matched, so the call is
     * rejected with the "already created" message.
     */
    @Transactional
    public BuildEntity post(BuildEntity buildEntity) {
        List<FieldInfo> fieldInfos = buildEntity.getFieldInfoList();
        int count = baseDao.getCountBySql(
                "select count(*) from ct_build_entity where (packagename=? and classname=? or id=?) and deleted =0 ",
                new Object[] { buildEntity.getPackageName(), buildEntity.getClassName(), buildEntity.getId() });
        // Numbers new fields 1, 2, 3… on insert; on update it restarts at 0 for the fields that
        // already exist.
        int initOrder = 0;
        if (count == 0) {
            // The id is cleared so the insert assigns one, which is then copied back and used as
            // the owner id for every field row.
            buildEntity.setId(null);
            buildEntity.setCreateTime(
                    DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            String buildId = baseDao.insert(buildEntity);
            buildEntity.setId(buildId);
            // The id field and the audit fields are only added when a field list was submitted;
            // with a null list only the entity row is stored.
            if (fieldInfos != null) {
                for (FieldInfo fieldInfo : fieldInfos) {
                    fieldInfo.setBuildEntityId(buildId);
                    initOrder = initOrder + 1;
                    fieldInfo.setInitOrder(initOrder);
                    fieldInfo.setId(null);
                    baseDao.insert(fieldInfo);
                }
                FieldInfo idInfo = new FieldInfo();
                idInfo.setBuildEntityId(buildId);
                idInfo.setShfaudit(false);
                idInfo.setDescription("主键");
                idInfo.setName("id");
                idInfo.setType("String");
                // A positive idPloy makes the key field an int; otherwise it stays a String of
                // length 32.
                if (buildEntity.getIdPloy() > 0) {
                    idInfo.setType("int");
                }
                idInfo.setLength("32");
                idInfo.setDeleted(0);
                baseDao.insert(idInfo);
                // An empty name list makes saveAuditField insert every field whose flag is set.
                saveAuditField(buildEntity, new ArrayList<String>());
            }
        }
        else {
            if (StringUtil.isEmpty(buildEntity.getId())) {
                throw new RuntimeException("该实体已创建");
            }
            // Actived and createtime come from the stored row so an update cannot change them, and
            // deleted is forced back to 0.
            BuildEntity stored = baseDao.get(BuildEntity.class, buildEntity.getId());
            buildEntity.setActived(stored.isActived());
            buildEntity.setCreateTime(stored.getCreateTime());
            buildEntity.setDeleted(0);
            baseDao.update(buildEntity);
            // Names of the fields currently stored, in initorder sequence; saveAuditField uses
            // them to skip audit fields that already exist.
            List<Object> names = (List<Object>) baseDao.findBySql(
                    "select name from ct_field_info where buildentityid =?  order by initorder asc",
                    new Object[] { buildEntity.getId() });
            saveAuditField(buildEntity, (List) names);
            // 重新读取，包含刚加入的审核字段
            names.clear();
            // Reading again puts the audit fields just added into names, so the filters below
            // treat them as existing and the delete pass sees them.
            names.addAll(baseDao.findBySql(
                    "select name from ct_field_info where buildentityid =?  order by initorder asc",
                    new Object[] { buildEntity.getId() }));
            if (fieldInfos != null) {
                // Submitted fields whose name is not stored yet are inserted. Each gets
                // getinitOrder, queried again per insert, so they follow one another: with a
                // stored maximum of 4 (audit names excluded), two new fields get 5 and then 6.
                List<FieldInfo> newFields = fieldInfos.stream()
                        .filter((p) -> (!names.contains(p.getName())))
                        .collect(Collectors.toList());
                newFields.stream().forEach((p) -> {
                    p.setId(null);
                    p.setBuildEntityId(buildEntity.getId());
                    p.setInitOrder(getinitOrder(buildEntity.getId()));
                    // 不在name中的属性被重新收录进去，但是无法保证插入的属性顺序他在之前的后面。
                    baseDao.insert(p);
                });
                // Fields already stored are rewritten with orders 0, 1, 2… in the order they were
                // submitted.
                List<FieldInfo> existingFields = fieldInfos.stream()
                        .filter((n) -> names.contains(n.getName()))
                        .collect(Collectors.toList());
                for (FieldInfo fieldInfo : existingFields) {
                    fieldInfo.setInitOrder(initOrder++);
                    baseDao.update(fieldInfo);
                }
                List<String> submittedNames = new ArrayList<String>();
                fieldInfos.stream().forEach((n) -> submittedNames.add(n.getName()));
                // Removes stored fields the caller no longer submits. The id field is always kept,
                // and deleted, attachment and the two creation and two modification audit names
                // are kept while their flag is set; with hasDeleted false, an unsubmitted
                // "deleted" row is removed like any other.
                names.stream().forEach((p) -> {
                    if (!submittedNames.contains(p)) {
                        if (!buildEntity.isHasDeleted() || !p.equals("deleted")) {
                            if (!buildEntity.isHasUpload() || !p.equals("attachment")) {
                                if (!buildEntity.isHasAuditCreate()
                                        || (!p.equals("chuangJR") && !p.equals("chuangJShJ"))) {
                                    if (!buildEntity.isHasAuditModify()
                                            || (!p.equals("xiuGR") && !p.equals("xiuGShJ"))) {
                                        if (!p.equals("id")) {
                                            baseDao.execNoResultSql(
                                                    "delete from ct_field_info where buildentityid=? and name = ?",
                                                    new Object[] { buildEntity.getId(), p });
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
            else {
                // With no field list on update, every field row of the entity is removed,
                // including id and audit fields.
                baseDao.execNoResultSql(
                        "delete from ct_field_info where buildentityid=?",
                        new Object[] { buildEntity.getId() });
            }
        }
        return buildEntity;
    }
    
    /**
     * Adds the field rows implied by the entity's hasAuditCreate, hasAuditModify, hasDeleted and
     * hasUpload flags. Each is inserted only when its name is missing from names, so calling this
     * again on update creates no duplicates. No initorder is set on these rows, and clearing a
     * flag here never removes a field.
     */
    public void saveAuditField(BuildEntity buildEntity, List<String> names) {
        if (buildEntity.isHasAuditCreate()) {
            if (!names.contains("chuangJR")) {
                FieldInfo chuangJR = new FieldInfo();
                chuangJR.setBuildEntityId(buildEntity.getId());
                chuangJR.setShfaudit(true);
                chuangJR.setDescription("创建人");
                chuangJR.setName("chuangJR");
                chuangJR.setType("String");
                chuangJR.setLength("50");
                chuangJR.setDeleted(0);
                baseDao.insert(chuangJR);
            }
            if (!names.contains("chuangJShJ")) {
                FieldInfo chuangJShJ = new FieldInfo();
                chuangJShJ.setBuildEntityId(buildEntity.getId());
                chuangJShJ.setShfaudit(true);
                chuangJShJ.setDescription("创建时间");
                chuangJShJ.setName("chuangJShJ");
                chuangJShJ.setType("String");
                chuangJShJ.setLength("14");
                baseDao.insert(chuangJShJ);
            }
        }
        if (buildEntity.isHasAuditModify()) {
            if (!names.contains("xiuGR")) {
                FieldInfo xiuGR = new FieldInfo();
                xiuGR.setBuildEntityId(buildEntity.getId());
                xiuGR.setShfaudit(true);
                xiuGR.setDescription("修改人");
                xiuGR.setName("xiuGR");
                xiuGR.setType("String");
                xiuGR.setLength("50");
                xiuGR.setDeleted(0);
                baseDao.insert(xiuGR);
            }
            if (!names.contains("xiuGShJ")) {
                FieldInfo xiuGShJ = new FieldInfo();
                xiuGShJ.setBuildEntityId(buildEntity.getId());
                xiuGShJ.setShfaudit(true);
                xiuGShJ.setDescription("修改时间");
                xiuGShJ.setName("xiuGShJ");
                xiuGShJ.setType("String");
                xiuGShJ.setLength("14");
                baseDao.insert(xiuGShJ);
            }
        }
        if (buildEntity.isHasDeleted() && !names.contains("deleted")) {
            FieldInfo deleted = new FieldInfo();
            deleted.setBuildEntityId(buildEntity.getId());
            deleted.setShfaudit(true);
            deleted.setDescription("逻辑删除");
            deleted.setName("deleted");
            deleted.setType("int");
            deleted.setDeleted(0);
            baseDao.insert(deleted);
        }
        if (buildEntity.isHasUpload() && !names.contains("attachment")) {
            FieldInfo upload = new FieldInfo();
            upload.setBuildEntityId(buildEntity.getId());
            upload.setShfaudit(true);
            upload.setDescription("附件");
            upload.setName("attachment");
            upload.setType("Upload");
            upload.setDeleted(0);
            baseDao.insert(upload);
        }
    }
    
    @Transactional(readOnly = true)
    public BuildEntity get(String buildId) {
        return baseDao.get(BuildEntity.class, buildId);
    }
    
    @Transactional
    public boolean delete(String[] needRowIds) {
        for (String id : needRowIds) {
            baseDao.execNoResultSql(
                    "update ct_build_entity set deleted=1,actived=false where id=?",
                    new Object[] { id });
            baseDao.execNoResultSql(
                    "update ct_list_config_info set deleted=1 where buildEntityId=?",
                    new Object[] { id });
        }
        return true;
    }
    
    @Transactional
    public boolean exist(String id) {
        BuildEntity buildEntity = baseDao.get(BuildEntity.class, id);
        String path = getPath(buildEntity, "");
        if (new File(path).exists()) {
            return false;
        }
        return true;
    }
    
    @Transactional(readOnly = true)
    public void createEntityFile(String id, String path) {
        try {
            BuildEntity buildEntity = baseDao.get(BuildEntity.class, id);
            if (buildEntity != null) {
                // Only non-deleted fields are rendered, in initorder sequence, so the order set by
                // post decides member order in the generated class.
                buildEntity.setFieldInfoList(baseDao.findBySql2Entity(FieldInfo.class,
                        "select * from ct_field_info where buildentityid=? and deleted=0 order by initorder asc",
                        new Object[] { id }));
                Map<String, Object> model = new HashMap<String, Object>();
                model.put("entityInfo", buildEntity);
                model.put("currentDate", new Date());
                // Exposes the static members of BusinessConstants to the template under the key
                // BusinessConstants.
                BeansWrapperBuilder builder = new BeansWrapperBuilder(
                        Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
                TemplateModel bcModel = builder.build().getStaticModels()
                        .get(BusinessConstants.class.getName());
                model.put("BusinessConstants", bcModel);
                String filePath = getPath(buildEntity, path);
                // Any failure, including template or file errors, is logged and rethrown wrapped
                // in a RuntimeException; an unknown id produces no file and no error.
                FreeMarkerUtilFactory.INSTANCE.getUtil4Class(FreeMarkerUtil.class, "")
                        .process("entity.ftl", model, filePath);
            }
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("生成实体类文件异常", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Joins project root, src/main/java, the package as directories, an optional subdirectory and
     * the class file name. Example: root D:/work/app, package com.a.b, path model, class User
     * gives D:/work/app/src/main/java/com/a/b/model/User.java; with path "" it gives
     * …/com/a/b/User.java. Without project info the result is relative, such as com/a/b/User.java.
     */
    public String getPath(BuildEntity buildEntity, String path) {
        StringBuilder target = new StringBuilder();
        ProjectInfo projectInfo = this.projectInfoService.get();
        if (projectInfo != null) {
            target.append(projectInfo.getPath()).append("/src/main/java/");
        }
        String separator = "";
        String lastChar = target.length() == 0 ? "" : Character.toString(target.charAt(target.length() - 1));
        if (!lastChar.isEmpty() && !"\\".equals(lastChar) && !"/".equals(lastChar)) {
            separator = "\\";
        }
        target.append(separator);
        target.append(buildEntity.getPackageName().replace(".", "\\") + "\\");
        StringBuilder file = new StringBuilder();
        file.append(target);
        file.append(path);
        if (!path.equals("")) {
            file.append("\\");
        }
        file.append(buildEntity.getClassName() + ".java");
        // Backslashes are built first and turned into forward slashes at the end; carriage returns
        // are stripped from the whole path.
        return file.toString().replace("\\", "/").replace("\r", "");
    }
    
    /**
     * Returns the highest initOrder among the entity's fields plus one, ignoring the audit,
     * deleted and attachment rows, so those do not push new fields further back. With no rows, or
     * a null max, the result is 0.
     */
    private int getinitOrder(String id) {
        int i = 0;
        List<Object> max = (List<Object>) baseDao.findBySql(
                "select max(initOrder) num from ct_field_info where buildEntityId =? and name not in('chuangJShJ','chuangJR','xiuGShJ','xiuGR','deleted','attachment')",
                new Object[] { id });
        if (!CollectionUtils.isEmpty(max) && max.get(0) != null) {
            // The max value is parsed through its string form, whatever numeric type the query
            // returns.
            i = Integer.parseInt(max.get(0) + "") + 1;
        }
        return i;
    }
}
