// Stand-in for the vendor query framework's DerivedColumn: a subquery used as a Criteria value
// (IN (subquery), = (scalar subquery)).
package com.adventnet.ds.query;

public class DerivedColumn {
    private final String name;
    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.name = name;
        this.subQuery = subQuery;
    }

    public String getName() {
        return name;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
