/*
 * Lists the built-in form validation rules, each pairing a rule key with a display label and an
 * integer type code read through getters. Each key string matches its constant's name.
 */
package com.bellerex.ct.formvalidationrule.domain.enums;

public enum ValidationRuleType {
    /**
     * 内置的规则
     */
    required("required","必填",5),
    letters("letters","字母",1),
    chinese("chinese","中文字符",1),
    /**
     * The numeric rules from here through decimal_two all share type 0, so type alone cannot tell
     * them apart.
     */
    digits("digits","数字",0),
    decimal("decimal","正负小数",0),
    Positive_decimal("Positive_decimal","正小数",0),
    Negative_decimal("Negative_decimal","负小数",0),
    decimal_five("decimal_five","小数点后5位的正负小数",0),
    decimal_two("decimal_two","小数点后2位的正小数",0),
    email("email","邮箱",3),
    url("url","网址",3),
    qq("qq","QQ号",3),
    tel("tel","电话号码",3),
    phoneCode("phoneCode","固话",3),
    ip("ip","ip",3),
    ips("ips","ip(多个)",3),
    zipcode("zipcode","邮政编码",3),
    username("username","3-20位汉字、数字、字母、下划线",3),
    password("password","强密码",3),
    time("time","00:00到23:59之间",2),
    YYYY("YYYY","日期(2015)",2),
    YYYYMM("YYYYMM","日期(201503)",2),
    YYYYMMDD("YYYYMMDD","日期(200150303)",2),
    /**
     * This is the only constant with type 4, just as required is the only one with type 5.
     */
    regRule("regRule","自定义正则",4);

    String ruleName;
    String label;
    int type;

    /**
     * 规则
     * @param ruleName 规则名称
     * @param label 标签
     * @param type 类型
     */
    ValidationRuleType(String ruleName,String label,int type){
        this.ruleName=ruleName;
        this.label=label;
        this.type=type;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the raw code given to the constructor.
     */
    public int getType(){
        return type;
    }

};
