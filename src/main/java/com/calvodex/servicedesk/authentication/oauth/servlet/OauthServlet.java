/*
 * Runs the browser side of an OAuth authorization-code flow for three features, chosen by a module
 * value: "mail", "opodmigration" and "aainteg". A GET step builds an OauthState with
 * module-specific values, keeps it in the HTTP session and redirects to the provider's
 * authorization URI. The callback returns with code and state: as a GET for opodmigration and
 * aainteg, and as a POST for mail. Each callback handler checks the code against the session
 * state, exchanges it for tokens and stores or caches them. It then writes a short script that
 * reports to window.opener and closes the popup, so the session attribute written by the GET step
 * must still be in the same session when the callback arrives.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stateless apart from its logger; per-flow data travels in the OAuth state parameter and in
 * session attributes, and the MSP account rides on a thread-local that each mail handler restores
 * before returning.
 */
public class OauthServlet extends HttpServlet {

    private Logger logger = Logger.getLogger(OauthServlet.class.getName());

    /**
     * Serves two roles: starting a flow when module is given, or receiving a GET callback when
     * only code and state are present. The module parameter is tested first, so a request carrying
     * both module and code starts a new flow.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String module = request.getParameter("module");

        if ("mail".equals(module)) {
            doGetForMail(request, response);
        } else if ("opodmigration".equals(module)) {
            doGetForOpODMig(request, response);
        } else if ("aainteg".equals(module)) {
            doGetForAA(request, response);
        } else if (request.getParameter("code") != null){
            try {
                if ("aainteg".equals(OauthState.parse(request.getParameter("state")).getParams().get("module"))) {
                    doPostForAA(request, response);
                } else {
                    doPostForOpOdMig(request, response);
                }
            } catch (Exception e) {
                // Anything thrown while parsing the state or running the chosen handler lands
                // here, and the user is sent to the error page instead of the popup script.
                logger.log(Level.INFO, "Error occurred while fetching oauth details{0}", e.getMessage());
                response.sendRedirect("/jsp/AuthError.jsp");
            }
        } else if (request.getParameter("state") != null){ // state without code: re-enable the opener's inputs and close the popup
            response.setContentType("text/html");
            response.getWriter().write("<script>window.opener.enableInputs();window.close();</script>");
        } else {
            response.sendRedirect("/jsp/AuthError.jsp");
        }
    }

    /**
     * Starts the mail OAuth flow for an incoming or outgoing mailbox of the given mailType,
     * putting everything the POST callback needs into the state.
     */
    void doGetForMail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Read before the try so the finally block can put the caller's MSP map back, even after
        // an early return or an exception.
        HashMap mspThreadLocal = MSPThreadLocal.get();

        try {
            String isIncomingStr = request.getParameter("isIncoming");
            // Only the exact string "true" selects incoming; any other value, including "TRUE", is
            // treated as outgoing.
            boolean isIncoming = "true".equals(isIncomingStr);
            String esmOperation = "false";
            Long accountId = null;

            // For MSP the account is set on MSPThreadLocal here; the original map is restored in finally
            if (ServiceDeskUtil.isMSPLicense() && request.getParameter("accountId") != null) {
                accountId = Long.valueOf(request.getParameter("accountId"));
                HashMap accMap = new HashMap();
                accMap.put("1", accountId.toString());
                MSPThreadLocal.set(accMap);

            }

            // In an ESM directory only outgoing mail may be authorised, so incoming requests are
            // refused before any state is created.
            if (MDHThreadLocal.isESMDirectory()) {
                if (isIncoming) {
                    logger.log(Level.INFO, "UnAuthorized User");
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
                // The ESM flag applies only to this thread and is reset in finally, so it is also
                // recorded in the state and set again by the callback.
                MailUtilities.setEsmMailOperation();
                esmOperation = "true";
            }

            String mailType = request.getParameter("mailType");
            // This check follows the ESM check, so a missing isIncoming parameter in an ESM
            // directory is treated as outgoing and passes that check before being refused here.
            if (mailType == null || isIncomingStr == null) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();

            // The credential id depends on both direction and mailType. Its toString below
            // requires a non-null value; a null id ends in the generic error redirect.
            Object oauthCredId = oauthMailUtil.getOauthCredId(isIncoming, mailType);

            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "mail");
            oauthStateProps.put("mailType", mailType);
            oauthStateProps.put("isIncoming", String.valueOf(isIncoming));
            oauthStateProps.put("credId", oauthCredId.toString());
            oauthStateProps.put("esmOperation", esmOperation);

            // An account id of 0 is not written into the state, so the callback runs without an
            // account override. For example, accountId=7 adds "accountId"="7", while accountId=0
            // adds nothing.
            if (ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)) {
                oauthStateProps.put("accountId", accountId.toString());
            }

            OauthState state = new OauthState(oauthStateProps);

            // Separate session keys let an incoming and an outgoing authorisation be pending in
            // one session without replacing each other's state.
            request.getSession().setAttribute(isIncoming ? "IncOauthState" : "OutOauthState", state); // cross site attack prevention

            JSONObject oauthJson = oauthMailUtil.getOauthClientJson(oauthCredId);
            String authUrlString = oauthJson.getString("authurl");

            // These properties are passed to getAuthUri as extra authorization parameters.
            // access_type=offline is always set; prompt is "consent" when the auth URL contains
            // "google" and "select_account" otherwise.
            Properties customProperties = new Properties();
            customProperties.setProperty("access_type", "offline"); // getting refresh token
            if (authUrlString.contains("google")) {
                customProperties.setProperty("prompt", "consent"); // to prompt user for consent
            } else {
                customProperties.setProperty("prompt", "select_account");
            }

            URI authUri = oauthMailUtil.getAuthUri(state, customProperties);

            response.sendRedirect(authUri.toString());
        } catch (Exception e) {
            // The error page here is /AuthError.jsp with a message key, unlike the
            // /jsp/AuthError.jsp redirect used for missing parameters.
            e.printStackTrace();
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
            return;
        } finally {
            MailUtilities.resetEsmMailOperation();
            if (ServiceDeskUtil.isMSPLicense()) {
                // For MSP need to set original map values to MSPThreadLocal on current thread;
                MSPThreadLocal.set(mspThreadLocal);
            }
        }

    }

    /**
     * Starts the migration OAuth flow, whose GET callback is handled by doPostForOpOdMig through
     * the "oauthState" session key.
     */
    void doGetForOpODMig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The bridge implementation is loaded by class name at run time and created with its
            // no-argument constructor; a missing class ends in the generic error redirect.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            String oauthCredId = sdpBridge.getOauthCredentialIDForOpOdMigration();

            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "opodmigration");
            oauthStateProps.put("credId", oauthCredId);

            OauthState state = new OauthState(oauthStateProps);
            // This key is shared with the AA flow, so starting either flow replaces a pending
            // state of the other in the same session.
            request.getSession().setAttribute("oauthState", state); // cross site attack prevention

            Properties customProperties = new Properties();
            customProperties.setProperty("access_type", "offline"); // getting refresh token
            customProperties.setProperty("prompt", "consent"); // to prompt user for consent

            JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(oauthCredId);
            // The stored scope string is parsed into separate scope values, unlike the AA flow,
            // which passes its scope as a single value.
            Scope scope = Scope.parse(oauthJson.getString("scope"));
            URI authUri = OauthOpOdMigUtil.getInstance().getAuthUri(oauthJson, scope, state, customProperties);

            response.sendRedirect(authUri.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while generating auth uri {0}", e.getMessage());
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
        }
    }

    /**
     * Starts the AA OAuth flow from client settings posted as OauthJSON, carrying them through the
     * state because the callback does not look them up again.
     */
    void doGetForAA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ZRLogger.log(Level.INFO, "Inside OauthServlet Get Method");

            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "aainteg");
            // mode is read back from the state by doPostForAA and passed to
            // saveConfigDetailsCache.
            oauthStateProps.put("mode", request.getParameter("mode"));
            JSONObject oauthJSON = new JSONObject(request.getParameter("OauthJSON"));
            // clientid and clientsecret arrive RSA-encrypted and are replaced by their decrypted
            // values before the JSON is put into the state, because doPostForAA builds its token
            // request from this JSON.
            oauthJSON.put("clientid", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientid")));
            oauthJSON.put("clientsecret", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientsecret")));
            oauthStateProps.put("OAuthJSON",oauthJSON.toString());

            OauthState state = new OauthState(oauthStateProps);
            request.getSession().setAttribute("oauthState", state); // cross site attack prevention

            Properties customProperties = new Properties();
            customProperties.setProperty("access_type", "offline"); // getting refresh token
            customProperties.setProperty("prompt", "consent"); // to prompt user for consent


            // The whole "scope" string becomes one scope value and is not split.
            URI authUri = OauthUtil.getInstance().getAuthUri(oauthJSON, new Scope(new String[] {oauthJSON.getString("scope")}), state, customProperties);

            response.sendRedirect(authUri.toString());
            ZRLogger.log(Level.INFO,"Redirected to Oauth Auth URI ...");
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Error occurred while generating auth uri ", e);
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
        }
    }

    /**
     * Handles only the mail callback; the state must be present because the module is read from
     * it.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String state = request.getParameter("state");
        if (state == null) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        // Parsing runs outside the try, so an exception from it leaves doPost instead of being
        // printed.
        Map<String, String> stateParams = OauthState.parse(state).getParams();
        String module = stateParams.get("module");

        try {
            // For any module other than "mail" nothing is written to the response.
            if ("mail".equals(module)) {
                doPostForMail(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finishes the mail flow: check the code against the session state, exchange it for tokens
     * with the account override in place, then validate and store them under the original MSP map.
     */
    void doPostForMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);

        String type;
        String message;
        String html = "<script>";

        // Declared before the try so the catch blocks and the script below can use them; if the
        // state cannot be parsed, isIncoming stays false and the mail counts are left out.
        boolean isIncoming = false;
        boolean esmOperation = false;
        // Captured before any account override so the finally block can put it back, also when the
        // token exchange fails.
        HashMap mspThreadLocal = MSPThreadLocal.get();
        try {
            OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();

            Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();

            isIncoming = "true".equals(stateParams.get("isIncoming"));
            esmOperation = "true".equals(stateParams.get("esmOperation"));

            // The ESM flag is set again only for outgoing mail, matching the GET step, which
            // refuses incoming mail in an ESM directory.
            if (!isIncoming && esmOperation) {
                MailUtilities.setEsmMailOperation();
            }

            String mailType = stateParams.get("mailType");

            // Reads the state saved by doGetForMail under the same incoming or outgoing key; an
            // exception whose message contains "Unexpected state value" is reported below as an
            // invalid state.
            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute(isIncoming ? "IncOauthState" : "OutOauthState"); // cross site attack prevention

            AuthorizationCode authorizationCode = oauthMailUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

            String credId = stateParams.get("credId");

            Long accId = null;

            // The account from the state is applied only for the client lookup, proxy, trust store
            // and token exchange. The original map is restored before the tokens are validated and
            // stored, and in finally when any step fails.
            if (ServiceDeskUtil.isMSPLicense() && stateParams.containsKey("accountId")) {
                String accountIdStr = stateParams.get("accountId");
                // A non-numeric accountId in the state throws NumberFormatException, which falls
                // to the generic catch and is shown as its message.
                accId = Long.parseLong(accountIdStr);
                HashMap accMap = new HashMap();
                accMap.put("1", accId.toString());
                MSPThreadLocal.set(accMap);
            }

            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);

            // Proxy and trust store module are chosen by direction and mailType, so the token
            // request uses the same network settings as that mailbox.
            Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
            String moduleName = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
            OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, authorizationCode, proxy, false, moduleName);

            // The original map is put back here so the checks and storage below run without the
            // account override.
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPThreadLocal.set(mspThreadLocal);
            }

            // A MailException with code 418 from here or later is shown below as an address
            // mismatch.
            oauthMailUtil.validateAccessTokenForConfiguredMailbox(isIncoming, mailType, oauthJson, tokens);

            oauthMailUtil.ensureAndStoreTokens(oauthJson, tokens);

            if (isIncoming) {
                // For incoming mail the connectivity check supplies the type and message shown,
                // instead of a fixed success text.
                JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, mailType);
                type = jsonObject.getString("type");
                message = jsonObject.getString("message");
            } else {
                type = "success";
                message = bnd.getString("sdp.admin.email.addmailsettings.success");
            }

            if (ServiceDeskUtil.isMSPLicense()) {
                MSPThreadLocal.set(mspThreadLocal);
            }

        } catch (MailException me) {
            me.printStackTrace();
            if (me.getErrorCode() == 418) {
                // The part before the first ";;" becomes the message argument; for "x;;y" the
                // argument is "x", and a message without ";;" is used whole.
                String emailFromAccessToken = me.getMessage().split(";;")[0];
                type = "failure";
                message = bnd.getString("mail.oauth.error.email.mismatch", new Object[]{emailFromAccessToken});
            } else {
                type = "failure";
                message = me.getMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Checks run in order, and the first match picks the message. An exception without a
            // message is shown by its name.
            String errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            // An NPE alone is not enough; its message must also contain "Refresh Token Not Found".
            if (e instanceof NullPointerException && errorMessage.contains("Refresh Token Not Found")) {
                type = "failure";
                message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "\n" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
            } else if (errorMessage.contains("Unexpected state value")) {
                type = "failure";
                message = bnd.getString("auth.oauth.error.state.invalid");
            } else if (Pattern.compile("scope .* doesn't exist").matcher(errorMessage).find()) {
                e.printStackTrace();
                type = "failure";
                message = bnd.getString("auth.oauth.error.scope.invalid") + "\n" + bnd.getString("auth.oauth.error.scope.invalid.info"); // No I18N
            } else {
                type = "failure";
                message = errorMessage;
            }
        } finally {
            // Runs on every path, so the ESM flag and the MSP map never carry over to the next
            // request served by this thread.
            MailUtilities.resetEsmMailOperation();
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPThreadLocal.set(mspThreadLocal);
            }
        }

        // HTML-encoding comes first so the inserted <br> stays markup. JS-encoding comes last
        // because the text goes inside a single-quoted script string. For example, "a<b\nc"
        // becomes "a&lt;b<br>c" before JS-encoding.
        message = XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeHTML(message).replace("\n","<br>"));
        html += "var winOpener = window.opener;";
        // type is "success" or "failure" here; failure alerts stay until dismissed, and success
        // alerts get timeout=5.
        html += "winOpener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
        html += "window.close();";
        if (isIncoming) {
            // The counts are read from request attributes; a missing error count is shown as "-".
            html += "winOpener.updatePendingCount('" + XSSEncoder.getInstance().encodeHTML((String) request.getAttribute("pendingMailCount")) + "');";
            html += "winOpener.updateErrorMailCount('" + (request.getAttribute("errorMailsCount") == null ? "-" : XSSEncoder.getInstance().encodeHTML((String) request.getAttribute("errorMailsCount"))) + "');"; // No I18N
        }
        html += "</script>";

        response.getWriter().write(html);
    }

    /**
     * Finishes the migration flow and, on success, lets the opener continue with moving data.
     */
    void doPostForOpOdMig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);

        String type;
        String message;
        String html = "<script>";

        try {
            OauthOpOdMigUtil oauthOpOdMigUtil = OauthOpOdMigUtil.getInstance();

            Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();

            // The same "oauthState" key is written by the migration and AA GET steps, so this
            // reads whichever of them started last.
            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState"); // cross site attack prevention

            // The code is checked against the session state before any token request is made.
            AuthorizationCode authorizationCode = oauthOpOdMigUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

            String credId = stateParams.get("credId");

            // The client JSON is loaded through the mail utility by the credential id carried in
            // the state.
            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);

            OauthTokens tokens = oauthOpOdMigUtil.obtainTokensFromCode(oauthJson, authorizationCode);

            oauthOpOdMigUtil.ensureAndStoreTokens(oauthJson, tokens);

            type = "success";
            message = bnd.getString("admin.optood.oauthsettings.success");
        } catch (Exception e) {
            String errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            // These messages are joined with "<br>" directly, as this branch does no HTML-encoding
            // before the script is built.
            if (e instanceof NullPointerException && errorMessage.contains("Refresh Token Not Found")) {
                type = "failure";
                message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "<br>" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
            } else if (errorMessage.contains("Unexpected state value")) {
                type = "failure";
                message = bnd.getString("auth.oauth.error.state.invalid");
            } else if (Pattern.compile("scope .* doesn't exist").matcher(errorMessage).find()) {
                type = "failure";
                message = bnd.getString("auth.oauth.error.scope.invalid") + "<br>" + bnd.getString("auth.oauth.error.scope.invalid.info"); // No I18N
            } else if (Pattern.compile(".*PKIX.*").matcher(errorMessage).find() || Pattern.compile("(?i).*security.*").matcher(errorMessage).find()) { // No I18N
                type = "failure";
                message = bnd.getString("admin.optood.errormsg4");
            } else if (Pattern.compile("(?i).*HostException.*").matcher(e.toString()).find() || Pattern.compile("(?i).*Missing JSON object member.*").matcher(errorMessage).find() || Pattern.compile("(?i).*Connection.*").matcher(errorMessage).find() || Pattern.compile("(?i).*Unexpected end of file .*").matcher(errorMessage).find() || Pattern.compile("(?i).*proxy.*").matcher(errorMessage).find()) {
                type = "failure";
                message = bnd.getString("admin.optood.errormsg3");
            } else {
                type = "failure";
                message = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
                // Only unmatched errors are logged.
                logger.log(Level.INFO, "Error occurred while storing access token {0}", e.getMessage());
            }
        }

        // Only JS-encoding is applied, so the "<br>" separators built above, and any newline
        // turned into "<br>", stay as markup inside the single-quoted string.
        message = XSSEncoder.getInstance().encodeJS(message.replace("\n","<br>"));
        html += "window.opener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
        // showMoveData is called only after a successful token exchange.
        if ("success".equals(type)) {
            html += "window.opener.showMoveData();";
        }
        html += "window.close();";
        html += "</script>";

        response.getWriter().write(html);
    }

    /**
     * Finishes the AA flow by exchanging the code and caching the tokens with the mode from the
     * state; failures are recorded as the sync status rather than shown in the popup.
     */
    void doPostForAA(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);

        String analyticsProductName = bnd.getString("sdp.admin.zreports.zropreport.productname");
        // Starts as true so the ZROP product name is the default until the scope is read.
        boolean isZrop = true;
        String html = "<script>";

        try {
            ZRLogger.log(Level.INFO,"Inside OauthServlet Post Method");
            OauthUtil oauthUtil = OauthUtil.getInstance();

            Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();

            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState"); // cross site attack prevention

            AuthorizationCode authorizationCode = oauthUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

            JSONObject oauthJson = new JSONObject(stateParams.get("OAuthJSON"));
            // Whether the scope contains "ZROP" picks which product-name key is used; a missing
            // scope member throws and falls to the generic catch.
            isZrop = ((String) oauthJson.get("scope")).contains("ZROP"); // No I18N
            if (!isZrop) {
                analyticsProductName = bnd.getString("sdp.admin.zreports.productname");
            }
            // No proxy is passed, and "aplusInteg" names the trust store module for this exchange.
            OauthTokens tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode, null, false, "aplusInteg");
            ZRLogger.log(Level.INFO,"Inside OauthServlet Refresh Token Generated successfully. ");
            String mode = stateParams.get("mode");
            ConfigurationInterface.getInstance().saveConfigDetailsCache(mode, tokens);
            
        } catch (SSLHandshakeException exception) {
            String message = IntegCommonUtil.getInstance().contructSSLMessage(request);
            SyncOperations.getInstance().updateAASyncStatus("Failed", message);
        }catch(Exception e){
            ZRLogger.log(Level.INFO,"Exception while Generating oauth Tokens: ", e);
            // Any other failure, including a state mismatch or a bad code, is recorded with the
            // same invalid-credentials message.
            String message = bnd.getString("sdp.admin.zreports.invalid.credentials", new Object[]{"Advanced Analytics", "Email Id", "ClientID, ClientSecret"});
            SyncOperations.getInstance().updateAASyncStatus("Failed", message);
        }
        // The opener is sent to the setup wizard on success and on failure alike; failures show up
        // there through the sync status stored above.
        html += "window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';";
        html += "window.close();";
        html += "</script>";
        response.getWriter().write(html);
    }

}
