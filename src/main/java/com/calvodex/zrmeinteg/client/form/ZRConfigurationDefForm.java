package com.calvodex.zrmeinteg.client.form;

/**
 * The settings of the analytics integration as the admin's configuration page sends them (the
 * account, its key or OAuth client, the server, workspace, SSO and first sync date), and the
 * plan values read from the report server.
 */
public class ZRConfigurationDefForm {
    private String rootUserEmailID;
    private String rootUserATKey;
    private String orgID;
    private String zrDatabaseName;
    private String url;
    private boolean zrop;
    private String accountsURL;
    private boolean oauth;
    private boolean resetAtKey;
    private boolean isSSOEnabled;
    private String protocol;
    private String host;
    private String port;
    private Long fromDate;
    private String templateEmailId;
    private String clientID;
    private String clientSecret;
    private String refreshToken;
    private String trialStatus;
    private String plan;
    private String licenseExpiryDate;
    private long zrAvailableRows;

    /** The account's email address. */
    public String getRootUserEmailID() {
        return rootUserEmailID;
    }

    public void setRootUserEmailID(String rootUserEmailID) {
        this.rootUserEmailID = rootUserEmailID;
    }

    /** The account's key or, on a key reset, its password. */
    public String getRootUserATKey() {
        return rootUserATKey;
    }

    public void setRootUserATKey(String rootUserATKey) {
        this.rootUserATKey = rootUserATKey;
    }

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }

    /** The workspace's name. */
    public String getZrDatabaseName() {
        return zrDatabaseName;
    }

    public void setZrDatabaseName(String zrDatabaseName) {
        this.zrDatabaseName = zrDatabaseName;
    }

    /** The report server's URL. */
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /** Whether the report server is an on-premises Analytics Plus. */
    public boolean isZROP() {
        return zrop;
    }

    public void setZROP(boolean zrop) {
        this.zrop = zrop;
    }

    public String getAccountsURL() {
        return accountsURL;
    }

    public void setAccountsURL(String accountsURL) {
        this.accountsURL = accountsURL;
    }

    /** Whether the account is reached with an OAuth client instead of a key. */
    public boolean isOauth() {
        return oauth;
    }

    public void setOauth(boolean oauth) {
        this.oauth = oauth;
    }

    /** Whether a new key is to be requested with the account's password. */
    public boolean isResetAtKey() {
        return resetAtKey;
    }

    public void setResetAtKey(boolean resetAtKey) {
        this.resetAtKey = resetAtKey;
    }

    /** Never null, and always Boolean.TRUE or Boolean.FALSE, so that it compares with ==. */
    public Boolean getIsSSOEnabled() {
        return Boolean.valueOf(isSSOEnabled);
    }

    public void setIsSSOEnabled(boolean isSSOEnabled) {
        this.isSSOEnabled = isSSOEnabled;
    }

    /** The protocol, host and port (may be null) under which users reach this server, for SSO. */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** The first sync's start, epoch ms; null to keep the stored one. */
    public Long getFromDate() {
        return fromDate;
    }

    public void setFromDate(Long fromDate) {
        this.fromDate = fromDate;
    }

    public String getTemplateEmailId() {
        return templateEmailId;
    }

    public void setTemplateEmailId(String templateEmailId) {
        this.templateEmailId = templateEmailId;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** "true" during a trial of the plan. */
    public String getTrialStatus() {
        return trialStatus;
    }

    public void setTrialStatus(String trialStatus) {
        this.trialStatus = trialStatus;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    /** Rows still available (rows used on Analytics Plus). */
    public long getZRAvailableRows() {
        return zrAvailableRows;
    }

    public void setZRAvailableRows(long zrAvailableRows) {
        this.zrAvailableRows = zrAvailableRows;
    }
}
