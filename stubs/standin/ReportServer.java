// Stand-in for the on-premises report server, on this machine: keeps accounts, their API tokens, the
// organisation's SAML and cross-domain settings, and workspaces with tables, columns and rows in an
// in-memory H2 database. It answers the report client library's calls (one POST per call to
// /api/<email>[/<workspace>[/<table>]] with ZOHO_ACTION; see stubs/com/adventnet/zoho/client/report)
// and the token, utility and admin endpoints the integration calls directly. The accounts of the
// command line form one organisation whose admin is the first; template@localhost (no password)
// owns the empty workspace "ServiceDesk Template" with the copy key -Dtemplate.copykey (default
// template-copy-key). With -Daccounts.url it also takes the OAuth access tokens that the
// authorization server there vouches for (standin.AuthorizationServer's introspection endpoint).
// It answers the service desk's add-on licence query unlicensed; only a test's own call to
// start(port, true, ...) in-process starts one that answers licensed.
// Run: java -cp target/classes:<h2 jar>:<org.json jar> standin.ReportServer <port> <email:password>...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class ReportServer {
    /** The version the utility endpoint reports. */
    public static final String VERSION = "5100";
    /** Rows allowed by the free plan every account has. */
    public static final long ROWS_ALLOWED = 10000;
    /** The format of dates in imported files; criteria compare dates as 'yyyy-MM-dd HH:mm:ss'. */
    public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private final Connection db;
    private final boolean licensed;

    /**
     * An error answered to the caller: 7103 invalid credentials, 7301 no permission, 7102 no such
     * workspace, 8016 no such table, 8001 invalid input (or any SQL error), 8002 unknown action.
     */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ReportServer(Connection db, boolean licensed) {
        this.db = db;
        this.licensed = licensed;
    }

    public static HttpServer start(int port, String... accounts) throws IOException, SQLException {
        return start(port, false, accounts);
    }

    /** As start, answering the licence query licensed when asked; its data is in jdbc:h2:mem:reportserver-<port>. */
    public static HttpServer start(int port, boolean licensed, String... accounts) throws IOException, SQLException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String url = "jdbc:h2:mem:reportserver-" + server.getAddress().getPort() + ";DB_CLOSE_DELAY=-1";
        ReportServer state = new ReportServer(DriverManager.getConnection(url, "sa", ""), licensed);
        state.init(accounts);
        server.createContext("/", state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    private void init(String[] accounts) throws SQLException {
        db.setAutoCommit(false);
        try (Statement s = db.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE ORG(ID BIGINT AUTO_INCREMENT PRIMARY KEY, SAML_NAME VARCHAR, LOGIN_URL VARCHAR, LOGOUT_URL VARCHAR, CROSS_DOMAIN BOOLEAN)");
            s.execute("CREATE TABLE ACCOUNT(EMAIL VARCHAR PRIMARY KEY, PASSWORD VARCHAR, ORG_ID BIGINT REFERENCES ORG, ADMIN BOOLEAN)");
            s.execute("CREATE TABLE TOKEN(TOKEN VARCHAR PRIMARY KEY, EMAIL VARCHAR REFERENCES ACCOUNT)");
            s.execute("CREATE TABLE WORKSPACE(ID BIGINT AUTO_INCREMENT PRIMARY KEY, OWNER VARCHAR REFERENCES ACCOUNT, NAME VARCHAR NOT NULL, DESCRIPTION VARCHAR, COPY_KEY VARCHAR, UNIQUE(OWNER, NAME))");
            s.execute("CREATE TABLE DATA_TABLE(ID BIGINT AUTO_INCREMENT PRIMARY KEY, WORKSPACE_ID BIGINT REFERENCES WORKSPACE ON DELETE CASCADE, NAME VARCHAR, UNIQUE(WORKSPACE_ID, NAME))");
            s.execute("CREATE TABLE DATA_COLUMN(ID BIGINT AUTO_INCREMENT PRIMARY KEY, TABLE_ID BIGINT REFERENCES DATA_TABLE ON DELETE CASCADE, NAME VARCHAR, TYPE VARCHAR)");
        }
        long org = insert("INSERT INTO ORG(CROSS_DOMAIN) VALUES(FALSE)");
        for (int i = 0; i < accounts.length; i++) {
            String[] account = accounts[i].split(":", 2);
            update("INSERT INTO ACCOUNT VALUES(?, ?, ?, ?)", account[0].toLowerCase(), account[1], org, i == 0);
        }
        update("INSERT INTO ACCOUNT VALUES('template@localhost', NULL, NULL, FALSE)");
        update("INSERT INTO WORKSPACE(OWNER, NAME, DESCRIPTION, COPY_KEY) VALUES('template@localhost', 'ServiceDesk Template', 'Template of the service desk workspace', ?)",
                System.getProperty("template.copykey", "template-copy-key"));
        db.commit();
    }

    /** Answers /api/... in JSON (or XML with ZOHO_OUTPUT_FORMAT=XML) as {"response":{uri, action, result or error}}, the rest as properties. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        boolean api = path.startsWith("/api/");
        String action = api ? p.getOrDefault("ZOHO_ACTION", "").toUpperCase() : p.getOrDefault("ZROP_ACTION", "");
        JSONObject response = new JSONObject().put("uri", path).put("action", action);
        int status = 200;
        try {
            response.put("result", api ? api(path, action, p, exchange.getRequestHeaders().getFirst("Authorization"))
                    : plain(path, action, p, "http://" + exchange.getRequestHeaders().getFirst("Host")));
            db.commit();
        } catch (Failure | SQLException | RuntimeException e) {
            rollback();
            Failure failure = e instanceof Failure ? (Failure) e : new Failure(8001, "Invalid input: " + e.getMessage());
            response.put("error", new JSONObject().put("code", failure.code).put("message", failure.getMessage()));
            status = failure.code == 404 ? 404 : 400;
        }
        boolean xml = "XML".equalsIgnoreCase(p.get("ZOHO_OUTPUT_FORMAT"));
        JSONObject answer = response.has("result") ? response.getJSONObject("result")
                : new JSONObject().put("CAUSE", response.getJSONObject("error").get("message"));
        String body = !api ? answer.keySet().stream().map(name -> name + "=" + answer.get(name) + "\n").collect(Collectors.joining())
                : xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML.toString(response, "response") : new JSONObject().put("response", response).toString();
        System.out.println(exchange.getRequestMethod() + " " + path + " " + action + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (!api ? "text/plain" : xml ? "text/xml" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The utility and token endpoints. */
    private JSONObject plain(String path, String action, Map<String, String> p, String baseURL) throws Failure, SQLException {
        JSONObject answer = new JSONObject();
        if (path.equals("/ZROPUtility") && action.equals("getIAMURL")) {
            return answer.put("message", baseURL + "/iam").put("sdp_license_status", licensed);
        } else if (path.equals("/ZROPUtility") && action.equals("getAPLUSVersion")) {
            return answer.put("aplusVersion", VERSION);
        } else if (path.equals("/iam/apiauthtoken/nb/create")) {
            String email = p.getOrDefault("EMAIL_ID", "").toLowerCase();
            String token = UUID.randomUUID().toString().replace("-", "");
            if (one("SELECT EMAIL FROM ACCOUNT WHERE EMAIL = ? AND PASSWORD = ?", email, p.get("PASSWORD")) == null) {
                return answer.put("RESULT", "FALSE").put("CAUSE", "INVALID_CREDENTIALS");
            }
            update("INSERT INTO TOKEN VALUES(?, ?)", token, email);
            return answer.put("RESULT", "TRUE").put("AUTHTOKEN", token);
        } else if (path.equals("/iam/apiauthtoken/delete")) {
            boolean deleted = update("DELETE FROM TOKEN WHERE TOKEN = ?", p.get("AUTHTOKEN")) > 0;
            return deleted ? answer.put("RESULT", "TRUE") : answer.put("RESULT", "FALSE").put("CAUSE", "INVALID_AUTHTOKEN");
        }
        throw new Failure(404, "Not found: " + path);
    }

    /** A call to /api/admin or /api/<email>[/<workspace>[/<table>]] by the holder of the token (authtoken, or the Authorization header). */
    private JSONObject api(String path, String action, Map<String, String> p, String authorization) throws Failure, SQLException {
        String token = p.containsKey("authtoken") || authorization == null ? p.get("authtoken") : authorization.substring(authorization.lastIndexOf(' ') + 1);
        String caller = (String) one("SELECT EMAIL FROM TOKEN WHERE TOKEN = ?", token);
        if (caller == null && token != null && System.getProperty("accounts.url") != null) {
            caller = introspect(token);
        }
        if (caller == null) {
            throw new Failure(7103, "Invalid authtoken");
        }
        String[] uri = path.substring("/api/".length()).split("/");
        for (int i = 0; i < uri.length; i++) {
            uri[i] = URLDecoder.decode(uri[i], StandardCharsets.UTF_8);
        }
        if (uri.length == 1 && uri[0].equals("admin")) {
            return admin(action, caller, p);
        }
        String email = uri[0].toLowerCase();
        if (!caller.equals(email) && !action.equals("VALIDATEUSER") && !action.equals("COPYDATABASE")) {
            throw new Failure(7301, "No permission for " + email);
        }
        long workspace = uri.length > 1 ? workspace(email, uri[1]) : 0;
        long table = uri.length > 2 ? table(workspace, uri[2]) : 0;
        String dbName = p.get("ZOHO_DATABASE_NAME");
        JSONObject result = new JSONObject();
        switch (action) {
            case "VALIDATEUSER":
                return result.put("valid", caller.equals(email));
            case "DATABASEID":
                return result.put("dbid", workspace(email, dbName));
            case "DATABASENAME":
                return result.put("dbname", one("SELECT NAME FROM WORKSPACE WHERE OWNER = ? AND ID = ?", email, Long.parseLong(p.get("DBID"))));
            case "ISDBEXIST":
                return result.put("isdbexist", one("SELECT ID FROM WORKSPACE WHERE OWNER = ? AND NAME = ?", email, dbName) != null);
            case "DELETEDATABASE":
                // Deleting a workspace that is not there is done already (the caller removes an old
                // setup's workspace whether or not it is left).
                Object deleted = one("SELECT ID FROM WORKSPACE WHERE OWNER = ? AND NAME = ?", email, dbName);
                for (Object[] dataTable : query("SELECT ID FROM DATA_TABLE WHERE WORKSPACE_ID = ?", deleted)) {
                    update("DROP TABLE " + dataTable(dataTable[0]));
                }
                return result.put("deleted", update("DELETE FROM WORKSPACE WHERE ID = ?", deleted));
            case "GETPLANINFO":
                // The plan is always Free with fixed dates and a fixed row allowance, whatever the
                // account. ROWS_ALLOWED is only reported: IMPORT and COPYDATABASE add rows past it
                // without refusal, where the real server enforces its plan's row limit.
                long rowsUsed = 0;
                for (Object[] dataTable : query("SELECT T.ID FROM DATA_TABLE T JOIN WORKSPACE W ON W.ID = T.WORKSPACE_ID WHERE W.OWNER = ?", email)) {
                    rowsUsed += (Long) one("SELECT COUNT(*) FROM " + dataTable(dataTable[0]));
                }
                return result.put("plan", "Free").put("billingDate", "-1").put("trialStatus", false).put("trialEndDate", "-1")
                        .put("rowsAllowed", ROWS_ALLOWED).put("rowsUsed", rowsUsed);
            case "COPYDATABASE":
                return result.put("dbid", copy(workspace, caller, p));
            case "GETCOPYDBKEY":
                return result.put("copydbkey", one("SELECT COPY_KEY FROM WORKSPACE WHERE ID = ?", workspace));
            case "DATABASEMETADATA":
                JSONArray views = new JSONArray();
                for (Object[] dataTable : query("SELECT ID, NAME FROM DATA_TABLE WHERE WORKSPACE_ID = ? ORDER BY ID", workspace)) {
                    JSONArray columns = new JSONArray();
                    columns((Long) dataTable[0]).forEach((name, type) -> columns.put(new JSONObject().put("name", name).put("type", type)));
                    views.put(new JSONObject().put("name", dataTable[1]).put("type", "TABLE").put("columns", columns));
                }
                return result.put("views", views);
            case "GETSHAREINFO":
                return result.put("owners", new JSONArray().put(email)).put("sharedUsers", new JSONArray());
            case "GETUSERS":
                JSONArray users = new JSONArray();
                query("SELECT EMAIL FROM ACCOUNT WHERE ORG_ID = ? ORDER BY EMAIL", one("SELECT ORG_ID FROM ACCOUNT WHERE EMAIL = ?", email)).forEach(user -> users.put(user[0]));
                return result.put("users", users);
            case "CREATETABLE":
                JSONObject design = new JSONObject(p.get("ZOHO_TABLE_DESIGN"));
                Map<String, String> columns = new LinkedHashMap<>();
                design.getJSONArray("COLUMNS").forEach(column -> columns.put(((JSONObject) column).getString("COLUMNNAME"), ((JSONObject) column).getString("DATATYPE")));
                return result.put("tableid", createTable(workspace, design.getString("TABLENAME"), columns));
            case "DELETEVIEW":
                long dropped = table(workspace, p.get("ZOHO_VIEW"));
                update("DROP TABLE " + dataTable(dropped));
                return result.put("deleted", update("DELETE FROM DATA_TABLE WHERE ID = ?", dropped));
            case "ADDCOLUMN":
                addColumn(table, p.get("ZOHO_COLUMNNAME"), p.get("ZOHO_DATATYPE"));
                return result.put("added", 1);
            case "DELETECOLUMN":
                update("ALTER TABLE " + dataTable(table) + " DROP COLUMN " + quote(p.get("ZOHO_COLUMNNAME")));
                return result.put("deleted", update("DELETE FROM DATA_COLUMN WHERE TABLE_ID = ? AND NAME = ?", table, p.get("ZOHO_COLUMNNAME")));
            case "IMPORT":
                return result.put("importedRows", importRows(table, p));
            case "UPDATE":
                JSONObject values = new JSONObject(p.get("ZOHO_VALUES"));
                List<String> names = new ArrayList<>(values.keySet());
                Map<String, String> types = columns(table);
                String set = names.stream().map(name -> quote(name) + " = ?").collect(Collectors.joining(", "));
                Object[] args = names.stream().map(name -> value(values.get(name).toString(), types.get(name))).toArray();
                return result.put("updatedRows", update("UPDATE " + dataTable(table) + " SET " + set + where(p.get("ZOHO_CRITERIA")), args));
            case "DELETE":
                return result.put("deletedRows", update("DELETE FROM " + dataTable(table) + where(p.get("ZOHO_CRITERIA"))));
            default:
                throw new Failure(8002, "Unknown ZOHO_ACTION " + action);
        }
    }

    /**
     * The account whose OAuth access token it is, asked of the authorization server that
     * -Daccounts.url names (its RFC 7662 introspection endpoint); null when the token is not active.
     */
    private static String introspect(String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(System.getProperty("accounts.url") + "/oauth/v2/introspect").toURL().openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return answer.optBoolean("active") ? answer.getString("sub").toLowerCase() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The organisation's settings, changed by its admin. */
    private JSONObject admin(String action, String caller, Map<String, String> p) throws Failure, SQLException {
        if (!Boolean.TRUE.equals(one("SELECT ADMIN FROM ACCOUNT WHERE EMAIL = ?", caller))) {
            throw new Failure(7301, caller + " is not the organisation's admin");
        }
        Object org = one("SELECT ORG_ID FROM ACCOUNT WHERE EMAIL = ?", caller);
        JSONObject result = new JSONObject();
        switch (action) {
            case "ADDSAMLCONFIG":
                // The SAML settings are only stored. No login here goes through them, unlike the
                // real server, which signs the organisation's users in with the configured
                // identity provider.
                update("UPDATE ORG SET SAML_NAME = ?, LOGIN_URL = ?, LOGOUT_URL = ? WHERE ID = ?", p.get("CONFIG_NAME"), p.get("LOGIN_URL"), p.get("LOGOUT_URL"), org);
                return result.put("orgId", org);
            case "REMOVESAMLCONFIG":
                update("UPDATE ORG SET SAML_NAME = NULL, LOGIN_URL = NULL, LOGOUT_URL = NULL WHERE ID = ?", org);
                return result.put("message", "SAML configuration removed successfully");
            case "ENABLEEMBEDFORCROSSDOMAIN":
                boolean enable = Boolean.parseBoolean(p.get("ENABLEORDISABLE"));
                update("UPDATE ORG SET CROSS_DOMAIN = ? WHERE ID = ?", enable, org);
                return result.put("message", "Embedding for cross domain " + (enable ? "enabled" : "disabled") + " successfully");
            case "LOGOUTUSER":
                String user = p.getOrDefault("USER_EMAIL", "").toLowerCase();
                if (one("SELECT EMAIL FROM ACCOUNT WHERE EMAIL = ? AND ORG_ID = ?", user, org) == null) {
                    throw new Failure(8001, user + " is not a user of the organisation");
                }
                return result.put("message", user + " logged out successfully");
            default:
                throw new Failure(8002, "Unknown ZOHO_ACTION " + action);
        }
    }

    /** Copies the workspace into the caller's account when ZOHO_COPY_DB_KEY is its copy key; ZOHO_COPY_WITHDATA copies the rows. */
    private long copy(long source, String caller, Map<String, String> p) throws Failure, SQLException {
        if (!String.valueOf(p.get("ZOHO_COPY_DB_KEY")).equals(one("SELECT COPY_KEY FROM WORKSPACE WHERE ID = ?", source))) {
            throw new Failure(7301, "Invalid ZOHO_COPY_DB_KEY");
        }
        long copy = insert("INSERT INTO WORKSPACE(OWNER, NAME, DESCRIPTION, COPY_KEY) VALUES(?, ?, ?, ?)", caller, p.get("ZOHO_DATABASE_NAME"),
                p.get("ZOHO_DATABASE_DESC"), UUID.randomUUID().toString().replace("-", ""));
        for (Object[] dataTable : query("SELECT ID, NAME FROM DATA_TABLE WHERE WORKSPACE_ID = ? ORDER BY ID", source)) {
            long copied = createTable(copy, (String) dataTable[1], columns((Long) dataTable[0]));
            if (Boolean.parseBoolean(p.get("ZOHO_COPY_WITHDATA"))) {
                update("INSERT INTO " + dataTable(copied) + " SELECT * FROM " + dataTable(dataTable[0]));
            }
        }
        return copy;
    }

    private long createTable(long workspace, String name, Map<String, String> columns) throws SQLException {
        long table = insert("INSERT INTO DATA_TABLE(WORKSPACE_ID, NAME) VALUES(?, ?)", workspace, name);
        update("CREATE TABLE " + dataTable(table) + "()");
        for (Map.Entry<String, String> column : columns.entrySet()) {
            addColumn(table, column.getKey(), column.getValue());
        }
        return table;
    }

    private void addColumn(long table, String name, String type) throws SQLException {
        update("ALTER TABLE " + dataTable(table) + " ADD COLUMN " + quote(name) + " " + sqlType(type));
        update("INSERT INTO DATA_COLUMN(TABLE_ID, NAME, TYPE) VALUES(?, ?, ?)", table, name, type);
    }

    /**
     * Imports the CSV text ZOHO_FILE: ZOHO_SKIPTOP records skipped, then the header of column names,
     * then rows. ZOHO_IMPORT_TYPE TRUNCATEADD replaces the rows, APPEND adds them, UPDATEADD updates
     * the rows whose ZOHO_MATCHING_COLUMNS (comma-separated) have the same values and adds the others.
     */
    private int importRows(long table, Map<String, String> p) throws Failure, SQLException {
        String importType = String.valueOf(p.get("ZOHO_IMPORT_TYPE")).toUpperCase();
        if (!List.of("TRUNCATEADD", "APPEND", "UPDATEADD").contains(importType)) {
            throw new Failure(8001, "ZOHO_IMPORT_TYPE must be TRUNCATEADD, APPEND or UPDATEADD");
        }
        List<List<String>> records = csv(p.getOrDefault("ZOHO_FILE", ""));
        String skipTop = p.get("ZOHO_SKIPTOP");
        int headerLine = skipTop == null || skipTop.isEmpty() ? 0 : Integer.parseInt(skipTop);
        if (records.size() <= headerLine) {
            throw new Failure(8001, "The file has no header line");
        }
        List<String> header = records.get(headerLine);
        List<String> matching = new ArrayList<>();
        for (String name : importType.equals("UPDATEADD") ? p.getOrDefault("ZOHO_MATCHING_COLUMNS", "").split(",") : new String[0]) {
            if (!header.contains(name.trim())) {
                throw new Failure(8001, "ZOHO_MATCHING_COLUMNS must name columns of the file: " + name);
            }
            matching.add(name.trim());
        }
        String insert = "INSERT INTO " + dataTable(table) + " (" + header.stream().map(ReportServer::quote).collect(Collectors.joining(", "))
                + ") VALUES (" + "?, ".repeat(header.size() - 1) + "?)";
        String updateByMatch = "UPDATE " + dataTable(table) + " SET " + header.stream().map(name -> quote(name) + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + matching.stream().map(name -> quote(name) + " = ?").collect(Collectors.joining(" AND "));
        if (importType.equals("TRUNCATEADD")) {
            update("DELETE FROM " + dataTable(table));
        }
        Map<String, String> types = columns(table);
        List<List<String>> rows = records.subList(headerLine + 1, records.size());
        for (List<String> row : rows) {
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < header.size(); i++) {
                args.add(value(i < row.size() ? row.get(i) : "", types.get(header.get(i))));
            }
            List<Object> matchArgs = new ArrayList<>(args);
            matching.forEach(name -> matchArgs.add(args.get(header.indexOf(name))));
            if (matching.isEmpty() || update(updateByMatch, matchArgs.toArray()) == 0) {
                update(insert, args.toArray());
            }
        }
        return rows.size();
    }

    /** Splits CSV text (comma, double quotes doubled inside quotes) into records; blank lines are skipped. */
    private static List<List<String>> csv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                value.append(text.charAt(i++));
            } else if (c == '"') {
                quoted = !quoted;
            } else if (quoted || (c != ',' && c != '\n' && c != '\r')) {
                value.append(c);
            } else {
                record.add(value.toString());
                value.setLength(0);
                if (c != ',') {
                    if (record.size() > 1 || !record.get(0).isEmpty()) {
                        records.add(record);
                    }
                    record = new ArrayList<>();
                }
            }
        }
        return records;
    }

    /**
     * A value as stored: null for an empty text, a DATE column's dd/MM/yyyy HH:mm:ss text as a
     * timestamp, a BOOLEAN column's true/false as Yes/No (as the report shows them).
     */
    private static Object value(String text, String type) {
        if (text.isEmpty()) {
            return null;
        } else if ("BOOLEAN".equalsIgnoreCase(type) && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(text) ? "Yes" : "No";
        } else if (sqlType(type).equals("TIMESTAMP")) {
            try {
                return new Timestamp(new SimpleDateFormat(DATE_FORMAT).parse(text).getTime());
            } catch (ParseException e) {
                return text;
            }
        }
        return text;
    }

    /** The column type that holds values of the report data type; other types (PLAIN, BOOLEAN ...) are text. */
    private static String sqlType(String type) {
        switch (String.valueOf(type).toUpperCase()) {
            case "NUMBER": case "POSITIVE_NUMBER": case "AUTO_NUMBER":
                return "BIGINT";
            case "DECIMAL_NUMBER": case "CURRENCY": case "PERCENT":
                return "DECFLOAT";
            case "DATE":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private long workspace(String owner, String name) throws Failure, SQLException {
        return id(7102, "No workspace " + name, "SELECT ID FROM WORKSPACE WHERE OWNER = ? AND NAME = ?", owner, name);
    }

    private long table(long workspace, String name) throws Failure, SQLException {
        return id(8016, "No table " + name, "SELECT ID FROM DATA_TABLE WHERE WORKSPACE_ID = ? AND NAME = ?", workspace, name);
    }

    private long id(int code, String missing, String sql, Object... args) throws Failure, SQLException {
        Object id = one(sql, args);
        if (id == null) {
            throw new Failure(code, missing);
        }
        return (Long) id;
    }

    /** The table's columns in order, name to report data type. */
    private Map<String, String> columns(long table) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        query("SELECT NAME, TYPE FROM DATA_COLUMN WHERE TABLE_ID = ? ORDER BY ID", table).forEach(column -> columns.put((String) column[0], (String) column[1]));
        return columns;
    }

    /** The H2 table that holds a table's rows, with its columns named as the table's. */
    private static String dataTable(Object id) {
        return quote("T" + id);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The caller's criteria, SQL over the table's quoted column names, as the WHERE clause. */
    private static String where(String criteria) {
        return criteria == null || criteria.isBlank() ? "" : " WHERE " + criteria;
    }

    private static void parse(String form, Map<String, String> into) {
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private List<Object[]> query(String sql, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, args); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Object one(String sql, Object... args) throws SQLException {
        List<Object[]> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        }
    }

    /** Runs the INSERT and answers the id of the new row. */
    private void rollback() {
        try {
            db.rollback();
        } catch (SQLException e) {
            System.out.println("Rollback failed: " + e);
        }
    }

    private long insert(String sql, Object... args) throws SQLException {
        return (Long) one("SELECT ID FROM FINAL TABLE(" + sql + ")", args);
    }
}
