/*
 * Scans the configured packages for classes that carry a table annotation and keeps a catalogue of
 * them in the ct_build_entity and ct_field_info tables. scan() first reads each annotated class
 * and its column fields by reflection into two in-memory maps, keyed by full class name and by
 * "className:fieldName". It then checks those maps against the stored rows in three passes that
 * must run in order. The passes insert new entities, then insert new fields, then update changed
 * rows and flag stored fields that are no longer in the code.
 */
package com.bellerex.ct.scanentity.service;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.domain.enums.FieldType;
import com.bellerex.gitee.sunchenbin.mybatis.actable.utils.ClassTools;
import com.bellerex.gitee.sunchenbin.mybatis.actable.utils.ColumnUtils;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.MD5Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@RefreshScope
public class ScanEntityService extends BaseService{
	/**
	 * The default value names two packages and is handed to ClassTools.getClasses as a single
	 * string; the refresh scope lets a changed value take effect on a later scan.
	 */
	@Value("${ctPackagesToScan:com.bellerex.pp.core,com.dvp}")
	String packageName;
	/**
	 * Filled by scan() and cleared at its start; keys are the full class name plus ":" plus the
	 * field name, which the reconciliation pass rebuilds to find a scanned field.
	 */
	private Map<String, FieldInfo> fieldInfos = new HashMap<>();
	/**
	 * Keyed by the full class name; the reconciliation pass rebuilds this key as packageName + "."
	 * + className.
	 */
	private Map<String, BuildEntity> entityInfos = new HashMap<>();

	@PostConstruct
	@Transactional
	public void init() {
		// Runs a full scan once, when the bean is created.
		scan();
	}

	public void scan() {
		Set<Class<?>> classes = ClassTools.getClasses(packageName);
		// Clearing both maps first means entries from an earlier scan cannot survive into this
		// one.
		fieldInfos.clear();
		entityInfos.clear();
		for (Class clazz : classes) {
			if (ColumnUtils.hasTableAnnotation(clazz)) {
				BuildEntity entity = new BuildEntity();
				// Everything before the last dot, so "a.b.Foo" gives package "a.b".
				entity.setPackageName(clazz.getName().substring(0,clazz.getName().lastIndexOf(".")));
				entity.setClassDesc(ColumnUtils.getTableComment(clazz));
				entity.setClassName(clazz.getSimpleName());
				entity.setTableName(ColumnUtils.getTableName(clazz));
				// A fresh id comes from an MD5 of the class name plus its package; it is replaced
				// by the stored id when a matching row already exists.
				entity.setId(MD5Util.getCrypt(clazz.getName()+clazz.getPackage().getName()));
				List<Field> fields = getFields(clazz);
				for (int i = 0; i < fields.size(); i++) {
					Field field = fields.get(i);
					if (ColumnUtils.hasColumnAnnotation(field)) {
						FieldInfo fieldInfo = new FieldInfo();
						// i counts every field from getFields, including fields without a column
						// annotation, so orders can have gaps; a class whose superclass declares
						// two fields starts its own fields at 2.
						fieldInfo.setInitOrder(i);
						fieldInfo.setDescription(ColumnUtils.getComment(field));
						fieldInfo.setName(field.getName());
						// A type is set only when ColumnUtils returns exactly two values, and only
						// the first is used.
						if (ColumnUtils.getType(field) != null
								&& ColumnUtils.getType(field).length == 2) {
							fieldInfo.setType(FieldType.getType((ColumnUtils
									.getType(field)[0])));
						}
						fieldInfo.setId(MD5Util.getCrypt(clazz.getName()
								+clazz.getPackage().getName()+ fieldInfo.getName()));
						// With more than one key field, the last one processed decides the id
						// strategy.
						if (ColumnUtils.isKey(field)) {
							if (ColumnUtils.isAutoIncrement(field)) {
								entity.setIdPloy(1);// 自增长
							} else {
								entity.setIdPloy(0);
							}
						}
						if(fieldInfo.getName().equals("chuangJR")||fieldInfo.getName().equals("chuangJShJ")){
							entity.setHasAuditCreate(true);
							fieldInfo.setShfaudit(true);
							if(StringUtil.isBlank(fieldInfo.getType())){
								// Audit fields with no type or length fall back to "String" and
								// "50".
								fieldInfo.setType("String");
							}
							if(StringUtil.isBlank(fieldInfo.getLength())){
								fieldInfo.setLength("50");
							}
						}
						if(fieldInfo.getName().equals("xiuGR")||fieldInfo.getName().equals("xiuGShJ")){
							entity.setHasAuditModify(true);
							fieldInfo.setShfaudit(true);
							if(StringUtil.isBlank(fieldInfo.getType())){
								fieldInfo.setType("String");
							}
							if(StringUtil.isBlank(fieldInfo.getLength())){
								fieldInfo.setLength("50");
							}
						}
						
						if(fieldInfo.getName().equals("deleted")){
							entity.setHasDeleted(true);
							if(StringUtil.isBlank(fieldInfo.getType())){
								// A "deleted" field with no type defaults to "int".
								fieldInfo.setType("int");
							}
							
						}
						
						fieldInfos.put(
								clazz.getName()+":"+fieldInfo.getName(),
								fieldInfo);
					}
				}
				entityInfos.put(clazz.getName(), entity);
			}
		}
		
		
		// Both tables are read once, before any insert, so rows added later in this method are not
		// in these lists.
		List<BuildEntity> list = baseDao.findBySql2Entity(BuildEntity.class, " select * from ct_build_entity  ",new Object[]{});
		List<FieldInfo> fieldInfoList = baseDao.findBySql2Entity(FieldInfo.class, " select * from ct_field_info  ",new Object[]{});
		for (Map.Entry<String, BuildEntity> entry : entityInfos.entrySet()) {
			BuildEntity entity = entry.getValue();
			List<BuildEntity> dbEntities=list.stream().filter(x->x.getPackageName().equals(entity.getPackageName())&&x.getClassName().equals(entity.getClassName())).collect(Collectors.toList());
			if(CollectionUtils.isEmpty(dbEntities)){
				// Entities are matched by package and class name, not id; only entities with no
				// stored row are inserted.
				baseDao.insert(entity);
			}
		}
		Map<String,String> map=new HashMap<>();
		for (Map.Entry<String, FieldInfo> entry : fieldInfos.entrySet()) {
			FieldInfo fieldInfo = entry.getValue();
			String key = entry.getKey();
			String className=key.split(":")[0];
			String entityId = map.get(className);
			// The entity id is looked up once per class and cached in map. The query finds rows
			// inserted just above, so the entity pass must run before this one.
			if(StringUtil.isBlank(entityId)){
				int lastIndexOf = className.lastIndexOf(".");
				List<String> ids = baseDao.findBySql("select id from ct_build_entity where packagename=? and classname=? ",new Object[]{className.substring(0, lastIndexOf),className.substring(lastIndexOf+1)});
				entityId=ids.get(0);
				map.put(className, entityId);
			}
			fieldInfo.setBuildEntityId(entityId);
			// A field counts as existing when a stored row has the same entity id and name.
			List<FieldInfo> dbFields=fieldInfoList.stream().filter(
					x->x.getBuildEntityId().equals(fieldInfo.getBuildEntityId())
					&&x.getName().equals(fieldInfo.getName())
					).collect(Collectors.toList());
			if(CollectionUtils.isEmpty(dbFields)){
				baseDao.insert(fieldInfo);
			}
		}
		
		// Only entities read before the inserts are reconciled; entities inserted in this run skip
		// this pass.
		for (BuildEntity dbEntity : list) {
			List<BuildEntity> scannedEntities=entityInfos.values().stream().filter(x->x.getPackageName().equals(dbEntity.getPackageName())&&x.getClassName().equals(dbEntity.getClassName())).collect(Collectors.toList());
			if(!CollectionUtils.isEmpty(scannedEntities)){
				BuildEntity scannedEntity = entityInfos.get(dbEntity.getPackageName()+"."+dbEntity.getClassName());
				// Taking the stored id makes the update below target the existing row.
				scannedEntity.setId(dbEntity.getId());
				boolean classUpdate=false;
				if((dbEntity.getDeleted()==1)){
					classUpdate=true;
				}else{
					// A blank scanned description or table name never triggers an update; the
					// scanned text is trimmed before comparing.
					if(StringUtil.isNotBlank(scannedEntity.getClassDesc())&&!scannedEntity.getClassDesc().trim().equals(dbEntity.getClassDesc())){
						classUpdate=true;
					}
					if(StringUtil.isNotBlank(scannedEntity.getTableName())&&!scannedEntity.getTableName().trim().equals(dbEntity.getTableName())){
						classUpdate=true;
					}
				}
				
				if(classUpdate){
					baseDao.update(scannedEntity);
				}
				boolean fieldUpdate=false;
				List<FieldInfo> dbFields=baseDao.findBySql2Entity(FieldInfo.class,"select * from ct_field_info where buildentityid=?",new Object[]{scannedEntity.getId()});
				for (FieldInfo field : dbFields) {
					FieldInfo scannedFieldInfo = fieldInfos.get(scannedEntity.getPackageName()+"."+scannedEntity.getClassName()+":"+field.getName());
					if(StringUtil.isNotBlank(field.getType())){
						// A stored "Upload" field is compared with itself, so it is never flagged
						// as deleted and is only updated to clear a deleted flag of 1.
						if(field.getType().equals("Upload")){
							scannedFieldInfo=field;
						}
					}
					if(scannedFieldInfo==null){
						// Stored fields with no matching scanned field are marked deleted rather
						// than removed.
						field.setDeleted(1);
						baseDao.update(field);
					}else{
						scannedFieldInfo.setId(field.getId());
						scannedFieldInfo.setBuildEntityId(scannedEntity.getId());
						fieldUpdate=false;
						if((field.getDeleted()==1)){
							fieldUpdate=true;
						}else{
							if(StringUtil.isNotBlank(scannedFieldInfo.getDescription())&&!scannedFieldInfo.getDescription().equals(field.getDescription())){
								fieldUpdate=true;
							}
							if(StringUtil.isNotBlank(scannedFieldInfo.getLength())&&!scannedFieldInfo.getLength().equals(field.getLength())){
								fieldUpdate=true;
							}
							if(StringUtil.isNotBlank(scannedFieldInfo.getType())&&!scannedFieldInfo.getType().equals(field.getType())){
								fieldUpdate=true;
							}
							// A change in position alone, such as a field moved from index 3 to 4,
							// still counts as a change.
							if(scannedFieldInfo.getInitOrder()!=field.getInitOrder()){
								fieldUpdate=true;
							}
						}
						if(fieldUpdate){
							scannedFieldInfo.setDeleted(0);//有改动，必将重新可用恢复
							baseDao.update(scannedFieldInfo);
						}
					}
					
				}
				
			}
		}
	}

	/**
	 * Collects fields from the direct superclass upward to Object, then the class's own fields
	 * last; the order of this list sets each field's initOrder.
	 */
	public static List<Field> getFields(Class<?> cls) {
		List<Field> fieldList = new ArrayList<Field>();
		Class<?> tempClass = cls.getSuperclass();
		while (tempClass != null) {
			fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
			tempClass = tempClass.getSuperclass();
		}
		fieldList.addAll(Arrays.asList(cls.getDeclaredFields()));
		return fieldList;
	}
	
	/**
	 * 根据类的全限定名称获取类对象
	 */
	public static Class<?> loadClass(String className){
		Class<?> clazz=null;
		try {
			// On ClassNotFoundException the error is logged and null is returned, so callers must
			// check for null.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			LoggerBox.EXCEPTION_LOGGER.record("根据类的全限定名称获取类对象出现错误", e);
		}
		return clazz;
	}

}
