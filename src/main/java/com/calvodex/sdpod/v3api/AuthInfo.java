package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the operation, the parent record the request came
 * through, the stored record for an update or delete and, when checkParent is set, the operation
 * the user must also be allowed on the parent record. isGetList marks a list, operationName a
 * convenience operation, referringField the field of another entity a check goes through, and
 * fromLinks a request that came through links.
 */
public class AuthInfo {
    public Entity entity;
    public EntityOperation originalEntityOperation;
    public NavigationInfo parentInfo;
    public EntityBeanObject oldBean;
    public boolean checkParent;
    public EntityOperation parentOpertionToCheck = EntityOperation.GET;
    public boolean isGetList;
    public String operationName;
    public Field referringField;
    private boolean fromLinks;

    public AuthInfo() {
    }

    public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks) {
        this.entity = entity;
        this.originalEntityOperation = operation;
        this.fromLinks = fromLinks;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }
}
