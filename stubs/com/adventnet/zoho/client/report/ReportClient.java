// Stand-in for the report client library's ReportClient: calls the report server (stubs/standin/
// ReportServer) with one form POST per call to the workspace URI (ZOHO_ACTION plus parameters) and
// reads its JSON answer {"response":{"result":{...}}}, or {"response":{"error":{code,message}}},
// which becomes a ServerException.
package com.adventnet.zoho.client.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportClient {
    private final String serverURL;
    private final String authToken;
    private final String accountsURL;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private String accessToken;
    private Proxy proxy = Proxy.NO_PROXY;
    private String proxyAuthorization;

    /** A client that sends the account's authtoken with each call. */
    public ReportClient(String serverURL, String authToken) {
        this(serverURL, authToken, null, null, null, null);
    }

    /** A client that sends an OAuth access token, obtained from accountsURL with the refresh token. */
    public ReportClient(String serverURL, String accountsURL, String clientId, String clientSecret, String refreshToken) {
        this(serverURL, null, accountsURL, clientId, clientSecret, refreshToken);
    }

    private ReportClient(String serverURL, String authToken, String accountsURL, String clientId, String clientSecret, String refreshToken) {
        this.serverURL = serverURL.endsWith("/") ? serverURL.substring(0, serverURL.length() - 1) : serverURL;
        this.authToken = authToken;
        this.accountsURL = accountsURL;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
    }

    /** Sends every later call through this HTTP proxy; userName may be null for a proxy without login. */
    public void setProxy(String host, int port, String userName, String password) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        proxyAuthorization = userName == null || userName.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public String getURI(String email) {
        return serverURL + "/api/" + encode(email);
    }

    public String getURI(String email, String dbName) {
        return getURI(email) + "/" + encode(dbName);
    }

    public String getURI(String email, String dbName, String tableName) {
        return getURI(email, dbName) + "/" + encode(tableName);
    }

    /** Whether the credentials belong to the account of userURI. */
    public boolean isValidate(String userURI) throws ServerException, IOException {
        return call(userURI, "VALIDATEUSER", null, null).getBoolean("valid");
    }

    public long getDatabaseID(String userURI, String dbName) throws ServerException, IOException {
        return call(userURI, "DATABASEID", null, pairs("ZOHO_DATABASE_NAME", dbName)).getLong("dbid");
    }

    /** The name of the account's workspace with that id, null when it has none. */
    public String getDatabaseName(String userURI, long dbId) throws ServerException, IOException {
        return (String) call(userURI, "DATABASENAME", null, pairs("DBID", dbId)).opt("dbname");
    }

    public boolean isDbExist(String userURI, String dbName, Map config) throws ServerException, IOException {
        return call(userURI, "ISDBEXIST", config, pairs("ZOHO_DATABASE_NAME", dbName)).getBoolean("isdbexist");
    }

    /**
     * Copies the workspace of sourceDbURI into the caller's account and returns the new workspace id
     * (a Long). config: ZOHO_COPY_DB_KEY (the source's copy key), ZOHO_DATABASE_NAME,
     * ZOHO_DATABASE_DESC, ZOHO_COPY_WITHDATA.
     */
    public Object copyDatabase(String sourceDbURI, Map config) throws ServerException, IOException {
        return call(sourceDbURI, "COPYDATABASE", config, null).getLong("dbid");
    }

    public String getCopyDBKey(String dbURI, Map config) throws ServerException, IOException {
        return call(dbURI, "GETCOPYDBKEY", config, null).getString("copydbkey");
    }

    public void deleteDatabase(String userURI, String dbName, Map config) throws ServerException, IOException {
        call(userURI, "DELETEDATABASE", config, pairs("ZOHO_DATABASE_NAME", dbName));
    }

    /**
     * The catalog (metadata "ZOHO_CATALOG_INFO") as
     * RESPONSE/ZCATALOG/ZVIEW[@TABLE_NAME, @TABLE_TYPE]/ZCOLUMNS/ZCOLUMN[@COLUMN_NAME, @DATA_TYPE].
     */
    public Document getDatabaseMetaData(String dbURI, String metadata, Map config) throws ServerException, IOException {
        JSONArray views = call(dbURI, "DATABASEMETADATA", config, pairs("ZOHO_METADATA", metadata)).getJSONArray("views");
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        Element catalog = document.createElement("ZCATALOG");
        document.appendChild(document.createElement("RESPONSE")).appendChild(catalog);
        for (int i = 0; i < views.length(); i++) {
            JSONObject view = views.getJSONObject(i);
            Element zview = document.createElement("ZVIEW");
            zview.setAttribute("TABLE_NAME", view.getString("name"));
            zview.setAttribute("TABLE_TYPE", view.getString("type"));
            Element columns = document.createElement("ZCOLUMNS");
            JSONArray viewColumns = view.getJSONArray("columns");
            for (int j = 0; j < viewColumns.length(); j++) {
                Element column = document.createElement("ZCOLUMN");
                column.setAttribute("COLUMN_NAME", viewColumns.getJSONObject(j).getString("name"));
                column.setAttribute("DATA_TYPE", viewColumns.getJSONObject(j).getString("type"));
                columns.appendChild(column);
            }
            catalog.appendChild(zview).appendChild(columns);
        }
        return document;
    }

    public ShareInfo getShareInfo(String dbURI, Map config) throws ServerException, IOException {
        return new ShareInfo(call(dbURI, "GETSHAREINFO", config, null));
    }

    /** The users of the workspace owner's organisation (config ORGID), each an Object[] with the email at [0]. */
    public ArrayList getUsers(String dbURI, Map config) throws ServerException, IOException {
        JSONArray emails = call(dbURI, "GETUSERS", config, null).getJSONArray("users");
        ArrayList<Object[]> users = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            users.add(new Object[] {emails.getString(i)});
        }
        return users;
    }

    public PlanInfo getPlanInfo(String userURI, Map config) throws ServerException, IOException {
        return new PlanInfo(call(userURI, "GETPLANINFO", config, null));
    }

    /** tableDesign: {"TABLENAME":"name","COLUMNS":[{"COLUMNNAME":"alias","DATATYPE":"PLAIN"},...]}. */
    public void createTable(String dbURI, String tableDesign, Map config) throws ServerException, IOException {
        call(dbURI, "CREATETABLE", config, pairs("ZOHO_TABLE_DESIGN", tableDesign));
    }

    public void addColumn(String tableURI, String columnName, String dataType, Map config) throws ServerException, IOException {
        call(tableURI, "ADDCOLUMN", config, pairs("ZOHO_COLUMNNAME", columnName, "ZOHO_DATATYPE", dataType));
    }

    public void deleteColumn(String tableURI, String columnName, Map config) throws ServerException, IOException {
        call(tableURI, "DELETECOLUMN", config, pairs("ZOHO_COLUMNNAME", columnName));
    }

    /** Drops the table viewName of the workspace. */
    public void deleteView(String dbURI, String viewName, Map config) throws ServerException, IOException {
        call(dbURI, "DELETEVIEW", config, pairs("ZOHO_VIEW", viewName));
    }

    /** Sets the columns to the values (column name to value) in the rows that match criteria (SQL, e.g. "A" in (1, 2)). */
    public void updateData(String tableURI, Map columnValues, String criteria, Map config) throws ServerException, IOException {
        call(tableURI, "UPDATE", config, pairs("ZOHO_VALUES", new JSONObject(columnValues).toString(), "ZOHO_CRITERIA", criteria));
    }

    /** Deletes the rows that match criteria (all rows when it is null). */
    public void deleteData(String tableURI, String criteria, Map config) throws ServerException, IOException {
        call(tableURI, "DELETE", config, pairs("ZOHO_CRITERIA", criteria));
    }

    /**
     * Imports the CSV file (its ZOHO_SKIPTOP top lines, then the header of column names) in batches
     * of linesPerBatch data lines, each sent with the top lines and the header, waiting sleepMs
     * between batches. With TRUNCATEADD only the first batch replaces the rows; later ones append.
     */
    public void importDataInBatches(String tableURI, String importType, File csv, Map params, int linesPerBatch, long sleepMs)
            throws ServerException, IOException, InterruptedException {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        Object skipTop = params == null ? null : params.get("ZOHO_SKIPTOP");
        int head = Math.min(lines.size(), (skipTop == null || skipTop.toString().isEmpty() ? 0 : Integer.parseInt(skipTop.toString())) + 1);
        String top = String.join("\n", lines.subList(0, head)) + "\n";
        String type = importType;
        int start = head;
        do {
            int end = Math.min(lines.size(), start + linesPerBatch);
            call(tableURI, "IMPORT", params, pairs("ZOHO_IMPORT_TYPE", type, "ZOHO_FILE", top + String.join("\n", lines.subList(start, end))));
            if ("TRUNCATEADD".equals(type)) {
                type = "APPEND";
            }
            start = end;
            if (start < lines.size()) {
                Thread.sleep(sleepMs);
            }
        } while (start < lines.size());
    }

    private JSONObject call(String uri, String action, Map config, Map<String, Object> values) throws ServerException, IOException {
        StringBuilder form = new StringBuilder("ZOHO_ACTION=" + action + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0");
        if (authToken != null) {
            form.append("&authtoken=").append(encode(authToken));
        }
        for (Map<?, ?> map : new Map<?, ?>[] {config, values}) {
            if (map != null) {
                map.forEach((name, value) -> {
                    if (value != null) {
                        form.append('&').append(encode(name.toString())).append('=').append(encode(value.toString()));
                    }
                });
            }
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(uri).toURL().openConnection(proxy);
        if (authToken == null) {
            connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken());
        }
        JSONObject response = post(connection, form.toString()).getJSONObject("response");
        if (response.has("error")) {
            JSONObject error = response.getJSONObject("error");
            throw new ServerException(error.getInt("code"), error.getString("message"));
        }
        return response.getJSONObject("result");
    }

    /** Gets an access token with the refresh token grant, once per client. */
    private String accessToken() throws ServerException, IOException {
        if (accessToken == null) {
            String form = "grant_type=refresh_token&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
                    + "&refresh_token=" + encode(refreshToken);
            JSONObject answer = post((HttpURLConnection) URI.create(accountsURL + "/oauth/v2/token").toURL().openConnection(proxy), form);
            if (!answer.has("access_token")) {
                throw new ServerException(7103, "No access token: " + answer.optString("error"));
            }
            accessToken = answer.getString("access_token");
        }
        return accessToken;
    }

    private JSONObject post(HttpURLConnection connection, String form) throws ServerException, IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (proxyAuthorization != null) {
            connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String body;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ServerException(status, "Unexpected answer from " + connection.getURL() + ": " + body);
        }
    }

    /** Names and values in turn; a null value is left out of the call. */
    private static Map<String, Object> pairs(Object... namesAndValues) {
        Map<String, Object> pairs = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return pairs;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
