// Stand-in for the vendor metadata framework's TableDefinition: a table's columns, primary key and
// foreign keys, built for DDL or read from the database catalog.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private String tableName;
    private String displayName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;

    public TableDefinition() {
    }

    /** The flag's meaning is not known; callers always pass false and it is ignored. */
    public TableDefinition(boolean flag) {
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return new ArrayList<>(columns);
    }

    /** Matched ignoring case, as the database matches names; null when absent. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition column : columns) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return new ArrayList<>(foreignKeys);
    }

    @Override
    public String toString() {
        return "Table " + tableName + " " + columns + " PK " + primaryKey + " FK " + foreignKeys;
    }
}
