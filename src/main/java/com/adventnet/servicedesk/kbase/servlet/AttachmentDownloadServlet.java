/*
 * Sends an attachment's file on GET: a request with no user on the thread is refused, the
 * attachmentId parameter selects the SDeskAttachment row, AttachmentUtil gives the file's path,
 * content type and disposition header, and the file's bytes are copied into the response.
 */
package com.adventnet.servicedesk.kbase.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the file of an attachment to a logged-in user: /attachments/download?attachmentId=N.
 */
public class AttachmentDownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The user id comes from MDHThreadLocal; without one the request gets 401 before any
        // database read.
        if (MDHThreadLocal.getUserId() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            // A missing parameter fails here too, since Long.valueOf(null) throws
            // NumberFormatException, so it gets 400 like a non-numeric id.
            Long attachmentId = Long.valueOf(request.getParameter("attachmentId"));
            Row row = DataAccessUtil.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("SDeskAttachment");
            File file = row == null ? null : new File(AttachmentUtil.getInstance().getAttachmentPath(attachmentId, false));
            // An unknown id and a row whose file is not on disk both get 404.
            if (file == null || !file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String name = (String) row.get("ATTACHMENTNAME");
            // The extension is the text after the last dot: "report.pdf" gives "pdf"; a name with
            // no dot gives the whole name, as lastIndexOf returns -1.
            response.setContentType(AttachmentUtil.getInstance().getContentType(name.substring(name.lastIndexOf('.') + 1)));
            response.setHeader("Content-Disposition", AttachmentUtil.getInstance().getFileName(name, request.getHeader("User-Agent")));
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            // Other failures, such as database errors, become a ServletException for the container
            // to handle.
            throw new ServletException("The attachment could not be sent", e);
        }
    }
}
