/*
 * Runs the analytics integration's setup page: execute checks the SDAdmin permission and the
 * forwardTo parameter, runs the one operation named by the operation parameter against the shared
 * ConfigurationInterface and SyncOperations, then fills the request attributes that the zrconfig
 * view reads. getForm builds the account form from the request, and encryptWithRSA encrypts the
 * client id and secret that an OAuth save sends to OauthServlet. Apart from the permission check,
 * an OAuth save is the only path that returns before the page is filled.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The setup page of the analytics integration (forwardTo=zrconfig), for SDAdmin users. It shows the
 * configuration and the sync status; its operation parameter first saves the account (with its key,
 * or through the OAuth consent popup), removes the integration, syncs now or again in full, or
 * stores the schedule, the retention or the shared users.
 */
public class SetUpWizardAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both checks must pass: a non-admin user, or any forwardTo other than zrconfig, gets the
        // AuthError forward.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") || !"zrconfig".equals(request.getParameter("forwardTo"))) {
            return mapping.findForward("AuthError");
        }
        ConfigurationInterface config = ConfigurationInterface.getInstance();
        SyncOperations sync = SyncOperations.getInstance();
        // An absent or unknown operation matches no branch, so the page is only shown.
        String operation = request.getParameter("operation");
        try {
            if ("save".equals(operation)) {
                ZRConfigurationDefForm zrForm = getForm(request);
                if (zrForm.isOauth()) {
                    // The form is kept in the configuration cache so it outlives this request;
                    // nothing is saved on this path.
                    config.setZrConfigFormCache(zrForm);
                    // The consent popup (OauthServlet) gets the client as the page's script sends it: URLs, scope, and the id
                    // and secret encrypted with the server's RSA public key.
                    JSONObject client = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().generateOAUTHJson(zrForm)
                            .put("clientid", encryptWithRSA(zrForm.getClientID())).put("clientsecret", encryptWithRSA(zrForm.getClientSecret()));
                    // The client JSON is URL-encoded as UTF-8 so its braces and quotes survive in
                    // the query string; mode is passed through unchanged.
                    response.sendRedirect(request.getContextPath() + "/OauthServlet?module=aainteg&mode=" + request.getParameter("mode") + "&OauthJSON="
                            + URLEncoder.encode(client.toString(), StandardCharsets.UTF_8));
                    // Null means no forward: the redirect is already the response.
                    return null;
                }
                config.saveConfigDetails(zrForm, false, request);
                // With mode saveandsync, an initial sync from the form's fromDate follows, and
                // only when the save did not throw.
                if ("saveandsync".equals(request.getParameter("mode"))) {
                    sync.doInitialSync(zrForm.getFromDate());
                }
            } else if ("remove".equals(operation)) {
                config.removeConfigurationDetails(request);
            } else if ("syncnow".equals(operation)) {
                // True while fewer than the day's allowed syncs have run.
                if (sync.isInstantSyncAllowed()) {
                    sync.scheduleRegularSync();
                } else {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.zreports.instantsync.limit"), true);
                }
            } else if ("resync".equals(operation)) {
                // A stored FromDate that is missing or not a number throws NumberFormatException,
                // which the catch below does not take, so it leaves execute.
                sync.doInitialSync(Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")));
            } else if ("schedule".equals(operation)) {
                // The schedule is stored first, then enabled with the same type and time.
                config.saveSchedule(request.getParameter("type"), request.getParameter("time"));
                sync.enableSchedule(request.getParameter("type"), request.getParameter("time"));
            } else if ("retention".equals(operation)) {
                config.scheduleTheRetentionPolicy(request.getParameter("month"));
            } else if ("refreshusers".equals(operation)) {
                config.refreshUsersInfoAndLicenseDetails();
            } else if ("workspaceexists".equals(operation)) {
                request.setAttribute("workspaceExists", config.isDatabaseExists(request.getParameter("email"), request.getParameter("atkey"), "true",
                        request.getParameter("url"), request.getParameter("accountsurl"), request.getParameter("workspace")));
                // The probe's token is deleted, so that a later save asks for its own (with the server's licence check).
                ZRConfigurator.getInstance().deleteAuthToken(request.getParameter("url"));
            }
        } catch (IntegrationException e) {
            // The exception's message is a resource key, translated for the request; after the
            // message is added, the page is still filled below.
            request.setAttribute("errorCode", e.getErrorCode());
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(e.getErrorMessage()), true);
        }
        // The configuration is copied into a new map, so removing the keys leaves the original map
        // unchanged. String.matches needs the whole key to match: ATKey and ZCreatorQS_x are
        // removed, while ATKeyOld is kept.
        HashMap values = new HashMap(config.getConfiguredValues());
        values.keySet().removeIf(key -> key.toString().matches("ATKey|ZRLog_ATKey|ZCreatorQS_.*"));
        request.setAttribute("configuration", values);
        boolean integrated = config.getZRIntegrationStatus();
        request.setAttribute("integrated", integrated);
        request.setAttribute("workspace", integrated ? config.getAADBName() : null);
        // Without a stored URL no version is looked up.
        request.setAttribute("aplusVersion", values.get("URL") == null ? null : config.getAplusVersion((String) values.get("URL")));
        request.setAttribute("clientGrids", config.getClientGrids(false));
        request.setAttribute("uploadStatus", sync.getUploadStatus());
        request.setAttribute("nextUploadTime", sync.getNextUploadTime());
        request.setAttribute("syncValues", sync.getZRDynamicValues());
        // The && skips the org-user lookup when there is no integration.
        request.setAttribute("orgUser", integrated && config.isZROrgUser());
        return mapping.findForward("zrconfig");
    }

    /** The account of the save: the report server's URL, the account and its key or password, the workspace and the sync start. */
    private ZRConfigurationDefForm getForm(HttpServletRequest request) {
        ZRConfigurationDefForm zrForm = new ZRConfigurationDefForm();
        // zrop is on unless the parameter is exactly "false", so an absent one counts as true;
        // oauth, resetAtKey and sso are on only for exactly "true".
        zrForm.setZROP(!"false".equals(request.getParameter("zrop")));
        zrForm.setOauth("true".equals(request.getParameter("oauth")));
        zrForm.setResetAtKey("true".equals(request.getParameter("resetAtKey")));
        zrForm.setURL(request.getParameter("url"));
        zrForm.setAccountsURL(request.getParameter("accountsurl"));
        zrForm.setRootUserEmailID(request.getParameter("email"));
        zrForm.setRootUserATKey(request.getParameter("atkey"));
        zrForm.setZrDatabaseName(request.getParameter("workspace"));
        zrForm.setOrgID(request.getParameter("orgId"));
        zrForm.setTemplateEmailId(request.getParameter("templateEmail"));
        zrForm.setClientID(request.getParameter("clientId"));
        zrForm.setClientSecret(request.getParameter("clientSecret"));
        zrForm.setIsSSOEnabled("true".equals(request.getParameter("sso")));
        zrForm.setProtocol(request.getParameter("protocol"));
        zrForm.setHost(request.getParameter("host"));
        zrForm.setPort(request.getParameter("port"));
        String fromDate = request.getParameter("fromDate");
        // A missing or empty fromDate means now, in epoch milliseconds; a non-numeric one throws
        // NumberFormatException out of execute.
        zrForm.setFromDate(fromDate == null || fromDate.isEmpty() ? Long.valueOf(System.currentTimeMillis()) : Long.valueOf(fromDate));
        return zrForm;
    }

    private static String encryptWithRSA(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The public key from SecurityUtil is base 64 of an X.509 SubjectPublicKeyInfo; PKCS#1
        // v1.5 padding limits the input to the key's byte length minus 11, e.g. 245 bytes for a
        // 2048-bit key, and longer text makes doFinal throw.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SecurityUtil.getInstance().getPublicKey()))));
        // A null text throws at getBytes; the ciphertext is returned as base 64.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
