/*
 * Keeps metadata for entities to be generated as rows in ct_build_entity, with their fields in
 * ct_field_info, and turns that metadata into a Java source file through a FreeMarker template and
 * into a database table through DDL. saveEntity is the central write path: it inserts or edits the
 * entity, adds audit and system fields through addSystemFields, then reconciles the submitted
 * field list with the stored field rows. The read queries skip soft-deleted rows (deleted=0).
 * createTable and addMissingColumns choose MySQL or Oracle type and length maps from getDbType.
 * canGenerate and generateEntityFile both get their target path from getEntityFilePath.
 */
package com.bellerex.ct.buildentity.service;

import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.mapper.BuildEntityMapper;
import com.bellerex.ct.common.DbTypeMapping;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.service.FieldInfoService;
import com.bellerex.ct.generator.service.GeneratorService;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.projectinfo.service.ProjectInfoService;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.core.BusinessConstants;
import com.bellerex.util.freemarker.FreeMarkerUtil;
import com.bellerex.util.freemarker.FreeMarkerUtilFactory;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.view.Page;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("buildEntityService")
public class BuildEntityService extends BaseService<BuildEntityMapper, BuildEntity> {
	
	@Autowired
	private FieldInfoService fieldInfoService;
	@Autowired
	private ProjectInfoService projectInfoService;
	@Autowired
	private GeneratorService generatorService; 
	/**
	 * Default newest-first sort, handed to CTProcesser.rewriteOrderStr together with the page's
	 * own order condition.
	 */
	private String orderBy =" createtime desc";

	/**
	 * 功能描述：分页查询数据
	 */
	@Transactional(readOnly = true)
	public Page findPage(Page page, String query) {
		// Positional values for the ? placeholders: the query values go in first and the wrapper's
		// values after them, so this order must match the placeholder order in the statement built
		// by parseWhere2Wrapper.
		List params = new ArrayList();
		String whereSql = "";
		if (!StringUtil.isEmpty(query)) {
			// The same pattern is bound twice; for example, query "user" becomes "%user%" and
			// matches rows whose tablename or classdesc contains it.
			whereSql = " deleted=0 and (tablename like ? or classdesc like ?) ";
			params.add("%" + query + "%");
			params.add("%" + query + "%");
		}
		else {
			whereSql = " deleted=0 ";
		}
		// page.searchCondition is overwritten with the combined statement, so the count query and
		// the page query below use the same condition.
		WhereStatementWrapper searchConditionSW = CTProcesser.parseWhere2Wrapper(page.searchCondition, whereSql, new Object[0]);
		page.searchCondition = searchConditionSW.getStatement();

		Object[] paramsObj = searchConditionSW.getParams();
		for (Object obj : paramsObj) {
			params.add(obj);
		}
		page.total = getCountBySql("select count(*) from ct_build_entity d " + page.searchCondition, params.toArray());
		// When the count is zero, no page query runs and page.data keeps whatever the caller
		// passed in.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, orderBy);
			page.data = pageBySql2Entity("select * from ct_build_entity d " + page.searchCondition
					+page.orderCondition , page.page, page.pageSize, params.toArray());
		}
		return page;
	}
	
	public List<BuildEntity> findActivedBySearch(String query){
		List<BuildEntity> entityList;
		// Only active, non-deleted rows, newest first; a blank query returns all of them.
		if (StringUtil.isNotBlank(query)) {
			entityList = findBySql2Entity("select * from ct_build_entity "
					+ "where actived=? and(classdesc like ? or tablename like ?) and deleted =0 order by createtime desc",
					new Object[] { true, "%" + query + "%", "%" + query + "%" });
		} else {
			entityList = findBySql2Entity("select * from ct_build_entity where actived=? and deleted =0 order by createtime desc", new Object[] { true });
		}
		return entityList;
	}
	
	public boolean updateActived(String id,boolean newValue) {
		// Returns true when at least one row changed, so an unknown id gives false; the deleted
		// flag is not checked.
		int count = execNoResultSql("update ct_build_entity set actived=? where id=?", new Object[] { newValue,id });
		if(count >0) {
			return true;
		}
		return false;
	}

	@Transactional(readOnly = true)
	public List<BuildEntity> findBySearch(String query) {
		List<BuildEntity> entityList;
		if (StringUtil.isEmpty(query)) {
			entityList = findBySql2Entity("select * from ct_build_entity where deleted=0  order by createtime desc",new Object[0]);
		} else {
			// Unlike findPage, this searches packagename and classname instead of tablename.
			entityList = findBySql2Entity(
					"select * from ct_build_entity where deleted=0 and (packagename like ? or classdesc like ? or classname like ?) order by createtime desc",
					new Object[] { "%" + query + "%", "%" + query + "%", "%" + query + "%" });
		}
		return entityList;
	}

	@Transactional
	public BuildEntity saveEntity(BuildEntity entity) {
		List<FieldInfo> fieldInfoList = entity.getFieldInfoList();
		// Matches a live row with the same package and class, or with the same id. Zero means a
		// brand-new entity; any match sends the call to the edit branch, which rejects the save
		// when no id was given.
		int count = getCountBySql("select count(*) from ct_build_entity where (packagename=? and classname=? or id=?) and deleted =0 ", new Object[] { entity.getPackageName(), entity.getClassName(), entity.getId() });
		int initOrder = 0;
		// 新增编辑
		if (count == 0) {
			// The id is cleared so save assigns a new one; entityId below is read back from the
			// entity after save.
			entity.setId(null);
			entity.setCreateTime(DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			save(entity);
			String entityId = entity.getId();

			FieldInfo idCol = new FieldInfo();
			idCol.setBuildEntityId(entityId);
			idCol.setShfaudit(false);
			idCol.setDescription("主键");
			idCol.setName("id");
			idCol.setType("String");
			// Any idPloy above zero makes the key column int; zero or negative keeps String.
			if (entity.getIdPloy() > 0) {
				idCol.setType("int");
			}
			idCol.setLength("32");
			idCol.setDeleted(0);
			fieldInfoService.save(idCol);

			// An empty name list means every enabled system field is added.
			addSystemFields(entity, new ArrayList<String>());
			if (fieldInfoList != null && fieldInfoList.size() > 0) {
				for (FieldInfo info : fieldInfoList) {

					// Looks up the field by name for this entity. If the submitted list holds a
					// name twice, the second occurrence updates the row the first one inserted.
					// initOrder counts only newly inserted fields, starting at 1.
					List<FieldInfo> toSaveFields = fieldInfoService.findBySql2Entity(
							"select  * from ct_field_info where name =? and buildentityid=?",
							new Object[] { info.getName(), entityId });
					// 只有不存在时才添加
					if (CollectionUtils.isEmpty(toSaveFields)) {
						info.setBuildEntityId(entityId);
						++initOrder;
						info.setInitOrder(initOrder);
						info.setId(null);
						fieldInfoService.save(info);
					} else {
						info.setId(toSaveFields.get(0).getId());
						fieldInfoService.updateById(info);
					}

					// These flags are set after addSystemFields has already run, so they only
					// reach storage through the updateById below, which runs only for a non-empty
					// list.
					if (info.getName().toLowerCase().equals("chuangjr") || info.getName().toLowerCase().equals("chuangjshj")) {
						entity.setHasAuditCreate(true);
					}
					if (info.getName().toLowerCase().equals("xiugr") || info.getName().toLowerCase().equals("xiugshj")) {
						entity.setHasAuditModify(true);
					}
				}
				updateById(entity);
			}
		} else {
			if (StringUtils.isEmpty(entity.getId())) {
				// A matching row exists but no id was sent, so another entity already uses this
				// package and class.
				throw new RuntimeException("该实体已创建");
			}

			BuildEntity entityFromLocal = this.getById(entity.getId());

			// Activation state and creation time come from the stored row, so an edit cannot
			// change them, and deleted is forced back to 0.
			entity.setActived(entityFromLocal.isActived());
			entity.setCreateTime(entityFromLocal.getCreateTime());
			entity.setDeleted(0);
			updateById(entity);

			// Stored names are read before addSystemFields so that it skips fields already
			// present, and read again afterwards so the new system fields count as existing below.
			List<String> originFieldNames = findBySql("select name from ct_field_info where buildentityid =?  order by initorder asc", new Object[] { entity.getId() });

			addSystemFields(entity, originFieldNames);
			// 重新读取，包含刚加入的系统字段
			originFieldNames.clear();
			originFieldNames.addAll(findBySql("select name from ct_field_info where buildentityid =?  order by initorder asc", new Object[] { entity.getId() }));
			if (fieldInfoList != null) {
				// Names not yet stored are inserted. nextInitOrder re-reads the maximum after each
				// save, so consecutive new fields get increasing orders; for example, a stored
				// maximum of 3 gives 4, then 5.
				List<FieldInfo> toWriteList = fieldInfoList.stream().filter(item -> {
					if (originFieldNames.contains(item.getName())) {
						return false;
					} else {
						return true;
					}
				}).collect(Collectors.toList());
				toWriteList.stream().forEach(item -> {
					item.setId(null);
					item.setBuildEntityId(entity.getId());
					item.setInitOrder(nextInitOrder(entity.getId()));
					fieldInfoService.save(item);
				});

				// Names already stored are renumbered 1, 2, … in submission order. For example,
				// stored a=1 and b=2 with a submitted order of c, a, b: c is inserted with order
				// 3, then a=1 and b=2.
				toWriteList = fieldInfoList.stream().filter(item -> {
					if (originFieldNames.contains(item.getName())) {
						return true;
					} else {
						return false;
					}
				}).collect(Collectors.toList());

				for (FieldInfo item : toWriteList) {
					++initOrder;
					item.setInitOrder(initOrder);
					fieldInfoService.updateById(item);
				}

				// 原有字段中不在新字段列表里的删除；已启用的系统字段保留，id 字段只按主键策略更新类型
				List<String> newFieldNames = new ArrayList<>();
				fieldInfoList.stream().forEach(item -> {
					newFieldNames.add(item.getName());
				});
				
				// Names are matched case-sensitively against the submitted list, while the
				// system-field checks use lowercase. A return inside the lambda skips only the
				// current name.
				originFieldNames.stream().forEach(item ->{
					if (!newFieldNames.contains(item)) {
						if (entity.isHasDeleted() && item.toLowerCase().equals("deleted")) {
							return;
						}
						if (entity.isHasUpload() && item.toLowerCase().equals("attachment")) {
							return;
						}
						if (entity.isHasAuditCreate()
								&& (item.toLowerCase().equals("chuangjr") || item.toLowerCase().equals("chuangjshj"))) {
							return;
						}
						if (entity.isHasAuditModify()
								&& (item.toLowerCase().equals("xiugr") || item.toLowerCase().equals("xiugshj"))) {
							return;
						}
						// The id row is never deleted. idPloy 1 sets its type to int and 0 sets it
						// to String; any other value leaves the type unchanged.
						if(item.equals("id")) {
							if (entity.getIdPloy() == 1) {
								execNoResultSql("update ct_field_info set type='int' where buildentityid=? and name = 'id' ",
										new Object[] { entity.getId() });
							}else if (entity.getIdPloy() == 0) {
								execNoResultSql("update ct_field_info set type='String' where buildentityid=? and name = 'id' ",
										new Object[] { entity.getId() });
							}
							return;
						}
						execNoResultSql("delete from ct_field_info where buildentityid=? and name = ?",
								new Object[] { entity.getId(), item });
					}
				});
				
			} else {
				// A null field list removes every field row of the entity, including id and the
				// system fields just added.
				execNoResultSql("delete from ct_field_info where buildentityid=?", new Object[] { entity.getId() });
			}
		}
		return entity;
	}

	/**
	 * Existing names are compared in lowercase, so a stored "chuangJR" or "CHUANGJR" counts as
	 * present. The new rows are saved with the mixed-case names that nextInitOrder excludes by
	 * exact spelling, and none of them gets an initOrder.
	 */
	public void addSystemFields(BuildEntity entity, List<String> originFieldNames) {

		List<String> fnames = new ArrayList<>();
		if (!CollectionUtils.isEmpty(originFieldNames)) {
			for (String element : originFieldNames) {
				fnames.add(element.toLowerCase());
			}
		}

		if (entity.isHasAuditCreate()) {
			if (!fnames.contains("chuangjr")) {
				FieldInfo createrCol = new FieldInfo();
				createrCol.setBuildEntityId(entity.getId());
				createrCol.setShfaudit(true);
				createrCol.setDescription("创建人");
				createrCol.setName("chuangJR");
				createrCol.setType("String");
				createrCol.setLength("50");
				createrCol.setDeleted(0);
				fieldInfoService.save(createrCol);
			}
			if (!fnames.contains("chuangjshj")) {
				FieldInfo createTimeCol = new FieldInfo();
				createTimeCol.setBuildEntityId(entity.getId());
				createTimeCol.setShfaudit(true);
				createTimeCol.setDescription("创建时间");
				createTimeCol.setName("chuangJShJ");
				createTimeCol.setType("String");
				createTimeCol.setLength("14");
				fieldInfoService.save(createTimeCol);
			}
		}

		if (entity.isHasAuditModify()) {
			if (!fnames.contains("xiugr")) {
				FieldInfo updaterCol = new FieldInfo();
				updaterCol.setBuildEntityId(entity.getId());
				updaterCol.setShfaudit(true);
				updaterCol.setDescription("修改人");
				updaterCol.setName("xiuGR");
				updaterCol.setType("String");
				updaterCol.setLength("50");
				updaterCol.setDeleted(0);
				fieldInfoService.save(updaterCol);
			}
			if (!fnames.contains("xiugshj")) {
				FieldInfo updateTimeCol = new FieldInfo();
				updateTimeCol.setBuildEntityId(entity.getId());
				updateTimeCol.setShfaudit(true);
				updateTimeCol.setDescription("修改时间");
				updateTimeCol.setName("xiuGShJ");
				updateTimeCol.setType("String");
				updateTimeCol.setLength("14");
				fieldInfoService.save(updateTimeCol);
			}
		}

		if (entity.isHasDeleted() && !fnames.contains("deleted")) {
			FieldInfo deleteCol = new FieldInfo();
			deleteCol.setBuildEntityId(entity.getId());
			deleteCol.setShfaudit(true);
			deleteCol.setDescription("逻辑删除");
			deleteCol.setName("deleted");
			deleteCol.setType("int");
			deleteCol.setDeleted(0);
			fieldInfoService.save(deleteCol);
		}

		if (entity.isHasUpload() && !fnames.contains("attachment")) {
			FieldInfo uploadCol = new FieldInfo();
			uploadCol.setBuildEntityId(entity.getId());
			uploadCol.setShfaudit(true);
			uploadCol.setDescription("附件");
			uploadCol.setName("attachment");
			// Upload-typed fields are skipped by createTable and addMissingColumns, so they never
			// become table columns.
			uploadCol.setType("Upload");
			uploadCol.setDeleted(0);
			fieldInfoService.save(uploadCol);
		}
	}

	@Transactional(readOnly = true)
	public BuildEntity findById(String id) {
		return getById(id);
	}

	/**
	 * 功能描述：批量删除
	 */
	@Transactional
	public boolean deleteEntities(String[] ids) {
		// Soft delete: the entity is marked deleted and inactive, and its list configuration rows
		// are marked deleted. Field rows stay as they are. The method returns true after the loop.
		for (String id : ids) {
			execNoResultSql("update ct_build_entity set deleted=1,actived=false where id=?", new Object[] { id });
			execNoResultSql("update ct_list_config_info set deleted=1 where buildEntityId=?", new Object[]{id});
		}
		return true;
	}

	@Transactional
	public boolean canGenerate(String id) {
		BuildEntity entity = getById(id);
		// Checks the path with an empty basePackage, so the result is true only when no file
		// exists at the path without a sub-package.
		String path = getEntityFilePath(entity, "");
		File entityFile = new File(path);
		if (entityFile.exists()) {
			return false;
		}
		return true;
	}

	@Transactional(readOnly = true)
	public void generateEntityFile(String id, String basePackage) {
		try {
			BuildEntity entity = getById(id);

			// An unknown id returns quietly without writing a file.
			if (entity == null) {
				return;
			}
			// Only non-deleted fields, in initorder, replace the entity's field list for the
			// template.
			List<FieldInfo> fieldInfoList = fieldInfoService.findBySql2Entity(
					"select * from ct_field_info where buildentityid=? and deleted=0 order by initorder asc",
					new Object[] { id });

			entity.setFieldInfoList(fieldInfoList);
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("entityInfo", entity);
			paramMap.put("currentDate", new Date());
			// Exposes the static members of BusinessConstants to the template under the name
			// BusinessConstants.
			paramMap.put("BusinessConstants", new BeansWrapperBuilder(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS).build().getStaticModels()
					.get(BusinessConstants.class.getName()));

			String path = getEntityFilePath(entity, basePackage);
			FreeMarkerUtil freeMarkerUtil = FreeMarkerUtilFactory.INSTANCE.getUtil4Class(FreeMarkerUtil.class,"");
			freeMarkerUtil.process("entity.ftl", paramMap, path);
		} catch (Exception e) {
			// Every failure is logged and rethrown wrapped in a RuntimeException.
			LoggerBox.EXCEPTION_LOGGER.record("生成实体类文件异常",e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds project path + "/src/main/java/" + package directories + optional basePackage +
	 * ClassName.java. For example, path "/work/app", package "com.x", basePackage "" and class
	 * "User" give "/work/app/src/main/java/com/x/User.java". Backslashes become "/" and carriage
	 * returns are removed. Without a ProjectInfo the path is relative, as in "com/x/User.java".
	 */
	public String getEntityFilePath(BuildEntity entity, String basePackage) {
		StringBuilder sb = new StringBuilder();
		ProjectInfo projectInfo = projectInfoService.get();
		if (projectInfo != null) {
			sb.append(projectInfo.getPath()).append("/src/main/java/");
		}

		String lastChar = sb.length() == 0 ? "" : sb.charAt(sb.length() - 1) + "";
		if (lastChar.isEmpty() || "\\".equals(lastChar) || "/".equals(lastChar)) {
			lastChar = "";
		} else {
			lastChar = "\\";
		}
		String path = sb + lastChar + entity.getPackageName().replace(".", "\\") + "\\"
				+ ((basePackage.equals("") ? "" : (basePackage + "\\"))) + entity.getClassName() + ".java";

		return path.replace("\\", "/").replace("\r", "");
	}

	private int nextInitOrder(String entityId) {
		// Takes the largest initOrder among this entity's non-system fields and adds one; for
		// example, 5 gives 6. With no rows or a null maximum the result is 0.
		List relist = findBySql("select max(initOrder) num from ct_field_info where buildEntityId =? "
				+ "and name not in('chuangJShJ','chuangJR','xiuGShJ','xiuGR','deleted','attachment')",
				new Object[] { entityId });
		int order = 0;
		if (!CollectionUtils.isEmpty(relist) && relist.get(0) != null) {
			order = Integer.parseInt("" + relist.get(0));
			++order;
		}

		return order;
	}

	/**
	 * Issues CREATE TABLE from the entity's fields. Each column ends with a comma, and "PRIMARY
	 * KEY (id)" closes the column list, so the table expects a field named exactly id.
	 */
	public boolean createTable(String entityId) {

		BuildEntity entity = findById(entityId);
		List<FieldInfo> fieldInfoList = fieldInfoService.findByBuildEntityId(entityId);

		String dbType = getDbType();
		Map<String, String> typeMap;
		Map<String, String> lengthMap;
		String type ="";
		String length ="";
		if(dbType.equals("mysql")) {
			typeMap = DbTypeMapping.MYSQL_TYPE;
			lengthMap = DbTypeMapping.MYSQL_LENGTH;
		}
		else {
			typeMap = DbTypeMapping.ORACLE_TYPE;
			lengthMap = DbTypeMapping.ORACLE_LENGTH;
		}


		String createSql = "create table " + entity.getTableName() + "( ";
		for (FieldInfo item : fieldInfoList) {

			if (item.getType().equals("Upload")) {
				continue;
			}
			// A MySQL String field of length 50 named name becomes "name <String type>(50) COMMENT
			// '…' ,". String fields use their own length, while int and boolean use the mapped
			// lengths.
			if(item.getType().equals("String")) {
				type = typeMap.get("String");
				length = item.getLength();
			}
			if(item.getType().equals("int")) {
				type = typeMap.get("int");
				length = lengthMap.get("int");
			}
			if(item.getType().equals("boolean")) {
				type = typeMap.get("boolean");
				length = lengthMap.get("boolean");
			}
			createSql += item.getName().toLowerCase() + " " + type + "("+ length +") ";
			if (item.getName().equals("id")) {
				createSql += " NOT NULL ";
				// 主键 & 自增
				if (entity.getIdPloy() == 1 && dbType.equals("mysql")) {
					createSql += " AUTO_INCREMENT ";
				}
				
			}
			if(dbType.equals("mysql")) {
				// Single quotes are doubled so the description stays a valid SQL literal.
				createSql += " COMMENT '" + StringUtils.replace(item.getDescription(), "'", "''") + "'  ";
			}
			createSql += ",";
		}
		createSql += " PRIMARY KEY (id) ";
		if(dbType.equals("mysql")) {
			createSql += " USING BTREE ";
		}
		createSql += ") ";
		
		if(dbType.equals("mysql")) {
			createSql += " COMMENT = '" + StringUtils.replace(entity.getClassDesc(), "'", "''") + "' ";
		}
		
		execNoResultSql(createSql, new Object[] {});
		
		//如果是oracle还有增加触发器和序列
		if(!dbType.equals("mysql")) {
			// On Oracle, table and column comments are separate statements, and the table comment
			// uses the class name where MySQL uses classDesc.
			execNoResultSql("Comment on table  " + entity.getTableName() + " is '"+StringUtils.replace(entity.getClassName(), "'", "''") +"'", new Object[] {});
			for (FieldInfo item : fieldInfoList) {
				execNoResultSql("comment on column  " + entity.getTableName() + "."+ item.getName().toLowerCase() +" is '" + StringUtils.replace(item.getDescription(), "'", "''") + "'", new Object[] {});
			}
			// On Oracle, idPloy 1 creates a sequence and a before-insert trigger that fills id;
			// MySQL uses AUTO_INCREMENT on the column instead.
			if (entity.getIdPloy() == 1 ) {
				execNoResultSql(" create sequence " + entity.getTableName()+"_sequence"
						+"\r\n\t\t\tminvalue 1   "
						+"\r\n\t\t\tNO maxvalue"
						+"\r\n\t\t\tincrement by 1  "
						+"\r\n\t\t\tstart with 1 ", new Object[] {});
				
				execNoResultSql(" create or replace trigger " + entity.getTableName()+"_trigger"
						+"\r\n\t\t\tbefore insert on " + entity.getTableName() + " for each row"
						+"\r\n\t\t\tbegin"
						+"\r\n\t\t\tselect " + entity.getTableName()+"_sequence.nextval into:new.id from dual;"
						+ "\r\n\t\t\tend;", new Object[] {});
			}
		}
		return true;
	}
	
	/**
	 * Compares the entity's field names with the actual table columns read through
	 * generatorService, both in lowercase, and skips Upload fields. The result says whether any
	 * column is missing, whatever executeSql is; when executeSql is false, nothing is altered.
	 */
	public boolean addMissingColumns(String entityId,boolean executeSql)throws Exception {
		List<FieldInfo> missingFields = new ArrayList<>();
		
		BuildEntity entity = this.findById(entityId);
		List<FieldInfo> tableFields = generatorService.getTableFields(entity.getTableName());
		List<String> tableFieldNames = new ArrayList<>();
		for(FieldInfo item:tableFields) {
			tableFieldNames.add(item.getName().toLowerCase());
		}
		List<FieldInfo> entityFields = fieldInfoService.findByBuildEntityId(entityId);
		
		for(FieldInfo item:entityFields) {
			if(!tableFieldNames.contains(item.getName().toLowerCase())) {
				if(item.getType().equals("Upload")) {
					continue;
				}
				missingFields.add(item);
			}
		}
		if(executeSql) {
			String dbType = getDbType();
			Map<String, String> typeMap = DbTypeMapping.MYSQL_TYPE;
			Map<String, String> lengthMap = DbTypeMapping.MYSQL_LENGTH;
			if(!dbType.equals("mysql")) {
				typeMap = DbTypeMapping.ORACLE_TYPE;
				lengthMap = DbTypeMapping.ORACLE_LENGTH;
			}
			for(FieldInfo item:missingFields) {
				if(dbType.equals("mysql")) {
					// Type and length both come from the maps keyed by field type, so the field's
					// own length is not used here, unlike in createTable.
					execNoResultSql("ALTER TABLE " + entity.getTableName() + " ADD " + item.getName() + " " + typeMap.get(item.getType()) +"("+lengthMap.get(item.getType())+") "+"COMMENT '"+StringUtils.replace(item.getDescription(), "'", "''") +"'", new Object[] {});
				}
				if(!dbType.equals("mysql")) {
					execNoResultSql("alter table " + entity.getTableName() + " add(" + item.getName() + " " + typeMap.get(item.getType()) +"("+lengthMap.get(item.getType())+"))", new Object[] {});
					execNoResultSql("comment on column  " + entity.getTableName() + "." + item.getName() + " is '" + StringUtils.replace(item.getDescription(), "'", "''") + "'", new Object[] {});
				}
				
			}
		}
		if(missingFields.size()>0) {
			return true;
		}
		return false;
	}
	
}
