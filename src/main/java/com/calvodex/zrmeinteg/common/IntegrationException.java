package com.calvodex.zrmeinteg.common;

/**
 * A failure of the analytics integration that the admin is told about. The code names the case
 * (6001 invalid credentials, 6002 server not reachable, 6003 no server URL or not licensed on the
 * server, 6004 token refused, 6006 invalid credentials while updating renamed values, 6008 server
 * change refused, 6010 workspace left from an earlier setup, 6012 SSO not possible, 6013
 * certificate not trusted); getErrorMessage gives the resource key of its text.
 */
public class IntegrationException extends Exception {
    private static final String KEY_PREFIX = "sdp.admin.zreports.integ.error.";
    private final int errorCode;

    public IntegrationException(int errorCode) {
        super(KEY_PREFIX + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The resource key of the code's text, e.g. "sdp.admin.zreports.integ.error.6001". */
    public String getErrorMessage() {
        return KEY_PREFIX + errorCode;
    }
}
