// Stand-in for the platform library com.bellerex.util.view: the REST answer {code, msg, data}.
package com.bellerex.util.view;

public class R {

    private final int code;
    private final String msg;
    private final Object data;

    private R(RCode rc, Object data) {
        this.code = rc.getCode();
        this.msg = rc.getMsg();
        this.data = data;
    }

    public static R SUCCESS() {
        return new R(RCode.SUCCESS, null);
    }

    public static R SUCCESS(Object data) {
        return new R(RCode.SUCCESS, data);
    }

    public static R ERROR() {
        return new R(RCode.ERROR, null);
    }

    public static R ERROR(RCode code) {
        return new R(code == null ? RCode.ERROR : code, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
