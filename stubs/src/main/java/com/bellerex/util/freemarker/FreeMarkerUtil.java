// Stand-in for the platform library com.bellerex.util.freemarker: renders classpath templates to files.
package com.bellerex.util.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FreeMarkerUtil {

    private final Configuration configuration;

    /** Templates are read from the classpath folder templates/ + dir, in UTF-8. */
    FreeMarkerUtil(String dir) {
        String sub = dir == null ? "" : dir.replace('\\', '/').replaceAll("^/+|/+$", "");
        configuration = new Configuration(Configuration.VERSION_2_3_31);
        configuration.setClassForTemplateLoading(FreeMarkerUtil.class, sub.isEmpty() ? "/templates" : "/templates/" + sub);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setNumberFormat("computer");
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        configuration.setLogTemplateExceptions(false);
    }

    public void process(String template, Map<String, Object> model, String outputPath) throws Exception {
        Template t = configuration.getTemplate(template);
        File out = new File(outputPath);
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("无法创建目录: " + parent);
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            t.process(model, w);
        }
    }
}
