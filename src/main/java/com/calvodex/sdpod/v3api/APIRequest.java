package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * One API call, from the servlet or made in-process: what it addresses (entity, record id, the
 * chain of parent records it came through, a convenience operation), who makes it, and the
 * response being built.
 */
public class APIRequest {
    /** How strictly the request is checked. */
    public static class RequestPolicy {
        public boolean isImport;
        public boolean skipAuthorization;
        public boolean skipBasicValidation;
    }

    public RequestPolicy requestPolicy = new RequestPolicy();
    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    /** The last path segment when it names an operation such as history, allowed_values or reply. */
    public String convenienceOperationName;
    /** The path below /api/v3, e.g. /requests/5/comments/7/replies. */
    public String reqPath;
    public NavigationInfo navigationInfo;
    public InputData inputData;
    public Long userId;
    public Long helpdeskId;
    public AuthInfo authInfo;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    private final boolean internalCall;
    private boolean fromWebClient;
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(boolean internalCall) {
        this.internalCall = internalCall;
    }

    /**
     * A request for the input's entity and record, reached through the navigation (null for a
     * top-level path), in the current help desk, as the user (null: the logged-in user).
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalCall, EntityOperation operation,
            boolean skipAuthorization, boolean fromWebClient, Long userId) {
        APIRequest apiRequest = new APIRequest(isInternalCall);
        apiRequest.entity = inputData.getEntity();
        apiRequest.entityId = inputData.getCurrentEntityID();
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.inputData = inputData;
        apiRequest.reqPath = APIFrameworkUtil.getPath(navigationInfo, apiRequest.entity, apiRequest.entityId);
        apiRequest.userId = userId != null ? userId : SDPAPIUtil.getLoggedInUser();
        apiRequest.helpdeskId = APIFrameworkUtil.getCurrentHelpdesk();
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        apiRequest.fromWebClient = fromWebClient;
        return apiRequest;
    }

    /** True for a call made in-process (SDPAPIUtil), not through the servlet. */
    public boolean isInternalCall() {
        return internalCall;
    }

    /** True for a call the web client makes (it sends the header X-Requested-With: XMLHttpRequest). */
    public boolean isFromWebClient() {
        return fromWebClient;
    }

    public void setFromWebClient(boolean fromWebClient) {
        this.fromWebClient = fromWebClient;
    }

    /** False: a request holds one record. */
    public boolean isBulkOperation() {
        return false;
    }

    /** A value kept for the length of this request. */
    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
