/*
 * Checks the page the action servlet forwards to and the request attributes it leaves: entry
 * details in LOG_DET, attachment links in Attach_Details and failure text in failureMessages. The
 * static setup stores two entries and two extra users with different role rows; open then replays
 * the request as a given user. One entry is tied to help desk 1 and has an attachment, and the
 * other has no help desk. Attributes collected by the mocked request persist across calls within a
 * test, because only failureFor clears them.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.ServerTest;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /ErrorLogDetails.do through the action servlet and its mapping file. */
class ErrorLogDetailsActionTest extends ServerTest {
    private static Long helpdeskEntry;
    private static Long globalEntry;
    private static Long attachment;
    private static Long orgAdmin;
    private static Long bothRoles;
    /**
     * JUnit creates a new instance per test, so each test starts with an empty map and no recorded
     * forward.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private String forwardedTo;

    @BeforeAll
    static void data() throws Exception {
        // The empty SUBERRORMODULE and the absent TYPE are what the page later shows as '-', and
        // OWNERID 1 is what it names as administrator.
        helpdeskEntry = sql("SELECT MAX(ERRORLOGID) FROM ErrorLog",
                "INSERT INTO \"ErrorLog\" (\"MESSAGE\", \"OCCURREDTIME\", \"ERRORMODULE\", \"SUBERRORMODULE\", \"PROBABLECAUSE\", \"HELPDESKID\", \"OWNERID\") "
                        + "VALUES ('Mail fetching failed', 1767225600000, 'Mail', '', 'Wrong password', 1, 1)");
        // There is no HELPDESKID or OWNERID, so this entry belongs to no help desk and is shown
        // with SYSTEM as its user.
        globalEntry = sql("SELECT MAX(ERRORLOGID) FROM ErrorLog", "INSERT INTO \"ErrorLog\" (\"MESSAGE\", \"ERRORMODULE\", \"TYPE\") VALUES ('Disk full', 'Server', 'Error')");
        attachment = attachment("fileAttachments/errorlog/trace.txt", "trace");
        sql(null, "INSERT INTO \"ErrorLogAttachments\" VALUES (" + helpdeskEntry + ", " + attachment + ")");
        // Each role row reuses MAX(USER_ID) so it attaches to the user just inserted; bothRoles
        // receives role rows 4 and 1, and orgAdmin only 4.
        orgAdmin = sql("SELECT MAX(USER_ID) FROM AaaUser", "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('org admin')",
                "INSERT INTO \"AaaAuthorizedRole\" SELECT MAX(USER_ID), 4 FROM AaaUser");
        bothRoles = sql("SELECT MAX(USER_ID) FROM AaaUser", "INSERT INTO \"AaaUser\" (\"FIRST_NAME\") VALUES ('both')",
                "INSERT INTO \"AaaAuthorizedRole\" SELECT MAX(USER_ID), 4 FROM AaaUser", "INSERT INTO \"AaaAuthorizedRole\" SELECT MAX(USER_ID), 1 FROM AaaUser");
    }

    /** Opens the page as the user; the page it was forwarded to. */
    private String open(Object errorId, long user) throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        ServletContext context = mock(ServletContext.class);
        when(config.getServletContext()).thenReturn(context);
        // A new stream is opened on each call, resolved against the working directory, so the
        // servlet's init can read the mapping every time.
        when(context.getResourceAsStream("/WEB-INF/actions.properties")).thenReturn(new FileInputStream("src/main/webapp/WEB-INF/actions.properties"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn("/ErrorLogDetails.do");
        when(request.getParameter("errorId")).thenReturn(errorId == null ? null : errorId.toString());
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        // Setting and getting attributes go through the shared map, so what the action stores is
        // visible to the asserts.
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), org.mockito.ArgumentMatchers.any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        when(request.getRequestDispatcher(anyString())).thenAnswer(call -> {
            forwardedTo = call.getArgument(0);
            return mock(RequestDispatcher.class);
        });
        MDHThreadLocal.setUserId(user);
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            ActionServlet servlet = new ActionServlet();
            servlet.init(config);
            servlet.service(request, mock(HttpServletResponse.class));
        } finally {
            // Clearing the thread-local context keeps this user and help desk from leaking into
            // later code on the same thread.
            MDHThreadLocal.remove();
        }
        // If the servlet never asks for a dispatcher, this returns whatever an earlier call in the
        // same test recorded, or null.
        return forwardedTo;
    }

    @Test
    void anAdministratorSeesTheEntryWithItsAttachmentLinks() throws Exception {
        assertEquals("/jsp/ErrorLogDetails.jsp", open(helpdeskEntry, 1));
        Map<?, ?> log = (Map<?, ?>) attributes.get("LOG_DET");
        assertEquals("Mail fetching failed", log.get("MESSAGE"));
        assertEquals("-", log.get("SUBERRORMODULE"));
        assertEquals("-", log.get("TYPE"));
        assertEquals("IT Help Desk", log.get("HELPDESKNAME"));
        assertEquals("administrator", log.get("USER"));
        assertEquals(Map.of("trace.txt", "/attachments/download?attachmentId=" + attachment), attributes.get("Attach_Details"));
    }

    private Object failureFor(Object errorId) throws Exception {
        // The map is cleared so that a LOG_DET left by an earlier call in the same test cannot
        // hide a missing one.
        attributes.clear();
        assertEquals("/jsp/ErrorLogDetails.jsp", open(errorId, 1));
        assertNull(attributes.get("LOG_DET"));
        return attributes.get("failureMessages");
    }

    @Test
    void missingOrBadIdsShowTheirMessage() throws Exception {
        assertEquals(List.of("No error log entry has this id."), failureFor(999999L));
        assertEquals(List.of("No error log entry was given."), failureFor(null));
        // An id that is not a number yields the general message rather than the not-found one.
        assertEquals(List.of("The error log details could not be shown."), failureFor("abc"));
    }

    @Test
    void rolesAndTheHelpDeskOfTheEntryDecideWhoSeesIt() throws Exception {
        String page = "/jsp/ErrorLogDetails.jsp";
        String refused = "/jsp/AuthError.jsp";
        // User 3 is refused the help-desk entry and user 1 the global one. orgAdmin sees only the
        // global entry, and bothRoles sees both, so neither role row alone covers both kinds of
        // entry.
        assertEquals(refused, open(helpdeskEntry, 3));
        assertEquals(refused, open(globalEntry, 1));
        assertEquals(refused, open(helpdeskEntry, orgAdmin));
        assertEquals(page, open(globalEntry, orgAdmin));
        assertEquals("SYSTEM", ((Map<?, ?>) attributes.get("LOG_DET")).get("USER"));
        assertEquals(page, open(helpdeskEntry, bothRoles));
        assertEquals(page, open(globalEntry, bothRoles));
    }
}
