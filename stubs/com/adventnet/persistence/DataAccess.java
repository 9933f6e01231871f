// Stand-in for the vendor persistence framework's DataAccess: reads queries into DataObjects,
// writes their pending operations back, runs update/delete queries and DDL, over JDBC on H2.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds SQL through RelationalAPI and reads each result row into one Row per table alias,
 * dropping the empty side of a left join and rows already read under the same primary key. Pending
 * inserts and updates of a WritableDataObject are written in list order inside one transaction,
 * and registered change listeners are called inside it, so a listener failure rolls the write
 * back. A successful DataObject write, and each DDL run or single statement, then drops the cache
 * entries of the tables it touched.
 */
public class DataAccess {
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    private static final List<ChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    /** Told of each row a write adds, updates or deletes, inside its transaction before the commit. */
    public interface ChangeListener {
        /** operation is ActionInfo.INSERT, UPDATE or DELETE; a failure rolls the write back. */
        void rowChanged(DataObject dataObject, Row row, int operation) throws Exception;
    }

    private DataAccess() {
    }

    public static void addChangeListener(ChangeListener listener) {
        LISTENERS.add(listener);
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Runs the query; each result row is split into one Row per table alias that has selected columns. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().getSelectSQL(query, params);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = prepare(connection, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return load(connection, query, rs);
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql, e);
        }
    }

    /** Every column of the table's rows that match; the whole table when criteria is null. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Every column of the tables, inner-joined by their foreign keys in list order. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        for (String tableName : tableNames) {
            query.addSelectColumn(Column.getColumn(tableName, "*"));
        }
        List<Join> joins = QueryConstructor.getJoins(tableNames);
        if (joins.size() < tableNames.size() - 1) {
            throw new DataAccessException("No foreign keys link the tables " + tableNames);
        }
        joins.forEach(query::addJoin);
        query.setCriteria(criteria);
        return get(query);
    }

    /** Writes the pending inserts and updates, in order, in one transaction. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    /** Writes the pending inserts and updates, in order, in one transaction. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    /** Assigns ids to the null generated columns of the rows pending insert, in place. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (ActionInfo action : ((WritableDataObject) dataObject).pendingOperations()) {
                if (action.getOperation() == ActionInfo.INSERT) {
                    fillGeneratedValues(connection, action.getValue(), definition(connection, action.getValue().getOriginalTableName()));
                }
            }
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot generate ids", e);
        }
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        Map<String, Object> columns = query.getUpdateColumns();
        if (columns.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(query.getTableName())).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            sql.append(separator).append(RelationalAPI.quote(column.getKey())).append(" = ?");
            params.add(column.getValue());
            separator = ", ";
        }
        appendWhere(sql, query.getCriteria(), params);
        return execute(sql.toString(), params, query.getTableName());
    }

    /** Deletes the matching rows of the table that the criteria's (first) column belongs to. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getLeftCriteria() != null) {
            leaf = leaf.getLeftCriteria();
        }
        return delete(leaf.getColumn().getTableAlias(), criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    /** With a change listener, the rows are read first and each is told of before the commit. */
    private static int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(RelationalAPI.quote(tableName));
        appendWhere(sql, criteria, params);
        if (LISTENERS.isEmpty()) {
            return execute(sql.toString(), params, tableName);
        }
        DataObject deleted = get(tableName, criteria);
        try {
            return inTransaction(connection -> {
                int count = executeUpdate(connection, sql.toString(), params);
                for (Iterator<Row> rows = deleted.getRows(tableName); rows.hasNext();) {
                    notifyListeners(deleted, rows.next(), ActionInfo.DELETE);
                }
                return count;
            }, "Statement failed: " + sql);
        } finally {
            CacheManager.getCacheRepository().invalidate(tableName);
        }
    }

    /** CREATE TABLE with its primary key, foreign keys and id sequences; the module name is not used. */
    public static void createTable(String moduleName, TableDefinition table) throws DataAccessException {
        String name = table.getTableName();
        List<String> statements = new ArrayList<>();
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(RelationalAPI.quote(name)).append(" (");
        String separator = "";
        for (ColumnDefinition column : table.getColumnList()) {
            sequence(name, column, statements);
            sql.append(separator).append(columnSQL(name, column));
            separator = ", ";
        }
        if (table.getPrimaryKey() != null) {
            String pkName = table.getPrimaryKey().getName() != null ? table.getPrimaryKey().getName() : name + "_PK";
            sql.append(", CONSTRAINT ").append(RelationalAPI.quote(pkName)).append(" PRIMARY KEY (")
                    .append(names(table.getPrimaryKey().getColumnList())).append(')');
        }
        for (ForeignKeyDefinition key : table.getForeignKeyList()) {
            sql.append(", ").append(foreignKeySQL(key));
        }
        statements.add(sql.append(')').toString());
        executeDDL(statements, name);
    }

    /** Runs the queued ADD/DROP COLUMN and ADD/DROP CONSTRAINT operations in order. */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        String name = query.getTableName();
        String alter = "ALTER TABLE " + RelationalAPI.quote(name);
        List<String> statements = new ArrayList<>();
        for (Object[] operation : query.getOperations()) {
            switch ((Integer) operation[0]) {
                case AlterTableQuery.ADD_COLUMN:
                    sequence(name, (ColumnDefinition) operation[1], statements);
                    statements.add(alter + " ADD COLUMN " + columnSQL(name, (ColumnDefinition) operation[1]));
                    break;
                case AlterTableQuery.REMOVE_COLUMN:
                    statements.add(alter + " DROP COLUMN " + RelationalAPI.quote((String) operation[1]));
                    break;
                case AlterTableQuery.ADD_FOREIGN_KEY:
                    statements.add(alter + " ADD " + foreignKeySQL((ForeignKeyDefinition) operation[1]));
                    break;
                default:
                    statements.add(alter + " DROP CONSTRAINT " + RelationalAPI.quote((String) operation[1]));
            }
        }
        executeDDL(statements, name);
    }

    public static void dropTable(String tableName) throws DataAccessException {
        executeDDL(List.of("DROP TABLE " + RelationalAPI.quote(tableName)), tableName);
    }

    // ---------------------------------------------------------------- reading

    /** Where one result column goes: the alias and table of its Row, and the column key (null alias: nowhere). */
    private static final class Slot {
        final String alias;
        final String table;
        final String column;

        Slot(String alias, String table, String column) {
            this.alias = alias;
            this.table = table;
            this.column = column;
        }
    }

    private static DataObject load(Connection connection, SelectQuery query, ResultSet rs) throws SQLException {
        Map<String, String> tables = new HashMap<>(); // alias -> database table (null for a derived table)
        Table base = query.getTable();
        tables.put(base.getTableName(), base instanceof DerivedTable ? null : base.getTableName());
        for (Join join : query.getJoins()) {
            Table joined = join.getReferencedTable();
            tables.put(join.getReferencedTableAlias(), joined instanceof DerivedTable ? null : joined.getTableName());
        }
        Map<String, TableDefinition> definitions = new HashMap<>();
        List<Slot> slots = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            String alias = column.getTableAlias();
            String table = alias == null ? null : tables.getOrDefault(alias, alias);
            if ("*".equals(column.getColumnName())) {
                TableDefinition definition = definition(connection, definitions, table);
                if (definition == null) {
                    throw new SQLException("Cannot expand " + alias + ".*: no such table");
                }
                for (ColumnDefinition each : definition.getColumnList()) {
                    slots.add(new Slot(alias, table, each.getColumnName()));
                }
            } else {
                String key = column instanceof Function ? column.getColumnAlias() : column.getColumnName();
                slots.add(new Slot(alias, table, key));
            }
        }
        WritableDataObject result = new WritableDataObject();
        Set<List<Object>> seen = new HashSet<>();
        while (rs.next()) {
            Map<String, Row> rowsByAlias = new LinkedHashMap<>();
            Set<String> withValues = new HashSet<>();
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                if (slot.alias == null) {
                    continue;
                }
                Object value = read(rs, i + 1);
                Row row = rowsByAlias.computeIfAbsent(slot.alias, alias -> new Row(alias, slot.table == null ? alias : slot.table));
                row.load(slot.column, value);
                if (value != null) {
                    withValues.add(slot.alias);
                }
            }
            for (Row row : rowsByAlias.values()) {
                boolean joinedSide = !row.getTableName().equals(base.getTableName());
                if (joinedSide && !withValues.contains(row.getTableName())) {
                    continue; // the null side of a left join
                }
                List<Object> key = primaryKey(row, definition(connection, definitions, tables.get(row.getTableName())));
                if (key != null && !seen.add(key)) {
                    continue; // this table row was already read
                }
                row.persisted = true;
                result.file(row);
            }
        }
        return result;
    }

    private static Object read(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        if (value instanceof Clob) {
            return rs.getString(index);
        }
        return value instanceof Blob ? rs.getBytes(index) : value;
    }

    /** [alias, pk values...] when every primary-key column was read and is not null, else null. */
    private static List<Object> primaryKey(Row row, TableDefinition definition) {
        if (definition == null || definition.getPrimaryKey() == null) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        key.add(row.getTableName());
        for (String column : definition.getPrimaryKey().getColumnList()) {
            Object value = row.get(column);
            if (value == null) {
                return null;
            }
            key.add(value);
        }
        return key;
    }

    private static TableDefinition definition(Connection connection, Map<String, TableDefinition> cache, String table)
            throws SQLException {
        if (table == null) {
            return null;
        }
        if (!cache.containsKey(table)) {
            cache.put(table, MetaDataUtil.getTableDefinition(connection, table));
        }
        return cache.get(table);
    }

    // ---------------------------------------------------------------- writing

    private static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject target = (WritableDataObject) dataObject;
        List<ActionInfo> pending = target.pendingOperations();
        if (pending.isEmpty()) {
            return dataObject;
        }
        Set<String> tables = new LinkedHashSet<>();
        inTransaction(connection -> {
            Map<String, TableDefinition> definitions = new HashMap<>();
            List<ActionInfo> written = new ArrayList<>();
            for (ActionInfo action : pending) {
                Row row = action.getValue();
                TableDefinition definition = definition(connection, definitions, row.getOriginalTableName());
                if (definition == null) {
                    throw new SQLException("No such table: " + row.getOriginalTableName());
                }
                if (action.getOperation() == ActionInfo.INSERT) {
                    insert(connection, row, definition);
                    written.add(action);
                } else if (update(connection, row, definition)) {
                    written.add(action);
                }
                tables.add(definition.getTableName());
            }
            for (ActionInfo action : written) {
                notifyListeners(dataObject, action.getValue(), action.getOperation());
            }
            return null;
        }, "Writing " + pending.size() + " operation(s) failed");
        target.markWritten();
        tables.forEach(CacheManager.getCacheRepository()::invalidate);
        return dataObject;
    }

    private static void insert(Connection connection, Row row, TableDefinition definition) throws SQLException {
        fillGeneratedValues(connection, row, definition);
        Map<String, Object> values = row.getValues();
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(RelationalAPI.quote(definition.getTableName()));
        if (values.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(names(values.keySet())).append(") VALUES (");
            sql.append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
        }
        executeUpdate(connection, sql.toString(), new ArrayList<>(values.values()));
    }

    /** False when no column changed, so nothing was written. */
    private static boolean update(Connection connection, Row row, TableDefinition definition) throws SQLException {
        if (definition.getPrimaryKey() == null) {
            throw new SQLException("Table " + definition.getTableName() + " has no primary key to update by");
        }
        List<String> keys = definition.getPrimaryKey().getColumnList();
        List<String> changed = row.getChangedColumns();
        changed.removeIf(column -> keys.stream().anyMatch(column::equalsIgnoreCase) && !row.persisted);
        if (changed.isEmpty()) {
            return false;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(definition.getTableName())).append(" SET ");
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(RelationalAPI.quote(changed.get(i))).append(" = ?");
            params.add(row.get(changed.get(i)));
        }
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(RelationalAPI.quote(keys.get(i))).append(" = ?");
            params.add(row.getOriginalValue(keys.get(i)));
        }
        executeUpdate(connection, sql.toString(), params);
        return true;
    }

    /** Work done on the connection of a write transaction. */
    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /** Runs the work in one JDBC transaction, during which the thread's transaction manager is active. */
    private static <T> T inTransaction(Work<T> work, String failure) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            DataAccessTransactionManager.enter();
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                DataAccessTransactionManager.leave();
                connection.setAutoCommit(true);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(failure, e);
        }
    }

    private static void notifyListeners(DataObject dataObject, Row row, int operation) throws Exception {
        for (ChangeListener listener : LISTENERS) {
            listener.rowChanged(dataObject, row, operation);
        }
    }

    /** Gives each generated column that is null the next value of its sequence. */
    private static void fillGeneratedValues(Connection connection, Row row, TableDefinition definition) throws SQLException {
        for (ColumnDefinition column : definition.getColumnList()) {
            if (column.getUniqueValueGeneration() != null && row.get(column.getColumnName()) == null) {
                String sql = "SELECT NEXT VALUE FOR " + RelationalAPI.quote(column.getUniqueValueGeneration().getGeneratorName());
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                    rs.next();
                    row.load(column.getColumnName(), rs.getLong(1));
                }
            }
        }
    }

    private static TableDefinition definition(Connection connection, String table) throws SQLException {
        TableDefinition definition = MetaDataUtil.getTableDefinition(connection, table);
        if (definition == null) {
            throw new SQLException("No such table: " + table);
        }
        return definition;
    }

    private static void appendWhere(StringBuilder sql, Criteria criteria, List<Object> params) {
        if (criteria != null) {
            sql.append(" WHERE ").append(RelationalAPI.getInstance().getCriteriaSQL(criteria, params));
        }
    }

    /** One statement in its own transaction; the table's cache entries are dropped afterwards. */
    private static int execute(String sql, List<Object> params, String tableName) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return executeUpdate(connection, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql, e);
        } finally {
            CacheManager.getCacheRepository().invalidate(tableName);
        }
    }

    private static int executeUpdate(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Binds the values. A value bound where the database expects text is passed as text, so that a
     * number compared with or written to a character column is not read as a numeric comparison.
     */
    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINE, "SQL {0} {1}", new Object[] {sql, params});
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            ParameterMetaData types = params.isEmpty() ? null : ps.getParameterMetaData();
            for (int i = 0; i < params.size(); i++) {
                Object value = jdbcValue(params.get(i));
                if (value != null && !(value instanceof String) && isText(types.getParameterType(i + 1))) {
                    value = value.toString();
                }
                ps.setObject(i + 1, value);
            }
            return ps;
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    private static boolean isText(int sqlType) {
        return sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.CLOB
                || sqlType == Types.NVARCHAR || sqlType == Types.NCHAR || sqlType == Types.NCLOB;
    }

    /** Values JDBC takes as they are; dates become timestamps and anything else (e.g. a JSONObject) its text. */
    private static Object jdbcValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof byte[] || value instanceof java.sql.Date || value instanceof java.sql.Time
                || value instanceof Timestamp) {
            return value;
        }
        return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : value.toString();
    }

    // ---------------------------------------------------------------- DDL

    private static void executeDDL(List<String> statements, String tableName) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                LOGGER.log(Level.FINE, "DDL {0}", sql);
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new DataAccessException("DDL on " + tableName + " failed", e);
        } finally {
            CacheManager.getCacheRepository().invalidate(tableName);
        }
    }

    /** The sequence behind a generated column, named by its generator ("<table>.<column>" when unnamed). */
    private static void sequence(String tableName, ColumnDefinition column, List<String> statements) {
        if (column.getUniqueValueGeneration() != null) {
            statements.add("CREATE SEQUENCE IF NOT EXISTS " + RelationalAPI.quote(generator(tableName, column)));
        }
    }

    private static String generator(String tableName, ColumnDefinition column) {
        String name = column.getUniqueValueGeneration().getGeneratorName();
        return name != null ? name : tableName + "." + column.getColumnName();
    }

    private static String columnSQL(String tableName, ColumnDefinition column) {
        StringBuilder sql = new StringBuilder(RelationalAPI.quote(column.getColumnName())).append(' ');
        if (column.getUniqueValueGeneration() != null) {
            sql.append("BIGINT DEFAULT NEXT VALUE FOR ").append(RelationalAPI.quote(generator(tableName, column)));
        } else {
            sql.append(sqlType(column));
            if (column.getDefaultValue() != null) {
                sql.append(" DEFAULT ").append(RelationalAPI.literal(column.getDefaultValue()));
            }
        }
        return sql.append(column.isNullable() ? "" : " NOT NULL").toString();
    }

    /** The H2 type for a framework type name; names H2 knows pass through, with the length for text. */
    private static String sqlType(ColumnDefinition column) {
        String type = column.getDataType() == null ? "CHAR" : column.getDataType().toUpperCase();
        int length = column.getMaxLength();
        switch (type) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
            case "VARCHAR":
            case "CHARACTER VARYING":
                return length > 0 ? "VARCHAR(" + length + ")" : "VARCHAR";
            case "DATETIME":
                return "TIMESTAMP";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            default:
                return type;
        }
    }

    private static String foreignKeySQL(ForeignKeyDefinition key) {
        String[] rules = {"RESTRICT", "CASCADE", "SET NULL", "SET DEFAULT"};
        int rule = key.getConstraints() >= 0 && key.getConstraints() < rules.length ? key.getConstraints() : 1;
        return "CONSTRAINT " + RelationalAPI.quote(key.getName()) + " FOREIGN KEY (" + names(key.getFkColumns())
                + ") REFERENCES " + RelationalAPI.quote(key.getMasterTableName()) + " (" + names(key.getFkRefColumns())
                + ") ON DELETE " + rules[rule];
    }

    private static String names(Collection<String> names) {
        StringBuilder sql = new StringBuilder();
        for (String name : names) {
            sql.append(sql.length() == 0 ? "" : ", ").append(RelationalAPI.quote(name));
        }
        return sql.toString();
    }
}
