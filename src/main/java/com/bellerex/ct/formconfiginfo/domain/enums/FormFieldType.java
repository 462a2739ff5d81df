/*
 * Lists the form control types, each with a Chinese display label and a numeric index. In
 * declaration order the indexes run from 0 to 5, so each index equals the constant's position.
 */
package com.bellerex.ct.formconfiginfo.domain.enums;

/**
 * 表单控件类型，value即常量名
 */
public enum FormFieldType {
    input("输入框", 0),
    select("下拉框", 1),
    DatePicker("日期选择器", 2),
    TimePicker("时间选择器", 3),
    DateTimePicker("日期时间选择器", 4),
    Upload("上传", 5);

    private final String name;
    private final int index;

    FormFieldType(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Returns the constant name with its exact case, such as "DateTimePicker". getName returns the
     * display label instead.
     */
    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
