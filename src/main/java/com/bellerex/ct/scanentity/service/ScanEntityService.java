/*
 * At startup and on each scan() call, reflects over the configured packages and builds a
 * BuildEntity for every table-annotated class and a FieldInfo for every column-annotated field.
 * Both are kept in two instance maps that are cleared at the start of each scan. It then
 * reconciles them against the ct_build_entity and ct_field_info rows. Missing entities are
 * inserted first, because the field inserts look up each entity's stored id by package and class
 * name. Entities that already existed get their database ids and have changed or logically deleted
 * rows updated, and stored fields with no scanned match are marked deleted.
 */
package com.bellerex.ct.scanentity.service;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.domain.enums.FieldType;
import com.bellerex.gitee.sunchenbin.mybatis.actable.annotation.Foreign;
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

@RefreshScope
@Service
public class ScanEntityService extends BaseService{

    @Value("${ctPackagesToScan:com.bellerex.pp.core,com.dvp}")
    String packageName;

    /**
     * Keyed as "fully.qualified.ClassName:fieldName". The comparison loop rebuilds this key from
     * the stored package and class name to find the scanned counterpart of a stored field.
     */
    private Map<String, FieldInfo> fieldInfos = new HashMap<String, FieldInfo>();
	private Map<String, BuildEntity> entityInfos = new HashMap<String, BuildEntity>();
	
    /**
     * 系统启动，开始扫描
     */
    @PostConstruct
    @Transactional
    public void init(){
    	scan();
    }
    
    /**
     * 执行扫描
     */
    public void scan(){
    	Set<Class> classSet =ClassTools.getClasses(packageName);
    	//实体扫描
    	fieldInfos.clear();
    	entityInfos.clear();
    	
    	for(Class one:classSet){
    		if(ColumnUtils.hasTableAnnotation(one)){
    			BuildEntity entity=new BuildEntity();
    			// The package is the text before the last dot of the class name, so "a.b.Order"
    			// gives "a.b".
    			entity.setPackageName(one.getName().substring(0,one.getName().lastIndexOf(".")));
    			entity.setClassDesc(ColumnUtils.getTableComment(one));
    			entity.setClassName(one.getSimpleName());
    			entity.setTableName(ColumnUtils.getTableName(one));
    			// The id is the MD5 of the class name followed by its package name, e.g.
    			// MD5("a.b.Order" + "a.b"). A class therefore gets the same id on every scan. The
    			// comparison loop later replaces it with the stored id.
    			entity.setId(MD5Util.getCrypt(one.getName()+one.getPackage().getName()));
    			
    			
    			// Superclass fields come first, and i counts every field in that list, not only
    			// column fields. initOrder can therefore skip numbers, and inherited columns sort
    			// before the class's own.
    			List<Field> fields=getFields(one);
    			for(int i=0;i<fields.size();i++){
    				Field field=fields.get(i);
    				if(ColumnUtils.hasColumnAnnotation(field)){
    					FieldInfo fieldInfo=new FieldInfo();
    					fieldInfo.setInitOrder(i);
    					fieldInfo.setDescription(ColumnUtils.getComment(field));
    					fieldInfo.setName(field.getName());
    					// A type is set only when getType returns exactly two elements. Its first
    					// element goes through FieldType.fromValue; otherwise the type keeps
    					// FieldInfo's default, which the audit blocks below may fill in.
    					if(ColumnUtils.getType(field)!=null&&ColumnUtils.getType(field).length==2){
    					    fieldInfo.setType(FieldType.fromValue(ColumnUtils.getType(field)[0]));
    					}
    					// The field id follows the entity formula with the field name appended, so
    					// it stays stable across scans.
    					fieldInfo.setId(MD5Util.getCrypt(one.getName()+one.getPackage().getName()+fieldInfo.getName()));
    					
    					if(field.getAnnotation(Foreign.class)!=null){
    					    //关联表
    					    fieldInfo.setRelaTableName(field.getAnnotation(Foreign.class).table());
    					    //关联ID名
    					    String id="id";
    					    // The referenced column defaults to "id" when the annotation's column
    					    // is blank.
    					    if(StringUtil.isNotBlank(field.getAnnotation(Foreign.class).column())){
    					        id=field.getAnnotation(Foreign.class).column();
    					    }
                            //关联名称
    					    String name="";
    					  //关联实体ID
                            if(StringUtil.isNotBlank(field.getAnnotation(Foreign.class).entityPath())){
                                String entityPathValue = field.getAnnotation(Foreign.class).entityPath();
                                // Uses the same formula as the entity id, so for entityPath
                                // "x.y.Dept" this gives MD5("x.y.Dept" + "x.y"), the id the scan
                                // assigns to that class. An entityPath without a dot makes
                                // substring throw.
                                fieldInfo.setRelaEntityID(MD5Util.getCrypt(entityPathValue+entityPathValue.substring(0, entityPathValue.lastIndexOf("."))));
                            }
    					    fieldInfo.setRelaTableId(id);
    					    fieldInfo.setRelaTableShowName(id);
    					}
    					   					
    					// Key fields set idPloy to 1 when auto-increment and to 0 otherwise. With
    					// several key fields the last one wins, and with none idPloy keeps its
    					// default.
    					if(ColumnUtils.isKey(field)){
    						if(ColumnUtils.isAutoIncrement(field)){
    							entity.setIdPloy(1);
    						}
    						else{
    							entity.setIdPloy(0);
    						}
    					}
    					
    					//审计字段：创建人(chuangJR、chuangJShJ)、修改人(xiuGR、xiuGShJ)及删除标识(deleted)
    					if((fieldInfo.getName().equals("chuangJR")||fieldInfo.getName().equals("chuangJShJ"))){
    						entity.setHasAuditCreate(true);
    						fieldInfo.setShfaudit(true);
    						// The audit defaults apply only when the annotation left the type or
    						// length blank.
    						if(StringUtil.isBlank(fieldInfo.getType())){
    							fieldInfo.setType("String");
    						}
    						if(StringUtil.isBlank(fieldInfo.getLength())){
    							fieldInfo.setLength("50");
    						}
    					}
    					
    					if(fieldInfo.getName().equals("xiuGR")||(fieldInfo.getName().equals("xiuGShJ"))){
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
    					
    					// If a subclass redeclares a superclass field with the same name, the
    					// subclass field comes later in the list and overwrites the earlier entry.
    					fieldInfos.put(one.getName()+":"+fieldInfo.getName(), fieldInfo);
    					
    				}
    			}
    			
    			// An entity is registered even when it has no column fields.
    			entityInfos.put(one.getName(), entity);
    			
    		}
    	}
    	
    	//查询所有表
		List<BuildEntity> entities = baseDao.findBySql2Entity(BuildEntity.class, " select * from ct_build_entity  ");
		// Both tables are read once, before any insert. Rows inserted below are therefore absent
		// from these lists, and the comparison loop only visits rows that existed before this
		// scan.
		List<FieldInfo> fieldInfoList = baseDao.findBySql2Entity(FieldInfo.class, " select * from ct_field_info  ");
    	
    	//实体新增数据
    	for(Map.Entry<String, BuildEntity> one:entityInfos.entrySet()){
    		
    		BuildEntity entity=one.getValue();
    		
    		// Stored rows are matched on package and class name, not on id.
    		List<BuildEntity> tmp = entities.stream().filter(n->n.getPackageName().equals(entity.getPackageName())&&n.getClassName().equals(entity.getClassName())).collect(Collectors.toList());
    		if(CollectionUtils.isEmpty(tmp)){//不存在此库，执行插入
    			baseDao.insert(entity);
    		}
    	}
    	
		// Caches class name to stored entity id, so the id query runs once per class rather than
		// once per field.
		Map<String,String> buildEntityClassNameAndId = new HashMap<>();
    	
    	//属性新增数据
    	for(Map.Entry<String, FieldInfo> one:fieldInfos.entrySet()){
    		
    		FieldInfo fieldInfo=one.getValue();
			
    		String buildEntityClassName = one.getKey().split(":")[0];
    		String buildEntityId = buildEntityClassNameAndId.get(buildEntityClassName);
    		
    		if(StringUtil.isBlank(buildEntityId)){
    			//从数据库查
    			int index = buildEntityClassName.lastIndexOf(".");
    			// Splits the class name at its last dot into package and simple name, e.g.
    			// "a.b.Order" becomes "a.b" and "Order". get(0) relies on the entity loop above
    			// having stored a row for every scanned class.
    			buildEntityId=(String) baseDao.findBySql("select id from ct_build_entity where packagename=? and classname=? ",buildEntityClassName.substring(0,index),buildEntityClassName.substring(index+1)).get(0);
    			buildEntityClassNameAndId.put(buildEntityClassName, buildEntityId);
    		}
    		
    		// The stored entity id is used here, not the MD5 id, so the match below lines up with
    		// ct_field_info.buildentityid.
    		fieldInfo.setBuildEntityId(buildEntityId);
    		
    		final String name = fieldInfo.getName();
			final String buildEntityIdTmp = fieldInfo.getBuildEntityId();
    		List<FieldInfo> tmp = fieldInfoList.stream().filter(n->n.getBuildEntityId().equals(buildEntityIdTmp)&&n.getName().equals(name)).collect(Collectors.toList());
    		
    		if(CollectionUtils.isEmpty(tmp)){//不存在此库，执行插入
    			baseDao.insert(fieldInfo);
    		}
    	}
    	
    	//扫描表对比实体
    	for(BuildEntity entity:entities){
    		List<BuildEntity> tmp = entityInfos.values().stream().filter(n->n.getPackageName().equals(entity.getPackageName())&&n.getClassName().equals(entity.getClassName())).collect(Collectors.toList());
    		if(CollectionUtils.isEmpty(tmp)){//数据库里有的表，实体已经不存在了，不做处理
    			continue;
    		}
    		else{//存在，实体字段可能有增减
    			BuildEntity current =entityInfos.get(entity.getPackageName()+"."+entity.getClassName());
    			
    			// Taking the stored id makes the update below target the existing row.
    			current.setId(entity.getId());
    			
    			//判断实体标识是否删除、描述及表名是否变化
    			if(entity.getDeleted()==1||
    					(StringUtil.isNotBlank(current.getClassDesc())&&!current.getClassDesc().trim().equals(entity.getClassDesc()))||
    					(StringUtil.isNotBlank(current.getTableName())&&!current.getTableName().trim().equals(entity.getTableName()))
    					){//被逻辑删除或有变化，更新
    				// An update happens when the stored row is logically deleted, or when a
    				// non-blank scanned description or table name differs from the stored one.
    				// Blank scanned values never trigger it, and the scanned entity is written
    				// over the row.
    				baseDao.update(current);
    			}
    			
    			//进行字段对比
    			List<FieldInfo> fieldInfosTmp = baseDao.findBySql2Entity(FieldInfo.class, "select * from ct_field_info where buildentityid=?", current.getId());
    			
    			for(FieldInfo fieldInfo:fieldInfosTmp){
    				// The result is null when the stored field was not found by this scan.
    				FieldInfo infoTmp = fieldInfos.get(current.getPackageName()+"."+current.getClassName()+":"+fieldInfo.getName());
    				
    				//如果地址方式为上传判断，则使用已经配置的地址
					if(StringUtil.isNotBlank(fieldInfo.getType())&&fieldInfo.getType().equals("Upload")){
						// Stored fields of type "Upload" are compared with themselves, so they are
						// never marked deleted. They are rewritten only when they are currently
						// logically deleted.
						infoTmp=fieldInfo;
					}
    				if(infoTmp==null){//不存在此字段，进行逻辑删除
    					fieldInfo.setDeleted(1);
    					baseDao.update(fieldInfo);
    				}
    				else{
    					// The scanned field takes over the stored id and entity id, so its update
    					// replaces that row.
    					infoTmp.setId(fieldInfo.getId());
    					infoTmp.setBuildEntityId(current.getId());

    					//判断字段是否删除、描述、长度、类型、序号，有变化则更新
    					if(fieldInfo.getDeleted()==1
    							||(StringUtil.isNotBlank(infoTmp.getDescription())&&!infoTmp.getDescription().equals(fieldInfo.getDescription()))
    							||(StringUtil.isNotBlank(infoTmp.getLength())&&!infoTmp.getLength().equals(fieldInfo.getLength()))
    							||(StringUtil.isNotBlank(infoTmp.getType())&&!infoTmp.getType().equals(fieldInfo.getType()))
    							||infoTmp.getInitOrder()!=fieldInfo.getInitOrder()){
							 
    						// Clearing deleted restores a field that reappeared. Blank scanned
    						// description, length or type values are ignored in the check above,
    						// while initOrder is always compared.
    						infoTmp.setDeleted(0);
        					baseDao.update(infoTmp);
    					}
    					
    				}
    			}
    		}
    		
    	}
    	
    	
    }

    /**
	 * 取得某个类的所有属性对象（先父类，后本类）
	 * 
	 * @param clazz
	 *            要取得属性对象的这个类对象
	 * @return 这个类对象的所有属性对象数组
	 */
	public static List<Field> getFields(Class<?> clazz) {
		// Walks upward from the direct superclass, so for C extends B extends A the order is B's
		// fields, then A's, then C's. Static and private fields are included.
		List<Field> fieldList = new ArrayList<>();
		Class<?> tempClass = clazz.getSuperclass();
		while (tempClass != null) {// 当父类为null的时候说明到达了最上层的父类(Object类).
			fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
			tempClass = tempClass.getSuperclass(); // 得到父类,然后赋给自己
		}
		fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
		return fieldList;
	}
    
    /**
	 * 根据类的全限定名称获取类的对象
	 * 
	 * @param className
	 *            类的全限定名称
	 * @return Class<?>类对象
	 */
	public static Class<?> loadClass(String className) {
		// Logs a missing class and returns null rather than throwing.
		Class<?> clazz = null;
		try {
			clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			LoggerBox.EXCEPTION_LOGGER.record("根据类的全限定名称获取类对象出现错误", e);
		}
		return clazz;
	}
	
}
