// Stand-in for the vendor query framework's UpdateQuery: UPDATE one table SET columns WHERE criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    /** value may be null (SET col = NULL). */
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** Column name to new value, in the order set. */
    Map<String, Object> getUpdateColumns();

    String getTableName();
}
