package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report module: its tables by key, in the order ZRMEModules.xml gives them, and the name of
 * its base table (the one not joined to another, which is its own key).
 */
public class ModuleDetails {
    public Map<String, TableDetails> tableDetails = new LinkedHashMap<>();
    public String baseTable;
}
