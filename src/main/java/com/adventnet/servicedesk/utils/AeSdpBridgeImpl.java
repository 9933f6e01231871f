package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;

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
}
