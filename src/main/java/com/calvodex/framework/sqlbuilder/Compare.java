package com.calvodex.framework.sqlbuilder;

/**
 * A condition on a module column named by its alias; the comparator is a QueryConstants code and
 * applies to the stored value (epoch milliseconds for a DATE column).
 */
public class Compare {
    final String alias;
    final Object value;
    final int comparator;

    public Compare(String alias, Object value, int comparator) {
        this.alias = alias;
        this.value = value;
        this.comparator = comparator;
    }
}
