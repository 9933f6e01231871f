// Stand-in for the vendor query framework's Join: an inner or left join, on column pairs or on a
// Criteria, with optional table aliases; equal by value.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final String baseAlias;
    private final String referencedAlias;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, null, null, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseAlias, String referencedAlias, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns.clone(), referencedColumns.clone(),
                baseAlias, referencedAlias, null, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, null, null, criteria, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    private Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseAlias, String referencedAlias, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseAlias = baseAlias;
        this.referencedAlias = referencedAlias;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String[] getBaseTableColumns() {
        return baseColumns == null ? null : baseColumns.clone();
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns == null ? null : referencedColumns.clone();
    }

    /** The name the base table is addressed by in the query: its alias, else its name. */
    public String getBaseTableAlias() {
        return baseAlias != null ? baseAlias : getBaseTableName();
    }

    /** The name the joined table is addressed by: its alias, else its name (a derived table's alias). */
    public String getReferencedTableAlias() {
        return referencedAlias != null ? referencedAlias : getReferencedTableName();
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    /** The ON condition, or null for a join on column pairs. */
    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return joinType == j.joinType && baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable)
                && Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns)
                && Objects.equals(baseAlias, j.baseAlias) && Objects.equals(referencedAlias, j.referencedAlias)
                && Objects.equals(criteria, j.criteria);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseTable, referencedTable, baseAlias, referencedAlias, criteria, joinType)
                + 31 * Arrays.hashCode(baseColumns) + Arrays.hashCode(referencedColumns);
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "JOIN ") + getBaseTableAlias() + " -> " + getReferencedTableAlias()
                + (criteria != null ? " ON " + criteria
                        : " ON " + Arrays.toString(baseColumns) + "=" + Arrays.toString(referencedColumns));
    }
}
