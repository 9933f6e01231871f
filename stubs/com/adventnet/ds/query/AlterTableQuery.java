// Stand-in for the vendor query framework's AlterTableQuery: queued column and foreign-key changes
// to one table.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import java.util.List;

public interface AlterTableQuery {
    int ADD_COLUMN = 1;
    int REMOVE_COLUMN = 2;
    int ADD_FOREIGN_KEY = 3;
    int REMOVE_FOREIGN_KEY = 4;

    void addColumn(ColumnDefinition column);

    void removeColumn(String columnName);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String foreignKeyName);

    String getTableName();

    /** The queued operations in order, each {Integer kind, argument}; kind is one of the constants above. */
    List<Object[]> getOperations();
}
