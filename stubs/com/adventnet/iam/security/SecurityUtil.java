// Stand-in for the vendor security framework's SecurityUtil: the request path within the application.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
