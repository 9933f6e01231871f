package com.calvodex.zrmeinteg.config;

import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The way into the integration's settings (ZRConfigurator) from outside this package: the other
 * integration classes and the admin's configuration page. Every member hands over to
 * ZRConfigurator.
 */
public class ConfigurationInterface {
    private static ConfigurationInterface configurationInterface = null;
    private final ZRConfigurator zrConfigurator;

    private ConfigurationInterface() throws Exception {
        zrConfigurator = ZRConfigurator.getInstance();
    }

    public static synchronized ConfigurationInterface getInstance() throws Exception {
        if (configurationInterface == null) {
            configurationInterface = new ConfigurationInterface();
        }
        return configurationInterface;
    }

    /** Every setting of the current help desk, secrets decoded. */
    public HashMap getConfiguredValues() throws Exception {
        return ZRConfigurator.getZRConfiguredValues();
    }

    /** One setting of the current help desk, or null. */
    public static String getConfigDetails(String paramName) throws Exception {
        return ZRConfigurator.getZReportsConfigDetails(paramName);
    }

    public boolean isZROP() throws Exception {
        return zrConfigurator.isZROP();
    }

    public boolean getZRIntegrationStatus() throws Exception {
        return zrConfigurator.getZRIntegrationStatus();
    }

    /** The workspace name, asked of the report server when not yet known. */
    public String getZRDatabaseName() throws Exception {
        return zrConfigurator.getZRDatabaseName();
    }

    /** The workspace name for the configuration page; the stored one when the server does not answer. */
    public String getAADBName() {
        return zrConfigurator.getAADBName();
    }

    public void resetZRDatabasename() {
        zrConfigurator.resetZRDatabaseName();
    }

    /** A value of the upload tool's common_params.conf, trimmed; "" when absent. */
    public String getPropertyValue(String propertyName) {
        return zrConfigurator.getPropertyValue(propertyName);
    }

    /** A value of the upload tool's common_params.conf as loaded; null when absent. */
    public String getToolParamsProperty(String key) {
        return ZRConfigurator.commonParams.getProperty(key);
    }

    public void updateTimeZoneCodeInUploadTool() throws Exception {
        zrConfigurator.updateTimeZoneCodeInZRUploadTool();
    }

    /** Stores the retention months (or "None") and resumes the clean-up schedule. */
    public void scheduleTheRetentionPolicy(String month) throws Exception {
        zrConfigurator.saveZRRetentionSchedule(month);
    }

    /** Stores the upload schedule: type "At" (hour of day) or "Repeat" (every so many hours). */
    public void saveSchedule(String type, String time) throws Exception {
        zrConfigurator.saveSchedule(type, time);
    }

    public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception {
        zrConfigurator.saveConfigDetails(zrConfigForm);
    }

    public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm, boolean isQuickSetup, HttpServletRequest request) throws Exception {
        zrConfigurator.saveConfigDetails(zrConfigForm, isQuickSetup, request);
    }

    /** Keeps the form of an OAuth setup until the provider's callback completes it. */
    public void setZrConfigFormCache(ZRConfigurationDefForm zrConfigForm) {
        zrConfigurator.setZrConfigFormCache(zrConfigForm);
    }

    /** Completes the OAuth setup kept by setZrConfigFormCache with the tokens obtained. */
    public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
        zrConfigurator.saveConfigDetailsCache(mode, tokens);
    }

    /** Removes the integration of the current help desk, its workspace included. */
    public void removeConfigurationDetails(HttpServletRequest request) throws Exception {
        zrConfigurator.removeConfigurationDetails(request);
    }

    /** Whether the workspace exists for the account; the key comes RSA-encrypted from the page. */
    public boolean isDatabaseExists(String emailID, String atKey, String isZROP, String serverURL, String accountsUrl, String zrDBName) {
        return zrConfigurator.isDatabaseExists(emailID, atKey, isZROP, serverURL, accountsUrl, zrDBName);
    }

    public String getAplusVersion(String zropURL) throws Exception {
        return zrConfigurator.getAplusVersion(zropURL);
    }

    /** The report servers the page offers. */
    public JSONArray getClientGrids(boolean isConfig) {
        return zrConfigurator.getClientGrids(isConfig);
    }

    /** Refreshes the shared users and the plan of the account. */
    public void refreshUsersInfoAndLicenseDetails() throws Exception {
        zrConfigurator.refreshUsersInfoAndLicenseDetails();
    }

    public void fetchAndUpdateZRPlanInfo() throws Exception {
        zrConfigurator.fetchAndUpdateZRPlanInfo();
    }

    public boolean isZROrgUser() throws Exception {
        return zrConfigurator.isZROrgUser();
    }

    /** The organisation's users known here: user id to email. */
    public Map<Long, String> getZROrgUsers() throws Exception {
        return zrConfigurator.getZROrgUsers();
    }

    public void addZROrgUsers(Set<String> orgUsersEmail, Long typeID) throws Exception {
        zrConfigurator.addZROrgUsers(orgUsersEmail, typeID);
    }
}
