// Stand-in for the vendor query framework's DeleteQuery: DELETE FROM one table WHERE criteria.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();
}
