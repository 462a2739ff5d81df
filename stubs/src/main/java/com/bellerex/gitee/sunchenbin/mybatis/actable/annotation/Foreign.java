// Stand-in for the platform library com.bellerex.gitee.sunchenbin.mybatis.actable.annotation: marks a foreign key field.
package com.bellerex.gitee.sunchenbin.mybatis.actable.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {
    /** the referenced table */
    String table();

    /** the referenced column */
    String column() default "id";

    /** the referenced entity's full class name */
    String entityPath() default "";
}
