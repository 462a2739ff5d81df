/*
 * Carries the target paths, package names, class names and request mapping used by code
 * generation, as a plain Lombok bean.
 */
package com.bellerex.ct.staticpage.domain;

import lombok.Data;

/**
 * 生成代码的路径、包名及类名配置
 */
@Data
public class Conf {
    private String projectName;
    private String servicePath;
    private String servicePackage;
    private String serviceClass;
    private String controllerPath;
    private String controllerPackage;
    private String restControllerClass;
    private String controllerRequest;
    private String vuePath;
}
