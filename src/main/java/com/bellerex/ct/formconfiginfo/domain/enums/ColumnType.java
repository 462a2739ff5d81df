/*
 * Two list column kinds with fixed numeric codes, read through getOrdinal.
 */
package com.bellerex.ct.formconfiginfo.domain.enums;

/**
 * 列表字段类型：0 本表字段，4 关联表中显示的字段
 */
public enum ColumnType {
    ENTITY_FIELD(0),
    CUSTOM_ENTITY_FIELD(4);

    private final int ordinal;

    ColumnType(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Not Enum.ordinal(): CUSTOM_ENTITY_FIELD.ordinal() is 1, while getOrdinal() returns 4.
     */
    public int getOrdinal() {
        return ordinal;
    }
}
