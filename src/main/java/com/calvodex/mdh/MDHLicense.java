package com.calvodex.mdh;

import org.json.JSONObject;

/**
 * The licences of the help desks. No licence file is shipped and none is made, so every help desk
 * is unlicensed: its edition is "Free".
 */
public class MDHLicense {
    private static final MDHLicense INSTANCE = new MDHLicense();

    private MDHLicense() {
    }

    public static MDHLicense getInstance() {
        return INSTANCE;
    }

    /** The licence of the help desk's licence component: its "Edition". */
    public JSONObject getLicenseDetails(String licenseComponentName, Long helpdeskId) {
        return new JSONObject().put("Edition", "Free");
    }
}
