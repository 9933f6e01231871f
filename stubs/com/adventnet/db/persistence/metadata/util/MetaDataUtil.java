// Stand-in for the vendor metadata framework's MetaDataUtil: table definitions read from the live
// database catalog (H2 INFORMATION_SCHEMA).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaDataUtil {
    /** A generated column's default, e.g. NEXT VALUE FOR "PUBLIC"."Foo.FOO_ID"; group 1 is the sequence. */
    private static final Pattern SEQUENCE_DEFAULT = Pattern.compile("(?i)NEXT\\s+VALUE\\s+FOR\\s+(?:\"[^\"]*\"\\.)?\"([^\"]+)\"");

    private static final String COLUMNS = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    private static final String PRIMARY_KEY = "SELECT k.CONSTRAINT_NAME, k.COLUMN_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
            + " ON k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME"
            + " WHERE c.TABLE_SCHEMA = SCHEMA() AND c.TABLE_NAME = ? AND c.CONSTRAINT_TYPE = 'PRIMARY KEY'"
            + " ORDER BY k.ORDINAL_POSITION";
    private static final String FOREIGN_KEYS = "SELECT k.CONSTRAINT_NAME, k.COLUMN_NAME, r.DELETE_RULE, u.TABLE_NAME, u.COLUMN_NAME"
            + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA"
            + " AND k.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE u ON u.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
            + " AND u.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND u.ORDINAL_POSITION = k.POSITION_IN_UNIQUE_CONSTRAINT"
            + " WHERE k.TABLE_SCHEMA = SCHEMA() AND k.TABLE_NAME = ? ORDER BY k.CONSTRAINT_NAME, k.ORDINAL_POSITION";

    private MetaDataUtil() {
    }

    /** The table's definition as the catalog holds it, names spelled as created; null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return getTableDefinition(connection, tableName);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of table " + tableName, e);
        }
    }

    /** As getTableDefinitionByName, on the caller's connection. */
    public static TableDefinition getTableDefinition(Connection connection, String tableName) throws SQLException {
        String name = resolveTableName(connection, tableName);
        if (name == null) {
            return null;
        }
        TableDefinition table = new TableDefinition();
        table.setTableName(name);
        try (PreparedStatement ps = connection.prepareStatement(COLUMNS)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    table.addColumnDefinition(readColumn(name, rs));
                }
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(PRIMARY_KEY)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (table.getPrimaryKey() == null) {
                        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                        pk.setName(rs.getString(1));
                        pk.setTableName(name);
                        table.setPrimaryKey(pk);
                    }
                    table.getPrimaryKey().addColumnName(rs.getString(2));
                }
            }
        }
        Map<String, ForeignKeyDefinition> foreignKeys = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(FOREIGN_KEYS)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ForeignKeyDefinition fk = foreignKeys.get(rs.getString(1));
                    if (fk == null) {
                        fk = new ForeignKeyDefinition();
                        fk.setName(rs.getString(1));
                        fk.setTableName(name);
                        fk.setMasterTableName(rs.getString(4));
                        fk.setConstraints(deleteRule(rs.getString(3)));
                        foreignKeys.put(fk.getName(), fk);
                    }
                    ForeignKeyColumnDefinition pair = new ForeignKeyColumnDefinition();
                    pair.setLocalColumnDefinition(table.getColumnDefinitionByName(rs.getString(2)));
                    ColumnDefinition referenced = new ColumnDefinition();
                    referenced.setTableName(rs.getString(4));
                    referenced.setColumnName(rs.getString(5));
                    pair.setReferencedColumnDefinition(referenced);
                    fk.addForeignKeyColumns(pair);
                }
            }
        }
        foreignKeys.values().forEach(table::addForeignKey);
        return table;
    }

    /** The catalog's spelling of a table name: the exact name if it exists, else a match ignoring case. */
    private static String resolveTableName(Connection connection, String tableName) throws SQLException {
        String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()"
                + " AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY CASE WHEN TABLE_NAME = ? THEN 0 ELSE 1 END";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static ColumnDefinition readColumn(String tableName, ResultSet rs) throws SQLException {
        ColumnDefinition column = new ColumnDefinition();
        column.setTableName(tableName);
        column.setColumnName(rs.getString(1));
        column.setDataType(rs.getString(2));
        long length = rs.getLong(3);
        column.setMaxLength((int) Math.min(length, Integer.MAX_VALUE));
        column.setNullable("YES".equals(rs.getString(4)));
        String defaultSql = rs.getString(5);
        Matcher sequence = defaultSql == null ? null : SEQUENCE_DEFAULT.matcher(defaultSql);
        if (sequence != null && sequence.find()) {
            UniqueValueGeneration generation = new UniqueValueGeneration();
            generation.setGeneratorName(sequence.group(1));
            column.setUniqueValueGeneration(generation);
        } else {
            column.setDefaultValue(defaultSql);
        }
        return column;
    }

    private static int deleteRule(String rule) {
        switch (rule) {
            case "CASCADE":
                return ForeignKeyDefinition.ON_DELETE_CASCADE;
            case "SET NULL":
                return ForeignKeyDefinition.ON_DELETE_SET_NULL;
            case "SET DEFAULT":
                return ForeignKeyDefinition.ON_DELETE_SET_DEFAULT;
            default:
                return ForeignKeyDefinition.ON_DELETE_RESTRICT;
        }
    }
}
