// Stand-in for the vendor query framework's SelectQueryImpl: the SelectQuery implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(table);
        for (Join join : joins) {
            tables.add(join.getReferencedTable());
        }
        return tables;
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
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    @Override
    public void addGroupByColumns(List<Column> columns) {
        groupByColumns.addAll(columns);
    }

    @Override
    public List<Column> getGroupByColumns() {
        return new ArrayList<>(groupByColumns);
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + table + " " + joins + " WHERE " + criteria
                + (groupByColumns.isEmpty() ? "" : " GROUP BY " + groupByColumns)
                + (sortColumns.isEmpty() ? "" : " ORDER BY " + sortColumns) + (range == null ? "" : " " + range);
    }
}
