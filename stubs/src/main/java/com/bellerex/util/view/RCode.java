// Stand-in for the platform library com.bellerex.util.view: result codes of R.
package com.bellerex.util.view;

public enum RCode {
    SUCCESS(0, "成功"),
    ERROR(1, "失败"),
    RELATION_EXCEPTION(2, "存在关联数据，无法删除");

    private final int code;
    private final String msg;

    RCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
