/*
 * Holds helper operations for the configuration pages: it loads dictionary or entity rows for a
 * select list, derives pinyin field, class and table names from Chinese text, and checks whether a
 * table exists. The datasource and schema values injected below are used only by tableExist, which
 * opens its own JDBC connection through DriverManager. Their empty defaults mean a missing
 * property injects an empty string.
 */
package com.bellerex.ct.common.service;

import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.ct.CommonUtil;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.common.domain.Common;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.pp.core.dict.domain.Dict;
import com.bellerex.util.lang.Hanzi2Pinyin;
import com.bellerex.util.lang.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ToolsService extends BaseService {

	
	@Value("${spring.datasource.driverClassName:}")
	private String driverClass ;
	
	@Value("${spring.datasource.url:}")
	private String jdbcUrl ;

	@Value("${spring.datasource.username:}")
	private String dbUser ;
	
	@Value("${spring.datasource.password:}")
	private String dbPass ;
	
	@Value("${schema:}")
	private String schema ;
	
	/**
	 * 跟据字典表名称和字典项编码获取全部的字典项
	 * @param common
	 * @return
	 * @throws ClassNotFoundException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Transactional(readOnly=true)
	public List<Dict> getDictItems(Common common) throws ClassNotFoundException{
		List dictItems = null;
		// A blank table name returns null. For sys_dict, the items are the non-deleted children of
		// the given dictCode, and a blank code also returns null.
		if(StringUtil.isNotBlank(common.getTableName())) {
			if(common.getTableName().equals("sys_dict")) {
				//给定的是数据字典的表明，用于获取系统数据字典中的项
				if(StringUtil.isNotBlank(common.getDictCode())) {
					//通过数据字典的parentCode字段在sys_dict表中获取相应字典项的数据信息集合
					dictItems = baseDao.findBySql2Entity(Dict.class, "select * from sys_dict d where d.parentCode =? and deleted=0 ", new Object[] {common.getDictCode()});
				}
			}else {
				//获取给定的表名称在ct_build_entity数据表中对应的entity数据对象，从而得到该数据对象信息
				String tableName = CommonUtil.trimAll(CommonUtil.JsoupClean(common.getTableName())).replaceAll("[^\\w]", "");
				// Before the lookup, the table name is cleaned and every non-word character is
				// stripped, e.g. "sys-user" becomes "sysuser". The first matching build entity's
				// class is then loaded with Class.forName, which throws ClassNotFoundException
				// when the class is absent.
				List<BuildEntity> buildEntities = baseDao.findBySql2Entity(BuildEntity.class, "select * from ct_build_entity where deleted = 0 and tablename =?", new Object[] {tableName});
				if(!CollectionUtils.isEmpty(buildEntities)) {
					//如果在ct_build_entity表中査找到了表名称和给定名称一样的实体数据，取第一条
					BuildEntity buildEntity = buildEntities.get(0);
					//然后，由包名和类名来加载实体对象Class
					Class rootClass = Class.forName(buildEntity.getPackageName()+"."+buildEntity.getClassName());
					String selectSql = "";
					//拼接Sql语句
					if(buildEntity.isHasDeleted()) {
						// When the entity has a deleted column, soft-deleted rows are left out of
						// the items.
						selectSql = "select * from  "+buildEntity.getTableName()+" where deleted=0";
					}else {
						selectSql = "select * from  "+buildEntity.getTableName();
					}
					//查询返回实体的Class字典项数据
					dictItems = baseDao.findBySql2Entity(rootClass, selectSql, new Object[0]);	
				}
				
			}
		}
		
		return dictItems;
		
	}
	

	
	/**
	 * 获取一个汉字的拼音首字母，别名，表名，类名等数据内容
	 * @param hanzi
	 * @return
	 * @explain 可以拼接的数据如下：
	 * 			filedName: 实体类中的属性字段对应英文拼音的首字母
	 * 			className: 实体类名称，以拼音全称构造，首字母为大写
	 * 			tableName: 数据表名称，以拼音全称构造，字符全部小写
	 */
	public JSONObject getPinYin(String hanzi) {
		// The field name is lower-cased, the class name gets an upper-case first letter, and the
		// table name is fully lower-cased before all three are put into the returned JSON.
		JSONObject data = new JSONObject();
		//获取返回的属性名称，也是首字母
		String fieldName =  Hanzi2Pinyin.getAttributeName(hanzi).toLowerCase();
		//获取类名称
		String className = Hanzi2Pinyin.getClassName(hanzi);
		//获取表名称
		String tableName = Hanzi2Pinyin.getBagName(hanzi);
		//放入data中
		data.put("filedName", fieldName);
		//将类名首字母变成大写的
		data.put("className", className.substring(0,1).toUpperCase()+className.substring(1));
		//将表名称全部变成小写的
		data.put("tableName", tableName.toLowerCase());
		return data;
	}
	

	/**
	 * 通过给定的表名称判断出该表是否在数据库中存在，不存在返回false，存在返回true
	 * @param tableName
	 * @return
	 */
	public boolean tableExist(String tableName) {

        boolean exist = false;
        Connection conn = null;
        ResultSet rs = null;
        try {
        	//1、加载驱动类
			Class.forName(driverClass);
			//2、获取连接
			conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPass);
			//3、从数据库的元数据可以查找数据表，并且判断是否存在
			DatabaseMetaData meta = conn.getMetaData();
			// Lists every table in the connection's catalog and the configured schema. It compares
			// names case-insensitively and stops at the first match.
			rs = meta.getTables(conn.getCatalog(), schema, null, new String[] {"TABLE"});
			while (rs.next()) {
			    String name = rs.getString("TABLE_NAME");
			    //查找到表名称和给定名称相同
			    if (name.toLowerCase().equals(tableName.toLowerCase())) {
			        exist = true;
			        break;
			    }
			}
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("查询表是否存在报错", e);
			// Any failure, including driver loading or connecting, is logged and rethrown as a
			// RuntimeException; the finally block still closes whatever was opened.
			throw new RuntimeException(e);
		}finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				LoggerBox.EXCEPTION_LOGGER.record("查询表是否存在报错", e);
			}
		}
        return exist;
	}
	
}
