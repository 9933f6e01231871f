package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Details of the client that authenticates.
 */
public class AuthenticationUtil {

    /** The id of the mobile device that sends the request, from its deviceUid header. */
    public static String getDeviceUid(HttpServletRequest request) {
        return request.getHeader("deviceUid");
    }
}
