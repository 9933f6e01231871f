// Stand-in for the vendor query framework's AlterTableQueryImpl: the AlterTableQuery implementation.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<Object[]> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void addColumn(ColumnDefinition column) {
        operations.add(new Object[] {ADD_COLUMN, column});
    }

    @Override
    public void removeColumn(String columnName) {
        operations.add(new Object[] {REMOVE_COLUMN, columnName});
    }

    @Override
    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        operations.add(new Object[] {ADD_FOREIGN_KEY, foreignKey});
    }

    @Override
    public void removeForeignKey(String foreignKeyName) {
        operations.add(new Object[] {REMOVE_FOREIGN_KEY, foreignKeyName});
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<Object[]> getOperations() {
        return new ArrayList<>(operations);
    }
}
