package com.adventnet.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.server.SDStartupListener;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.ReportServer;

/**
 * Starts the server's data as the web application does, once per test run, on the in-memory
 * database and server home that the build gives the tests.
 */
public abstract class ServerTest {
    /** The technician key of the seeded administrator, user 1. */
    protected static final String ADMIN_KEY = "5B4D2E8A-7C1F-4A3B-9E6D-2F8A1C3B5D7E";
    private static boolean started = false;
    /** The stand-in report server the class started, stopped when the class ends. */
    protected static HttpServer reportServer;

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

    /** The PARAM_VALUE of the settings table's row PARAM_NAME. */
    protected static String value(String table, String name) throws Exception {
        try (Connection conn = DBUtilities.getInstance().getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT PARAM_VALUE FROM \"" + table + "\" WHERE PARAM_NAME = '" + name + "'")) {
            return rs.next() ? rs.getString(1) : null;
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

    /** The status_code of an API response. */
    protected static int status(JSONObject response) {
        return response.getJSONObject("response_status").getInt("status_code");
    }

    /** The response, which must be a success. */
    protected static JSONObject ok(JSONObject response) {
        assertEquals(2000, status(response), response::toString);
        return response;
    }

    /** Runs the call through the servlet as the user, in help desk 1; the response JSON. */
    protected static JSONObject call(String method, String path, String input, long user) throws Exception {
        return call(method, path, input, user, false);
    }

    /** As call, made by the web client when webClient is set. */
    protected static JSONObject call(String method, String path, String input, long user, boolean webClient) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("X-Requested-With")).thenReturn(webClient ? "XMLHttpRequest" : null);
        when(request.getMethod()).thenReturn(method);
        when(request.getPathInfo()).thenReturn(path);
        when(request.getParameter("input_data")).thenReturn(input);
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader("")));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        MDHThreadLocal.setUserId(user);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            new APIServlet().service(request, response);
        } finally {
            MDHThreadLocal.remove();
        }
        return new JSONObject(body.toString());
    }

    @AfterAll
    static void stopReportServer() {
        if (reportServer != null) {
            reportServer.stop(0);
            reportServer = null;
        }
    }

    /** Starts the class's stand-in report server with the accounts (email:password), set licensed by this call; its URL. */
    protected static String startReportServer(String... accounts) throws Exception {
        reportServer = ReportServer.start(0, true, accounts);
        return "http://localhost:" + reportServer.getAddress().getPort();
    }

    /** A connection to the data of the class's report server. */
    protected static Connection reportData() throws Exception {
        return DriverManager.getConnection("jdbc:h2:mem:reportserver-" + reportServer.getAddress().getPort(), "sa", "");
    }

    /** The table of the report server's data that holds the rows of the workspace's table. */
    protected static String reportTable(Connection reportData, String workspace, String table) throws Exception {
        try (ResultSet id = reportData.createStatement().executeQuery("SELECT T.ID FROM DATA_TABLE T JOIN WORKSPACE W ON W.ID = T.WORKSPACE_ID"
                + " WHERE W.NAME = '" + workspace + "' AND T.NAME = '" + table + "'")) {
            id.next();
            return "T" + id.getLong(1);
        }
    }

    /** A regular sync of the current help desk, run here. */
    protected static void sync() throws Exception {
        Method start = DataSyncer.class.getDeclaredMethod("startUploadData", HashMap.class);
        start.setAccessible(true);
        start.invoke(DataSyncer.getInstance(), (Object) null);
    }

    /**
     * Removes what an earlier class left, starts the report server and configures help desk 1's
     * analytics integration with its account (password form) and the workspace.
     */
    protected static void configureAnalytics(String workspace) throws Exception {
        removeAnalytics();
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        form.setZROP(true);
        form.setResetAtKey(true);
        form.setURL(startReportServer("administrator@localhost:secret"));
        form.setRootUserEmailID("administrator@localhost");
        form.setRootUserATKey("secret");
        form.setZrDatabaseName(workspace);
        form.setFromDate(0L);
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            ConfigurationInterface.getInstance().saveConfigDetails(form);
        } finally {
            MDHThreadLocal.remove();
        }
    }

    /** Removes help desk 1's analytics integration (workspace, settings, queue, folder) as the admin page does. */
    protected static void removeAnalytics() throws Exception {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            ConfigurationInterface.getInstance().removeConfigurationDetails(null);
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
