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
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;

/**
 * Common helpers of the service desk: server home, the current user and the licence answers.
 */
public class ServiceDeskUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = null;
    private Long systemUser;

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
}
