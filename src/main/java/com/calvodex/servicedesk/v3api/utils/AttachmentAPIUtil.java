package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Attachments of the REST API: stored files and the temporary files made while serving them.
 */
public class AttachmentAPIUtil {
    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Deletes a temporary file; false when it is not a plain file. */
    public static boolean deleteTmpFile(File file) throws IOException {
        if (!file.isFile()) {
            return false;
        }
        Files.delete(file.toPath());
        return true;
    }

    /** The file uploaded as attachment id, kept as uploads/<id>/<its name> under the server home; a missing file when there is none. */
    public File getUploadedTmpFile(Long attachmentId) throws IOException {
        File folder = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "uploads" + File.separator + attachmentId);
        File[] files = folder.listFiles(File::isFile);
        return files == null || files.length == 0 ? new File(folder, "missing") : files[0];
    }

    /** Deletes the folder an archive was unzipped into, with everything in it. */
    public static void deleteUnzippedFile(File file) throws IOException {
        try (Stream<File> files = Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)) {
            files.forEach(File::delete);
        }
    }

    /** A stored ATTACHMENTPATH is relative to the attachment root; an absolute one is kept. */
    public String getAbsolutePath(String storedPath) throws Exception {
        File file = new File(storedPath);
        return file.isAbsolute() ? storedPath : new File(ServiceDeskUtil.getInstance().getAttachmentPath(), storedPath).getPath();
    }

    /** The password-protected zip exported beside an attachment. */
    public String getPasswordProtectedFileName(String attachmentPath) {
        return attachmentPath + ".zip";
    }

    /** The help desk whose password protects exported attachments: the current one. */
    public Long getAuthenticationIDForHelpDesk() {
        return MDHThreadLocal.getHelpdesk();
    }

    /** The password of the help desk's password-protected attachments; null when none is set. */
    public String getSecureAttachmentPassword(Long helpdeskId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AttachmentPassword", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        return (String) DataAccessUtil.get("AttachmentPassword", criteria).getFirstValue("AttachmentPassword", "PASSWORD");
    }
}
