/*
 * Runs MDHFilter.doFilter on mocked requests with a chain that copies the request context (user,
 * help desk, requestBody and externalThrottleKey from MDHThreadLocal) into seen while it runs, so
 * the assertions see what the filter prepared for downstream code. Rows added once in data()
 * provide a second help desk named 'Facilities', a chat in it, a mobile key and an integration
 * key. The tests cover which header or parameter picks the user, mobile and integration keys, how
 * the help desk is chosen from the path, a chat, a PORTALID parameter, header or cookie or the
 * user's default, the body checks and throttle keys for /AppIntegrations, and cleanup when the
 * chain fails.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.ServerTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class MDHFilterTest extends ServerTest {
    private static Long secondHelpdesk;
    /**
     * The newest chat, created inside secondHelpdesk.
     */
    private static Long chatId;
    /**
     * JUnit builds a new test instance per test by default, so each test gets its own filter and
     * response mock, and verify(response) counts only the cookies added in that test.
     */
    private final MDHFilter filter = new MDHFilter();
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    /** What the request context held while the chain ran. */
    private final Map<String, Object> seen = new HashMap<>();

    @BeforeAll
    static void data() throws Exception {
        // The first argument is the query whose result is returned, here the id of the
        // 'Facilities' help desk the INSERT creates.
        secondHelpdesk = sql("SELECT ID FROM HelpDeskDetails WHERE NAME = 'Facilities'",
                "INSERT INTO \"HelpDeskDetails\" (\"NAME\") VALUES ('Facilities')");
        chatId = sql("SELECT MAX(CHATID) FROM Chat", "INSERT INTO \"Chat\" (\"HELPDESKID\") VALUES (" + secondHelpdesk + ")");
        // The mobile key belongs to login 1, and an AaaUser with an AaaLogin named 'integration'
        // is created so that 'integration-key' resolves to that login's USER_ID.
        sql(null, "INSERT INTO \"MobileAuthKey\" (\"LOGIN_ID\", \"AUTH_KEY\") VALUES (1, 'mobile-key')",
                "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('integration user')",
                "INSERT INTO \"AaaLogin\" (\"USER_ID\", \"NAME\") SELECT MAX(USER_ID), 'integration' FROM AaaUser",
                "INSERT INTO \"IntegrationKeyDefinition\" (\"NAME\", \"INTEGRATION_KEY\", \"LOGIN_ID\") SELECT 'teams', 'integration-key', LOGIN_ID FROM AaaLogin WHERE NAME = 'integration'");
    }

    /**
     * Empty context path and REQUEST dispatch; headers and parameters that are not stubbed return
     * null from the mock, so each test stubs only the sources it wants the filter to see.
     */
    private HttpServletRequest request(String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getContextPath()).thenReturn("");
        when(request.getDispatcherType()).thenReturn(DispatcherType.REQUEST);
        when(request.getSession()).thenReturn(mock(HttpSession.class));
        return request;
    }

    /**
     * The context is read inside the chain because the filter clears it once the call returns, as
     * the last test shows; reading MDHThreadLocal after doFilter would give nothing.
     */
    private void run(HttpServletRequest request) throws Exception {
        filter.doFilter(request, response, (req, res) -> {
            seen.put("user", MDHThreadLocal.getUserId());
            seen.put("helpdesk", MDHThreadLocal.getHelpdesk());
            seen.put("body", MDHThreadLocal.getAdditionalInfo("requestBody"));
            seen.put("throttleKey", MDHThreadLocal.getAdditionalInfo("externalThrottleKey"));
        });
    }

    /**
     * seen is shared by every run within a test, but each run puts all four keys, even null
     * values, so it always reflects the latest request.
     */
    private Object userOf(HttpServletRequest request) throws Exception {
        run(request);
        return seen.get("user");
    }

    @Test
    void keyGivesTheUserOfItsLogin() throws Exception {
        HttpServletRequest header = request("/api/v3/requests");
        when(header.getHeader("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
        // The administrator's key gives user 1 whether it comes as a TECHNICIAN_KEY header or as
        // an AUTHTOKEN parameter.
        assertEquals(1L, userOf(header));

        HttpServletRequest authtoken = request("/api/v3/requests");
        when(authtoken.getParameter("AUTHTOKEN")).thenReturn(ADMIN_KEY);
        assertEquals(1L, userOf(authtoken));

        HttpServletRequest unknown = request("/api/v3/requests");
        when(unknown.getHeader("TECHNICIAN_KEY")).thenReturn("no-such-key");
        // An unknown key sets no user, and on the app_resources/authenticate path even a valid key
        // sets none.
        assertNull(userOf(unknown));

        HttpServletRequest mobileLogin = request("/api/v3/app_resources/authenticate");
        when(mobileLogin.getHeader("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
        assertNull(userOf(mobileLogin));
    }

    @Test
    void headerComesBeforeParameterAndTechnicianKeyBeforeAuthtoken() throws Exception {
        // A bad TECHNICIAN_KEY header beats a valid parameter of the same name: the user stays
        // null, so the parameter is not tried once the header is present.
        HttpServletRequest headerFirst = request("/api/v3/requests");
        when(headerFirst.getHeader("TECHNICIAN_KEY")).thenReturn("no-such-key");
        when(headerFirst.getParameter("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
        assertNull(userOf(headerFirst));

        // A bad TECHNICIAN_KEY parameter beats a valid AUTHTOKEN header, so the key name decides
        // the order before header or parameter does.
        HttpServletRequest technicianKeyFirst = request("/api/v3/requests");
        when(technicianKeyFirst.getParameter("TECHNICIAN_KEY")).thenReturn("no-such-key");
        when(technicianKeyFirst.getHeader("AUTHTOKEN")).thenReturn(ADMIN_KEY);
        assertNull(userOf(technicianKeyFirst));
    }

    @Test
    void mobileClientsUseMobileKeysAndOthersFallBackToIntegrationKeys() throws Exception {
        // APICLIENT sdp_mobile makes the key be looked up in MobileAuthKey, where 'mobile-key'
        // belongs to login 1.
        HttpServletRequest mobile = request("/api/v3/requests");
        when(mobile.getHeader("APICLIENT")).thenReturn("sdp_mobile");
        when(mobile.getHeader("TECHNICIAN_KEY")).thenReturn("mobile-key");
        assertEquals(1L, userOf(mobile));

        // requestFrom sdpmobilenative also marks a mobile client, and then the administrator's
        // technician key is not accepted.
        HttpServletRequest technicianKeyFromMobile = request("/api/v3/requests");
        when(technicianKeyFromMobile.getHeader("requestFrom")).thenReturn("sdpmobilenative");
        when(technicianKeyFromMobile.getHeader("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
        assertNull(userOf(technicianKeyFromMobile));

        // Without mobile headers, 'integration-key' resolves through IntegrationKeyDefinition to
        // the integration login's user.
        HttpServletRequest integration = request("/api/v3/requests");
        when(integration.getHeader("TECHNICIAN_KEY")).thenReturn("integration-key");
        assertEquals(sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'integration'"), userOf(integration));
    }

    private Object helpdeskOf(HttpServletRequest request) throws Exception {
        run(request);
        return seen.get("helpdesk");
    }

    @Test
    void helpDeskComesFromThePathTheChatOrTheDefault() throws Exception {
        // A number after portals/ or associate_portal_requesters/ in the path becomes the help
        // desk as it stands.
        assertEquals(7L, helpdeskOf(request("/api/v3/portals/7/images")));
        assertEquals(9L, helpdeskOf(request("/api/v3/associate_portal_requesters/9")));
        // A chat id, whether in the path or as chatId in INPUT_DATA, leads to that chat's
        // HELPDESKID.
        assertEquals(secondHelpdesk, helpdeskOf(request("/api/v3/chats/" + chatId + "/messages")));
        HttpServletRequest chatInInput = request("/api/v3/chats");
        when(chatInInput.getParameter("INPUT_DATA")).thenReturn("{\"chatId\":" + chatId + "}");
        assertEquals(secondHelpdesk, helpdeskOf(chatInInput));
        // With none of these sources the help desk is 1.
        assertEquals(1L, helpdeskOf(request("/api/v3/requests")));
    }

    @Test
    void browserRequestsGetTheUsersDefaultOrTheCookiesHelpDesk() throws Exception {
        // Gives user 1 a PortalUsers row in the second help desk and makes it the only default;
        // the finally block deletes that row and marks all of user 1's remaining rows default
        // again.
        sql(null, "INSERT INTO \"PortalUsers\" (\"USER_ID\", \"HELPDESKID\") VALUES (1, " + secondHelpdesk + ")",
                "UPDATE \"PortalUsers\" SET \"ISDEFAULT\" = (\"HELPDESKID\" = " + secondHelpdesk + ") WHERE \"USER_ID\" = 1");
        try {
            // A .do page signed in as user 1 gets that user's default help desk, while a PORTALID
            // cookie of 1 takes precedence over it.
            HttpServletRequest page = request("/WorkOrder.do");
            when(page.getParameter("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
            assertEquals(secondHelpdesk, helpdeskOf(page));

            HttpServletRequest withCookie = request("/WorkOrder.do");
            when(withCookie.getParameter("TECHNICIAN_KEY")).thenReturn(ADMIN_KEY);
            when(withCookie.getCookies()).thenReturn(new Cookie[]{new Cookie("PORTALID", "1")});
            assertEquals(1L, helpdeskOf(withCookie));
        } finally {
            sql(null, "DELETE FROM \"PortalUsers\" WHERE \"HELPDESKID\" = " + secondHelpdesk,
                    "UPDATE \"PortalUsers\" SET \"ISDEFAULT\" = TRUE WHERE \"USER_ID\" = 1");
        }
    }

    @Test
    void portalIdParameterPicksTheHelpDeskAndSetsTheCookieForPages() throws Exception {
        // On a page, a PORTALID parameter selects the help desk and is written back as a PORTALID
        // cookie holding the same id.
        HttpServletRequest page = request("/WorkOrder.do");
        when(page.getParameter("PORTALID")).thenReturn(secondHelpdesk.toString());
        assertEquals(secondHelpdesk, helpdeskOf(page));
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(cookie.capture());
        assertEquals("PORTALID", cookie.getValue().getName());
        assertEquals(secondHelpdesk.toString(), cookie.getValue().getValue());

        HttpServletRequest api = request("/api/v3/requests");
        when(api.getParameter("PORTALID")).thenReturn(secondHelpdesk.toString());
        assertEquals(secondHelpdesk, helpdeskOf(api));
        // verify defaults to exactly one call, and the page above already added one cookie, so
        // this proves the API request added none.
        verify(response).addCookie(any());

        HttpServletRequest unknown = request("/api/v3/requests");
        when(unknown.getParameter("PORTALID")).thenReturn("999999");
        // A PORTALID of a help desk that does not exist, such as 999999, falls back to help desk
        // 1.
        assertEquals(1L, helpdeskOf(unknown));
    }

    @Test
    void badPortalIdHeaderIsOnlyLogged() throws Exception {
        HttpServletRequest request = request("/api/v3/requests");
        when(request.getHeader("PORTALID")).thenReturn("abc");
        // A non-numeric PORTALID header does not fail the request; the default 1 is kept, while a
        // valid header selects its help desk.
        assertEquals(1L, helpdeskOf(request));

        HttpServletRequest good = request("/api/v3/requests");
        when(good.getHeader("PORTALID")).thenReturn(secondHelpdesk.toString());
        assertEquals(secondHelpdesk, helpdeskOf(good));
    }

    /**
     * The body is served through getReader, which the filter reads for services that need it.
     */
    private HttpServletRequest appIntegration(String serviceName, String body) throws Exception {
        HttpServletRequest request = request("/AppIntegrations");
        when(request.getParameter("serviceName")).thenReturn(serviceName);
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader(body)));
        return request;
    }

    @Test
    void appIntegrationBodiesAreCheckedAndKept() throws Exception {
        // An empty body and a 2001-character body are both rejected with IAMSecurityException
        // before the chain runs, which leaves seen empty.
        assertThrows(IAMSecurityException.class, () -> run(appIntegration("msTeams", "")));
        assertThrows(IAMSecurityException.class, () -> run(appIntegration("msCalendar", "x".repeat(2001))));
        assertTrue(seen.isEmpty());

        // An accepted body is kept as requestBody, and the msTeams throttle key joins the service
        // name with channelData.tenant.id: "msTeams_t1".
        String activity = "{\"channelData\":{\"tenant\":{\"id\":\"t1\"}}}";
        run(appIntegration("msTeams", activity));
        assertEquals(activity, seen.get("body"));
        assertEquals("msTeams_t1", seen.get("throttleKey"));

        // msCalendar takes the subscriptionId of the first entry in value: "msCalendar_s1".
        run(appIntegration("msCalendar", "{\"value\":[{\"subscriptionId\":\"s1\"}]}"));
        assertEquals("msCalendar_s1", seen.get("throttleKey"));

        HttpServletRequest outlook = request("/AppIntegrations");
        when(outlook.getParameter("serviceName")).thenReturn("outlookOffice");
        when(outlook.getRemoteAddr()).thenReturn("10.0.0.5");
        run(outlook);
        assertEquals("outlookOffice_10.0.0.5", seen.get("throttleKey"));
        verify(outlook, never()).getReader();
    }

    @Test
    void decryptedFilesAreDeletedAndTheContextClearedEvenWhenTheRequestFails() throws Exception {
        // The chain registers a temp file and a non-empty directory under decrypted_file_paths and
        // then throws; doFilter passes the ServletException on, yet both paths are deleted (the
        // directory with its content) and a null help desk shows the context was cleared.
        File file = Files.createTempFile("decrypted", ".txt").toFile();
        File unzipped = Files.createTempDirectory("unzipped").toFile();
        Files.writeString(new File(unzipped, "inner.txt").toPath(), "x");
        List<String> paths = new ArrayList<>(List.of(file.getPath(), unzipped.getPath()));
        assertThrows(ServletException.class, () -> filter.doFilter(request("/api/v3/requests"), response, (req, res) -> {
            MDHThreadLocal.setAdditionalInfo("decrypted_file_paths", paths);
            throw new ServletException("failed");
        }));
        assertFalse(file.exists());
        assertFalse(unzipped.exists());
        assertNull(MDHThreadLocal.getHelpdesk());
    }
}
