/*
 * Keeps definitions of entity classes in ct_build_entity and their fields in ct_field_info, and
 * writes a Java source file for a definition from a FreeMarker template. The read methods return
 * rows whose deleted flag is 0, and delete only sets that flag. post either inserts a definition
 * or updates it, then brings its field rows in line with the submitted list; saveAuditField adds
 * the fixed fields that the entity's flags turn on. createEntityFile loads an entity with its
 * ordered fields and builds the target path through getPath. It checks that path with
 * isInsideSourceRoot before rendering entity.ftl. exist uses the same getPath to test whether that
 * file is already on disk.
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

import java.io.File;
import java.io.IOException;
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
     * Default sort, newest first by createtime, handed to CTProcesser.rewriteOrderStr together
     * with the page's own order clause.
     */
    private String initialOrderStr = " createtime desc";

    /**
     * Fills the page in two queries: a count, then a paged select, both using the same where text
     * and the same parameter list.
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String keyword) {
        List paramList = new ArrayList();
        String initialWhereStr = "";

        // A keyword such as "user" adds two parameters "%user%", one for each placeholder on
        // tablename and classdesc.
        if (!StringUtil.isEmpty(keyword)) {
            initialWhereStr = " deleted=0 and (tablename like ? or classdesc like ?) ";
            paramList.add("%" + keyword + "%");
            paramList.add("%" + keyword + "%");
        } else {
            initialWhereStr = " deleted=0 ";
        }

        //A.1把 查询条件 转换成 sql 语句 ，并返回最终sql语句
        WhereStatementWrapper whereStatementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr);
        // The caller's page is changed in place, so its searchCondition now holds the final where
        // statement.
        page.searchCondition = whereStatementWrapper.getStatement();
        Object[] whereParams = whereStatementWrapper.getParams();
        // The wrapper's parameters are added after the keyword parameters, and the combined list
        // feeds both queries.
        for (Object param : whereParams) {
            paramList.add(param);
        }
        //A.2 获取最终的总数
        page.total = baseDao.getCountBySql("select count(*) from ct_build_entity d " + page.searchCondition, paramList.toArray());
        // With no matching rows the data query is skipped and page.data is left as it was.
        if (page.total > 0) {
            //A.3 把排序内容加入查询条件
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = baseDao.pageBySql2Entity(BuildEntity.class, "select * from ct_build_entity d " + page.searchCondition + page.orderCondition, page.page, page.pageSize, paramList.toArray());
        }
        return page;
    }

    public List<BuildEntity> getActived(){
        // The flag is bound as true, so only active, non-deleted definitions come back.
        return baseDao.findBySql2Entity(BuildEntity.class,"select * from ct_build_entity where actived=? and deleted =0 order by createtime desc",new Object[]{true});
    }

    public boolean actived(String id,boolean actived) {
        // True only when at least one row changed; an unknown id gives false. The deleted flag is
        // not checked here.
        if(baseDao.execNoResultSql("update ct_build_entity set actived=? where id=?",new Object[]{actived,id})>0){
            return true;
        }
        return false;
    }

    /**
     * Unlike get, the keyword here is matched against packagename, classdesc and classname. Rows
     * are read as maps and then turned into entities.
     */
    @Transactional(readOnly = true)
    public List<BuildEntity> getList( String keyword) {
        List<Map> list=null;
        if (StringUtil.isEmpty(keyword)) {
            list = baseDao.findBySql2Map("select * from ct_build_entity where deleted=0  order by createtime desc", new Object[]{});

        } else {
            list = baseDao.findBySql2Map("select * from ct_build_entity where deleted=0 and (packagename like ? or classdesc like ? or classname like ?) order by createtime desc", new Object[]{"%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%"});

        }
        return (List<BuildEntity>) MapToEntity.listMapToEntity(list,BuildEntity.class);
    }
    @Transactional
    public BuildEntity post(BuildEntity buildEntity) {
        List<FieldInfo> fieldInfos=buildEntity.getFieldInfoList();
        //添加
        if(baseDao.getCountBySql("select count(*) from ct_build_entity where (packagename=? and classname=? or id=?) and deleted =0 ",new Object[]{buildEntity.getPackageName(),buildEntity.getClassName(),buildEntity.getId()})==0){
            // The id is cleared so insert assigns one; the returned id is then used for every
            // field row.
            buildEntity.setId(null);
            buildEntity.setCreateTime(DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
            String entityId=baseDao.insert(buildEntity);
            buildEntity.setId(entityId);
            //保存实体字段列表及主键字段
            int initOrder=0;
            if(fieldInfos!=null){
                for(FieldInfo fieldInfo:fieldInfos){
                    fieldInfo.setBuildEntityId(entityId);
                    // Pre-increment numbers the submitted fields 1, 2, 3 and so on, in the order
                    // they were submitted.
                    fieldInfo.setInitOrder(++initOrder );
                    fieldInfo.setId(null);
                    baseDao.insert(fieldInfo);
                }
                // The key field "id" is added after the submitted fields and gets no order. When
                // no field list is submitted, neither it nor any automatic field is created.
                FieldInfo fieldInfo=new FieldInfo();
                fieldInfo.setBuildEntityId(entityId);
                fieldInfo.setShfaudit(false);
                fieldInfo.setDescription("主键");
                fieldInfo.setName("id");
                fieldInfo.setType("String");
                // An idPloy above zero makes the key type int instead of String.
                if(buildEntity.getIdPloy()>0)
                    fieldInfo.setType("int");
                fieldInfo.setLength("32");
                fieldInfo.setDeleted(0);
                baseDao.insert(fieldInfo);
                // 添加审核字段 到 实体字段 ,自动带出
                saveAuditField( buildEntity ,new ArrayList<>());
            }
        }
        //更新（同时更新实体对应的字段列表）
        else{
            // A match without a submitted id means the package and class pair is already taken, so
            // the save is refused.
            if(StringUtil.isEmpty(buildEntity.getId())){
                throw new RuntimeException("该实体已创建");
            }
            // The stored activation flag and creation time are copied back so that saving the form
            // never changes them; only actived() changes the flag.
            BuildEntity stored=baseDao.get(BuildEntity.class,buildEntity.getId());
            buildEntity.setActived(stored.isActived());
            buildEntity.setCreateTime(stored.getCreateTime());
            buildEntity.setDeleted(0);
            baseDao.update(buildEntity);
            // The names already stored are read before any change; after the audit fields are added
            // they are read again, and every later step decides between insert, update and delete by
            // name against this list.
            List<String> fieldNames=baseDao.findBySql("select name from ct_field_info where buildentityid =?  order by initorder asc",new Object[]{buildEntity.getId()});

            saveAuditField(buildEntity,fieldNames );
            fieldNames.clear();
            fieldNames.addAll(baseDao.findBySql("select name from ct_field_info where buildentityid =?  order by initorder asc",new Object[]{buildEntity.getId()}));

            if(fieldInfos!=null){
                // 新增 并赋值
                List<FieldInfo> addFieldInfoList =fieldInfos.stream().filter(each->!fieldNames.contains(each.getName())).collect(Collectors.toList());
                addFieldInfoList.stream().forEach(addFieldInfo->{
                    addFieldInfo.setId(null);
                    addFieldInfo.setBuildEntityId(buildEntity.getId());
                    addFieldInfo.setInitOrder(getinitOrder(buildEntity.getId()));
                    baseDao.insert(addFieldInfo);
                });
                // 更新
                 fieldInfos.stream().filter(each->fieldNames.contains(each.getName())).collect(Collectors.toList()).stream().forEach(updateFieldInfo->baseDao.update(updateFieldInfo));

                // 删除
                List<String> submittedNames=new ArrayList<>();
                fieldInfos.stream().forEach(filterFieldInfo->{submittedNames.add(filterFieldInfo.getName());});

                // A stored name missing from the submission is deleted, unless it is "id" or an
                // automatic field whose flag is still on. For example, "attachment" is kept while
                // hasUpload is true and deleted once it is false.
                fieldNames.stream().forEach(item->{
                        if(!submittedNames.contains(item)&&
                                (!buildEntity.isHasDeleted()||!item.equals("deleted"))&&
                                (!buildEntity.isHasUpload()||!item.equals("attachment"))&&
                                (!buildEntity.isHasAuditCreate()||!item.equals("chuangJR")&&!item.equals("chuangJShJ"))&&
                                (!buildEntity.isHasAuditModify()||!item.equals("xiuGR")&&!item.equals("xiuGShJ"))&&
                                !item.equals("id")
                                )
                            baseDao.execNoResultSql("delete from ct_field_info where buildentityid=? and name = ?",new Object[]{buildEntity.getId(),item});
                });
            }else{
                // An absent submitted list removes every field row of the entity, including the key
                // and automatic fields.
                baseDao.execNoResultSql("delete from ct_field_info where buildentityid=?",new Object[]{buildEntity.getId()});
            }
        }
        return buildEntity;
    }


    /**
     * Inserts one row for each automatic field that the flags enable and whose name is not in
     * fieldNames. The rows are marked shfaudit and get no initOrder, which is why getinitOrder
     * leaves these names out.
     */
    public void saveAuditField(BuildEntity buildEntity ,List<String> fieldNames ){
        // 添加审核字段 到 实体字段 ,自动带出
        if (buildEntity.isHasAuditCreate()) {
            if (!fieldNames.contains("chuangJR")){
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

            if (!fieldNames.contains("chuangJShJ")){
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
            if (!fieldNames.contains("xiuGR")){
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

            if (!fieldNames.contains("xiuGShJ")){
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
        // The logical-delete field is typed int; the upload field below uses type "Upload".
        if(buildEntity.isHasDeleted()&&!fieldNames.contains("deleted")){
            FieldInfo deleted=new FieldInfo();
            deleted.setBuildEntityId(buildEntity.getId());
            deleted.setShfaudit(true);
            deleted.setDescription("逻辑删除");
            deleted.setName("deleted");
            deleted.setType("int");
            deleted.setDeleted(0);
            baseDao.insert(deleted);
        }
        if(buildEntity.isHasUpload()&&!fieldNames.contains("attachment")){
            FieldInfo attachment=new FieldInfo();
            attachment.setBuildEntityId(buildEntity.getId());
            attachment.setShfaudit(true);
            attachment.setDescription("附件");
            attachment.setName("attachment");
            attachment.setType("Upload");
            attachment.setDeleted(0);
            baseDao.insert(attachment);
        }


    }
    @Transactional(readOnly = true)
    public BuildEntity get(String id) {
        return baseDao.get(BuildEntity.class,id);
    }

    @Transactional
    public boolean delete(String[] ids) {
        for(String id:ids){
            baseDao.execNoResultSql("update ct_build_entity set deleted=1,actived=false where id=?", new Object[]{id});
            baseDao.execNoResultSql("update ct_list_config_info set deleted=1 where buildEntityId=?", new Object[]{id});
        }
        return true;
    }

    @Transactional
    public boolean exist(String id) {
        BuildEntity buildEntity=baseDao.get(BuildEntity.class,id);
        String filename = getPath(buildEntity,"");
        File file = new File(filename);
        if(file.exists()){
            return false;
        }
        return true;
    }

    /**
     * @Description 创建实体类文件
     * @param id
     * @param path
     */
    @Transactional(readOnly = true)
    public void createEntityFile(String id,String path){
        try{

            BuildEntity buildEntity=baseDao.get(BuildEntity.class,id);
            if(buildEntity!=null){
                // Only non-deleted fields are loaded, ordered by initorder, so the template sees
                // them in the order post assigned.
                buildEntity.setFieldInfoList(baseDao.findBySql2Entity(FieldInfo.class,"select * from ct_field_info where buildentityid=? and deleted=0 order by initorder asc",new Object[]{id}));
                Map map = new HashMap();
                map.put("entityInfo", buildEntity );
                map.put("currentDate", new Date());
                // Exposes the static members of BusinessConstants to the template under that name,
                // through FreeMarker's static models.
                map.put("BusinessConstants",new BeansWrapperBuilder(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS).build().getStaticModels().get(BusinessConstants.class.getName()));
                //A.找到实体类生成路径，比如:d:/111，然后与实体类类名拼接生成实体类文件
                String filename = getPath(buildEntity,path);
                // Stops a package name or sub-path containing ".." from writing outside the
                // project's source tree.
                if(!isInsideSourceRoot(filename)){
                    throw new IllegalArgumentException("实体类文件路径不在项目源码目录内: " + filename);
                }
                FreeMarkerUtil freeMarkerUtil = FreeMarkerUtilFactory.INSTANCE.getUtil4Class(FreeMarkerUtil.class,"");
                freeMarkerUtil.process("entity.ftl",map,filename);
            }
        }catch(Exception e){
            // Every failure, including a rejected path, is logged and then rethrown wrapped in a
            // RuntimeException.
            LoggerBox.EXCEPTION_LOGGER.record("生成实体类文件异常",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: project path "D:/proj", package "com.x", class "User" and path "dto" first give
     * "D:/proj/src/main/java/com\x\dto\User.java". After backslashes become slashes this is
     * "D:/proj/src/main/java/com/x/dto/User.java"; with an empty path the "dto" folder is dropped.
     */
    public String getPath(BuildEntity buildEntity,String path){
        StringBuilder filename = new StringBuilder();
        ProjectInfo projectInfo = projectInfoService.get();
        if (projectInfo != null) {
            filename.append(projectInfo.getPath()+"/src/main/java/");
        }
        //path possible  ["\\" "/" "\"]
        String middleStr="";
        // The last character decides whether a separator is needed, so a project path that already
        // ends in "\" or "/" does not get a doubled separator before the package folders; with no
        // project info the path starts at the package folders.
        String chr=filename.length()==0?"":Character.toString(filename.charAt( filename.length()-1));
        if(!chr.isEmpty()&&!"\\".equals(chr)&&!"/".equals(chr)){
            middleStr="\\";
        }
        // Dots in the package become folder separators, written as backslashes at this point and
        // turned into slashes below.
        filename =new StringBuilder( filename+middleStr+ buildEntity.getPackageName().replace(".","\\"));
        filename = new StringBuilder( filename+ "\\"+(!path.equals("")?path+"\\":"")+ buildEntity.getClassName() + ".java");
        //统一为一个符号：/
        filename = new StringBuilder(filename.toString().replace("\\", "/"));
        //去掉路径中的回车符
        filename = new StringBuilder(filename.toString().replace("\r", ""));
        return filename.toString();
    }

    /**
     * Builds the source root the same way getPath does and resolves both paths to canonical form,
     * so "." and ".." segments are settled before the two are compared.
     */
    private boolean isInsideSourceRoot(String filename) throws IOException {
        ProjectInfo projectInfo = projectInfoService.get();
        String base = ((projectInfo != null ? projectInfo.getPath() : "") + "/src/main/java/").replace("\\", "/").replace("\r", "");
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(filename).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a folder such as ".../src/main/javax"
        // does not count as inside ".../src/main/java".
        return target.toPath().startsWith(baseDir.toPath());
    }

    /**
     * Returns one more than the highest initOrder among the entity's non-automatic fields; a
     * highest value of 5 gives 6.
     */
    private int getinitOrder( String buildEntityId){
        List<Integer> orders=baseDao.findBySql("select max(initOrder) num from ct_field_info where buildEntityId =? and name not in('chuangJShJ','chuangJR','xiuGShJ','xiuGR','deleted','attachment')",new Object[]{buildEntityId});
        int order=0;
        // With no rows to read, or no ordered field yet, the order stays 0.
        if(!CollectionUtils.isEmpty(orders)&&orders.get(0)!=null){
            // The value is parsed from its string form, so any numeric type the query returns,
            // such as a Long 5, becomes the int 5.
            order=Integer.parseInt(orders.get(0)+"");
            order++;
        }
        return order;
    }
}
