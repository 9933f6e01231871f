package com.calvodex.servicedesk.setup.form;

/** The proxy through which the server reaches outside hosts. */
public class ProxySettingsForm {
    private final String proxyHost;
    private final String proxyPort;
    private final String proxyUserName;
    private final String proxyPassword;

    public ProxySettingsForm(String proxyHost, String proxyPort, String proxyUserName, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
    }

    /** No proxy is set: it has no host. */
    public boolean isEmpty() {
        return proxyHost == null || proxyHost.trim().isEmpty();
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    /** The password as typed. */
    public String getProxyPassword() {
        return proxyPassword;
    }
}
