// Stand-in for the platform library com.bellerex.mybatis.ty.service: a JdbcTemplate DAO that maps
// entities by their MyBatis-Plus annotations (@TableName, @TableId, @TableField).
package com.bellerex.mybatis.ty.service;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Component;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class BaseDao {

    private static final Map<Class<?>, TableMeta> META = new ConcurrentHashMap<>();

    private final JdbcTemplate jdbcTemplate;
    private volatile String dbType;

    public BaseDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    // ---------------------------------------------------------------- entity operations

    public <T> T get(Class<T> c, Object id) {
        TableMeta m = meta(c);
        if (id == null || m.idField == null) {
            return null;
        }
        List<T> list = findBySql2Entity(c, "select * from " + q(m.table) + " where " + q(m.idColumn) + "=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public String insert(Object obj) {
        TableMeta m = meta(obj.getClass());
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        String id = null;
        if (m.idField != null) {
            Object idValue = read(m.idField, obj);
            if (idValue instanceof String && !((String) idValue).trim().isEmpty()) {
                id = (String) idValue;
            } else if (idValue != null && !(idValue instanceof String)) {
                id = idValue.toString();
            } else if (m.idField.getType().isAssignableFrom(String.class)) {
                id = UUID.randomUUID().toString().replace("-", "");
                write(m.idField, obj, id);
            }
            if (id != null) {
                cols.add(q(m.idColumn));
                vals.add(idValue != null && !(idValue instanceof String) ? idValue : id);
            }
        }
        for (Map.Entry<String, Field> e : m.columns.entrySet()) {
            Object v = read(e.getValue(), obj);
            if (v != null) {
                cols.add(q(e.getKey()));
                vals.add(toJdbc(v));
            }
        }
        String sql = "insert into " + q(m.table) + " (" + String.join(",", cols) + ") values ("
                + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        jdbcTemplate.update(sql, vals.toArray());
        return id;
    }

    public int update(Object obj) {
        TableMeta m = meta(obj.getClass());
        if (m.idField == null) {
            throw new IllegalArgumentException(obj.getClass().getName() + " 没有主键字段");
        }
        List<String> sets = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Field> e : m.columns.entrySet()) {
            Object v = read(e.getValue(), obj);
            if (v != null) {
                sets.add(q(e.getKey()) + "=?");
                vals.add(toJdbc(v));
            }
        }
        if (sets.isEmpty()) {
            return 0;
        }
        vals.add(read(m.idField, obj));
        return jdbcTemplate.update("update " + q(m.table) + " set " + String.join(",", sets) + " where "
                + q(m.idColumn) + "=?", vals.toArray());
    }

    public int delete(Object obj) {
        TableMeta m = meta(obj.getClass());
        return m.idField == null ? 0 : deleteById(obj.getClass(), read(m.idField, obj));
    }

    /** Deletes the row of the class's table with the given id. */
    public int deleteById(Class<?> c, Object id) {
        TableMeta m = meta(c);
        if (id == null || m.idField == null) {
            return 0;
        }
        return jdbcTemplate.update("delete from " + q(m.table) + " where " + q(m.idColumn) + "=?", id);
    }

    // ---------------------------------------------------------------- SQL operations

    public List findBySql(String sql, Object... params) {
        return jdbcTemplate.query(sql, (rs, i) -> JdbcUtils.getResultSetValue(rs, 1), jdbcParams(params));
    }

    public <T> List<T> findBySql2Entity(Class<T> c, String sql, Object... params) {
        return jdbcTemplate.query(sql, (rs, i) -> toEntity(MAP_ROW.mapRow(rs, i), c), jdbcParams(params));
    }

    public List findBySql2Map(String sql, Object... params) {
        return findBySql2Map(false, sql, params);
    }

    public List findBySql2Map(boolean lowerCaseKeys, String sql, Object... params) {
        RowMapper<Map<String, Object>> mapper = lowerCaseKeys ? MAP_ROW_LOWER : MAP_ROW;
        return jdbcTemplate.query(sql, mapper, jdbcParams(params));
    }

    public <T> List<T> pageBySql2Entity(Class<T> c, String sql, Integer page, Integer pageSize, Object... params) {
        return findBySql2Entity(c, sql + " limit ? offset ?", pageParams(page, pageSize, params));
    }

    public List pageBySql2Map(String sql, Integer page, Integer pageSize, Object... params) {
        return pageBySql2Map(false, sql, page, pageSize, params);
    }

    public List pageBySql2Map(boolean lowerCaseKeys, String sql, Integer page, Integer pageSize, Object... params) {
        return findBySql2Map(lowerCaseKeys, sql + " limit ? offset ?", pageParams(page, pageSize, params));
    }

    public int getCountBySql(String sql, Object... params) {
        List<Object> list = jdbcTemplate.query(sql, (rs, i) -> JdbcUtils.getResultSetValue(rs, 1), jdbcParams(params));
        if (list.isEmpty() || list.get(0) == null) {
            return 0;
        }
        Object v = list.get(0);
        return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
    }

    public int execNoResultSql(String sql, Object... params) {
        return jdbcTemplate.update(sql, jdbcParams(params));
    }

    public String getDbType() {
        if (dbType == null) {
            String product = jdbcTemplate.execute((ConnectionCallback<String>) con -> con.getMetaData().getDatabaseProductName());
            String p = product == null ? "" : product.toLowerCase();
            dbType = p.contains("mysql") || p.contains("mariadb") ? "mysql" : p.contains("oracle") ? "oracle" : p;
        }
        return dbType;
    }

    public <T> T mapRow(Map<String, Object> row, Class<T> c) {
        return toEntity(row, c);
    }

    // ---------------------------------------------------------------- row mapping (static, used by MapToEntity)

    private static final RowMapper<Map<String, Object>> MAP_ROW = (rs, i) -> rowToMap(rs, false);
    private static final RowMapper<Map<String, Object>> MAP_ROW_LOWER = (rs, i) -> rowToMap(rs, true);

    private static Map<String, Object> rowToMap(java.sql.ResultSet rs, boolean lower) throws java.sql.SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String key = JdbcUtils.lookupColumnName(md, i);
            row.put(lower ? key.toLowerCase() : key, JdbcUtils.getResultSetValue(rs, i));
        }
        return row;
    }

    /** Maps a row (column label to value) onto a new instance of the class, matching names case-insensitively. */
    public static <T> T toEntity(Map<String, Object> row, Class<T> c) {
        TableMeta m = meta(c);
        T obj;
        try {
            java.lang.reflect.Constructor<T> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建实例: " + c.getName(), e);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            Field f = m.readable.get(e.getKey().toLowerCase());
            if (f == null) {
                continue;
            }
            Object v = convert(e.getValue(), f.getType());
            if (v == null && (f.getType().isPrimitive() || e.getValue() != null)) {
                continue;
            }
            write(f, obj, v);
        }
        return obj;
    }

    /** Converts a database value to the given field type; null when it cannot be converted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Class<?> t) {
        if (v == null) {
            return null;
        }
        if (!t.isPrimitive() && t.isInstance(v)) {
            return v;
        }
        try {
            if (t == String.class) {
                return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
            }
            if (t == boolean.class || t == Boolean.class) {
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                if (v instanceof byte[]) {
                    byte[] b = (byte[]) v;
                    return b.length > 0 && b[0] != 0;
                }
                String s = v.toString().trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
            if (t == char.class || t == Character.class) {
                String s = v.toString();
                return s.isEmpty() ? null : s.charAt(0);
            }
            if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
                BigDecimal n;
                if (v instanceof Boolean) {
                    n = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
                } else if (v instanceof Number) {
                    n = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                } else {
                    String s = v.toString().trim();
                    if (s.isEmpty()) {
                        return null;
                    }
                    n = new BigDecimal(s);
                }
                if (t == int.class || t == Integer.class) return n.intValue();
                if (t == long.class || t == Long.class) return n.longValue();
                if (t == double.class || t == Double.class) return n.doubleValue();
                if (t == float.class || t == Float.class) return n.floatValue();
                if (t == short.class || t == Short.class) return n.shortValue();
                if (t == byte.class || t == Byte.class) return n.byteValue();
                if (t == BigInteger.class) return n.toBigInteger();
                if (t == BigDecimal.class || t == Number.class) return n;
                return null;
            }
            if (t.isEnum()) {
                Object[] values = t.getEnumConstants();
                if (v instanceof Number) {
                    int i = ((Number) v).intValue();
                    return i >= 0 && i < values.length ? values[i] : null;
                }
                return Enum.valueOf((Class<? extends Enum>) t, v.toString().trim());
            }
            if (t == LocalDateTime.class && v instanceof Timestamp) return ((Timestamp) v).toLocalDateTime();
            if (t == LocalDateTime.class && v instanceof Date) return new Timestamp(((Date) v).getTime()).toLocalDateTime();
            if (t == LocalDate.class && v instanceof java.sql.Date) return ((java.sql.Date) v).toLocalDate();
            if (t == LocalDate.class && v instanceof LocalDateTime) return ((LocalDateTime) v).toLocalDate();
            if (t == LocalTime.class && v instanceof java.sql.Time) return ((java.sql.Time) v).toLocalTime();
            if (Date.class.isAssignableFrom(t)) {
                if (v instanceof Date) return new Date(((Date) v).getTime());
                if (v instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) v);
                if (v instanceof LocalDate) return java.sql.Date.valueOf((LocalDate) v);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    // ---------------------------------------------------------------- table metadata

    static final class TableMeta {
        String table;
        Field idField;
        String idColumn;
        /** column name to field, the id excluded */
        final Map<String, Field> columns = new LinkedHashMap<>();
        /** lower-cased column and field names to field, for reading rows */
        final Map<String, Field> readable = new LinkedHashMap<>();
    }

    static TableMeta meta(Class<?> c) {
        return META.computeIfAbsent(c, BaseDao::buildMeta);
    }

    private static TableMeta buildMeta(Class<?> c) {
        TableMeta m = new TableMeta();
        TableName tn = c.getAnnotation(TableName.class);
        m.table = tn != null && !tn.value().isEmpty() ? tn.value() : c.getSimpleName();
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && isSimple(f.getType())) {
                    fields.putIfAbsent(f.getName(), f);
                }
            }
        }
        Field fallbackId = null;
        for (Field f : fields.values()) {
            f.setAccessible(true);
            TableId tid = f.getAnnotation(TableId.class);
            if (tid != null && m.idField == null) {
                m.idField = f;
                m.idColumn = tid.value().isEmpty() ? f.getName() : tid.value();
                continue;
            }
            if ("id".equals(f.getName())) {
                fallbackId = f;
            }
        }
        if (m.idField == null && fallbackId != null) {
            m.idField = fallbackId;
            m.idColumn = fallbackId.getName();
        }
        List<Field> extra = new ArrayList<>();
        for (Field f : fields.values()) {
            if (f == m.idField) {
                continue;
            }
            TableField tf = f.getAnnotation(TableField.class);
            if (tf != null && !tf.exist()) {
                extra.add(f);
                continue;
            }
            m.columns.put(tf != null && !tf.value().isEmpty() ? tf.value() : f.getName(), f);
        }
        if (m.idField != null) {
            m.readable.put(m.idColumn.toLowerCase(), m.idField);
        }
        m.columns.forEach((col, f) -> m.readable.putIfAbsent(col.toLowerCase(), f));
        for (Field f : fields.values()) {
            m.readable.putIfAbsent(f.getName().toLowerCase(), f);
        }
        for (Field f : extra) {
            TableField tf = f.getAnnotation(TableField.class);
            if (!tf.value().isEmpty()) {
                m.readable.putIfAbsent(tf.value().toLowerCase(), f);
            }
        }
        return m;
    }

    static boolean isSimple(Class<?> t) {
        return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
                || t == Character.class || Date.class.isAssignableFrom(t) || Temporal.class.isAssignableFrom(t)
                || t.isEnum();
    }

    // ---------------------------------------------------------------- helpers

    private static Object read(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object obj, Object v) {
        try {
            f.set(obj, v);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalStateException("无法设置字段 " + f.getName(), e);
        }
    }

    private static Object toJdbc(Object v) {
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static Object[] jdbcParams(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] out = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            out[i] = toJdbc(params[i]);
        }
        return out;
    }

    private static Object[] pageParams(Integer page, Integer pageSize, Object[] params) {
        int size = pageSize == null || pageSize <= 0 ? 10 : pageSize;
        int p = page == null || page < 1 ? 1 : page;
        Object[] base = params == null ? new Object[0] : params;
        Object[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length] = size;
        out[base.length + 1] = (p - 1) * size;
        return out;
    }

    /** Quotes an identifier for MySQL/MariaDB, where words such as `type` or `desc` may be reserved. */
    private String q(String name) {
        return "mysql".equals(getDbType()) ? "`" + name + "`" : name;
    }
}
