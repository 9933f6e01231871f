// Stand-in for the vendor metadata framework's ForeignKeyColumnDefinition: one local column and
// the master column it references.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    private ColumnDefinition localColumn;
    private ColumnDefinition referencedColumn;

    public void setLocalColumnDefinition(ColumnDefinition localColumn) {
        this.localColumn = localColumn;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumn;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumn) {
        this.referencedColumn = referencedColumn;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumn;
    }
}
