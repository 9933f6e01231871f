/*
 * Drives OauthServlet's consent flow and the setup wizard action with Mockito requests and
 * responses; run() backs their session with this test's session map, so what one call stores, such
 * as the expected state, is there for the next. A local AuthorizationServer, a ReportServer and a
 * GreenMail IMAP server are started once for the class, and hosts() points the OAuth credentials
 * and the incoming mail server at them. Each test starts consent with a GET, gets the
 * authorization server's answer through consent(), feeds it back to the servlet by POST
 * (form_post) or GET, and checks the script written, the tokens stored and database values.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.setup.action.SetUpWizardAction;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nimbusds.jwt.JWTParser;
import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AuthorizationServer;
import standin.ReportServer;

/** OAuth consent through OauthServlet against the authorization and report server stand-ins and GreenMail's IMAP. */
class OauthServletTest extends ServerTest {
    /**
     * The page expected after analytics consent, both on success and on a refused token: it sends
     * the opener to the zrconfig setup page and closes the window.
     */
    private static final String TO_ZRCONFIG = "<script>window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';window.close();</script>";
    private static HttpServer auth;
    private static HttpServer report;
    private static GreenMail imap;
    private static String authUrl;
    /**
     * JUnit makes a new instance for each test by default, so every test starts with an empty
     * session.
     */
    private final Map<String, Object> session = new HashMap<>();
    /**
     * The last URL passed to sendRedirect; run() sets it to null first, so it stays null when a
     * call does not redirect.
     */
    private String redirect;

    @BeforeAll
    static void hosts() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        auth = AuthorizationServer.start(0, "servicedesk-mail:mail-secret:servicedesk@localhost", "servicedesk-migration:migration-secret:administrator@localhost",
                "servicedesk-analytics:analytics-secret:administrator@localhost");
        authUrl = "http://localhost:" + auth.getAddress().getPort();
        // stopHosts clears this property again.
        System.setProperty("accounts.url", authUrl);
        report = ReportServer.start(0, "administrator@localhost:secret");
        int port;
        // The socket only finds a free port and is closed before GreenMail binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With authentication disabled, the IMAP server accepts any login.
        imap = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_IMAP)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        imap.start();
        // Every OauthCredential row gets the local auth and token URLs, and the incoming mail
        // server gets the IMAP port.
        sql(null, "UPDATE OauthCredential SET AUTHURL = '" + authUrl + "/oauth/v2/auth', TOKENURL = '" + authUrl + "/oauth/v2/token'",
                "UPDATE MailServer SET PORT = " + port + " WHERE ISINCOMING");
    }

    @AfterAll
    static void stopHosts() throws Exception {
        auth.stop(0);
        report.stop(0);
        imap.stop();
        System.clearProperty("accounts.url");
        // Clears the sync status and error that the analytics tests leave behind.
        sql(null, "UPDATE ZRDynamicValuesInfo SET PARAM_VALUE = NULL WHERE PARAM_NAME IN ('SyncStatus', 'SyncError')");
    }

    /** Runs the servlet's GET or POST, or the admin page (ACTION), with the parameters (name, value...) in this test's session; the page written. */
    private String run(String how, String... parameters) throws Exception {
        Map<String, String[]> params = new HashMap<>();
        // Names and values come in pairs, so an odd count throws ArrayIndexOutOfBoundsException; a
        // repeated name keeps its last value.
        for (int i = 0; i < parameters.length; i += 2) {
            params.put(parameters[i], new String[] {parameters[i + 1]});
        }
        Map<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession httpSession = mock(HttpSession.class);
        when(request.getSession()).thenReturn(httpSession);
        // The mocked session reads and writes this test's map, so state survives from one run to
        // the next.
        when(httpSession.getAttribute(anyString())).thenAnswer(call -> session.get(call.getArgument(0)));
        doAnswer(call -> session.put(call.getArgument(0), call.getArgument(1))).when(httpSession).setAttribute(anyString(), any());
        // getParameter gives the single value, or null for a missing parameter.
        when(request.getParameter(anyString())).thenAnswer(call -> params.containsKey(call.getArgument(0)) ? params.get(call.getArgument(0))[0] : null);
        when(request.getParameterMap()).thenReturn(params);
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        when(request.getContextPath()).thenReturn("");
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body, true));
        redirect = null;
        doAnswer(call -> redirect = call.getArgument(0)).when(response).sendRedirect(anyString());
        // User 1 and helpdesk 1 are set on the thread for the call and removed in the finally, so
        // they can't carry over to the next test on the same thread.
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            // Any value other than ACTION or GET runs doPost.
            if (how.equals("ACTION")) {
                // The action runs with no form; its redirect to OauthServlet is caught in
                // redirect.
                new SetUpWizardAction().execute(mock(ActionMapping.class), null, request, response);
            } else if (how.equals("GET")) {
                new OauthServlet().doGet(request, response);
            } else {
                new OauthServlet().doPost(request, response);
            }
        } finally {
            MDHThreadLocal.remove();
        }
        return body.toString();
    }

    /** The parameters of a URL's query, name and value in turn. */
    private static String[] query(String url) {
        List<String> params = new ArrayList<>();
        // For ?a=1&b=x%20y this gives a, 1, b, x y: the raw query is split before decoding, so an
        // encoded & or = stays inside its value.
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            for (String part : pair.split("=", 2)) {
                params.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
        }
        return params.toArray(new String[0]);
    }

    /** What the authorization server sends back from its consent page: its redirect's query, or its form's fields. */
    private static String[] consent(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Redirects are not followed so that the Location header itself can be read; asking for
        // that header sends the request.
        conn.setInstanceFollowRedirects(false);
        if (conn.getHeaderField("Location") != null) {
            return query(conn.getHeaderField("Location"));
        }
        List<String> fields = new ArrayList<>();
        // With response_mode=form_post the server answers with a form; each name="…" value="…"
        // pair is added, name then value, with the value as written in the HTML.
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            fields.add(field.group(1));
            fields.add(field.group(2));
        }
        return fields.toArray(new String[0]);
    }

    private static String mailAlert(String type, String message) {
        // Only the start of the script: failure alerts stay until closed and others hide after
        // timeout=5, and the closing tag is left off because some replies call more functions
        // before it.
        return "<script>var winOpener = window.opener;winOpener.showalert('" + type + "', '" + message + "', '"
                + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');window.close();";
    }

    @Test
    void mailOutgoingConsentStoresTheTokens() throws Exception {
        // Consent for outgoing mail of type graph.
        run("GET", "module", "mail", "mailType", "graph", "isIncoming", "false");
        assertTrue(redirect.startsWith(authUrl + "/oauth/v2/auth?"));
        // The authorization URL asks for form_post, account selection and the mail.send scope.
        assertTrue(redirect.contains("response_mode=form_post") && redirect.contains("prompt=select_account") && redirect.contains("scope=mail.send"));
        // The form fields go back as a POST, which stores the tokens.
        assertEquals(mailAlert("success", "The mail server is authorized.") + "</script>", run("POST", consent(redirect)));
        // The stored access token is a JWT whose subject is the account that consented, and a
        // refresh token was kept too.
        assertEquals("servicedesk@localhost", JWTParser.parse(OauthUtil.getInstance().getAccessToken(3L)).getJWTClaimsSet().getSubject());
        assertNotNull(OauthUtil.getInstance().getRefreshToken(OauthUtil.getInstance().getOauthClientJson(3L)));
    }

    @Test
    void mailIncomingConsentCountsThePendingAndErrorMails() throws Exception {
        // Three unread mails go to the inbox and one to an Errors folder, which the expected
        // script reports as 3 pending and 1 error mail.
        GreenMailUser user = imap.setUser("servicedesk@localhost", "servicedesk@localhost", "unused");
        for (int i = 0; i < 3; i++) {
            user.deliver(GreenMailUtil.createTextEmail("servicedesk@localhost", "requester@localhost", "Printer " + i, "Broken", ServerSetupTest.SMTP));
        }
        imap.getManagers().getImapHostManager().createMailbox(user, "Errors")
                .store(GreenMailUtil.createTextEmail("servicedesk@localhost", "requester@localhost", "Unreadable", "?", ServerSetupTest.SMTP));
        run("GET", "module", "mail", "mailType", "javamail", "isIncoming", "true");
        assertEquals(mailAlert("success", "The incoming mail server is reachable\\u003b 3 unread mails wait to be fetched.")
                + "winOpener.updatePendingCount('3');winOpener.updateErrorMailCount('1');</script>", run("POST", consent(redirect)));
    }

    @Test
    void analyticsConsentSavesTheSettingsWithTheTokensAndSyncs() throws Exception {
        // Saving with oauth true redirects to OauthServlet with module aainteg and the settings in
        // OauthJSON, and the client secret must not appear in that URL.
        run("ACTION", "forwardTo", "zrconfig", "operation", "save", "oauth", "true", "url", "http://localhost:" + report.getAddress().getPort(), "accountsurl",
                authUrl, "email", "administrator@localhost", "workspace", "OAuth Desk", "resetAtKey", "true", "clientId", "servicedesk-analytics",
                "clientSecret", "analytics-secret", "mode", "saveandsync", "fromDate", "0");
        assertTrue(redirect.startsWith("/OauthServlet?module=aainteg&mode=saveandsync&OauthJSON="));
        assertFalse(redirect.contains("analytics-secret"));
        // Replaying the redirect's parameters as a GET starts consent; the new redirect carries
        // the state.
        run("GET", query(redirect));
        // The state taken from the authorization URL hides the secret, yet OauthState.parse
        // recovers it within OAuthJSON.
        String state = URLDecoder.decode(redirect.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        assertFalse(state.contains("analytics-secret"));
        assertTrue(OauthState.parse(state).getParams().get("OAuthJSON").contains("analytics-secret"));
        // Time is cleared so that the loop below waits for a sync started by this consent.
        sql(null, "UPDATE ZRDynamicValuesInfo SET PARAM_VALUE = NULL WHERE PARAM_NAME = 'Time'");
        assertEquals(TO_ZRCONFIG, run("GET", consent(redirect)));
        String credential = value("ZohoReportsConfiguration", "CredentialID");
        assertEquals("servicedesk-analytics", OauthUtil.getInstance().getOauthClientJson(credential).getString("clientid"));
        assertEquals("OAuth Desk", value("ZohoReportsConfiguration", "ZRDatabaseName"));
        // Polls for at most 60 × 500 ms, 30 seconds.
        for (int i = 0; i < 60 && value("ZRDynamicValuesInfo", "Time") == null; i++) {
            Thread.sleep(500);
        }
        assertNotNull(value("ZRDynamicValuesInfo", "Time"), "the first sync succeeded");
        // Removing the configuration clears the credential id.
        run("ACTION", "forwardTo", "zrconfig", "operation", "remove");
        assertEquals(null, value("ZohoReportsConfiguration", "CredentialID"));
    }

    @Test
    void analyticsTokenRefusalMarksTheSyncFailed() throws Exception {
        // The same save with a wrong client secret and mode save.
        run("ACTION", "forwardTo", "zrconfig", "operation", "save", "oauth", "true", "url", "http://localhost:" + report.getAddress().getPort(), "accountsurl",
                authUrl, "email", "administrator@localhost", "workspace", "OAuth Desk", "clientId", "servicedesk-analytics", "clientSecret", "wrong", "mode", "save");
        run("GET", query(redirect));
        // The page is the same as on success; the failure shows only in SyncStatus and SyncError.
        assertEquals(TO_ZRCONFIG, run("GET", consent(redirect)));
        assertEquals("Failed", value("ZRDynamicValuesInfo", "SyncStatus"));
        assertEquals("The Advanced Analytics account could not be authorized. Check the Email Id and the ClientID, ClientSecret.", value("ZRDynamicValuesInfo", "SyncError"));
    }

    @Test
    void migrationConsentShowsTheMoveData() throws Exception {
        // Migration consent asks for prompt=consent with the migration client, and its answer
        // comes back by GET.
        run("GET", "module", "opodmigration");
        assertTrue(redirect.contains("prompt=consent") && redirect.contains("client_id=servicedesk-migration"));
        assertEquals("<script>window.opener.showalert('success', 'The migration is authorized.', 'timeout=5');window.opener.showMoveData();window.close();</script>",
                run("GET", consent(redirect)));
        assertEquals("administrator@localhost", JWTParser.parse(OauthUtil.getInstance().getAccessToken(4L)).getJWTClaimsSet().getSubject());
    }

    @Test
    void cancelAndBadRequests() throws Exception {
        // A denial, here with state x, only re-enables the opener's inputs.
        assertEquals("<script>window.opener.enableInputs();window.close();</script>", run("GET", "state", "x", "error", "access_denied"));
        // No parameters, incoming mail without mailType, and mail without isIncoming each redirect
        // to the error page.
        for (String[] bad : new String[][] {{}, {"module", "mail", "isIncoming", "true"}, {"module", "mail", "mailType", "javamail"}}) {
            run("GET", bad);
            assertEquals("/jsp/AuthError.jsp", redirect);
        }
        // So does a POST with a code and no state.
        run("POST", "code", "c");
        assertEquals("/jsp/AuthError.jsp", redirect);
    }

    @Test
    void theStateIsEncryptedAndOnlyTheSessionsIsTaken() throws Exception {
        // The state's value hides the secret yet parses back to the same parameters; one extra
        // leading character makes parse throw IllegalArgumentException.
        OauthState state = new OauthState(Map.of("module", "aainteg", "OAuthJSON", "{\"clientsecret\": \"s3cret\"}"));
        assertFalse(state.getValue().contains("s3cret"));
        assertEquals("{\"clientsecret\": \"s3cret\"}", OauthState.parse(state.getValue()).getParams().get("OAuthJSON"));
        assertThrows(IllegalArgumentException.class, () -> OauthState.parse("x" + state.getValue()));

        // A second GET starts a new consent in the same session, so the answer to the first no
        // longer matches and is refused.
        run("GET", "module", "mail", "mailType", "javamail", "isIncoming", "false");
        String[] first = consent(redirect);
        run("GET", "module", "mail", "mailType", "javamail", "isIncoming", "false");
        assertTrue(run("POST", first).startsWith(mailAlert("failure", "The consent does not belong to this session. Start it again.")));
        run("GET", "module", "opodmigration");
        String[] migration = consent(redirect);
        // With the session emptied, even the latest consent is refused.
        session.clear();
        assertTrue(run("GET", migration).startsWith("<script>window.opener.showalert('failure', 'The consent does not belong to this session."));
    }

    @Test
    void refusalsShowTheirMessages() throws Exception {
        // The same answer is POSTed twice; the second exchange of its code fails with
        // invalid_grant.
        run("GET", "module", "mail", "mailType", "javamail", "isIncoming", "false");
        String[] answer = consent(redirect);
        run("POST", answer);
        assertTrue(run("POST", answer).startsWith(mailAlert("failure", "invalid_grant\\u003a The code is not valid")));

        // With ews, the reply says the consent was given for servicedesk@localhost and not for the
        // mail server's mailbox.
        run("GET", "module", "mail", "mailType", "ews", "isIncoming", "false");
        assertTrue(run("POST", consent(redirect)).startsWith(mailAlert("failure",
                "The consent was given for servicedesk\\u0040localhost, not for the mailbox of this mail server.")));

        run("GET", "module", "opodmigration");
        // Turning access_type from offline to online in the authorization URL yields no refresh
        // token, which the servlet reports as a failure.
        assertTrue(run("GET", consent(redirect.replace("access_type=offline", "access_type=online")))
                .startsWith("<script>window.opener.showalert('failure', 'The authorization server gave no refresh token.\\u003cbr\\u003eRemove"));
    }
}
