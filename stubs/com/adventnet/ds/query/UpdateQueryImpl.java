// Stand-in for the vendor query framework's UpdateQueryImpl: the UpdateQuery implementation.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SET columns stay in the order they were first set; getUpdateColumns returns a copy, so editing
 * it leaves the query unchanged.
 */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return new LinkedHashMap<>(updateColumns);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}
