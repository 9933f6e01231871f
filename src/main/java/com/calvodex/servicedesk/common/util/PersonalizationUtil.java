package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * The settings that the current user keeps on the pages, each a JSON object under a name.
 */
public class PersonalizationUtil {
    private static PersonalizationUtil personalizationUtil = null;

    public static synchronized PersonalizationUtil getInstance() {
        if (personalizationUtil == null) {
            personalizationUtil = new PersonalizationUtil();
        }
        return personalizationUtil;
    }

    /** The current user's personalization of that name, or null when none is stored. */
    public JSONObject getPersonalization(String key) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String data = userId == null ? null : ServiceDeskUtil.getInstance().getUserPreference(userId, key);
        return data == null ? null : new JSONObject(data);
    }
}
