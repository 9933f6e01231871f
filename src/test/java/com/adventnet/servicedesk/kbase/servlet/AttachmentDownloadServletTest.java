/*
 * Drives AttachmentDownloadServlet.doGet with a mocked request and response. A stored attachment
 * is streamed with its content type and download header. A request without a user id gets 401, and
 * an unknown id gets 404. The user id lives in MDHThreadLocal, which each test sets and the
 * after-each hook clears.
 */
package com.adventnet.servicedesk.kbase.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.servicedesk.ServerTest;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AttachmentDownloadServletTest extends ServerTest {
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);

    @AfterEach
    void clear() {
        // Without this, the user id set on this thread would carry into the next test, and the
        // anonymous case would no longer be anonymous.
        MDHThreadLocal.remove();
    }

    @Test
    void sendsTheFileWithItsNameAndType() throws Exception {
        Long id = attachment("fileAttachments/download/manual.pdf", "%PDF");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Bytes the servlet writes land in body, so the downloaded content can be compared as
        // text.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        });
        when(request.getParameter("attachmentId")).thenReturn(id.toString());
        // A Firefox agent selects the quoted filename* form of the header, as the utility test
        // also shows.
        when(request.getHeader("User-Agent")).thenReturn("Firefox");
        MDHThreadLocal.setUserId(1L);
        new AttachmentDownloadServlet().doGet(request, response);
        verify(response).setContentType("application/pdf");
        verify(response).setHeader("Content-Disposition", "attachment;filename*=\"manual.pdf\"");
        assertEquals("%PDF", body.toString());
    }

    @Test
    void refusesAnonymousUsersAndUnknownAttachments() throws Exception {
        // No user id is set yet, so this call exercises the anonymous refusal.
        when(request.getParameter("attachmentId")).thenReturn("1");
        new AttachmentDownloadServlet().doGet(request, response);
        verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);

        MDHThreadLocal.setUserId(1L);
        when(request.getParameter("attachmentId")).thenReturn("999999");
        new AttachmentDownloadServlet().doGet(request, response);
        verify(response).sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
