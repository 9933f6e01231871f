package com.calvodex.framework.sqlbuilder;

/**
 * An aggregate (e.g. COUNT) of a module column, selected under the column's alias.
 */
public class AggregateColumn {
    final String alias;
    final String function;

    public AggregateColumn(String alias, String function) {
        this.alias = alias;
        this.function = function;
    }
}
