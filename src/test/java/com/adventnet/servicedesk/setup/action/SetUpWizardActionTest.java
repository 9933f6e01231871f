/*
 * Drives the analytics integration page through ActionServlet as user 1 in help desk 1, against a
 * local report server that is started once with two accounts. The tests run in @Order sequence and
 * share the configuration they store. Those after the successful save in order 1 read what it
 * stored, and order 6 removes what the earlier ones set up. The save helper layers extra parameter
 * pairs over fixed defaults. The probes send the password RSA-encrypted, while saves send it as
 * given.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionServlet;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ReportServer;

/**
 * The analytics integration's admin page, /SetUpWizard.do?forwardTo=zrconfig, against the stand-in
 * report server: configure, probe, schedule, share and remove, in that order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetUpWizardActionTest extends ServerTest {
    private static String url;
    private final Map<String, Object> attributes = new HashMap<>();
    private String forwardedTo;

    @BeforeAll
    static void reportServer() throws Exception {
        removeAnalytics(); // what an earlier class left
        // Accounts are given as email:password pairs; the second account is used in order 5 to
        // show that a save naming it is refused.
        url = startReportServer("administrator@localhost:secret", "other@localhost:pw");
    }

    /** Opens the page as the administrator with the parameters; the page it was forwarded to. */
    private String open(String... parameters) throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        ServletContext context = mock(ServletContext.class);
        when(config.getServletContext()).thenReturn(context);
        when(context.getResourceAsStream("/WEB-INF/actions.properties")).thenReturn(new FileInputStream("src/main/webapp/WEB-INF/actions.properties"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn("/SetUpWizard.do");
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        when(request.getParameter("forwardTo")).thenReturn("zrconfig");
        // Parameters come as name and value pairs, so an odd count would overrun the array. A
        // later stub for the same name replaces an earlier one in Mockito, which is how save's
        // extra pairs override its defaults.
        for (int i = 0; i < parameters.length; i += 2) {
            when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
        }
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        when(request.getRequestDispatcher(anyString())).thenAnswer(call -> {
            forwardedTo = call.getArgument(0);
            return mock(RequestDispatcher.class);
        });
        // Cleared on each call so that each assert sees only the attributes of the request just
        // made.
        attributes.clear();
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            ActionServlet servlet = new ActionServlet();
            servlet.init(config);
            servlet.service(request, mock(HttpServletResponse.class));
        } finally {
            MDHThreadLocal.remove();
        }
        return forwardedTo;
    }

    private String save(String password, String... more) throws Exception {
        // These are the defaults for a save as the administrator. The password is sent as given,
        // whereas the probes send it RSA-encrypted and Base64-encoded.
        String[] parameters = {"operation", "save", "url", url, "email", "administrator@localhost", "atkey", password, "workspace", "ServiceDesk",
                "resetAtKey", "true", "fromDate", "0"};
        String[] all = new String[parameters.length + more.length];
        System.arraycopy(parameters, 0, all, 0, parameters.length);
        // Extra pairs are copied after the defaults, so their stubs are the ones that stick.
        System.arraycopy(more, 0, all, parameters.length, more.length);
        return open(all);
    }

    private ReportClient client() throws Exception {
        // Builds a client from the stored ATKey passed through GiyME.revGiy, so it can only be
        // used while a saved configuration is stored.
        return new ReportClient(url, GiyME.revGiy(value("ZohoReportsConfiguration", "ATKey")));
    }

    @Test
    @Order(0)
    void aPasswordSaveIsRefusedWhereTheServerDoesNotLicenseTheDesk() throws Exception {
        // Port 0 lets the system pick a free port; this server knows only the administrator
        // account.
        HttpServer unlicensed = ReportServer.start(0, "administrator@localhost:secret");
        String unlicensedUrl = "http://localhost:" + unlicensed.getAddress().getPort();
        try {
            // A probe's token does not let the save pass the check.
            open("operation", "workspaceexists", "email", "administrator@localhost", "atkey", Base64.getEncoder().encodeToString(rsa("secret")), "url", unlicensedUrl,
                    "workspace", "ServiceDesk");
            // The url pair here overrides the default url, so the save targets the unlicensed
            // server.
            save("secret", "url", unlicensedUrl, "mode", "saveandsync");
        } finally {
            // Stopped in finally so the port is released even if the page throws.
            unlicensed.stop(0);
        }
        assertEquals(6003, attributes.get("errorCode"));
        assertEquals(List.of("The Analytics server URL is not configured, or the service desk is not licensed on the Analytics server."),
                attributes.get("failureMessages"));
        // Nothing is stored after the refusal, and the page reports the desk as not integrated.
        assertNull(value("ZohoReportsConfiguration", "EmailID"));
        assertEquals(false, attributes.get("integrated"));
    }

    @Test
    @Order(1)
    void saveChecksTheAccountThenSyncCreatesTheWorkspace() throws Exception {
        // The wrong password is rejected before anything is stored. The configuration stays empty,
        // and the first client entry in the grid has no templateUserName.
        assertEquals("/jsp/ZRConfig.jsp", save("wrong"));
        assertEquals(6004, attributes.get("errorCode"));
        assertNull(value("ZohoReportsConfiguration", "EmailID"));
        assertFalse(((JSONArray) attributes.get("clientGrids")).getJSONObject(0).has("templateUserName"));

        // saveandsync stores the configuration and starts the sync whose result, the ServiceDesk
        // workspace on the server, is checked below.
        save("secret", "mode", "saveandsync");
        assertNull(attributes.get("errorCode"));
        assertEquals("administrator@localhost", value("ZohoReportsConfiguration", "EmailID"));
        assertEquals(url, value("ZohoReportsConfiguration", "URL"));
        assertEquals("true", value("ZohoReportsConfiguration", "ZROP"));
        String stored = value("ZohoReportsConfiguration", "ATKey");
        assertNotEquals(GiyME.revGiy(stored), stored);
        assertTrue(client().isValidate(client().getURI("administrator@localhost")));
        // The save also writes the upload tool's common_params.conf under the server home.
        String params = Files.readString(new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "zreports/uploadtool/conf/common_params.conf").toPath());
        assertTrue(params.contains("ZOHO_SUPPORT_MAILID=support@localhost"));
        // The sync runs in the background, so the loop waits up to 60 times 500 ms, thirty
        // seconds, for ZRDynamicValuesInfo Time to be set before the workspace is checked.
        for (int i = 0; i < 60 && value("ZRDynamicValuesInfo", "Time") == null; i++) {
            Thread.sleep(500);
        }
        assertTrue(client().isDbExist(client().getURI("administrator@localhost"), "ServiceDesk", null));
        assertEquals("5100", value("ZohoReportsConfiguration", "APLUSVersion"));
    }

    @Test
    @Order(2)
    void probesShowTheServerAndTheWorkspace() throws Exception {
        // Probes expect the password RSA-encrypted with the server's public key and
        // Base64-encoded.
        String password = Base64.getEncoder().encodeToString(rsa("secret"));
        open("operation", "workspaceexists", "email", "administrator@localhost", "atkey", password, "url", url, "workspace", "ServiceDesk");
        assertEquals(true, attributes.get("workspaceExists"));
        open("operation", "workspaceexists", "email", "administrator@localhost", "atkey", password, "url", url, "workspace", "Other");
        assertEquals(false, attributes.get("workspaceExists"));
        // Besides the probe result, the page reports the state saved in order 1, including the
        // workspace name, version and that uploads are scheduled.
        assertEquals(true, attributes.get("integrated"));
        assertEquals("ServiceDesk", attributes.get("workspace"));
        assertEquals("5100", attributes.get("aplusVersion"));
        assertEquals("Scheduled", attributes.get("uploadStatus"));
    }

    /**
     * Encrypts with the public key that SecurityUtil gives as Base64 X.509 SubjectPublicKeyInfo.
     * PKCS#1 v1.5 padding is random, so the same text encrypts differently on each call.
     */
    private static byte[] rsa(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SecurityUtil.getInstance().getPublicKey()))));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the admin status and the hour of the schedule time for the first task input of the
     * named schedule. It returns an empty list when no such schedule exists, which is how removal
     * is checked.
     */
    private static List<Object> schedule(String name) throws Exception {
        try (Connection conn = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT i.ADMIN_STATUS, HOUR(i.SCHEDULE_TIME) FROM \"Schedule\" s JOIN \"Task_Input\" i ON i.SCHEDULE_ID = s.SCHEDULE_ID"
                        + " WHERE s.SCHEDULE_NAME = '" + name + "'")) {
            return rs.next() ? List.of(rs.getInt(1), rs.getInt(2)) : List.of();
        }
    }

    @Test
    @Order(3)
    void schedulesAreStoredAndTheirTasksResumedOrSuspended() throws Exception {
        // At hour 22 is stored as E:@22, with the task at status 3 and hour 22. Repeat with 6
        // stores E:6. Never keeps the schedule but sets its status to 4.
        open("operation", "schedule", "type", "At", "time", "22");
        assertEquals("E:@22", value("ZohoReportsConfiguration", "EveryDay"));
        assertEquals(List.of(3, 22), schedule("ZRScheduleDataUploader_1"));
        open("operation", "schedule", "type", "Repeat", "time", "6");
        assertEquals("E:6", value("ZohoReportsConfiguration", "EveryDay"));
        open("operation", "schedule", "type", "Never", "time", null);
        assertEquals(4, schedule("ZRScheduleDataUploader_1").get(0));
        assertEquals("Not Scheduled", attributes.get("uploadStatus"));

        // A retention of 6 months is stored in EveryMonth, and the clean-up schedule's task gets
        // status 3.
        open("operation", "retention", "month", "6");
        assertEquals("6", value("ZohoReportsConfiguration", "EveryMonth"));
        assertEquals(3, schedule("ZRCleanUpSchedule_1").get(0));
    }

    @Test
    @Order(4)
    void ssoSharedUsersAndPlanComeFromTheReportServer() throws Exception {
        File saml = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "conf/saml");
        // Without the SAML key folder an SSO save fails with 6012; writing both key files lets the
        // same save pass.
        org.apache.commons.io.FileUtils.deleteDirectory(saml);
        save("secret", "sso", "true", "protocol", "http", "host", "localhost", "port", "8080");
        assertEquals(6012, attributes.get("errorCode"));
        saml.mkdirs();
        Files.writeString(new File(saml, "publickey.pem").toPath(), "public");
        Files.writeString(new File(saml, "privatekey.pem").toPath(), "private");
        save("secret", "sso", "true", "protocol", "http", "host", "localhost", "port", "8080");
        assertNull(attributes.get("errorCode"));
        assertEquals("true", value("ZohoReportsConfiguration", "isSSOEnabled"));
        assertEquals("1", value("ZohoReportsConfiguration", "orgId"));

        // refreshusers asks the report server again; the org user map, the plan text and the trial
        // flag asserted below come from its answer.
        open("operation", "refreshusers");
        assertEquals(true, attributes.get("orgUser"));
        assertEquals(Map.of(1L, "administrator@localhost"), ConfigurationInterface.getInstance().getZROrgUsers());
        assertEquals("Free plan(Free Edition)", value("ZRDynamicValuesInfo", "ExpiryDate"));
        assertEquals("false", value("ZRDynamicValuesInfo", "Trail_Status"));
    }

    @Test
    @Order(5)
    void aRefusedSaveKeepsTheStoredOAuthCredential() throws Exception {
        // A credential row is created and linked through CredentialID so the test can show that a
        // refused save leaves both in place.
        Long credential = sql("SELECT MAX(CREDENTIALID) FROM \"OauthCredential\"", "INSERT INTO \"OauthCredential\" (\"CLIENTID\", \"CLIENTSECRET\", \"TOKENURL\") VALUES ('analytics', 'x', 'http://localhost/token')");
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", credential.toString());
        // The stored key is the administrator's, so the server does not accept it for another account.
        save(null, "resetAtKey", "false", "email", "other@localhost", "sso", "true", "protocol", "http", "host", "localhost", "port", "8080");
        assertEquals(6001, attributes.get("errorCode"));
        assertEquals(credential.toString(), value("ZohoReportsConfiguration", "CredentialID"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM \"OauthCredential\" WHERE CREDENTIALID = " + credential));
        // Cleared so that later tests do not see the credential link.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", null);
    }

    @Test
    @Order(6)
    void removeDeletesTheWorkspaceSettingsAndSchedules() throws Exception {
        // Built before the remove, while the key is still in the stored configuration.
        ReportClient client = client();
        // A pending upload row gives the remove something to clear, which the count below checks.
        sql(null, "INSERT INTO \"PendingUploadRecords\" (\"MODULEID\", \"PKCOLUMNVALUE\", \"OPERATIONID\", \"OPERATIONTIME\") VALUES (1, 1, 2, 0)");
        open("operation", "remove");
        assertNull(attributes.get("errorCode"));
        assertEquals(false, attributes.get("integrated"));
        assertFalse(client.isDbExist(client.getURI("administrator@localhost"), "ServiceDesk", null));
        assertNull(value("ZohoReportsConfiguration", "EmailID"));
        assertNull(value("ZohoReportsConfiguration", "DBID"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM \"PendingUploadRecords\""));
        // An empty list means the upload schedule itself is gone, not merely suspended as after
        // Never.
        assertEquals(List.of(), schedule("ZRScheduleDataUploader_1"));
        assertFalse(new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "zreports/1").exists());
    }

    @Test
    @Order(7)
    void orgUsersMatchInAnyCaseAndOneCharacterSettingsStay() throws Exception {
        // MAX(USER_ID) after the four inserts is the second user, so subtracting 1 picks the
        // first, whose address is written Analyst@Localhost. This relies on the two user ids being
        // consecutive, and the two addresses differ only in case.
        Long user = sql("SELECT MAX(USER_ID) FROM AaaUser", "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('analyst')",
                "INSERT INTO \"AaaContactInfo\" (\"USER_ID\", \"EMAILID\") SELECT MAX(USER_ID), 'Analyst@Localhost' FROM AaaUser",
                "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('analyst without login')",
                "INSERT INTO \"AaaContactInfo\" (\"USER_ID\", \"EMAILID\") SELECT MAX(USER_ID), 'analyst@localhost' FROM AaaUser") - 1;
        // Set.of is immutable, so a mutable HashSet copy is passed.
        ConfigurationInterface.getInstance().addZROrgUsers(new java.util.HashSet<>(Set.of("Analyst@Localhost")), 4L);
        // The user and help desk are set on this thread only for this check and are removed in
        // finally.
        MDHThreadLocal.setUserId(user);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            assertTrue(ConfigurationInterface.getInstance().isZROrgUser());
        } finally {
            MDHThreadLocal.remove();
        }

        Properties props = new Properties();
        // A one-character value, 2, must still be written to common_params.conf.
        props.setProperty("SLEEP_TIME_PER_API", "2");
        ZRConfigurator.getInstance().overwriteUploadToolProps(props);
        assertTrue(Files.readString(new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "zreports/uploadtool/conf/common_params.conf").toPath())
                .contains("SLEEP_TIME_PER_API=2"));
    }
}
