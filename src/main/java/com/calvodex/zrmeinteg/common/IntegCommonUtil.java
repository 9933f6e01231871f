package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers of the analytics integration: HTTP requests to the report server (HTTPS also trusts the
 * certificates of the "aplusInteg" trust store), installing the server's certificate there, the
 * integration's XML files, times, and the notification mail to the integration's admin.
 */
public class IntegCommonUtil {
    private static final String TRUST_STORE_MODULE = "aplusInteg";
    private static IntegCommonUtil integCommonUtil = null;

    private IntegCommonUtil() {
    }

    public static synchronized IntegCommonUtil getInstance() {
        if (integCommonUtil == null) {
            integCommonUtil = new IntegCommonUtil();
        }
        return integCommonUtil;
    }

    /** The scheme and host of a URL: "http://localhost" for "http://localhost:8093/api". */
    public String getHostNameFromURL(String url) throws Exception {
        URI uri = new URI(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /** The port of a URL, or 443 (https) or 80 when it names none. */
    public int getPortFromURL(String url) throws Exception {
        URI uri = new URI(url);
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * GETs host + ":" + port + pathAndQuery and reads the body as properties. Null when the server
     * answers other than 200; a failed connection or TLS handshake is thrown.
     */
    public Properties requestFromServer(String host, int port, String pathAndQuery) throws Exception {
        HttpURLConnection conn = openConnection(host + ":" + port + pathAndQuery);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ZRLogger.log(Level.INFO, "The report server answered " + conn.getResponseCode() + " to " + pathAndQuery.split("\\?")[0]);
                return null;
            }
            Properties props = new Properties();
            try (InputStream in = conn.getInputStream()) {
                props.load(in);
            }
            return props;
        } finally {
            conn.disconnect();
        }
    }

    /** GETs host + ":" + port + path and parses the body as XML; null on any failure. */
    public Document requestFromServerAsDocument(String host, int port, String path) {
        try {
            HttpURLConnection conn = openConnection(host + ":" + port + path);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ZRLogger.log(Level.INFO, "The report server answered " + conn.getResponseCode() + " to " + path.split("\\?")[0]);
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Request to the report server failed", e);
            return null;
        }
    }

    /** The same as requestFromServerAsDocument. */
    public Document getXMLResposneForURL(String host, int port, String path) {
        return requestFromServerAsDocument(host, port, path);
    }

    /**
     * Sends the request that the map describes: "requestType" (GET or POST, without a body), "url"
     * (the full URL) and optional "headers" (a JSONObject of header values). Returns the body as a
     * String; an answer of 400 or more is thrown.
     */
    public Object getResponseObject(HashMap config) throws Exception {
        String url = (String) config.get("url");
        HttpURLConnection conn = openConnection(url);
        try {
            conn.setRequestMethod((String) config.get("requestType"));
            JSONObject headers = (JSONObject) config.get("headers");
            if (headers != null) {
                for (String name : headers.keySet()) {
                    conn.setRequestProperty(name, headers.getString(name));
                }
            }
            if ("POST".equalsIgnoreCase((String) config.get("requestType"))) {
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }
            if (conn.getResponseCode() >= 400) {
                throw new IOException("The server answered " + conn.getResponseCode() + " to " + url.split("\\?")[0]);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** A connection to the URL; an HTTPS one also trusts the certificates of the "aplusInteg" trust store. */
    public HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLSocketFactory(TRUST_STORE_MODULE));
        }
        return conn;
    }

    /**
     * Fetches the certificate that the server of the URL presents and adds the top one of its chain
     * to the "aplusInteg" trust store. The request (null when there is none) gives the address and
     * browser of the admin for the trust store's audit.
     */
    public void createSSLCertificate(HttpServletRequest request, String url) throws Exception {
        X509Certificate[][] chain = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                chain[0] = certificates;
            }

            public void checkClientTrusted(X509Certificate[] certificates, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {recorder}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(new URI(url).getHost(), getPortFromURL(url))) {
            socket.startHandshake();
        }
        if (chain[0] == null || chain[0].length == 0) {
            throw new SSLHandshakeException("The server at " + url + " presented no certificate");
        }
        JSONObject audit = new JSONObject();
        if (request != null) {
            audit.put("ip_address", request.getRemoteAddr());
            audit.put("user_agent", request.getHeader("USER-AGENT"));
        }
        audit.put("user_id", ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getUserId());
        PKIXPathUtil.getInstance().addCertificate(TRUST_STORE_MODULE, chain[0][chain[0].length - 1], audit);
        ZRLogger.log(Level.INFO, "The certificate of " + getHostNameFromURL(url) + " has been added to the trust store");
    }

    /** The text shown when the TLS handshake with the analytics server failed. */
    public String contructSSLMessage(HttpServletRequest request) throws Exception {
        return ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRequestSDBundle(request, "sdp.admin.zreports.ssl.handshake.failed");
    }

    /** Parses the XML file; a malformed file throws SAXParseException. */
    public Document getAsXMLDoc(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    /** Writes the document to the file (UTF-8), replacing it. */
    public void WriteIntoXMLFile(Document doc, String path) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
    }

    /** The time zone of the integration's times: the server's. */
    public TimeZone getZRTimeStamp() {
        return TimeZone.getDefault();
    }

    /** Now, in epoch milliseconds. */
    public String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The epoch milliseconds in the SimpleDateFormat pattern. */
    public String getLongDateToString(long millis, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(getZRTimeStamp());
        return dateFormat.format(new Date(millis));
    }

    /** Moves the file into the folder (made when missing), replacing a file of the same name. */
    public void moveConfigFiles(String filePath, String destDir) throws Exception {
        File source = new File(filePath);
        File dir = new File(destDir);
        dir.mkdirs();
        Files.move(source.toPath(), new File(dir, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Mails the (HTML) message to the integration's admin, the configured account's email address.
     * A mail that cannot be sent is logged (the mail sender records why) and does not fail the sync.
     */
    public void sendZRMailNotification(String subject, String message) throws Exception {
        String emailId = (String) ConfigurationInterface.getInstance().getConfiguredValues().get("EmailID");
        if (emailId == null) {
            ZRLogger.log(Level.INFO, "No integration account is configured, so the notification is not mailed: " + subject);
            return;
        }
        try {
            ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().sendMailNotification(emailId, subject, message, true);
        } catch (ServiceDeskException e) {
            ZRLogger.log(Level.INFO, "The notification could not be mailed: " + subject, e);
        }
    }

    /**
     * Makes the reference copies of a help desk's freshly copied working folder:
     * reference/database_sql_queries.xml, from which a broken query file is restored, and
     * reference/ZRMEModulesCopy.xml, the modules already modelled in the workspace: none yet.
     */
    public void copyingAdvancedAnalyticsConfigFiles() throws Exception {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        String zreportsDir = zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS;
        FileUtils.copyFile(new File(zrHandler.getESMDir(zreportsDir, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)),
                new File(zrHandler.getESMDir(zreportsDir, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH)));
        FileUtils.copyFile(new File(zrHandler.getESMDir(zreportsDir, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)),
                new File(zrHandler.getESMDir(zreportsDir, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)));
        removingEntriesInZRMEModules_Copyfile();
    }

    /** Empties the help desk's reference/ZRMEModulesCopy.xml down to its root element, if it exists. */
    public void removingEntriesInZRMEModules_Copyfile() throws Exception {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        String copyPath = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);
        if (!new File(copyPath).exists()) {
            return;
        }
        Document doc = getAsXMLDoc(copyPath);
        Element root = doc.getDocumentElement();
        while (root.hasChildNodes()) {
            root.removeChild(root.getFirstChild());
        }
        WriteIntoXMLFile(doc, copyPath);
    }
}
