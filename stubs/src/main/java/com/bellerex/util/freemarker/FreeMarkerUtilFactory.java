// Stand-in for the platform library com.bellerex.util.freemarker: hands out one FreeMarkerUtil per template folder.
package com.bellerex.util.freemarker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum FreeMarkerUtilFactory {
    INSTANCE;

    private final Map<String, FreeMarkerUtil> utils = new ConcurrentHashMap<>();

    public <T> T getUtil4Class(Class<T> c, String dir) {
        if (!c.isAssignableFrom(FreeMarkerUtil.class)) {
            throw new IllegalArgumentException("不支持的工具类: " + c.getName());
        }
        return c.cast(utils.computeIfAbsent(dir == null ? "" : dir, FreeMarkerUtil::new));
    }
}
