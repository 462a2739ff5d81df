// Stand-in for the platform library com.bellerex.mybatis.annotation: the comment of an entity's table.
package com.bellerex.mybatis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableComment {
    String value();
}
