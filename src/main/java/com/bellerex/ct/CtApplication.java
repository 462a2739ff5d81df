/*
 * Starts the Spring Boot application. Component scanning covers all of com.bellerex, and MyBatis
 * mapper interfaces are registered from any mapper package at any depth under com.bellerex.ct.
 */
package com.bellerex.ct;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * ct 代码工具的启动类，扫描 com.bellerex 下的全部组件
 */
@SpringBootApplication(scanBasePackages = "com.bellerex")
@MapperScan("com.bellerex.ct.**.mapper")
public class CtApplication {

    public static void main(String[] args) {
        SpringApplication.run(CtApplication.class, args);
    }
}
