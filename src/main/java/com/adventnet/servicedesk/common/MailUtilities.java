package com.adventnet.servicedesk.common;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** The mail servers of the help desks (MailServer rows) and what sending mail needs of them. */
public class MailUtilities {
    private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
    private static final MailUtilities INSTANCE = new MailUtilities();
    /** Set while the thread works on the mail servers of the ESM directory (the default help desk's) rather than its help desk's. */
    private static final ThreadLocal<Boolean> ESM_OPERATION = new ThreadLocal<>();

    private MailUtilities() {
    }

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    public static boolean isNullOrEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static void setEsmMailOperation() {
        ESM_OPERATION.set(Boolean.TRUE);
    }

    public static void resetEsmMailOperation() {
        ESM_OPERATION.remove();
    }

    /** The servers of the current help desk (of the default one in an ESM operation or without a help desk) that are incoming or not and match the criteria. */
    private static DataObject getMailServers(boolean isIncoming, Criteria criteria) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk() != null && ESM_OPERATION.get() == null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        return DataAccessUtil.get("MailServer", criteria.and(new Criteria(Column.getColumn("MailServer", "ISINCOMING"), isIncoming, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MailServer", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)));
    }

    /** The help desk's incoming or outgoing server of the type (javamail, ews or graph); null when there is none. */
    public Row getMailServer(boolean isIncoming, String mailType) throws Exception {
        return getMailServers(isIncoming, new Criteria(Column.getColumn("MailServer", "SERVERTYPE"), mailType, QueryConstants.EQUAL)).getFirstRow("MailServer");
    }

    /** The proxy of the server's proxy settings, through which every mail server's OAuth calls go; null when none is set. */
    public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
        ProxySettingsForm proxy = ProxySettingsUtil.getInstance().getProxyDetails();
        return proxy.isEmpty() ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort())));
    }

    /** The trust store module (PKIXPathUtil) of a mail server's calls: "<incoming|outgoing>_<type>_<auth type>". */
    public String getCustomTrustStoreModuleName(String direction, String mailType, MailAuthType authType) {
        return (direction + "_" + mailType + "_" + authType).toLowerCase();
    }

    /**
     * Logs in to the help desk's incoming IMAP server of the type (javamail; SECURITY ssl or tls),
     * with its OAuth client's access token (XOAUTH2) or its password. Sets the request attributes
     * pendingMailCount (unread mails in INBOX, "-" when not reached) and errorMailsCount (mails in
     * the ERRORFOLDERNAME folder, when one is set); {"type": "success" or "failure", "message"}.
     */
    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailType) throws Exception {
        SDResourceBundle bundle = new SDResourceBundle(request);
        JSONObject result = new JSONObject().put("type", "failure");
        request.setAttribute("pendingMailCount", "-");
        Row server = getMailServer(true, mailType);
        if (server == null || !"javamail".equals(mailType)) {
            return result.put("message", bundle.getString("sdp.admin.email.incoming.unchecked", new Object[] {mailType}));
        }
        String protocol = "ssl".equalsIgnoreCase((String) server.get("SECURITY")) ? "imaps" : "imap";
        boolean oauth = MailAuthType.OAUTH.name().equalsIgnoreCase((String) server.get("AUTHTYPE"));
        Properties props = new Properties();
        props.setProperty("mail." + protocol + ".starttls.enable", String.valueOf("tls".equalsIgnoreCase((String) server.get("SECURITY"))));
        props.setProperty("mail." + protocol + ".connectiontimeout", "30000");
        props.setProperty("mail." + protocol + ".timeout", "30000");
        if (oauth) {
            props.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }
        String password = oauth ? OauthUtil.getInstance().getAccessToken(server.get("CREDENTIALID")) : (String) server.get("PASSWORD");
        try {
            Store store = Session.getInstance(props).getStore(protocol);
            store.connect((String) server.get("SERVERNAME"), ((Number) server.get("PORT")).intValue(), (String) server.get("USERNAME"), password);
            try {
                String pending = String.valueOf(store.getFolder("INBOX").getUnreadMessageCount());
                request.setAttribute("pendingMailCount", pending);
                String errorFolder = (String) server.get(MailConstants.ERROR_FOLDER_NAME);
                if (errorFolder != null) {
                    Folder folder = store.getFolder(errorFolder);
                    request.setAttribute("errorMailsCount", String.valueOf(folder.exists() ? folder.getMessageCount() : 0));
                }
                return result.put("type", "success").put("message", bundle.getString("sdp.admin.email.incoming.success", new Object[] {pending}));
            } finally {
                store.close();
            }
        } catch (MessagingException e) {
            LOGGER.log(Level.INFO, "The incoming mail server cannot be reached", e);
            return result.put("message", bundle.getString("sdp.admin.email.incoming.failure", new Object[] {e.getMessage()}));
        }
    }

    /** The type (javamail, ews or graph) of the help desk's enabled outgoing server; null when none is enabled. */
    public String getSelectedOutgoingServer() throws Exception {
        return (String) getMailServers(false, new Criteria(Column.getColumn("MailServer", "ISENABLED"), true, QueryConstants.EQUAL))
                .getFirstValue("MailServer", "SERVERTYPE");
    }

    public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws Exception {
        return getOutgoingConnectionMap(mailServer, null);
    }

    /** The settings of the help desk's outgoing server of the type (and auth type, when given); MailException when there is none. */
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer, String authType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MailServer", "SERVERTYPE"), mailServer, QueryConstants.EQUAL);
        if (authType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("MailServer", "AUTHTYPE"), authType, QueryConstants.EQUAL, false));
        }
        Row row = getMailServers(false, criteria).getFirstRow("MailServer");
        if (row == null) {
            throw new MailException("No outgoing " + mailServer + " server is configured", 405);
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName("MailServer").getColumnList()) {
            settings.put(column.getColumnName(), row.get(column.getColumnName()));
        }
        return new SenderConnectionMap(settings);
    }

    /** Run before every mail is sent; no change of the mail is configured. */
    public void preHookForSendMail(OutgoingMail mail) throws MailException {
    }

    /** Writes the failed send (a MailException or ServiceDeskException, with its code) to the error log. */
    public void logSendingError(OutgoingMail mail, Exception failure) {
        int code = failure instanceof MailException ? ((MailException) failure).getErrorCode()
                : failure instanceof ServiceDeskException ? ((ServiceDeskException) failure).getErrorCode() : 0;
        try {
            DataObject log = DataAccessUtil.constructDataObject();
            Row row = new Row("ErrorLog");
            row.set("MESSAGE", "Mail to " + mail.toAddress + " (" + mail.title + ") was not sent: " + failure.getMessage());
            row.set("OCCURREDTIME", System.currentTimeMillis());
            row.set("ERRORMODULE", MailConstants.MAILSENDING_MODULE);
            row.set("TYPE", String.valueOf(code));
            row.set("PROBABLECAUSE", failure.getCause() == null ? null : String.valueOf(failure.getCause().getMessage()));
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            log.addRow(row);
            DataAccessUtil.add(log);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The failed mail cannot be logged", e);
        }
    }

    /**
     * The inline images (media id to URL) the mail may embed: those that exist and are not deleted.
     * They are taken out of the map given, which keeps the others.
     */
    public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail, HashMap<Long, String> imageIdVsUrls) throws Exception {
        HashMap<Long, String> authorized = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIdVsUrls.keySet().toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL));
        for (Iterator<Row> it = DataAccessUtil.get("MediaDetails", criteria).getRows("MediaDetails"); it.hasNext();) {
            Long id = it.next().getLong("MEDIAID");
            authorized.put(id, imageIdVsUrls.remove(id));
        }
        return authorized;
    }
}
