package com.calvodex.framework.sqlbuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of a report module as ZRMEModules.xml gives it: every attribute in otherDetails
 * (pkColumn, createdTime, uniqueColumns, parentModule, ...), the columns by alias, and how it is
 * joined to its parent table.
 */
public class TableDetails {
    public Map<String, String> otherDetails = new HashMap<>();
    public Map<String, ColumnDetails> columns = new LinkedHashMap<>();
    /** The alias of the created-time column, or null. */
    public String createdTime;
    public boolean isMultiSelectTable;
    /** Null unless the table says whether it holds a huge data dump. */
    public Boolean hugeDataDump;
    /** True for a table whose records are keyed by its unique columns. */
    public boolean isUniquePK;
    String name;
    /** The alias, else the name: the table's key in the module and its name in queries. */
    String key;
    /** The key of the table this one is joined to; null for the base table. */
    String parentKey;
    /** The parent's column that refers to this table's primary key; null when both share it. */
    String joinWith;
}
