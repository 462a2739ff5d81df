// Stand-in for the platform library com.bellerex.gitee.sunchenbin.mybatis.actable.utils: reads table and column
// facts from the MyBatis-Plus, TableComment and swagger annotations.
package com.bellerex.gitee.sunchenbin.mybatis.actable.utils;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;

public class ColumnUtils {

    public static boolean hasTableAnnotation(Class<?> c) {
        return c.isAnnotationPresent(TableName.class);
    }

    /** @TableName value, else the class's simple name; null when the class has no @TableName. */
    public static String getTableName(Class<?> c) {
        TableName tn = c.getAnnotation(TableName.class);
        if (tn == null) {
            return null;
        }
        return tn.value().isEmpty() ? c.getSimpleName() : tn.value();
    }

    public static String getTableComment(Class<?> c) {
        TableComment tc = c.getAnnotation(TableComment.class);
        return tc == null ? "" : tc.value();
    }

    public static boolean hasColumnAnnotation(Field f) {
        if (f.isAnnotationPresent(TableId.class)) {
            return true;
        }
        TableField tf = f.getAnnotation(TableField.class);
        return tf != null && tf.exist();
    }

    public static String getComment(Field f) {
        ApiModelProperty amp = f.getAnnotation(ApiModelProperty.class);
        if (amp != null && !amp.value().isEmpty()) {
            return amp.value();
        }
        Schema schema = f.getAnnotation(Schema.class);
        if (schema != null && !schema.description().isEmpty()) {
            return schema.description();
        }
        return "";
    }

    /** {typeName, length}. */
    public static String[] getType(Field f) {
        Class<?> t = f.getType();
        if (t == String.class) {
            return new String[]{"String", "255"};
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class) {
            return new String[]{"int", "11"};
        }
        if (t == boolean.class || t == Boolean.class) {
            return new String[]{"boolean", "1"};
        }
        return new String[]{t.getSimpleName(), "255"};
    }

    public static boolean isKey(Field f) {
        return f.isAnnotationPresent(TableId.class);
    }

    public static boolean isAutoIncrement(Field f) {
        TableId id = f.getAnnotation(TableId.class);
        return id != null && id.type() == IdType.AUTO;
    }
}
