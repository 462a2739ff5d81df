/*
 * Generates backend and Vue source files from a stored list configuration. getConf derives default
 * packages, class names, output paths and a request mapping from the entity and project records.
 * createComponent loads the list config, its field configs and its entity, and builds a FreeMarker
 * data model through getDataModel. It then adds a SQL subquery from getSql and renders a service,
 * a REST controller and four Vue pages to paths built by the two path helpers.
 */
package com.bellerex.ct.staticpage.service;

import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;
import com.bellerex.ct.formconfiginfo.domain.enums.ColumnType;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.projectinfo.service.ProjectInfoService;
import com.bellerex.ct.staticpage.domain.Conf;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.core.BusinessConstants;
import com.bellerex.util.freemarker.FreeMarkerUtil;
import com.bellerex.util.freemarker.FreeMarkerUtilFactory;
import com.bellerex.util.lang.RandemUtil;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 描述: 静态页面服务类
 */
@Service
public class StaticPageService extends BaseService {
	
	@Autowired
	private ProjectInfoService projectInfoService;
	@Autowired
	private ListConfigService listConfigService;	
	
	/**
	 * 功能：生成组件的后台及前台代码
	 * 
	 * @param listConfigId
	 * @param listConfigName
	 * @param conf
	 */
	@Transactional
	public void createComponent(String listConfigId,String listConfigName, Conf conf){
		try{
			// When no config is found, the method returns without generating anything.
			ListConfigInfo listConfigInfo  = listConfigService.get(listConfigId, listConfigName);
			//若找到配置信息
			if(listConfigInfo != null){
				// Field configs are attached to the config object so the templates can reach them
				// through "entityBusiness".
				List<ListConfigFieldInfo> fieldList = baseDao.findBySql2Entity(ListConfigFieldInfo.class, "select * from ct_list_config_field_info where listconfiginfoid=?", listConfigId);
				listConfigInfo.setFieldConfigList(fieldList);
				BuildEntity buildEntity = baseDao.get(BuildEntity.class, listConfigInfo.getBuildEntityId());
				listConfigInfo.setBuildEntity(buildEntity);
				String entityName = buildEntity.getClassName();
				// Drops the last package segment, so "a.b.domain" gives "a.b".
				String entityPackage = buildEntity.getPackageName().substring(0,buildEntity.getPackageName().lastIndexOf("."));
				//项目信息
				projectInfoService.get();
				//获取配置信息
				FreeMarkerUtil util = FreeMarkerUtilFactory.INSTANCE.getUtil4Class(FreeMarkerUtil.class, "");
				// getDataModel returns null on failure, so the put calls below would then fail and
				// be handled by the catch at the end.
				Map<String, Object> dataModel = getDataModel(listConfigInfo,buildEntity);
				dataModel.put("entityName", entityName);
				dataModel.put("entityTableName", buildEntity.getTableName());
				dataModel.put("entityPath", buildEntity.getPackageName()+"." + entityName);
				dataModel.put("version","6.0");//mbap版本
				//sql语句
				dataModel.put("sql", this.getSql(listConfigInfo, (List<ListConfigFieldInfo>) dataModel.get("list_showList")));
				//以下是生成后台代码的方法
				//1、生成service层代码
				final String SERVICE_PACKAGE_PATH = entityPackage + ".service";//service包名
				final String SERVICE_NAME = entityName + "Service";//service名
				// All output paths and names come from conf, not from the constants computed
				// above.
				String filePath = getFilePathFromPackageName(conf.getServicePath(), conf.getServicePackage(), conf.getServiceClass());
				dataModel.put("servicePackageName", conf.getServicePackage());
				dataModel.put("serviceName", conf.getServiceClass());
				
				//2、生成controller代码
				final String CONTROLLER_PACKAGE_PATH = entityPackage + ".controller";//controller包名
				final String CONTROLLER_NAME = entityName + "RESTController";//controller名
				String controllerFilePath = this.getFilePathFromPackageName(conf.getControllerPath(), conf.getControllerPackage(), conf.getRestControllerClass());
				dataModel.put("controllerPackageName", conf.getControllerPackage());
				dataModel.put("restControllerName", conf.getRestControllerClass());
				// Replaces the "requestMappingStr" value that getDataModel put into the model.
				dataModel.put("requestMappingStr", conf.getControllerRequest().toLowerCase());
				
				//写入文件
				util.process("service.ftl", dataModel, filePath);
				util.process("restController.ftl", dataModel, controllerFilePath);
				
				//获取前台所有Vue文件
				dataModel.put("projectName",conf.getProjectName());//项目名称
				// The Vue pages are written as list.vue, detail.vue, add.vue and edit.vue directly
				// under this directory.
				String vuePackageName = conf.getVuePath();
				//1、list页面
				util.process("staticpage/list.ftl", dataModel, this.getVueFilePathFromPackageName(vuePackageName, "list"));
				//2、detail页面
				util.process("staticpage/detail.ftl", dataModel, this.getVueFilePathFromPackageName(vuePackageName, "detail"));
				//3、add页面
				util.process("staticpage/add.ftl", dataModel, this.getVueFilePathFromPackageName(vuePackageName, "add"));
				//4、edit页面
				util.process("staticpage/edit.ftl", dataModel, this.getVueFilePathFromPackageName(vuePackageName, "edit"));
				System.out.println(JSONObject.toJSONString(dataModel));
			}
		}catch (Exception e) {
			// The failure is wrapped in a RuntimeException, so Spring's default rule marks the
			// transaction for rollback and the caller sees the error.
			LoggerBox.EXCEPTION_LOGGER.record("生成控制器类、服务类文件异常", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the template model from the config, the entity and their rows. It logs any failure
	 * and returns null instead of throwing.
	 */
	public Map<String, Object> getDataModel(ListConfigInfo listConfigInfo,BuildEntity buildEntity){
		try{
			Map<String, Object> dataModel = new HashMap<String, Object>();
			dataModel.put("entityBusiness", listConfigInfo);
			// True for any idPloy other than 0; the entity scan sets 1 for an auto-increment key.
			dataModel.put("isAutoIncrementPK",buildEntity.getIdPloy()!=0);
			// Exposes the static members of BusinessConstants to templates under the
			// "BusinessConstants" key through FreeMarker's static-model support.
			BeansWrapperBuilder builder = new BeansWrapperBuilder(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);  
			TemplateHashModel staticModels=builder.build().getStaticModels();    	        
			TemplateHashModel fileStatics = (TemplateHashModel) staticModels.get(BusinessConstants.class.getName()); 
			dataModel.put("BusinessConstants", fileStatics);
			//获取所有列表展示列信息
			List<ListConfigFieldInfo> showList  = baseDao.findBySql2Entity(ListConfigFieldInfo.class, "select * from ct_list_config_field_info where listconfiginfoid=? order by initOrder asc", listConfigInfo.getId());
			dataModel.put("list_showList", showList);
			// Only non-deleted form fields with updateshow set are included, in form order, each
			// joined to its field info.
			List<FormConfigInfo> modifyShowList  = baseDao.findBySql2Entity(FormConfigInfo.class, "SELECT * FROM ct_form_config_info fc \r\n" + 
					"LEFT JOIN ct_field_info f on f.id=fc.fieldinfoid\r\n" + 
					"WHERE fc.listconfiginfoid=? and fc.updateshow=true and fc.deleted=0 ORDER BY fc.initorder", listConfigInfo.getId());
			dataModel.put("modify_showList", modifyShowList);
			// Uses the same query as the edit list, but filtered on addshow.
			List<FormConfigInfo> addShowList  = baseDao.findBySql2Entity(FormConfigInfo.class, "SELECT * FROM ct_form_config_info fc \r\n" + 
					"LEFT JOIN ct_field_info f on f.id=fc.fieldinfoid\r\n" + 
					"WHERE fc.listconfiginfoid=? and fc.addshow=true and fc.deleted=0 ORDER BY fc.initorder", listConfigInfo.getId());
			dataModel.put("add_showList", addShowList);
			// The left join to validation rules yields one row per rule, so a form field with
			// several rules appears several times. A field with no rules appears once, with null
			// rule columns.
			List<Map<String,String>> formConfigList  = baseDao.findBySql2Map(true,"\tSELECT fc.*,v.vuecontent,v.content,v.actived,f.relatablename,f.relatableid,f.relatableshowname,f.reladictcode FROM ct_form_config_info fc \r\n" + 
					"\t\t\t\t\t\tleft join ct_form_validation_rule v on fc.id=v.formconfiginfoid\r\n" + 
					"\t\t\t\t\t\tleft join ct_field_info f on fc.fieldinfoid=f.id\r\n" + 
					"\t\t\t\t\t\tWHERE fc.listconfiginfoid=? and fc.deleted=0 ORDER BY fc.initorder", listConfigInfo.getId());
			dataModel.put("form_ConfigList", formConfigList);
			dataModel.put("fieldInfo_List", baseDao.findBySql2Entity(FieldInfo.class, "select * from ct_field_info where buildEntityId =?", buildEntity.getId()));
			dataModel.put("requestMappingStr", "/rest/ct/dynamicpage/{listConfigInfoId}");
			// The second put replaces the first, leaving "/rest/ct/dynamicpage/".
			dataModel.put("requestMappingStr","/rest/ct/dynamicpage/");
			return dataModel;
		}catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("生成控制器类、服务类文件异常", e);
		}
		return null;
	}

	/**
	 * 功能：　通过路径信息、包名称、类名获取生成文件的绝对路径
	 * 
	 * @param authPath
	 * @param packageName
	 * @param className
	 * @return
	 */
	public String getFilePathFromPackageName(String authPath,String packageName,String className){
		// Example: authPath "/p/src/main/java/", package "a.b.service" and class "OrderService"
		// give "/p/src/main/java/a/b/service/OrderService.java". A separator is added only when
		// authPath lacks a trailing slash or backslash. An empty authPath makes charAt(-1) throw.
		StringBuilder path = new StringBuilder();
		path.append(authPath);
		String str = "";
		char lastChar = path.charAt(path.length()-1);
		if(!"\\".equals(Character.toString(lastChar))&&!"/".equals(Character.toString(lastChar))){
			str = "\\";
		}
		path.append(str).append(packageName.replace(".", "\\")).append("\\").append(className).append(".java");
		return path.toString() //将反斜杠统一替换为'/'
								.replace("\\", "/")//去除回车符
								.replace("\r", "");
	}

	/**
	 * 功能：　通过路径信息、文件名获取生成Vue文件的绝对路径
	 * 
	 * @param authPath
	 * @param fileName
	 * @return
	 */
	public String getVueFilePathFromPackageName(String authPath,String fileName){
		// Example: authPath "/v/Order" with fileName "list" gives "/v/Order/list.vue".
		StringBuilder path = new StringBuilder();
		path.append(authPath);
		String str = "";
		char lastChar = path.charAt(path.length()-1);
		if(!"\\".equals(Character.toString(lastChar))&&!"/".equals(Character.toString(lastChar))){
			str = "\\";
		}
		path.append(str).append(fileName).append(".vue");
		return path.toString() //将反斜杠统一替换为'/'
								.replace("\\", "/")//去除回车符
								.replace("\r", "");
	}

	/**
	 * 功能：　获取配置信息
	 * 
	 * @param buildEntityId
	 * @return
	 */
	public Conf getConf(String buildEntityId) {
		Conf conf = new Conf();
		//项目名称
		ProjectInfo projectInfo = projectInfoService.get();
		//根据实体类ID获取所有实体类配置信息
		BuildEntity buildEntity = baseDao.get(BuildEntity.class, buildEntityId);
		String packageName = buildEntity.getPackageName();
		// Drops the last package segment, so entity package "a.b.domain" yields service package
		// "a.b.service".
		String entityPackage = packageName.substring(0,packageName.lastIndexOf("."));
		String entityName = buildEntity.getClassName();
		conf.setProjectName("");//项目名称
		//1.设置Service配置信息
		final String SERVICE_PACKAGE_PATH = entityPackage + ".service";//service包名
		final String SERVICE_NAME = entityName + "Service";//service名
		conf.setServicePackage(SERVICE_PACKAGE_PATH);
		conf.setServiceClass(SERVICE_NAME);
		//注：path直接取项目的绝对路径
		String path = projectInfo.getPath()+"/"+"src/main/java/";
		conf.setServicePath(path);
		
		//2.设置controller配置信息
		final String CONTROLLER_PACKAGE_PATH = entityPackage + ".controller";//controller包名
		final String CONTROLLER_NAME = entityName + "RESTController";//controller名
		conf.setControllerPackage(CONTROLLER_PACKAGE_PATH);
		conf.setRestControllerClass(CONTROLLER_NAME);
		conf.setControllerPath(path);
		// The mapping is the lowercased entity name, so "Order" becomes "order".
		conf.setControllerRequest(entityName.toLowerCase());
		
		//3.设置Vue前台代码
		conf.setVuePath(projectInfo.getVuePath()+"/"+entityName);//默认路径为Vue项目路径+实体类名
	
		return conf;
	}
	/**
	 * 功能： 生成Sql语句
	 * @return
	 */
	public String getSql(ListConfigInfo listConfigInfo, List<ListConfigFieldInfo>fields){
		StringBuilder sql = new StringBuilder();
		StringBuilder sqlFirst = new StringBuilder();
		// The main table's alias is the entity class name plus "_" and a four-character suffix
		// from RandemUtil.
		String tableAliasName = listConfigInfo.getBuildEntity().getClassName()+"_"+RandemUtil.getRandemNumStr(4);//列表配置表别名
		StringBuilder from =  new StringBuilder();
		StringBuilder par = new StringBuilder();
		from.append(" from "+listConfigInfo.getBuildEntity().getTableName()+" "+tableAliasName);
		boolean isDeal = false;
		// An empty field list returns an empty string.
		if(fields.size()>0){
			for (ListConfigFieldInfo fieldInfo : fields) {
				//外键 且 外键为本表字段
				if(fieldInfo.getColumnType()==ColumnType.CUSTOM_ENTITY_FIELD.getOrdinal()&&fieldInfo.isThisTableField()){
					isDeal = true;
					// The joined table and its key come from the Foreign data the entity scan
					// stored on this FieldInfo.
					FieldInfo one = baseDao.get(FieldInfo.class, fieldInfo.getFieldId());
					String table = one.getRelaTableName();
					// Each join gets its own alias, so joining the same table twice does not
					// clash.
					String aliasName = table+"_"+RandemUtil.getRandemNumStr(4);//表别名
					// Finds the other list fields whose customFieldFullName names this field;
					// these are the columns taken from the related table.
					List<ListConfigFieldInfo> ones =  fields.stream().filter(n->fieldInfo.getName().equals(n.getCustomFieldFullName())).collect(Collectors.toList());
					from.append(" left join "+table+" "+aliasName+" on "+tableAliasName+"."+one.getName()
							+" "+"="+aliasName+"."+one.getRelaTableId());
					par.append(aliasName+"."+fieldInfo.getCustomFieldFullName()+" "+fieldInfo.getName()+"_"+fieldInfo.getCustomFieldFullName()+",");
					if(!CollectionUtils.isEmpty(ones)){
						for(ListConfigFieldInfo ii:ones){
							// The indexOf check keeps the same aliased column from being selected
							// twice.
							if(par.indexOf(aliasName+"."+ii.getName()+" "+one.getName()+"_"+ii.getName())==-1){//避免重复
								par.append(aliasName+"."+ii.getName()+" "+one.getName()+"_"+ii.getName()+",");
							}
						}
					}
				}
			}
			//拼接完毕生成子查询
			if(isDeal){
				// With main alias M and join alias J this gives "(select J.name deptId_name,M.*
				// from t_order M left join t_dept J on M.deptId =J.id)v ".
				sql.append("(select "+par.append(tableAliasName+".*")+from.append(")v "));
			}else{
				// Without a join this gives "(select *  from t_order M) v".
				sql.append("(select * "+from+") v");
			}
			sqlFirst.append(sql.toString());
		}
		return sqlFirst.toString();
	}
	
}
