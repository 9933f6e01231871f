package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;

/** The root of the entity handlers: whether a user may run an operation. */
public class PreDefaultEntityHandler {
    protected Entity entity;

    public PreDefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /**
     * True when the request skips authorization, or when the user holds one of definedRoles (any user
     * when null) and, if info.checkParent is set, may run info.parentOpertionToCheck on the parent
     * record of info.parentInfo, as that entity's handler decides (checking further up the path) with
     * the parent record's bean.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        if (definedRoles != null && !ServiceDeskUtil.getInstance().isUserContainsAnyRole(apiRequest.userId, definedRoles.toList())) {
            return false;
        }
        NavigationInfo parent = info.parentInfo;
        if (!info.checkParent || parent == null || parent.getParentId() == null) {
            return true;
        }
        AuthInfo parentInfo = new AuthInfo();
        parentInfo.originalEntityOperation = info.parentOpertionToCheck;
        parentInfo.parentInfo = parent.getGrandParentInfo();
        parentInfo.checkParent = parentInfo.parentInfo != null;
        Entity parentEntity = parent.getParentEntity();
        return parentEntity.getHandlerInstance().isAuthorized(parentInfo, parentEntity.getRoles(info.parentOpertionToCheck), parent.getParentBean(), apiRequest);
    }
}
