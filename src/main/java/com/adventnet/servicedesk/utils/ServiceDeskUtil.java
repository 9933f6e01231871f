package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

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

    /** No licence file is shipped, so the edition is never MSP or SCP. */
    public static boolean isMSPOrSCP() {
        return false;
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
