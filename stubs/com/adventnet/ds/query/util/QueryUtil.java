// Stand-in for the vendor query framework's QueryUtil: loads a stored query by id. Stored queries
// live in two tables of this stand-in's own:
//   "StoredQuery" (QUERYID BIGINT primary key, TABLENAME VARCHAR): the query selects TABLENAME.*;
//   "StoredQueryCriteria" (QUERYID, CRITERIAINDEX INTEGER, TABLENAME, COLUMNNAME, COMPARATOR INTEGER,
//   VALUE VARCHAR): leaf criteria ANDed in CRITERIAINDEX order; for IN (8) and NOT_IN (9) VALUE is a
//   comma-separated list. Values are converted to the column's type (BIGINT, INTEGER, BOOLEAN).
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

public class QueryUtil {
    private QueryUtil() {
    }

    /** The stored query, or null when there is none with that id. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        Object tableName = DataAccess.get("StoredQuery", new Criteria(new Column("StoredQuery", "QUERYID"), queryId, QueryConstants.EQUAL))
                .getFirstValue("StoredQuery", "TABLENAME");
        if (tableName == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable((String) tableName));
        query.addSelectColumn(Column.getColumn((String) tableName, "*"));
        SelectQuery criteriaQuery = new SelectQueryImpl(Table.getTable("StoredQueryCriteria"));
        criteriaQuery.addSelectColumn(Column.getColumn("StoredQueryCriteria", "*"));
        criteriaQuery.setCriteria(new Criteria(new Column("StoredQueryCriteria", "QUERYID"), queryId, QueryConstants.EQUAL));
        criteriaQuery.addSortColumn(new SortColumn(Column.getColumn("StoredQueryCriteria", "CRITERIAINDEX"), true));
        DataObject stored = DataAccess.get(criteriaQuery);
        Criteria criteria = null;
        for (Iterator<Row> rows = stored.getRows("StoredQueryCriteria"); rows.hasNext();) {
            Row row = rows.next();
            String table = row.getString("TABLENAME");
            String column = row.getString("COLUMNNAME");
            int comparator = row.getLong("COMPARATOR").intValue();
            String text = row.getString("VALUE");
            Object value;
            if (text != null && (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN)) {
                String[] items = text.isEmpty() ? new String[0] : text.split(",");
                Object[] values = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = convert(table, column, items[i].trim());
                }
                value = values;
            } else {
                value = text == null ? null : convert(table, column, text);
            }
            Criteria leaf = new Criteria(Column.getColumn(table, column), value, comparator);
            criteria = criteria == null ? leaf : criteria.and(leaf);
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Object convert(String table, String column, String text) throws DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition columnDefinition = definition == null ? null : definition.getColumnDefinitionByName(column);
        String type = columnDefinition == null ? "" : columnDefinition.getDataType();
        switch (type) {
            case "BIGINT":
                return Long.valueOf(text);
            case "INTEGER":
                return Integer.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf(text);
            default:
                return text;
        }
    }
}
