// Stand-in for the vendor metadata framework's PrimaryKeyDefinition: a named, ordered primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private String name;
    private String tableName;
    private final List<String> columns = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumnName(String columnName) {
        columns.add(columnName);
    }

    public List<String> getColumnList() {
        return new ArrayList<>(columns);
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
