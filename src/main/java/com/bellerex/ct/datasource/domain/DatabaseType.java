/*
 * Enumerates the supported database kinds, each pairing a display name with a JDBC driver class
 * and an example connection URL on the local host; values are fixed in the constructor and exposed
 * only through getters.
 */
package com.bellerex.ct.datasource.domain;

public enum DatabaseType {

    /**
     * The URL query disables SSL and sets the server time zone to UTC.
     */
    MYSQL("MySQL", "com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/mydb?useUnicode=true&characterEncoding=UTF-8&useSSL=false&serverTimezone=UTC"),

    ORACLE("Oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@127.0.0.1:1521:ORCL"),

    SQLSERVER("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "jdbc:sqlserver://127.0.0.1:1433;DatabaseName=mydb");

    private String name;

    private String driverClass;

    private String url;

    DatabaseType(String name, String driverClass, String url) {
        this.name = name;
        this.driverClass = driverClass;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getUrl() {
        return url;
    }
}
