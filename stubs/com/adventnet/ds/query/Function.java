// Stand-in for the vendor query framework's Function: a function call (COUNT, MAX, STRING_AGG, ...)
// used as a select column.
package com.adventnet.ds.query;

import java.util.Arrays;

public class Function extends Column {
    private final String functionName;
    private final Object[] args;

    Function(String functionName, String tableAlias, String columnName, Object[] args) {
        super(tableAlias, columnName);
        this.functionName = functionName;
        this.args = args == null ? new Object[0] : args.clone();
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getArguments() {
        return args.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && functionName.equals(((Function) o).functionName)
                && Arrays.deepEquals(args, ((Function) o).args);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + functionName.hashCode();
    }

    @Override
    public String toString() {
        return functionName + Arrays.toString(args) + " AS " + getColumnAlias();
    }
}
