package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/** Who may work with the records of a module. */
public class CustomPermissionUtil {
    private CustomPermissionUtil() {
    }

    /** Whether the user holds a role that the module's entity allows the operation to; the third argument is not used. */
    public static boolean isUserAllowed(String entityName, EntityOperation operation, Object unused, Long userId) {
        Entity entity = Entity.getByName(entityName);
        JSONArray roles = entity == null ? new JSONArray() : entity.getRoles(operation);
        return roles == null || ServiceDeskUtil.getInstance().isUserContainsAnyRole(userId, roles.toList());
    }
}
