/*
 * Reads the column structure of an existing database table through JDBC metadata from the
 * application DataSource. It turns each column into an unsaved FieldInfo carrying name, database
 * type, size, remarks and position.
 */
package com.bellerex.ct.generator.service;

import com.bellerex.ct.fieldinfo.domain.FieldInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 读取数据库中已有表的结构
 */
@Service
public class GeneratorService {

    @Autowired
    private DataSource dataSource;

    /**
     * 表中的全部列：名称、数据库类型、长度、注释
     */
    public List<FieldInfo> getTableFields(String tableName) throws SQLException {
        List<FieldInfo> fields = new ArrayList<>();
        // Catalog is the connection's current one and schema is null, so any schema matches.
        // Column pattern null returns all columns. tableName is a JDBC pattern, so _ and % in it
        // act as wildcards.
        try (Connection conn = dataSource.getConnection();
             ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, null)) {
            // A table that does not exist gives no rows, so the result is an empty list rather
            // than an error.
            while (rs.next()) {
                FieldInfo field = new FieldInfo();
                field.setName(rs.getString("COLUMN_NAME"));
                // TYPE_NAME is the database's own type name, not a Java type name like the keys of
                // DbTypeMapping.
                field.setType(rs.getString("TYPE_NAME"));
                field.setLength(rs.getString("COLUMN_SIZE"));
                field.setDescription(rs.getString("REMARKS"));
                // ORDINAL_POSITION starts at 1, so initOrder follows the table's column order.
                field.setInitOrder(rs.getInt("ORDINAL_POSITION"));
                fields.add(field);
            }
        }
        return fields;
    }
}
