package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.TechnicianKeyUtil;

/**
 * Auth keys of the mobile apps.
 */
public class MobileAuthKeyUtil {

    /** The AaaLogin row of the key's owner; an empty DataObject for an unknown key. */
    public static DataObject getMobileAuthKeyDo(String authKey) throws Exception {
        return TechnicianKeyUtil.getLoginInfo("MobileAuthKey", "AUTH_KEY", authKey);
    }
}
