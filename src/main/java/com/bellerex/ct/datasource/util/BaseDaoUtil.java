/*
 * Runs ad-hoc SQL against a database given only by driver, URL, user and password, outside the
 * application's own DataSource. All queries on one instance go through a single connection until
 * closeDataSource is called.
 */
package com.bellerex.ct.datasource.util;

import com.bellerex.mybatis.ty.service.BaseDao;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * 按数据源配置（驱动、url、用户、密码）直接执行SQL，用完调用closeDataSource关闭连接
 */
public class BaseDaoUtil {

    private final SingleConnectionDataSource dataSource;
    private final BaseDao baseDao;

    public BaseDaoUtil(String driverClass, String url, String user, String password) {
        // With suppressClose set to true, closing the connection handed to JdbcTemplate does
        // nothing. The one physical connection therefore stays open across every query on this
        // instance.
        dataSource = new SingleConnectionDataSource(url, user, password, true);
        dataSource.setDriverClassName(driverClass);
        // BaseDao works on a JdbcTemplate bound to that single connection, so each helper below
        // reuses it.
        baseDao = new BaseDao(new JdbcTemplate(dataSource));
    }

    public List findBySql2Map(String sql, Object... params) {
        return baseDao.findBySql2Map(sql, params);
    }

    public int getCountBySql(String sql, Object... params) {
        return baseDao.getCountBySql(sql, params);
    }

    /**
     * page and pageSize are passed to BaseDao unchanged; how they are counted is defined there.
     */
    public List pageBySql2Map(String sql, Integer page, Integer pageSize, Object... params) {
        return baseDao.pageBySql2Map(sql, page, pageSize, params);
    }

    /**
     * destroy closes the physical connection that suppressClose kept open. The caller must call
     * this after the last query, or the connection stays open.
     */
    public void closeDataSource() {
        dataSource.destroy();
    }
}
