/*
 * Ordered tests of the request syncs to the report server for the "Syncs" workspace: initial,
 * regular, scheduled, full, retention and a failed sync. The order matters, since each test builds
 * on the remote state the one before it left. Setup creates one request created two months back
 * and one that is later deleted. The last test stops the server, so teardown restarts it on the
 * same port before removing analytics. remote() and local() return Subjects and titles in
 * request-id order for comparing lists, and pending() queues an entry directly.
 */
package com.calvodex.zrmeinteg.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ReportServer;

/** The syncs of the requests to the stand-in report server: initial, regular, full, retention and failure. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataSyncerTest extends ServerTest {
    /**
     * 31 days in milliseconds (2,678,400,000). It sets the creation time of the old request, two
     * months back, and the retention cut-off.
     */
    private static final long MONTH = 31L * 24 * 3600 * 1000;
    private static Long old;
    private static Long gone;

    @BeforeAll
    static void configure() throws Exception {
        long now = System.currentTimeMillis();
        // Both requests are inserted before analytics is configured, so the initial sync already
        // includes them.
        old = sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('Two months old', 1, "
                + (now - 2 * MONTH) + ")");
        gone = sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('To delete', 1, " + now + ")");
        configureAnalytics("Syncs");
    }

    /** Removes the integration, at the report server that the last test stopped, started again. */
    @AfterAll
    static void remove() throws Exception {
        // The static server is replaced by a new one on the old port, so that removeAnalytics
        // reaches a running server.
        reportServer = ReportServer.start(reportServer.getAddress().getPort(), true, "administrator@localhost:secret");
        removeAnalytics();
    }

    @BeforeEach
    void helpdesk() {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void leave() {
        MDHThreadLocal.remove();
    }

    /** The values of the column in the workspace's Request table, in the order of the request ids. */
    private static List<String> remote(String column) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = reportData()) {
            // Ordering by "Request ID" matches local()'s ORDER BY WORKORDERID, so the two lists
            // compare position by position.
            ResultSet rows = conn.createStatement().executeQuery("SELECT \"" + column + "\" FROM \"" + reportTable(conn, "Syncs", "Request") + "\" ORDER BY \"Request ID\"");
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    private static List<String> local(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getConnection(); Statement stmt = conn.createStatement();
                ResultSet rows = stmt.executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    private static void pending(long id, long operation) throws Exception {
        // Queues an entry for module 1, with the given operation and the current time.
        sql(null, "INSERT INTO \"PendingUploadRecords\" (\"MODULEID\", \"PKCOLUMNVALUE\", \"OPERATIONID\", \"OPERATIONTIME\") VALUES (1, " + id + ", " + operation + ", "
                + System.currentTimeMillis() + ")");
    }

    @Test
    @Order(1)
    void initialSyncSendsEveryRequestAndSchedulesTheNext() throws Exception {
        // With no options, startUploadData runs the initial sync and has finished by the time the
        // assertions read the workspace.
        DataSyncer.getInstance().startUploadData(null);
        assertEquals(local("SELECT TITLE FROM WorkOrder WHERE HELPDESKID = 1 ORDER BY WORKORDERID"), remote("Subject"));
        assertEquals("Success", DataSyncer.getInstance().getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus"));
        assertNotNull(DataSyncer.getInstance().getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time"));
        assertEquals("Scheduled", SyncOperations.getInstance().getUploadStatus());
        assertNotNull(SyncOperations.getInstance().getNextUploadTime());
        // The schedule setting stored after the initial sync is expected to read "E:1".
        assertEquals("E:1", ConfigurationInterface.getConfigDetails("EveryDay"));
    }

    @Test
    @Order(2)
    void syncNowSendsTheRecordedAddsAndChangesAndTheScheduledSyncTheDeletes() throws Exception {
        Long added = sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('Added', 1, "
                + System.currentTimeMillis() + ")");
        pending(added, ZRMEHandlerConstant.OPERATION_ADD);
        sql(null, "UPDATE \"WorkOrder\" SET \"TITLE\" = 'Changed' WHERE \"WORKORDERID\" = " + old);
        pending(old, ZRMEHandlerConstant.OPERATION_UPDATE);
        // The regular sync runs asynchronously; the loop polls for up to 60 × 500 ms, 30 seconds,
        // until "Added" appears.
        SyncOperations.getInstance().scheduleRegularSync();
        for (int i = 0; i < 60 && !remote("Subject").contains("Added"); i++) {
            Thread.sleep(500);
        }
        assertTrue(remote("Subject").containsAll(List.of("Added", "Changed")));
        assertEquals(0L, sql("SELECT COUNT(*) FROM \"PendingUploadRecords\""));
        assertEquals("Regular", DataSyncer.getInstance().getUploadType());

        // Without recording, a scheduled sync sends the requests as they are, so deletes too.
        sql(null, "DELETE FROM \"WorkOrder\" WHERE \"WORKORDERID\" = " + gone);
        // With recording off, the scheduled sync sends the requests as they are, so the deleted
        // request disappears remotely too.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Upgrade", "RecordingFW_Status", "false");
        // Schedules the sync two seconds from now with a one-hour interval.
        DataSyncer.getInstance().saveScheduleUpload(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000)), 1L, "Hours");
        List<String> expected = local("SELECT TITLE FROM WorkOrder WHERE HELPDESKID = 1 ORDER BY WORKORDERID");
        for (int i = 0; i < 60 && !remote("Subject").equals(expected); i++) {
            Thread.sleep(500);
        }
        // Recording is switched back on before the assertion, so a failing assertion does not
        // leave it off for later tests.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Upgrade", "RecordingFW_Status", "true");
        assertEquals(expected, remote("Subject"));
    }

    @Test
    @Order(3)
    void onlyAFullSyncDropsWhatWasNotRecordedAndSyncNowStopsAtSevenADay() throws Exception {
        // An SQL update queues nothing, so only the full sync, requested with From_Date 0, sends
        // the new title.
        sql(null, "UPDATE \"WorkOrder\" SET \"TITLE\" = 'Not recorded' WHERE \"WORKORDERID\" = " + old);
        DataSyncer.getInstance().startUploadData(null);
        assertFalse(remote("Subject").contains("Not recorded"));
        HashMap options = new HashMap();
        options.put("From_Date", 0L);
        DataSyncer.getInstance().startUploadData(options);
        assertTrue(remote("Subject").contains("Not recorded"));
        assertEquals("Initial", DataSyncer.getInstance().getUploadType());

        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Resets today's counter to 0: seven syncs are allowed, and after the seventh increment
        // the check refuses.
        DataSyncer.getInstance().setZRInstantSyncCount(0, today);
        for (int i = 0; i < 7; i++) {
            assertTrue(DataSyncer.getInstance().isInstantSyncAllowed());
            DataSyncer.getInstance().incrementSyncCount(today);
        }
        assertFalse(DataSyncer.getInstance().isInstantSyncAllowed());
    }

    @Test
    @Order(4)
    void retentionRemovesTheRemoteRowsOlderThanItsMonths() throws Exception {
        // A retention of one month keeps only remote rows created within the last MONTH, which
        // drops the two-month-old request.
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("RetentionPolicy", "EveryMonth", "1");
        DataSyncer.getInstance().cleanUpRecordsInZohoReports();
        assertEquals(local("SELECT TITLE FROM WorkOrder WHERE HELPDESKID = 1 AND CREATEDTIME > " + (System.currentTimeMillis() - MONTH) + " ORDER BY WORKORDERID"),
                remote("Subject"));
    }

    @Test
    @Order(5)
    void aSyncThatCannotReachTheServerIsFailed() throws Exception {
        // Stopping the server with no delay makes the upload fail; the queued entry gives the task
        // something to send.
        reportServer.stop(0);
        pending(old, ZRMEHandlerConstant.OPERATION_UPDATE);
        HashMap props = new HashMap();
        props.put("Current_Helpdesk", 1L);
        ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ZRScheduleDataUploaderTask.class.getName(), 0, null, null, -1, props, "CommonActivities");
        // Polls up to 40 × 250 ms, 10 seconds, for the task to record a sync error.
        for (int i = 0; i < 40 && DataSyncer.getInstance().getZReportsZRDynamicValueInfo("ZRSync", "SyncError") == null; i++) {
            Thread.sleep(250);
        }
        assertEquals("Failed", DataSyncer.getInstance().getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus"));
        assertNotNull(DataSyncer.getInstance().getZReportsZRDynamicValueInfo("ZRSync", "SyncError"));
    }
}
