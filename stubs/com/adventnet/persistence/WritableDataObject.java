// Stand-in for the vendor persistence framework's DataObject implementation: rows per table in
// insertion or result order, in-memory criteria matching, and the operations to write back.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds rows per table name in filing order, plus a log of insert and update operations whose
 * first written entries are committed; pendingOperations is the rest, and markWritten flags their
 * rows persisted. Lookups filter in memory: matches walks an and/or criteria tree and compares
 * numerically when one side is a number or date and the other parses as a number, then as
 * booleans, else as strings, with LIKE turned into a regex from % and _. The foreign-key
 * getDataObject grows a set of rows from the start row through parent and child links from catalog
 * metadata. Each derived result is a new object whose rows are filed without operations.
 */
public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<ActionInfo> operations = new ArrayList<>();
    /** How many of the operations have been written to the database. */
    private int written;

    @Override
    public void addRow(Row row) {
        file(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    @Override
    public void updateRow(Row row) {
        for (ActionInfo pending : pendingOperations()) {
            if (pending.getValue() == row) {
                return; // a pending insert already writes the current values; an update is already queued
            }
        }
        if (!rowsOf(row.getTableName()).stream().anyMatch(r -> r == row)) {
            file(row);
        }
        operations.add(new ActionInfo(ActionInfo.UPDATE, row));
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject result = new WritableDataObject();
        matching(tableName, criteria).forEach(result::file);
        return result;
    }

    @Override
    public DataObject getDataObject(List<?> tableNames, Row row) throws DataAccessException {
        List<Row> candidates = new ArrayList<>();
        List<ForeignKeyDefinition> keys = new ArrayList<>(foreignKeys(row.getOriginalTableName()));
        for (Object name : tableNames) {
            for (Row candidate : rowsOf((String) name)) {
                candidates.add(candidate);
            }
            if (containsTable((String) name)) {
                keys.addAll(foreignKeys(rowsOf((String) name).get(0).getOriginalTableName()));
            }
        }
        // A row joins when an included row refers to it (its parent), or when it refers to the start
        // row or to a row reached from it downwards (a child). Parents are not followed down again,
        // so rows that merely share a parent stay out.
        Map<Row, Boolean> included = new IdentityHashMap<>();
        List<Row> order = new ArrayList<>();
        included.put(row, true);
        order.add(row);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Row candidate : candidates) {
                if (included.containsKey(candidate)) {
                    continue;
                }
                for (Row member : order) {
                    boolean parent = refers(member, candidate, keys);
                    if (parent || (included.get(member) && refers(candidate, member, keys))) {
                        included.put(candidate, !parent);
                        order.add(candidate);
                        grown = true;
                        break;
                    }
                }
            }
        }
        WritableDataObject result = new WritableDataObject();
        order.forEach(result::file);
        return result;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public List<ActionInfo> getOperations() {
        return new ArrayList<>(operations);
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> list = rowsOf(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> list = matching(tableName, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Iterates over a snapshot, so rows may be updated or added while iterating. */
    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        rows.forEach((name, list) -> {
            if (!list.isEmpty()) {
                names.add(name);
            }
        });
        return names;
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row row) {
        return row == null ? null : row.get(columnName);
    }

    @Override
    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    @Override
    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    /** Adds a row without recording an operation (rows read from the database). */
    void file(Row row) {
        rows.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(row);
    }

    /** The operations not yet written. */
    List<ActionInfo> pendingOperations() {
        return new ArrayList<>(operations.subList(written, operations.size()));
    }

    /** Records that the pending operations were committed: inserted rows now exist in the database. */
    void markWritten() {
        for (ActionInfo action : pendingOperations()) {
            action.getValue().persisted = true;
        }
        written = operations.size();
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> list = rows.get(tableName);
        return list == null ? new ArrayList<>() : list;
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rowsOf(tableName)) {
            if (criteria == null || matches(row, criteria)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Evaluates the criteria against one row, reading each column by name from that row. */
    static boolean matches(Row row, Criteria criteria) {
        if (criteria.getLeftCriteria() != null) {
            boolean left = matches(row, criteria.getLeftCriteria());
            if (criteria.isAnd()) {
                return left && matches(row, criteria.getRightCriteria());
            }
            return left || matches(row, criteria.getRightCriteria());
        }
        Object actual = row.get(criteria.getColumn().getColumnName());
        Object expected = criteria.getValue();
        if (expected instanceof Column) {
            expected = row.get(((Column) expected).getColumnName());
        }
        boolean ignoreCase = !criteria.isCaseSensitive();
        switch (criteria.getComparator()) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : actual != null && compare(actual, expected, ignoreCase) == 0;
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : actual != null && compare(actual, expected, ignoreCase) != 0;
            case QueryConstants.LIKE:
                return actual != null && expected != null && like(actual.toString(), expected.toString(), ignoreCase);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compare(actual, expected, ignoreCase) >= 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compare(actual, expected, ignoreCase) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compare(actual, expected, ignoreCase) < 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                Object[] list = expected instanceof Object[] ? (Object[]) expected : new Object[] {expected};
                boolean found = false;
                for (Object item : list) {
                    found |= actual != null && item != null && compare(actual, item, ignoreCase) == 0;
                }
                return criteria.getComparator() == QueryConstants.IN ? found : (list.length == 0 || actual != null) && !found;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + criteria.getComparator());
        }
    }

    /** Compares a row value with a criteria value, converting the latter to the row value's kind. */
    private static int compare(Object actual, Object expected, boolean ignoreCase) {
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if ((actual instanceof Number || actual instanceof java.util.Date) && right != null) {
            return left.compareTo(right);
        }
        if ((expected instanceof Number || expected instanceof java.util.Date) && left != null) {
            return left.compareTo(right);
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(actual.toString().trim()), Boolean.parseBoolean(expected.toString().trim()));
        }
        return ignoreCase ? actual.toString().compareToIgnoreCase(expected.toString()) : actual.toString().compareTo(expected.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) value).getTime());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(String value, String pattern, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
                .matcher(value).matches();
    }

    private static List<ForeignKeyDefinition> foreignKeys(String tableName) throws DataAccessException {
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
        return table == null ? new ArrayList<>() : table.getForeignKeyList();
    }

    /** True when child's foreign key points at parent. */
    private static boolean refers(Row child, Row parent, List<ForeignKeyDefinition> keys) {
        for (ForeignKeyDefinition key : keys) {
            if (!key.getTableName().equalsIgnoreCase(child.getOriginalTableName())
                    || !key.getMasterTableName().equalsIgnoreCase(parent.getOriginalTableName())) {
                continue;
            }
            List<String> local = key.getFkColumns();
            List<String> referenced = key.getFkRefColumns();
            boolean same = true;
            for (int i = 0; i < local.size() && same; i++) {
                Object value = child.get(local.get(i));
                Object target = parent.get(referenced.get(i));
                same = value != null && target != null && compare(value, target, false) == 0;
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DataObject" + rows + (operations.isEmpty() ? "" : " operations " + operations);
    }
}
