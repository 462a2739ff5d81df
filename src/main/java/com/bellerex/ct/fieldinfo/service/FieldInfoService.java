/*
 * Reads the field definitions of an entity. Callers can get the live fields, every field including
 * soft-deleted ones, only the fields backed by a unique key in the real table, or the list of
 * allowed field types. Simple lookups run SQL through the inherited BaseService helpers. getUnique
 * also reads JDBC metadata from the application DataSource and matches column names against field
 * names, ignoring case.
 */
package com.bellerex.ct.fieldinfo.service;

import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.domain.enums.FieldType;
import com.bellerex.ct.fieldinfo.mapper.FieldInfoMapper;
import com.bellerex.mybatis.ty.service.BaseService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 字段信息服务层
 */
@Service
public class FieldInfoService extends BaseService<FieldInfoMapper, FieldInfo> {

    /**
     * Used only by getUnique, to read primary key and index metadata of the entity's table.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * 实体中未删除的字段，按initorder排序
     */
    @Transactional(readOnly = true)
    public List<FieldInfo> findByBuildEntityId(String buildEntityId) {
        // deleted=0 drops soft-deleted fields, and initorder fixes the order in which callers
        // receive them.
        return findBySql2Entity("select * from ct_field_info where buildentityid=? and deleted=0 order by initorder asc", buildEntityId);
    }

    /**
     * 实体中全部字段，包括已删除的字段及其关联信息
     */
    @Transactional(readOnly = true)
    public List<FieldInfo> getAll(String buildEntityId) {
        return findBySql2Entity("select * from ct_field_info where buildentityid=? order by initorder asc", buildEntityId);
    }

    /**
     * 实体中独立唯一的字段：实体表的主键及单列唯一索引的字段
     */
    @Transactional(readOnly = true)
    public List<FieldInfo> getUnique(String buildEntityId) throws SQLException {
        // The table whose keys are inspected comes from the stored entity definition, not from the
        // field rows.
        BuildEntity entity = baseDao.get(BuildEntity.class, buildEntityId);
        Set<String> uniqueColumns = new HashSet<>();
        // try-with-resources closes the connection and both result sets even when reading metadata
        // throws.
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getPrimaryKeys(conn.getCatalog(), null, entity.getTableName())) {
                List<String> keyColumns = new ArrayList<>();
                while (rs.next()) {
                    keyColumns.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
                // Only a single-column primary key counts. A composite key such as (orgid, code)
                // adds neither column, because neither is unique alone.
                if (keyColumns.size() == 1) {
                    uniqueColumns.add(keyColumns.get(0));
                }
            }
            // unique=true limits rows to unique indexes. approximate=false asks for accurate
            // values rather than cached estimates.
            try (ResultSet rs = meta.getIndexInfo(conn.getCatalog(), null, entity.getTableName(), true, false)) {
                Map<String, List<String>> indexColumns = new HashMap<>();
                while (rs.next()) {
                    // Statistic rows in the JDBC index metadata carry a null COLUMN_NAME, so they
                    // are skipped here.
                    if (rs.getString("COLUMN_NAME") != null) {
                        // Rows arrive one per index column, so grouping by INDEX_NAME rebuilds
                        // each index's column list.
                        indexColumns.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
                    }
                }
                for (List<String> columns : indexColumns.values()) {
                    // Same rule as for the primary key. A unique index on (code) marks code, but
                    // one on (code, name) marks neither.
                    if (columns.size() == 1) {
                        // Lowercased here, as the key columns are, so the comparison below ignores
                        // case.
                        uniqueColumns.add(columns.get(0).toLowerCase());
                    }
                }
            }
        }
        // Only live fields can match, so a unique column whose field is soft-deleted is left out
        // of the result.
        return findByBuildEntityId(buildEntityId).stream()
                .filter(f -> uniqueColumns.contains(f.getName().toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * 字段类型
     */
    public List<String> getType() {
        // Collects getValue of each FieldType constant in declaration order, so the list follows
        // the enum's order.
        List<String> types = new ArrayList<>();
        for (FieldType type : FieldType.values()) {
            types.add(type.getValue());
        }
        return types;
    }
}
