package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the operation, the parent record the request came
 * through, the stored record for an update or delete and, when checkParent is set, the operation
 * the user must also be allowed on the parent record.
 */
public class AuthInfo {
    public EntityOperation originalEntityOperation;
    public NavigationInfo parentInfo;
    public EntityBeanObject oldBean;
    public boolean checkParent;
    public EntityOperation parentOpertionToCheck = EntityOperation.GET;
}
