// Stand-in for the platform library com.bellerex.core.ct: a where clause with its ? parameters.
package com.bellerex.core.ct;

public class WhereStatementWrapper {

    private final String statement;
    private final Object[] params;

    public WhereStatementWrapper(String statement, Object[] params) {
        this.statement = statement == null ? "" : statement;
        this.params = params == null ? new Object[0] : params;
    }

    public String getStatement() {
        return statement;
    }

    public Object[] getParams() {
        return params;
    }
}
