package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The server's proxy settings: GlobalConfig rows of category ProxySettings, parameters ProxyHost,
 * ProxyPort, ProxyUserName and ProxyPassword (stored encrypted with SDPAPIUtil.encrypt).
 */
public class ProxySettingsUtil {
    private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

    private ProxySettingsUtil() {
    }

    public static ProxySettingsUtil getInstance() {
        return INSTANCE;
    }

    /** The proxy of the current help desk, else of the server; empty when none is set. */
    public ProxySettingsForm getProxyDetails() throws Exception {
        GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
        String password = settings.getGlobalConfigValue("ProxyPassword", "ProxySettings");
        return new ProxySettingsForm(settings.getGlobalConfigValue("ProxyHost", "ProxySettings"), settings.getGlobalConfigValue("ProxyPort", "ProxySettings"),
                settings.getGlobalConfigValue("ProxyUserName", "ProxySettings"), password == null ? null : SDPAPIUtil.decrypt(password));
    }
}
