// Stand-in for the vendor persistence framework's DataObject: rows grouped by table, in order,
// with the operations pending on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

public interface DataObject {
    /** Appends a new row: a pending insert. */
    void addRow(Row row);

    /** Marks a row as changed: a pending update by primary key. */
    void updateRow(Row row);

    boolean containsTable(String tableName);

    /** A new DataObject holding the rows of the table that match, filtered in memory. */
    DataObject getDataObject(String tableName, Criteria criteria);

    /** A new DataObject holding row and the rows of the listed tables linked to it by foreign keys. */
    DataObject getDataObject(List<?> tableNames, Row row) throws DataAccessException;

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    /** The operations recorded on this DataObject, in order (ActionInfo elements). */
    List<ActionInfo> getOperations();

    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    List<String> getTableNames();

    Object getValue(String tableName, String columnName, Criteria criteria);

    Object getValue(String tableName, String columnName, Row row);

    boolean isEmpty();

    int size(String tableName);
}
