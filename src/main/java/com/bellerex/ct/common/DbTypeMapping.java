/*
 * Maps Java field type names to MySQL and Oracle column types and to default column lengths. The
 * maps are filled once, in the static block, when the class loads. Keys match exactly and are
 * case-sensitive, so only String, int and boolean resolve; any other key returns null from get.
 */
package com.bellerex.ct.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段类型到数据库列类型及默认长度的映射
 */
public class DbTypeMapping {

    /**
     * Example: boolean maps to tinyint here, and MYSQL_LENGTH gives it length "1".
     */
    public static final Map<String, String> MYSQL_TYPE = new HashMap<>();
    /**
     * Lengths are kept as strings, like FieldInfo.length.
     */
    public static final Map<String, String> MYSQL_LENGTH = new HashMap<>();
    public static final Map<String, String> ORACLE_TYPE = new HashMap<>();
    public static final Map<String, String> ORACLE_LENGTH = new HashMap<>();

    static {
        MYSQL_TYPE.put("String", "varchar");
        MYSQL_TYPE.put("int", "int");
        MYSQL_TYPE.put("boolean", "tinyint");
        MYSQL_LENGTH.put("String", "255");
        MYSQL_LENGTH.put("int", "11");
        MYSQL_LENGTH.put("boolean", "1");

        ORACLE_TYPE.put("String", "varchar2");
        ORACLE_TYPE.put("int", "number");
        // Oracle has no separate boolean or int types here, so both map to number and differ only
        // by default length: 11 for int and 1 for boolean.
        ORACLE_TYPE.put("boolean", "number");
        ORACLE_LENGTH.put("String", "255");
        ORACLE_LENGTH.put("int", "11");
        ORACLE_LENGTH.put("boolean", "1");
    }
}
