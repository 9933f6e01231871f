package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk edition's side of AeSdpBridgeInterface.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /** The MS Teams tenant that sent the activity kept as requestBody; null when it names none. */
    @Override
    public String getMSTeamsDynamicThrottleKey() {
        JSONObject activity = new JSONObject((String) MDHThreadLocal.getAdditionalInfo("requestBody"));
        JSONObject tenant = activity.optJSONObject("channelData", new JSONObject()).optJSONObject("tenant");
        return tenant == null ? null : "msTeams_" + tenant.optString("id");
    }

    /** Outlook calls are throttled per calling address. */
    @Override
    public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) {
        return "outlookOffice_" + request.getRemoteAddr();
    }

    /** The subscription of the calendar notification kept as requestBody; null for an empty body. */
    @Override
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) {
        String body = (String) MDHThreadLocal.getAdditionalInfo("requestBody");
        if (body == null || body.isEmpty()) {
            return null;
        }
        JSONArray notifications = new JSONObject(body).optJSONArray("value");
        return notifications == null || notifications.isEmpty() ? null : "msCalendar_" + notifications.getJSONObject(0).optString("subscriptionId");
    }

    /** False when the request's is_trashed field is set. */
    @Override
    public boolean checkTrash(Long requestId) throws Exception {
        Entity request = Entity.getByName("request");
        Field id = request.getIdentifierField();
        Field trashed = request.getFieldByName("is_trashed");
        return !Boolean.TRUE.equals(DataAccessUtil.get(id.getTableName(), new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), requestId,
                QueryConstants.EQUAL)).getFirstValue(trashed.getTableName(), trashed.getColumnName()));
    }

    /** Read through the API; a release is in the trash when its deleted_time is set. */
    @Override
    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> fields, boolean trashedOnly, Long userId) throws Exception {
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("fields_required", new JSONArray(fields).put("deleted_time")));
        APIRequest call = SDPAPIUtil.invokeAPICall("release", releaseId, EntityOperation.GET, input, null, null, true, userId, false, null);
        EntityBeanObject release = SDPAPIUtil.isAPICallSuccessfull(call) ? (EntityBeanObject) call.er.getData() : null;
        return release == null || trashedOnly && release.isNull("deleted_time") ? null : release;
    }

    /**
     * Projects, milestones and tasks keep no members here, so any user who works in the current help
     * desk (an ACTIVE PortalUsers row) may be mentioned in their comments.
     */
    @Override
    public boolean validateProfilePicURLForMentions(String ownerEntityName, Long userId, Long milestoneId, Long projectId, Long taskId,
            String taskOwnerEntityName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USER_ID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), APIFrameworkUtil.getCurrentHelpdesk(), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        return !DataAccessUtil.get("PortalUsers", criteria).isEmpty();
    }

    /** The Projects tab is for the users holding the ViewProjects permission. */
    @Override
    public boolean isUserAllowedToViewProjectsTab() {
        return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(null, "ViewProjects");
    }

    /**
     * The error goes to the system log (ErrorLog) that administrators read, as an error of the module
     * System with the description's text as its cause.
     */
    @Override
    public void notifySystemError(String title, String description) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        util.populateSystemLog("System", "", title, util.getHTMLStrippedValue(description), 1, 0);
    }

    /** The client that GlobalConfig (OpOdMigration, OauthCredentialID) names. */
    @Override
    public String getOauthCredentialIDForOpOdMigration() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("OauthCredentialID", "OpOdMigration");
    }
}
