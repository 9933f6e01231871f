// Stand-in for the vendor persistence framework's Row: one table row's column values, with the
// values it had before pending changes.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final String tableName;
    private final String originalTableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> originalValues = new HashMap<>();
    /** True once the row exists in the database (loaded, or inserted by a write). */
    boolean persisted;
    private List<String> pkColumns;

    public Row(String tableName) {
        this(tableName, tableName);
    }

    /** A row filed under tableName (a table alias in a query) that belongs to the database table originalTableName. */
    Row(String tableName, String originalTableName) {
        this.tableName = tableName;
        this.originalTableName = originalTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    /** The value, or null when unset or not selected. */
    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
    }

    public void set(String columnName, Object value) {
        String key = key(columnName);
        if (persisted && !originalValues.containsKey(key)) {
            originalValues.put(key, values.get(key));
        }
        values.put(key, value);
    }

    /** The value before pending changes; the very object get returns when the column is unchanged. */
    public Object getOriginalValue(String columnName) {
        String key = key(columnName);
        return originalValues.containsKey(key) ? originalValues.get(key) : values.get(key);
    }

    /** The primary-key column names of the row's table, from the database catalog. */
    public List<String> getPKColumns() {
        if (pkColumns == null) {
            try {
                TableDefinition table = MetaDataUtil.getTableDefinitionByName(originalTableName);
                if (table == null || table.getPrimaryKey() == null) {
                    throw new IllegalStateException("No primary key known for table " + originalTableName);
                }
                pkColumns = table.getPrimaryKey().getColumnList();
            } catch (DataAccessException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return new ArrayList<>(pkColumns);
    }

    /** Sets a value without recording a change (values read from or assigned by the database). */
    void load(String columnName, Object value) {
        values.put(key(columnName), value);
    }

    Map<String, Object> getValues() {
        return values;
    }

    /** Columns set since the row was loaded; every column for a row not yet in the database. */
    List<String> getChangedColumns() {
        return new ArrayList<>(persisted ? originalValues.keySet() : values.keySet());
    }

    /** The key under which a column is held: the spelling already used, matched ignoring case. */
    private String key(String columnName) {
        if (!values.containsKey(columnName)) {
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(columnName)) {
                    return key;
                }
            }
        }
        return columnName;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
