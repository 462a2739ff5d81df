// Stand-in for the platform library com.bellerex.gitee.sunchenbin.mybatis.actable.utils: classpath scanning.
package com.bellerex.gitee.sunchenbin.mybatis.actable.utils;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassTools {

    /** Every class under the comma-separated packages (also inside a Spring Boot jar); unloadable ones skipped. */
    public static Set<Class> getClasses(String packages) {
        Set<Class> classes = new LinkedHashSet<>();
        if (packages == null) {
            return classes;
        }
        ClassLoader loader = ClassUtils.getDefaultClassLoader();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
        MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
        for (String pkg : packages.split(",")) {
            String p = pkg.trim();
            if (p.isEmpty()) {
                continue;
            }
            Resource[] resources;
            try {
                resources = resolver.getResources("classpath*:" + ClassUtils.convertClassNameToResourcePath(p) + "/**/*.class");
            } catch (IOException e) {
                continue;
            }
            for (Resource r : resources) {
                try {
                    String name = readers.getMetadataReader(r).getClassMetadata().getClassName();
                    classes.add(Class.forName(name, false, loader));
                } catch (Throwable e) {
                    // not readable or not loadable: skipped
                }
            }
        }
        return classes;
    }
}
