package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.DBUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** The database server the service desk runs on. */
public class ConnectionUtil {

    private ConnectionUtil() {
    }

    /**
     * The SQL dialect of the database: "postgres" for PostgreSQL, "mssql" for SQL Server, else the
     * product name in lower case. H2 speaks the dialect of the mode it runs in (here PostgreSQL).
     */
    public static String getActiveDBServer() throws Exception {
        try (Connection connection = DBUtilities.getInstance().getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
            if (product.equals("h2")) {
                try (Statement statement = connection.createStatement();
                        ResultSet mode = statement.executeQuery("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'")) {
                    product = mode.next() ? mode.getString(1).toLowerCase() : product;
                }
            }
            return product.startsWith("postgresql") ? "postgres" : product.equals("mssqlserver") || product.contains("sql server") ? "mssql" : product;
        }
    }
}
