// Stand-in for the vendor query framework's DeleteQueryImpl: the DeleteQuery implementation.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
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
    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "DELETE FROM " + tableName + " WHERE " + criteria;
    }
}
