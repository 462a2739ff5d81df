/*
 * Shared request object for several endpoints. Each endpoint reads only its own fields, such as
 * configName and value for a form configuration update.
 */
package com.bellerex.ct.common.domain;

import lombok.Data;

import java.util.List;

/**
 * 通用请求参数：配置项名称与值、批量字段id、字典表名与字典编码
 */
@Data
public class Common {
    private String configName;
    private String value;
    private List<Object> fieldIds;
    private boolean flag;
    private String tableName;
    private String dictCode;
}
