// Stand-in for the vendor query framework's Column: a (table or alias, column) reference in a query,
// with an optional select label.
package com.adventnet.ds.query;

import java.sql.Types;
import java.util.Objects;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private int type = Types.OTHER;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        Column column = new Column(tableAlias, columnName);
        column.setColumnAlias(columnAlias);
        return column;
    }

    /** A function call; args may hold Columns, CaseExpressions and plain literals. */
    public static Function createFunction(String name, Object[] args) {
        return new Function(name, null, name, args);
    }

    public Column count() {
        return new Function("COUNT", tableAlias, columnName, new Object[] {this});
    }

    public Column maximum() {
        return new Function("MAX", tableAlias, columnName, new Object[] {this});
    }

    /** The select label: the alias, or the column name when no alias is set. */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The table alias as given, which is the table name when the table has no alias. */
    public String getTableAlias() {
        return tableAlias;
    }

    public void setType(int sqlType) {
        this.type = sqlType;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, columnAlias);
    }

    @Override
    public String toString() {
        return (tableAlias == null ? "" : tableAlias + ".") + columnName
                + (columnAlias == null ? "" : " AS " + columnAlias);
    }
}
