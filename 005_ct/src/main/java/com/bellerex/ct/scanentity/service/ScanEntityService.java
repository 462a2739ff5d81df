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
	@Value("${ctPackagesToScan:com.bellerex.pp.core,com.dvp}")
	String packageName;
	private Map<String, FieldInfo> fieldInfos = new HashMap<>();
	private Map<String, BuildEntity> entityInfos = new HashMap<>();

	@PostConstruct
	@Transactional
	public void init() {
		scan();
	}

	public void scan() {
		Set<Class<?>> classes = ClassTools.getClasses(packageName);
		fieldInfos.clear();
		entityInfos.clear();
		for (Class class1 : classes) {
			if (ColumnUtils.hasTableAnnotation(class1)) {
				BuildEntity entity = new BuildEntity();
				entity.setPackageName(class1.getName().substring(0,class1.getName().lastIndexOf(".")));
				entity.setClassDesc(ColumnUtils.getTableComment(class1));
				entity.setClassName(class1.getSimpleName());
				entity.setTableName(ColumnUtils.getTableName(class1));
				entity.setId(MD5Util.getCrypt(class1.getName()+class1.getPackage().getName()));
				List<Field> fields = getFields(class1);
				for (int i = 0; i < fields.size(); i++) {
					Field field = fields.get(i);
					if (ColumnUtils.hasColumnAnnotation(field)) {
						FieldInfo fieldInfo = new FieldInfo();
						fieldInfo.setInitOrder(i);
						fieldInfo.setDescription(ColumnUtils.getComment(field));
						fieldInfo.setName(field.getName());
						if (ColumnUtils.getType(field) != null
								&& ColumnUtils.getType(field).length == 2) {
							fieldInfo.setType(FieldType.getType((ColumnUtils
									.getType(field)[0])));
						}
						fieldInfo.setId(MD5Util.getCrypt(class1.getName()
								+class1.getPackage().getName()+ fieldInfo.getName()));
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
								fieldInfo.setType("int");
							}
							
						}
						
						fieldInfos.put(
								class1.getName()+":"+fieldInfo.getName(),
								fieldInfo);
					}
				}
				entityInfos.put(class1.getName(), entity);
			}
		}
		
		
		List<BuildEntity> list = baseDao.findBySql2Entity(BuildEntity.class, " select * from ct_build_entity  ",new Object[]{});
		List<FieldInfo> list2 = baseDao.findBySql2Entity(FieldInfo.class, " select * from ct_field_info  ",new Object[]{});
		for (Map.Entry<String, BuildEntity> entry : entityInfos.entrySet()) {
			BuildEntity vue = entry.getValue();
			List<BuildEntity> dbVues=list.stream().filter(x->x.getPackageName().equals(vue.getPackageName())&&x.getClassName().equals(vue.getClassName())).collect(Collectors.toList());
			if(CollectionUtils.isEmpty(dbVues)){
				baseDao.insert(vue);
			}
		}
		Map<String,String> map=new HashMap<>();
		for (Map.Entry<String, FieldInfo> entry : fieldInfos.entrySet()) {
			FieldInfo vue = entry.getValue();
			String key = entry.getKey();
			String key1=key.split(":")[0];
			String vueId = map.get(key1);
			if(StringUtil.isBlank(vueId)){
				int lastIndexOf = key1.lastIndexOf(".");
				List<String> ids = baseDao.findBySql("select id from ct_build_entity where packagename=? and classname=? ",new Object[]{key1.substring(0, lastIndexOf),key1.substring(lastIndexOf+1)});
				vueId=ids.get(0);
				map.put(key1, vueId);
			}
			vue.setBuildEntityId(vueId);
			List<FieldInfo> dbFields=list2.stream().filter(
					x->x.getBuildEntityId().equals(vue.getBuildEntityId())
					&&x.getName().equals(vue.getName())
					).collect(Collectors.toList());
			if(CollectionUtils.isEmpty(dbFields)){
				baseDao.insert(vue);
			}
		}
		
		for (BuildEntity vue : list) {
			List<BuildEntity> dbVues=entityInfos.values().stream().filter(x->x.getPackageName().equals(vue.getPackageName())&&x.getClassName().equals(vue.getClassName())).collect(Collectors.toList());
			if(!CollectionUtils.isEmpty(dbVues)){
				BuildEntity oldVue = entityInfos.get(vue.getPackageName()+"."+vue.getClassName());
				oldVue.setId(vue.getId());
				boolean classUpdate=false;
				if((vue.getDeleted()==1)){
					classUpdate=true;
				}else{
					if(StringUtil.isNotBlank(oldVue.getClassDesc())&&!oldVue.getClassDesc().trim().equals(vue.getClassDesc())){
						classUpdate=true;
					}
					if(StringUtil.isNotBlank(oldVue.getTableName())&&!oldVue.getTableName().trim().equals(vue.getTableName())){
						classUpdate=true;
					}
				}
				
				if(classUpdate){
					baseDao.update(oldVue);
				}
				boolean fieldUpdate=false;
				List<FieldInfo> dbFields=baseDao.findBySql2Entity(FieldInfo.class,"select * from ct_field_info where buildentityid=?",new Object[]{oldVue.getId()});
				for (FieldInfo field : dbFields) {
					FieldInfo oldFieldInfo = fieldInfos.get(oldVue.getPackageName()+"."+oldVue.getClassName()+":"+field.getName());
					if(StringUtil.isNotBlank(field.getType())){
						if(field.getType().equals("Upload")){
							oldFieldInfo=field;
						}
					}
					if(oldFieldInfo==null){
						field.setDeleted(1);
						baseDao.update(field);
					}else{
						oldFieldInfo.setId(field.getId());
						oldFieldInfo.setBuildEntityId(oldVue.getId());
						fieldUpdate=false;
						if((field.getDeleted()==1)){
							fieldUpdate=true;
						}else{
							if(StringUtil.isNotBlank(oldFieldInfo.getDescription())&&!oldFieldInfo.getDescription().equals(field.getDescription())){
								fieldUpdate=true;
							}
							if(StringUtil.isNotBlank(oldFieldInfo.getLength())&&!oldFieldInfo.getLength().equals(field.getLength())){
								fieldUpdate=true;
							}
							if(StringUtil.isNotBlank(oldFieldInfo.getType())&&!oldFieldInfo.getType().equals(field.getType())){
								fieldUpdate=true;
							}
							if(oldFieldInfo.getInitOrder()!=field.getInitOrder()){
								fieldUpdate=true;
							}
						}
						if(fieldUpdate){
							oldFieldInfo.setDeleted(0);//有改动，必将重新可用恢复
							baseDao.update(oldFieldInfo);
						}
					}
					
				}
				
			}
		}
	}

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
			clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			LoggerBox.EXCEPTION_LOGGER.record("根据类的全限定名称获取类对象出现错误", e);
		}
		return clazz;
	}

}
