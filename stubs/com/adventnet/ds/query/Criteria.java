// Stand-in for the vendor query framework's Criteria: an immutable condition, either a leaf
// (column, comparator, value) or an AND/OR of two criteria.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean and;

    /**
     * value may be a String, Number, Boolean, null (IS NULL / IS NOT NULL with EQUAL / NOT_EQUAL),
     * an Object[] (IN / NOT_IN), a Column (column against column) or a DerivedColumn (subquery).
     */
    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.and = false;
    }

    private Criteria(Criteria left, Criteria right, boolean and) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.and = and;
    }

    /** A new criteria: this AND other; this itself when other is null. */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** A new criteria: this OR other; this itself when other is null. */
    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    /** Null for a leaf. */
    public Criteria getLeftCriteria() {
        return left;
    }

    /** Null for a leaf. */
    public Criteria getRightCriteria() {
        return right;
    }

    /** True when this joins its two sides with AND, false for OR (and for a leaf). */
    public boolean isAnd() {
        return and;
    }

    public Column getColumn() {
        return column;
    }

    public int getComparator() {
        return comparator;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Criteria)) {
            return false;
        }
        Criteria c = (Criteria) o;
        return comparator == c.comparator && caseSensitive == c.caseSensitive && and == c.and
                && Objects.equals(column, c.column) && Objects.deepEquals(value, c.value)
                && Objects.equals(left, c.left) && Objects.equals(right, c.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(column, comparator, left, right, and) * 31 + Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        if (left != null) {
            return "(" + left + (and ? " AND " : " OR ") + right + ")";
        }
        String shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        return column + " [" + comparator + "] " + shown;
    }
}
