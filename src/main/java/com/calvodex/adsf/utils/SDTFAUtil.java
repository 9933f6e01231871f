package com.calvodex.adsf.utils;

/**
 * Two-factor authentication.
 */
public class SDTFAUtil {
    /** The REST endpoint that completes a two-factor login. */
    public static String restAPITwoFactorAction = "/api/v3/two_factor_auth";
    /** The servlet of the authenticator app. */
    public static String adsAuthenticatorServletURL = "/ADSAuthenticatorServlet";
}
