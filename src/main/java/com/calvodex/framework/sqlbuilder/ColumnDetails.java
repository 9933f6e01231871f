package com.calvodex.framework.sqlbuilder;

/**
 * A column of a report module's table: the database column and the alias the report knows it by.
 */
public class ColumnDetails {
    public String name;
    public String alias;
    /** The key (alias, else name) of the module table the column belongs to. */
    String tableKey;
    /** The report data type; a DATE column holds epoch milliseconds and is read out as a date. */
    String type;
    /** Set for a column whose values over several joined rows are folded into one text. */
    boolean aggregated;
    /** Set for a column holding HTML, which the upload strips to text. */
    boolean html;
}
