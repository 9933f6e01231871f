// Stand-in for the vendor query framework's SelectQuery: a SELECT built from columns, joins,
// criteria, grouping, sorting and a range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    /** A copy of the select list, in order. */
    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    void addJoin(Join join);

    List<Join> getJoins();

    /** The base table plus every joined table. */
    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setRange(Range range);

    Range getRange();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void removeSortColumn(int index);

    void addGroupByColumns(List<Column> columns);

    List<Column> getGroupByColumns();

    /** The base (FROM) table. */
    Table getTable();
}
