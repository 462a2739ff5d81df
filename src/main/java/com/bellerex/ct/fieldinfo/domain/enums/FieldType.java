/*
 * Turns a field type name into the label of one of four constants, matching case-insensitively
 * after trimming the input.
 */
package com.bellerex.ct.fieldinfo.domain.enums;

import com.bellerex.util.lang.StringUtil;

/**
 * FieldType_字段类型
 */
public enum FieldType {
    STRING("String"),
    INT("int"),
    BOOLEAN("boolean"),
    UPLOAD("Upload");

    String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static String fromValue(String value) {
       if( StringUtil.isNotBlank(value)){
           for (FieldType type : FieldType.values()) {
               if (value.trim().equalsIgnoreCase(type.getValue())) {
                   return type.getValue();
               }
           }
       }

        // Input that fails the blank check or matches no label falls back to the String label; for
        // example " BOOLEAN " gives "boolean", but "long" gives "String".
        return STRING.getValue();//默认返回string
    }
}
