package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The help desks (MDH: multiple help desks) of the server: which one a request works in.
 */
public class MDHSettings {
    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
    private static MDHSettings mdhSettings = null;
    private final Map<Long, Object> mdhErrorMessages = new ConcurrentHashMap<>();

    public static synchronized MDHSettings getInstance() {
        if (mdhSettings == null) {
            mdhSettings = new MDHSettings();
        }
        return mdhSettings;
    }

    /** This is the service desk build, not the asset-only one. */
    public boolean isAssetBuild() {
        return false;
    }

    /** Whether the current help desk is the IT one: the default help desk. */
    public boolean isITHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null || isDefaultHelpdesk(helpdeskId);
    }

    public Object getMDHErrorMessage(long threadId) {
        return mdhErrorMessages.get(threadId);
    }

    public void removeMDHErrorMessage(long threadId) {
        mdhErrorMessages.remove(threadId);
    }

    /** The help desk the chat with that id belongs to. */
    public Long getHelpdeskId(Long chatId) throws Exception {
        return (Long) DataAccessUtil.get("Chat", new Criteria(Column.getColumn("Chat", "CHATID"), chatId, QueryConstants.EQUAL)).getFirstValue("Chat", "HELPDESKID");
    }

    /** The help desk that owns the table's row with that primary key: the row's HELPDESKID. */
    public Long getHelpdeskId(String tableName, Long recordId) throws Exception {
        Column pk = Column.getColumn(tableName, MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0));
        return (Long) DataAccessUtil.get(tableName, new Criteria(pk, recordId, QueryConstants.EQUAL)).getFirstValue(tableName, "HELPDESKID");
    }

    /** A REST API call made with a key, not by the web client of a logged-in session. */
    public boolean isPureRestAPICall(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return SecurityUtil.getRequestURI(request).startsWith("/api/")
                && (session == null || session.getAttribute("com.adventnet.authentication.Credential") == null);
    }

    public Long getDefaultHelpdeskId() throws Exception {
        return (Long) DataAccessUtil.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("HelpDeskDetails", "ID");
    }

    /** The user's default help desk, else the server's default one. */
    public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USER_ID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "ISDEFAULT"), true, QueryConstants.EQUAL));
        Long helpdeskId = userId == null ? null : (Long) DataAccessUtil.get("PortalUsers", criteria).getFirstValue("PortalUsers", "HELPDESKID");
        return helpdeskId != null ? helpdeskId : getDefaultHelpdeskId();
    }

    /** For a browser: the help desk its PORTALID cookie names, else the user's default. */
    public Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if ("PORTALID".equals(cookie.getName()) && isHelpdesk(Long.valueOf(cookie.getValue()))) {
                    return Long.valueOf(cookie.getValue());
                }
            }
        }
        return getUserDefaultHelpdesk(MDHThreadLocal.getUserId(), request);
    }

    /** A user who logs in and works in more than one help desk is sent to the portal page. */
    public boolean isRedirectToESMPortalPageForSDP(HttpServletRequest request) throws Exception {
        Long userId = MDHThreadLocal.getUserId();
        return userId != null && DataAccessUtil.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USER_ID"), userId, QueryConstants.EQUAL)).size("PortalUsers") > 1;
    }

    /** The help desk that the PORTALID parameter, else the PORTALID header, names; it must exist. */
    public Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String portalId = request.getParameter("PORTALID") != null ? request.getParameter("PORTALID") : request.getHeader("PORTALID");
        Long helpdeskId = Long.valueOf(portalId);
        if (!isHelpdesk(helpdeskId)) {
            throw new IllegalArgumentException("No help desk has the id " + portalId);
        }
        return helpdeskId;
    }

    private boolean isHelpdesk(Long helpdeskId) throws Exception {
        DataObject helpdesk = DataAccessUtil.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
        return !helpdesk.isEmpty();
    }

    /** Whether the current user administers the whole organization, every help desk. */
    public boolean isOrganizationAdmin() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("OrganizationAdmin");
    }

    /** The name of the help desk; null when it cannot be read. */
    public String getHelpdeskName(Long helpdeskId) {
        try {
            return (String) DataAccessUtil.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL)).getFirstValue("HelpDeskDetails", "NAME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not read the name of help desk " + helpdeskId, e);
            return null;
        }
    }

    /** Rows of every help desk: all help desks share the tables, so no help desk is filtered out. */
    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws Exception {
        return DataAccessUtil.get(tableName, criteria);
    }

    /** The table of the current help desk: the name, and for a help desk other than the default one _<its id>. */
    public String getDynamicTableName(String tableName) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            return helpdeskId == null || isDefaultHelpdesk(helpdeskId) ? tableName : tableName + "_" + helpdeskId;
        } catch (Exception e) {
            throw new IllegalStateException("The default help desk cannot be read", e);
        }
    }

    /**
     * Whether the help desk is retired or its licence has expired. No licence file is shipped, so
     * every help desk's licence counts as expired.
     */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** The names of the help desks by id. */
    public Map<Long, String> getAllHelpdeskNames() {
        Map<Long, String> names = new java.util.LinkedHashMap<>();
        try {
            DataAccessUtil.get("HelpDeskDetails", null).getRows("HelpDeskDetails").forEachRemaining(row -> names.put(row.getLong("ID"), row.getString("NAME")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The help desks cannot be read", e);
        }
        return names;
    }

    /** Writes the rows, which all help desks share. */
    public void addAllHelpdeskData(DataObject dataObject) throws Exception {
        DataAccessUtil.add(dataObject);
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) throws Exception {
        return helpdeskId.equals(getDefaultHelpdeskId());
    }

    /** The HelpDeskDetails rows, cached until the table changes. */
    public DataObject getHelpDeskDetailsDOCache() throws Exception {
        DataObject helpdesks = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS");
        if (helpdesks == null) {
            helpdesks = DataAccessUtil.get("HelpDeskDetails", null);
            CacheUtil.addToCache("HELPDESK_DETAILS", helpdesks, Arrays.asList("HelpDeskDetails"));
        }
        return helpdesks;
    }

    /** Keeps the query's rows of the current help desk, when its table holds a HELPDESKID. */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        String table = query.getTable().getTableName();
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null && MetaDataUtil.getTableDefinitionByName(table).hasColumn("HELPDESKID")) {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn(table, "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)));
        }
    }

    public void updateAllHelpdeskData(UpdateQuery query) throws Exception {
        DataAccessUtil.update(query);
    }

    public void deleteAllHelpdeskData(Criteria criteria) throws Exception {
        DataAccessUtil.delete(criteria);
    }

    /** The help desks' HelpDeskDetails rows by id. */
    public Map<Long, Row> getHelpdeskDetails() throws Exception {
        Map<Long, Row> helpdesks = new LinkedHashMap<>();
        getHelpDeskDetailsDOCache().getRows("HelpDeskDetails").forEachRemaining(row -> helpdesks.put(row.getLong("ID"), row));
        return helpdesks;
    }

    /** Help desks are added as HelpDeskDetails rows at once; no creation runs in steps that others must wait for. */
    public boolean isHelpDeskCreationInProcess() {
        return false;
    }

    /** Help desks are deleted as HelpDeskDetails rows at once; no deletion runs in steps that others must wait for. */
    public boolean isHelpDeskDeletionInProcess() {
        return false;
    }
}
