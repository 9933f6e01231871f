package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;

/**
 * Locations of the server's data.
 */
public class SDDataManager {
    private static SDDataManager sdDataManager = null;

    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /** The server home, ending with a separator. */
    public String getRootDir() {
        return ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator;
    }

    /** The build number of this server (GlobalConfig ProductInfo/BuildNumber). */
    public String getBuildNumber() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("BuildNumber", "ProductInfo");
    }
}
