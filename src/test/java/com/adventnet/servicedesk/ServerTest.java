package com.adventnet.servicedesk;

import com.adventnet.servicedesk.server.SDStartupListener;
import com.adventnet.servicedesk.utils.DBUtilities;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server's data as the web application does, once per test run, on the in-memory
 * database and server home that the build gives the tests.
 */
public abstract class ServerTest {
    /** The technician key of the seeded administrator, user 1. */
    protected static final String ADMIN_KEY = "5B4D2E8A-7C1F-4A3B-9E6D-2F8A1C3B5D7E";
    private static boolean started = false;

    @BeforeAll
    static synchronized void startServer() {
        if (!started) {
            new SDStartupListener().contextInitialized(null);
            started = true;
        }
    }

    /** Runs the statements, then the query if one is given, and returns its first value. */
    protected static Long sql(String query, String... statements) throws Exception {
        try (Connection conn = DBUtilities.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
            if (query == null) {
                return null;
            }
            ResultSet rs = stmt.executeQuery(query);
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    /** A file under the attachment root (the server home) and its SDeskAttachment row. */
    protected static Long attachment(String storedPath, String content) throws Exception {
        File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), storedPath);
        file.getParentFile().mkdirs();
        if (content != null) {
            Files.writeString(file.toPath(), content);
        }
        return sql("SELECT MAX(ATTACHMENTID) FROM SDeskAttachment",
                "INSERT INTO \"SDeskAttachment\" (\"ATTACHMENTNAME\", \"ATTACHMENTPATH\") VALUES ('" + file.getName() + "', '" + storedPath + "')");
    }
}
