// Stand-in for the vendor metadata framework's ForeignKeyDefinition: a named foreign key from the
// local table to a master table, with its ON DELETE rule.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    /** ON DELETE rules for setConstraints. */
    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;
    public static final int ON_DELETE_SET_DEFAULT = 3;

    private String name;
    private String tableName;
    private String masterTableName;
    private int constraints = ON_DELETE_CASCADE;
    private final List<ForeignKeyColumnDefinition> columns = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The local table that holds the key; filled on keys read from the catalog. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public int getConstraints() {
        return constraints;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        columns.add(column);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return new ArrayList<>(columns);
    }

    /** The local column names, in key order. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : columns) {
            names.add(column.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** The referenced (master) column names, in key order. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : columns) {
            names.add(column.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    @Override
    public String toString() {
        return name + getFkColumns() + "->" + masterTableName + getFkRefColumns() + " rule " + constraints;
    }
}
