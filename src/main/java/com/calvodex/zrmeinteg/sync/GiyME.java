package com.calvodex.zrmeinteg.sync;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The form in which the integration stores its secrets (keys, client secrets, refresh tokens):
 * encrypted with the server's data key (see SDPAPIUtil.encrypt), and back.
 */
public final class GiyME {

    private GiyME() {
    }

    /** The stored form of a secret. */
    public static String giy(String value) {
        return SDPAPIUtil.encrypt(value);
    }

    /** The secret of a stored form; null for null. */
    public static String revGiy(String value) throws Exception {
        return value == null ? null : SDPAPIUtil.decrypt(value);
    }
}
