package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Database helpers: connections to the product database and small lookups. */
public class DBUtilities {
    private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
    private static final DBUtilities INSTANCE = new DBUtilities();

    private DBUtilities() {
    }

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /** A connection to the same database; the name (a pool or data source name) is not used. */
    public Connection getConnection(String name) throws SQLException {
        return getConnection();
    }

    public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /** The column's value in the first matching row, or null when no row matches. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName));
        query.setCriteria(criteria);
        query.setRange(new Range(0, 1));
        return DataAccess.get(query).getFirstValue(tableName, columnName);
    }

    /** The major version of the database server. */
    public int getDatabaseMajorVersion() throws SQLException {
        try (Connection connection = getConnection()) {
            return connection.getMetaData().getDatabaseMajorVersion();
        }
    }

    /** Closes the result set, statement or connection (a connection goes back to the pool), if any, ignoring a failure. */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Closing failed", e);
        }
    }
}
