package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Common helpers of the service desk: server home, the current user and the licence answers.
 */
public class ServiceDeskUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = null;
    private static final String CREDENTIAL = "com.adventnet.authentication.Credential";
    /** The date and time pattern of a user without the preference DateTimeFormat. */
    private static final String DEFAULT_TIME_FORMAT = "dd MMM yyyy, HH:mm";
    /** ErrorLog TYPE of the system log's type codes as the callers use them: 1 an error, 2 information. */
    private static final Map<Integer, String> SYSTEM_LOG_TYPES = Map.of(1, "Error", 2, "Information");
    private Long systemUser;
    /** The lists of DynamicModuleList.xml by element name and help desk. */
    private final Map<String, HashMap<String, HashMap<String, String>>> dynamicModuleLists = new ConcurrentHashMap<>();

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /**
     * The server home (system property server.home, default target/server-home), absolute and
     * without a trailing separator.
     */
    public String getServerHomeDir() {
        return new File(System.getProperty("server.home", "target/server-home")).getAbsolutePath();
    }

    /** The user the current request runs as, or null. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The scheme of the server's web address (GlobalConfig WebServer/Scheme). */
    public String getScheme() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("Scheme", "WebServer");
    }

    /** The host and port of the server's web address, without the scheme (GlobalConfig WebServer/WebUrl). */
    public String getSDWebUrl() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("WebUrl", "WebServer");
    }

    /** The credential of the logged-in user, or null. */
    public Credential getLoggedInUserCredentials() {
        return getUserId() == null ? null : new Credential(getUserId());
    }

    /** The name of the user, or null when there is no such user. */
    public String getUserName(Long userId) throws Exception {
        return (String) DataAccessUtil.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaUser", "FIRST_NAME");
    }

    /** Whether the logged-in user holds the named role; false with no logged-in user. */
    public boolean isUserContainsRole(String roleName) {
        return isUserContainsAnyRole(getUserId(), Collections.singletonList(roleName));
    }

    /** Whether the user holds one of the named roles; false for no user. */
    public boolean isUserContainsAnyRole(Long userId, List<?> roleNames) {
        if (userId == null) {
            return false;
        }
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "USER_ID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN)));
            return !DataAccessUtil.get(query).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not read the roles of user " + userId, e);
            return false;
        }
    }

    /** The system user, which the server's own operations run as: the seeded user named System. */
    public Long getSystemUser() throws Exception {
        if (systemUser == null) {
            systemUser = (Long) DataAccessUtil.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL))
                    .getFirstValue("AaaUser", "USER_ID");
        }
        return systemUser;
    }

    /** The sender name and reply address of the queue (SENDERNAME, REPLYADDRESS in one Hashtable); null when there is no such queue. */
    public Vector<Hashtable<String, String>> getSenderDetails(Long queueId) throws Exception {
        Row queue = DataAccessUtil.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL))
                .getFirstRow("QueueDefinition");
        if (queue == null) {
            return null;
        }
        Hashtable<String, String> details = new Hashtable<>();
        details.put("SENDERNAME", queue.getString("SENDERNAME") == null ? "" : queue.getString("SENDERNAME"));
        details.put("REPLYADDRESS", queue.getString("REPLYADDRESS") == null ? "" : queue.getString("REPLYADDRESS"));
        return new Vector<>(List.of(details));
    }

    /** The user's rows (AaaUser and, when the user has one, AaaContactInfo), cached until those tables change. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_CACHE", userId);
        if (user == null) {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "*"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            query.addJoin(new Join("AaaUser", "AaaContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            user = DataAccessUtil.get(query);
            CacheUtil.addToLRUCache("USER_CACHE", userId, user, List.of("AaaUser", "AaaContactInfo"));
        }
        return user;
    }

    /** "technician" for a user holding a technician role, else "requester". */
    public String getUserType() {
        return isUserContainsAnyRole(getUserId(), List.of("SDAdmin", "SDTechnician")) ? "technician" : "requester";
    }

    /** The text of the HTML. */
    public String getHTMLStrippedValue(String html) {
        return html == null ? null : Jsoup.parse(html).text();
    }

    /** No licence file is shipped, so the edition is not MSP. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** No licence file is shipped, so the edition is never MSP or SCP. */
    public static boolean isMSPOrSCP() {
        return false;
    }

    /** No licence file is shipped, so the edition is not SCP. */
    public static boolean isSCPLicense() {
        return false;
    }

    /** Whether this is the asset-only build. */
    public boolean isAssetBuild() {
        return MDHSettings.getInstance().isAssetBuild();
    }

    /** Whether this is the help desk build. */
    public boolean isServiceDeskBuild() {
        return !isAssetBuild();
    }

    /** This server runs alone, not as a remote server of a central one. */
    public boolean isRemoteServer() {
        return false;
    }

    /** The user's preference of that name (a row of Personalization), or null. */
    public String getUserPreference(long accountId, String prefName) throws Exception {
        return (String) DataAccessUtil.get("Personalization", new Criteria(Column.getColumn("Personalization", "USER_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Personalization", "NAME"), prefName, QueryConstants.EQUAL))).getFirstValue("Personalization", "DATA");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return new SDAuthorizationUtil();
    }

    /** Adds a message to the list in the request attribute "failureMessages" that pages show. */
    @SuppressWarnings("unchecked")
    public static void addFailureMessage(HttpServletRequest request, String message, boolean isError) {
        List<String> messages = (List<String>) request.getAttribute("failureMessages");
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("failureMessages", messages);
        }
        messages.add(message);
    }

    /**
     * An instance of the class that GlobalConfig names for the key (category UtilClass), or null
     * when none is configured.
     */
    public static Object getUtilClassInstance(String key, Object[] args) throws Exception {
        String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UtilClass");
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The root of the attachment folders: GlobalConfig Attachment/AttachmentPath, else the server home. */
    public String getAttachmentPath() throws Exception {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentPath", "Attachment");
        return path != null ? path : getServerHomeDir();
    }

    /** The attachment folder of the current help desk: "" for the default one, else a separator and its id. */
    public String getPortalBasedPath() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null || helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId()) ? "" : File.separator + helpdeskId;
    }

    /** The user of the API request the thread runs, else of the web request; null when none. */
    public Long getUserIdFromAPIContext() {
        return APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().userId : getUserId();
    }

    /** No licence file is shipped, so no licensed module is enabled. */
    public boolean isModuleEnabled(String licenseModuleName) {
        return false;
    }

    /** The user logged in to the request's session, else the user its key authenticates (see MDHFilter); null for none. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Credential credential = session == null ? null : (Credential) session.getAttribute(CREDENTIAL);
        return credential != null ? credential.getUserId() : getUserId();
    }

    /**
     * Reloads the credential of the request's session from the user's row; a user that no longer
     * exists loses it. False when the session holds no credential or loses it.
     */
    public boolean reloadCredentials(HttpServletRequest request) throws Exception {
        HttpSession session = request.getSession(false);
        Credential credential = session == null ? null : (Credential) session.getAttribute(CREDENTIAL);
        if (credential == null) {
            return false;
        }
        if (getUserName(credential.getUserId()) == null) {
            session.removeAttribute(CREDENTIAL);
            return false;
        }
        session.setAttribute(CREDENTIAL, new Credential(credential.getUserId()));
        return true;
    }

    /** The user's mail address (AaaContactInfo), or null. */
    public String getUserEMailID(long userId) throws Exception {
        return (String) DataAccessUtil.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), userId, QueryConstants.EQUAL))
                .getFirstValue("AaaContactInfo", "EMAILID");
    }

    /** The users having one of the mail addresses, {user id: their address as stored}; without caseSensitive the case is ignored. */
    public HashMap<Long, String> getUserIDforEmailIDList(Set<?> emailIds, boolean caseSensitive) throws Exception {
        HashMap<Long, String> users = new HashMap<>();
        Criteria criteria = null;
        for (Object emailId : emailIds) {
            Criteria match = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, caseSensitive);
            criteria = criteria == null ? match : criteria.or(match);
        }
        if (criteria != null) {
            DataAccessUtil.get("AaaContactInfo", criteria).getRows("AaaContactInfo").forEachRemaining(row -> users.put(row.getLong("USER_ID"), row.getString("EMAILID")));
        }
        return users;
    }

    /** The user's date and time pattern (SimpleDateFormat): the preference DateTimeFormat, else DEFAULT_TIME_FORMAT. */
    public static String getTimeFormatForUser(long userId) throws Exception {
        String format = getInstance().getUserPreference(userId, "DateTimeFormat");
        return format != null ? format : DEFAULT_TIME_FORMAT;
    }

    /** The user's login name (AaaLogin NAME); null for a user who cannot log in. */
    public String getLoginNameFor(Long userId) throws Exception {
        return (String) DataAccessUtil.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "NAME");
    }

    /** Whether the current help desk (else the default one) has an enabled outgoing mail server. */
    public boolean isOutgoingMailConfigured() throws Exception {
        return MailUtilities.getInstance().getSelectedOutgoingServer() != null;
    }

    /** The tracker id of this installation (GlobalConfig ProductInfo/METrackerID); null when it has none. */
    public String getMETrackerID() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("METrackerID", "ProductInfo");
    }

    /** An entry of the system log (ErrorLog) of the current help desk, made by no user: the system. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) throws Exception {
        populateSystemLog(module, subModule, message, cause, type, action, null);
    }

    /**
     * An entry of the system log (ErrorLog) of the current help desk, made by the user (null: the
     * system). The type code is stored by its name (SYSTEM_LOG_TYPES), the action code as given; the
     * cause is cut to its column's 1000 characters.
     */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action, Long userId) throws Exception {
        Row entry = new Row("ErrorLog");
        entry.set("MESSAGE", message);
        entry.set("OCCURREDTIME", System.currentTimeMillis());
        entry.set("ERRORMODULE", module);
        entry.set("SUBERRORMODULE", subModule);
        entry.set("TYPE", SYSTEM_LOG_TYPES.getOrDefault(type, String.valueOf(type)));
        entry.set("ACTION", String.valueOf(action));
        entry.set("PROBABLECAUSE", StringUtils.abbreviate(cause, 1000));
        entry.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        entry.set("OWNERID", userId);
        DataObject log = DataAccessUtil.constructDataObject();
        log.addRow(entry);
        DataAccessUtil.add(log);
    }

    /*
     * The report modules of the analytics integration built from tables of additional fields. They
     * are described in the current help desk's zreports/<help desk id>/sdp/DynamicModuleList.xml:
     * UDF_dynamic_table elements (tables of additional fields, some of them multi-select tables),
     * dynamic_table elements (tables that make a module of their own) and the reference_entities'
     * entity elements (what a field may refer to). Each element's attributes other than name are
     * the details of the name (moduleName, pkColumn, parentModule, createdTime, ... and table_name,
     * column_name). A help desk without the file has none.
     */

    /** The tables of additional fields, {table: its details}. */
    public HashMap<String, HashMap<String, String>> loadUDFDynamicTableList() throws Exception {
        return getDynamicModuleList("UDF_dynamic_table");
    }

    /** The tables that make a report module of their own, {table: its details}. */
    public HashMap<String, HashMap<String, String>> loadDynamicTableList() throws Exception {
        return getDynamicModuleList("dynamic_table");
    }

    /** What additional fields may refer to, {entity: {table_name, column_name}}: the table and the column of its name. */
    public HashMap<String, HashMap<String, String>> loadEntityList() throws Exception {
        return getDynamicModuleList("entity");
    }

    /** Adds the entity, named by the column of the table, to the current help desk's list of loadEntityList. */
    public void addEntityDetail(String entityName, String columnName, String tableName) throws Exception {
        HashMap<String, String> details = new HashMap<>();
        details.put("table_name", tableName);
        details.put("column_name", columnName);
        loadEntityList().put(entityName, details);
    }

    /** Removes the entity from the current help desk's list of loadEntityList. */
    public void removeEntityDetail(String entityName) throws Exception {
        loadEntityList().remove(entityName);
    }

    /** The elements of DynamicModuleList.xml, read once per help desk that has the file. */
    private HashMap<String, HashMap<String, String>> getDynamicModuleList(String elementName) throws Exception {
        String key = elementName + "_" + MDHThreadLocal.getHelpdesk();
        HashMap<String, HashMap<String, String>> list = dynamicModuleLists.get(key);
        if (list == null) {
            list = new HashMap<>();
            File file = new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp"
                    + File.separator + "DynamicModuleList.xml");
            if (!file.exists()) {
                return list;
            }
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(elementName);
            for (int i = 0; i < elements.getLength(); i++) {
                NamedNodeMap attributes = elements.item(i).getAttributes();
                HashMap<String, String> details = new HashMap<>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    details.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                list.put(details.remove("name"), details);
            }
            dynamicModuleLists.put(key, list);
        }
        return list;
    }

    /** The name in the lists above of a table of the current help desk: without the suffix _<help desk id> of a help desk other than the default one. */
    public String getTableNameInLoadUDFDynamicModulesList(String tableName) {
        String suffix = "_" + MDHThreadLocal.getHelpdesk();
        if (tableName.endsWith(suffix)) {
            String name = tableName.substring(0, tableName.length() - suffix.length());
            if (MDHSettings.getInstance().getDynamicTableName(name).equals(tableName)) {
                return name;
            }
        }
        return tableName;
    }

    /**
     * The report module that the fields of the table go to: a service's module for the table of a
     * service, else the moduleName of the table's entry in the lists above; null when it has none.
     */
    public String getZRModuleName(String tableName) throws Exception {
        String listName = getTableNameInLoadUDFDynamicModulesList(tableName);
        if (listName.startsWith("ServiceReq_")) {
            String serviceName = getServiceNameAndTableList().get(tableName);
            return serviceName == null ? null : makeZRModuleName(serviceName);
        }
        Map<String, String> details = loadUDFDynamicTableList().containsKey(listName) ? loadUDFDynamicTableList().get(listName) : loadDynamicTableList().get(listName);
        return details == null ? null : details.get("moduleName");
    }

    /**
     * The services and the tables of their fields, {ServiceReq_ table: service name}. This server
     * keeps no service catalog, so no service has a table and the map is empty.
     */
    public HashMap<String, String> getServiceNameAndTableList() {
        return new HashMap<>();
    }

    /** The report module of the service: its name with the characters report tables cannot take replaced. */
    public String makeZRModuleName(String serviceName) {
        return makeZRModuleName(serviceName, true);
    }

    /**
     * The report module of the service: its name, with \ / % + ; replaced by "-" and " by ' when
     * replaceSpecialChars is set (without it, the name a module made before that rule got).
     */
    public String makeZRModuleName(String serviceName, boolean replaceSpecialChars) {
        return replaceSpecialChars ? serviceName.replaceAll("[\\\\/%+;]", "-").replace("\"", "'") : serviceName;
    }
}
