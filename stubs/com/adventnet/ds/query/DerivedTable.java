// Stand-in for the vendor query framework's DerivedTable: a subquery used as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String alias, SelectQuery subQuery) {
        super(alias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && subQuery.equals(((DerivedTable) o).subQuery);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
