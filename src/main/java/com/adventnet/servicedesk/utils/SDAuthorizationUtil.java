package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks of the logged-in user.
 */
public class SDAuthorizationUtil {

    /** Whether the user of the request holds the permission (a role of the same name). */
    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }
}
