// Stand-in for the vendor task engine's persistence helper: the task tables' ids by name, and
// the plain JDBC that the engine stand-in runs on them.
package com.adventnet.taskengine.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PersistenceUtil {
    private PersistenceUtil() {
    }

    /** The id of the named schedule, or null. */
    public static Long getIDByNameForSchedule(String scheduleName) throws SQLException {
        List<Object[]> rows = select("SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?", scheduleName);
        return rows.isEmpty() ? null : (Long) rows.get(0)[0];
    }

    /** The result rows of the query with the parameters bound in order. */
    public static List<Object[]> select(String sql, Object... params) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = prepare(connection, sql, params);
                ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** Runs the statement with the parameters bound in order; the count of rows it changed. */
    public static int execute(String sql, Object... params) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
