// Stand-in for the platform library com.bellerex.util.reflect: field lookup through the class hierarchy.
package com.bellerex.util.reflect;

import java.lang.reflect.Field;

public class ReflectUtil {

    /** The declared field of the class or a superclass with that name (ignoring case when asked), else null. */
    public static Field getField(Class c, String name, boolean ignoreCase) {
        if (name == null) {
            return null;
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (ignoreCase ? f.getName().equalsIgnoreCase(name) : f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
