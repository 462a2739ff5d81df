// Stand-in for the platform library com.bellerex.mybatis.ty.service: the base of every service, typed
// helpers on the entity class T over BaseDao.
package com.bellerex.mybatis.ty.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

import java.io.Serializable;
import java.util.List;

public class BaseService<M, T> {

    @Autowired
    protected BaseDao baseDao;

    private volatile Class<T> entityClass;

    @SuppressWarnings("unchecked")
    private Class<T> entityClass() {
        if (entityClass == null) {
            Class<?>[] args = GenericTypeResolver.resolveTypeArguments(ClassUtils.getUserClass(getClass()), BaseService.class);
            if (args == null || args.length < 2 || args[1] == null) {
                throw new IllegalStateException(ClassUtils.getUserClass(getClass()).getName() + " 未声明实体类型");
            }
            entityClass = (Class<T>) args[1];
        }
        return entityClass;
    }

    public boolean save(T entity) {
        baseDao.insert(entity);
        return true;
    }

    public boolean updateById(T entity) {
        return baseDao.update(entity) > 0;
    }

    public T getById(Serializable id) {
        return baseDao.get(entityClass(), id);
    }

    public boolean removeById(Serializable id) {
        return baseDao.deleteById(entityClass(), id) > 0;
    }

    public List<T> findBySql2Entity(String sql, Object... params) {
        return baseDao.findBySql2Entity(entityClass(), sql, params);
    }

    public List<T> pageBySql2Entity(String sql, Integer page, Integer pageSize, Object... params) {
        return baseDao.pageBySql2Entity(entityClass(), sql, page, pageSize, params);
    }

    public List findBySql(String sql, Object... params) {
        return baseDao.findBySql(sql, params);
    }

    public List findBySql2Map(String sql, Object... params) {
        return baseDao.findBySql2Map(sql, params);
    }

    public List findBySql2Map(boolean lowerCaseKeys, String sql, Object... params) {
        return baseDao.findBySql2Map(lowerCaseKeys, sql, params);
    }

    public List pageBySql2Map(String sql, Integer page, Integer pageSize, Object... params) {
        return baseDao.pageBySql2Map(sql, page, pageSize, params);
    }

    public List pageBySql2Map(boolean lowerCaseKeys, String sql, Integer page, Integer pageSize, Object... params) {
        return baseDao.pageBySql2Map(lowerCaseKeys, sql, page, pageSize, params);
    }

    public int getCountBySql(String sql, Object... params) {
        return baseDao.getCountBySql(sql, params);
    }

    public int execNoResultSql(String sql, Object... params) {
        return baseDao.execNoResultSql(sql, params);
    }

    public String getDbType() {
        return baseDao.getDbType();
    }
}
