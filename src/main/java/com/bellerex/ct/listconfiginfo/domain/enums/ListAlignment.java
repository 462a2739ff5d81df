/*
 * Alignment choices for list columns; each one carries the stored number that getOrdinal returns.
 */
package com.bellerex.ct.listconfiginfo.domain.enums;

/**
 * 列表列的对齐方式，按序号保存
 */
public enum ListAlignment {
    left(0);

    private final int ordinal;

    ListAlignment(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
