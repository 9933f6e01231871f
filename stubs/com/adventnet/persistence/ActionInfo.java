// Stand-in for the vendor persistence framework's ActionInfo: one pending operation of a DataObject.
package com.adventnet.persistence;

public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    /** The operation a DataAccess change listener is told of for a deleted row. */
    public static final int DELETE = 3;

    private final int operation;
    private final Row row;

    ActionInfo(int operation, Row row) {
        this.operation = operation;
        this.row = row;
    }

    /** INSERT or UPDATE. */
    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return row;
    }

    @Override
    public String toString() {
        return (operation == INSERT ? "INSERT " : "UPDATE ") + row;
    }
}
