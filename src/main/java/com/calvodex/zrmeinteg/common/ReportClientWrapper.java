package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the report client of each help desk (by the help desk of the current thread), built with
 * a key or with an OAuth client. With useProxy, a client goes through the server's proxy settings
 * when there are any.
 */
public class ReportClientWrapper {
    private static ReportClientWrapper reportClientWrapper = null;
    private final Map<Long, ReportClient> reportClients = new HashMap<>();

    private ReportClientWrapper() {
    }

    public static synchronized ReportClientWrapper getInstance() {
        if (reportClientWrapper == null) {
            reportClientWrapper = new ReportClientWrapper();
        }
        return reportClientWrapper;
    }

    /** Builds the key-based client of the current help desk and keeps it. */
    public ReportClient initializeReportClient(String atKey, String serverUrl, String accountsUrl, boolean useProxy) throws Exception {
        return keep(getInstantReportClient(atKey, serverUrl, accountsUrl, useProxy));
    }

    /** Builds the OAuth client of the current help desk and keeps it. */
    public ReportClient initializeReportClient(String clientId, String clientSecret, String refreshToken, String serverUrl,
            String accountsUrl, boolean useProxy) throws Exception {
        return keep(getInstantReportClient(clientId, clientSecret, refreshToken, serverUrl, accountsUrl, useProxy));
    }

    /**
     * The kept client of the current help desk. When none is kept, it is built from the stored
     * configuration: the OAuth credential when one is stored, else the key; null when neither is.
     */
    public ReportClient getReportClient() throws Exception {
        ReportClient client = getKept();
        if (client != null) {
            return client;
        }
        HashMap config = ConfigurationInterface.getInstance().getConfiguredValues();
        String url = (String) config.get("URL");
        String accountsUrl = (String) config.get("ACCOUNTSURL");
        if (config.get("CredentialID") != null) {
            JSONObject credential = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZROauthCredentials(config.get("CredentialID"), true);
            return initializeReportClient(credential.getString("clientid"), credential.getString("clientsecret"),
                    credential.getString("refreshtoken"), url, accountsUrl, true);
        }
        if (config.get("ATKey") != null) {
            return initializeReportClient((String) config.get("ATKey"), url, accountsUrl, Boolean.parseBoolean((String) config.get("USEPROXY")));
        }
        return null;
    }

    /** A key-based client that is not kept. */
    public ReportClient getInstantReportClient(String atKey, String serverUrl, String iamUrl, boolean useProxy) throws Exception {
        return applyProxy(new ReportClient(serverUrl, atKey), useProxy);
    }

    /** An OAuth client that is not kept. */
    public ReportClient getInstantReportClient(String clientId, String clientSecret, String refreshToken, String serverUrl,
            String iamUrl, boolean useProxy) throws Exception {
        return applyProxy(new ReportClient(serverUrl, iamUrl, clientId, clientSecret, refreshToken), useProxy);
    }

    /** Drops the kept client of the current help desk. */
    public synchronized void resetReportClient() throws Exception {
        reportClients.remove(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
    }

    private synchronized ReportClient keep(ReportClient client) throws Exception {
        reportClients.put(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID(), client);
        return client;
    }

    private synchronized ReportClient getKept() throws Exception {
        return reportClients.get(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID());
    }

    private ReportClient applyProxy(ReportClient client, boolean useProxy) throws Exception {
        HashMap proxy = useProxy ? ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getProxyDetails() : null;
        if (proxy != null) {
            client.setProxy((String) proxy.get("HOST"), Integer.parseInt((String) proxy.get("PORT")),
                    (String) proxy.get("USERNAME"), (String) proxy.get("PASSWORD"));
        }
        return client;
    }
}
