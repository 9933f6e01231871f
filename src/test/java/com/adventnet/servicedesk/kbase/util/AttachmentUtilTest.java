/*
 * Exercises AttachmentUtil against the test server's database and files. It covers deleting
 * directly and through the REST API, the ISDELETED retry for files whose deletion fails, and the
 * scheduled move to a configured path. It also covers folder naming by id range, download headers
 * and content types, unique upload names, and the per-help-desk attachment password. Attachments
 * are created through the shared attachment helper, and their rows are counted with rowsOf.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AttachmentUtilTest extends ServerTest {
    private final AttachmentUtil util = AttachmentUtil.getInstance();
    private final String home = ServiceDeskUtil.getInstance().getServerHomeDir();

    /**
     * The condition is appended as is after the id test, so it must be empty or start with a space
     * and AND.
     */
    private static Long rowsOf(Long attachmentId, String condition) throws Exception {
        return sql("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = " + attachmentId + condition);
    }

    @Test
    void deleteRemovesTheFileItsZipAndTheRow() throws Exception {
        Long id = attachment("fileAttachments/del/report.txt", "report");
        File zip = new File(home, "fileAttachments/del/report.txt.zip");
        // A sibling .zip of the same name is created so the test can show that delete removes it
        // along with the file.
        Files.writeString(zip.toPath(), "zip");
        assertEquals("report.txt", util.deleteAttachments(id));
        assertFalse(new File(home, "fileAttachments/del/report.txt").exists());
        assertFalse(zip.exists());
        assertEquals(0L, rowsOf(id, ""));
    }

    @Test
    void deletingAnAttachmentThroughTheAPIDeletesItsFile() throws Exception {
        // An error log entry is needed because the API path reaches the attachment through the
        // entry it is linked to in ErrorLogAttachments.
        Long errorLog = sql("SELECT MAX(ERRORLOGID) FROM ErrorLog", "INSERT INTO \"ErrorLog\" (\"MESSAGE\") VALUES ('m')");
        Long id = attachment("fileAttachments/api/log.txt", "log");
        sql(null, "INSERT INTO \"ErrorLogAttachments\" VALUES (" + errorLog + ", " + id + ")");
        assertEquals(2000, call("DELETE", "/systemlogs/" + errorLog + "/attachments/" + id, null, 1)
                .getJSONObject("response_status").getInt("status_code"));
        assertFalse(new File(home, "fileAttachments/api/log.txt").exists());
        assertEquals(0L, rowsOf(id, ""));
    }

    @Test
    void aFileThatCannotBeDeletedIsFlaggedAndRetriedLater() throws Exception {
        // The attachment's path becomes a directory holding a file, so deleting it fails, and the
        // row is kept with ISDELETED true rather than removed.
        Long id = attachment("fileAttachments/busy/held", null);
        File held = new File(home, "fileAttachments/busy/held");
        held.mkdirs();
        Files.writeString(new File(held, "inner").toPath(), "x");
        util.deleteAttachments(id);
        assertEquals(1L, rowsOf(id, " AND ISDELETED"));

        new File(held, "inner").delete();
        // Once the directory is empty, the retry pass can remove both it and the flagged row.
        util.handleIsdeletedAttachments();
        assertFalse(held.exists());
        assertEquals(0L, rowsOf(id, ""));
    }

    @Test
    void moveScheduleRunsOnceAndMovesTheAttachmentsToTheConfiguredPath() throws Exception {
        File target = Files.createTempDirectory("attachments").toFile();
        Files.createDirectories(new File(home, "fileAttachments/move/sub").toPath());
        Files.writeString(new File(home, "fileAttachments/move/sub/a.txt").toPath(), "a");
        // Pointing AttachmentPath at a temporary directory gives the move a target; the finally
        // block removes the setting so other tests keep the default location.
        sql(null, "INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES ('Attachment', 'AttachmentPath', '" + target + "')");
        try {
            util.setMoveAttachemntSchedule();
            // Calling twice and counting one task input shows that a second call does not schedule
            // another move.
            util.setMoveAttachemntSchedule();
            assertEquals(1L, sql("SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON i.TASK_ID = t.TASK_ID WHERE t.TASK_NAME = 'MoveAttachmentTemplate'"));
            File moved = new File(target, "fileAttachments/move/sub/a.txt");
            // The move runs as a task outside this thread, so the test polls up to 100 times at
            // 100 ms, about ten seconds, for the file to appear.
            for (int i = 0; i < 100 && !moved.exists(); i++) {
                Thread.sleep(100);
            }
            assertEquals("a", Files.readString(moved.toPath()));
            assertFalse(new File(home, "fileAttachments/move/sub").exists());
        } finally {
            sql(null, "DELETE FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'AttachmentPath'");
        }
    }

    @Test
    void folderNamesHoldTheirIds() throws Exception {
        // Ids fall into blocks of 5000: 1 and 5000 share 1_5000, 5001 opens 5001_10000, and 10001
        // opens 10001_15000.
        assertEquals("1_5000", util.getFolderNameForID(1L));
        assertEquals("1_5000", util.getFolderNameForID(5000L));
        assertEquals("5001_10000", util.getFolderNameForID(5001L));
        assertEquals("10001_15000", util.getFolderNameForID(10001L));
    }

    @Test
    void downloadNamesFollowTheBrowser() {
        // Firefox gets the name quoted in filename* unchanged. The MSIE agent gets filename=
        // percent-encoded, with '+' as %2B and the space kept. Chrome with a non-ASCII name gets
        // the UTF-8'' extended form, where é becomes %C3%A9.
        assertEquals("attachment;filename*=\"my file.pdf\"", util.getFileName("my file.pdf", "Mozilla/5.0 Firefox/120.0"));
        assertEquals("attachment;filename=\"a%2Bb c.txt\"", util.getFileName("a+b c.txt", "Mozilla/4.0 (compatible; MSIE 8.0)"));
        assertEquals("attachment;filename*=UTF-8''r%C3%A9sum%C3%A9.txt", util.getFileName("résumé.txt", "Mozilla/5.0 Chrome/120.0"));
        // The extra true argument leaves out the attachment; prefix.
        assertEquals("filename*=\"x.txt\"", util.getFileName("x.txt", null, true));
        assertEquals("application/pdf", util.getContentType("PDF"));
        assertEquals("application/x-download", util.getContentType("txt"));
    }

    @Test
    void uploadNamesAreMadeUniqueAgainstTheUsersFolder() throws Exception {
        // The folder is relative to the working directory, which is where checkAndUpdateFileName
        // is shown to look for request 42's files.
        File folder = new File("Attachments/request/42");
        folder.mkdirs();
        try {
            Files.writeString(new File(folder, "notes.txt").toPath(), "");
            Files.writeString(new File(folder, "Notes(1).txt").toPath(), "");
            // Both notes.txt and Notes(1).txt are taken, the latter differing only in case, so the
            // next free name is notes(2).txt.
            assertEquals("notes(2).txt", util.checkAndUpdateFileName("notes.txt", "request", "42", null));
            assertEquals("other.txt", util.checkAndUpdateFileName("other.txt", "request", "42", null));
            // Without an id there is no folder to compare against, and the name comes back
            // unchanged.
            assertEquals("notes.txt", util.checkAndUpdateFileName("notes.txt", "request", null, null));
        } finally {
            // File.delete only removes empty directories, so the files go first and then each
            // folder from the deepest up.
            for (File file : folder.listFiles()) {
                file.delete();
            }
            new File("Attachments/request/42").delete();
            new File("Attachments/request").delete();
            new File("Attachments").delete();
        }
    }

    @Test
    void passwordProtectedAttachmentsUseTheHelpDesksPassword() throws Exception {
        sql(null, "INSERT INTO \"AttachmentPassword\" (\"HELPDESKID\", \"PASSWORD\") VALUES (1, 's3cret')");
        // The help desk id on this thread selects which AttachmentPassword row is read.
        MDHThreadLocal.setHelpdeskId(1L);
        try {
            assertEquals("s3cret", util.getSecurePasswordForHelpDesk());
            assertFalse(util.isPasswordProtectedAttachmentScheduleRunning());
        } finally {
            MDHThreadLocal.remove();
        }
    }

    @Test
    void baseAttachmentQueryJoinsTheAttachments() throws Exception {
        Long errorLog = sql("SELECT MAX(ERRORLOGID) FROM ErrorLog", "INSERT INTO \"ErrorLog\" (\"MESSAGE\") VALUES ('m')");
        Long id = attachment("fileAttachments/base/b.txt", "b");
        sql(null, "INSERT INTO \"ErrorLogAttachments\" VALUES (" + errorLog + ", " + id + ")");
        SelectQuery query = util.getBaseAttachmentSQL("ErrorLogAttachments");
        DataObject result = DataAccessUtil.get(query);
        assertTrue(result.size("SDeskAttachment") >= 1);
        assertNull(result.getFirstValue("SDeskAttachment", "ATTACHMENTPATH"));
    }
}
