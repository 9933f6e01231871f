/*
 * Tests that a write to a request is queued in PendingUploadRecords and reaches the Tickets table
 * of the "Recorder" workspace at the next sync. Setup enables analytics, syncs once and adds a
 * Tickets report module over WorkOrder, keeping its module id for pending() to filter on. Each
 * test runs as user 1 in help desk 1; the thread is set before each test and again by api() after
 * every call, and cleared after each test. pending() reads the local queue for one request, and
 * remote() reads the synced Subjects from the report database.
 */
package com.calvodex.zrmeinteg.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServerTest;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Change capture: the data access hands each change to the recorder, whose queue reaches the
 * report server at the next regular sync. The request module is licensed, and no licence is
 * shipped, so the changes are followed in Tickets, a report module over the requests that no
 * licence gates.
 */
class DataRecorderTest extends ServerTest {
    /**
     * Module id of Tickets, set once in configure; pending() compares MODULEID with it so that
     * queue entries of other modules are skipped.
     */
    private static long tickets;

    @BeforeAll
    static void configure() throws Exception {
        // The workspace name here must match the one remote() passes to reportTable.
        configureAnalytics("Recorder");
        // The sync and the modelling run as the administrator in help desk 1, and the finally
        // block clears the thread so this state does not outlast setup.
        enter();
        try {
            sync();
            // The aliases given here, "Ticket ID" and "Subject", are the column names remote()
            // selects in the workspace.
            JSONArray columns = new JSONArray().put(new JSONObject().put("name", "WORKORDERID").put("alias", "Ticket ID").put("type", "NUMBER"))
                    .put(new JSONObject().put("name", "TITLE").put("alias", "Subject"));
            // pkColumn names the alias of WORKORDERID, so queued entries carry the request id as
            // PKCOLUMNVALUE; helpdeskColumn ties each row to its help desk.
            DataModeler.getInstance().addNewModule(new JSONObject().put("name", "Tickets").put("tables", new JSONArray().put(new JSONObject()
                    .put("name", "WorkOrder").put("pkColumn", "Ticket ID").put("helpdeskColumn", "HELPDESKID").put("columns", columns))));
            // getIntegModules maps module names to ids; the cast expects the id to be stored as a
            // Long.
            tickets = (Long) DataModeler.getIntegModules().get("Tickets");
        } finally {
            MDHThreadLocal.remove();
        }
    }

    @AfterAll
    static void remove() throws Exception {
        removeAnalytics();
    }

    @BeforeEach
    void helpdesk() {
        enter();
    }

    /** The administrator in help desk 1. */
    private static void enter() {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void leave() {
        MDHThreadLocal.remove();
    }

    /** The OPERATIONIDs queued for the request in Tickets. */
    private static List<Long> pending(long id) throws Exception {
        List<Long> operations = new ArrayList<>();
        // Reads the whole queue with no criteria and filters in Java; the list keeps row order and
        // is empty when nothing is queued for the request.
        for (Iterator<Row> rows = DataAccess.get("PendingUploadRecords", null).getRows("PendingUploadRecords"); rows.hasNext();) {
            Row row = rows.next();
            if (row.getLong("MODULEID") == tickets && row.getLong("PKCOLUMNVALUE") == id) {
                operations.add(row.getLong("OPERATIONID"));
            }
        }
        return operations;
    }

    /** The Subject of each request id in the workspace's Tickets table. */
    private static Map<Long, String> remote() throws Exception {
        Map<Long, String> subjects = new HashMap<>();
        try (Connection conn = reportData()) {
            // reportTable resolves the physical name of the workspace's Tickets table; the quoted
            // aliases are the ones defined in configure.
            ResultSet rows = conn.createStatement().executeQuery("SELECT \"Ticket ID\", \"Subject\" FROM \"" + reportTable(conn, "Recorder", "Tickets") + "\"");
            while (rows.next()) {
                // A request missing from the workspace is absent from the map, so get() on its id
                // returns null.
                subjects.put(rows.getLong(1), rows.getString(2));
            }
        }
        return subjects;
    }

    /** The API call as the administrator, after which the thread is the administrator's again. */
    private static JSONObject api(String method, String path, String input) throws Exception {
        try {
            // The finally block restores the administrator's thread state even when the call
            // throws.
            return call(method, path, input, 1);
        } finally {
            enter();
        }
    }

    private static long addRequest(String subject) throws Exception {
        // The new request's id is read from request.id in the response.
        return api("POST", "/requests", "{\"request\": {\"subject\": \"" + subject + "\"}}").getJSONObject("request").getLong("id");
    }

    @Test
    void aRequestChangedThroughTheApiIsQueuedInItsTransactionAndSentAtTheNextSync() throws Exception {
        long id = addRequest("Printer jammed");
        api("PUT", "/requests/" + id, "{\"request\": {\"subject\": \"Printer fixed\"}}");
        // The recorder queues only inside an active transaction: the add's, and once (the edit finds it queued).
        assertEquals(List.of(2L), pending(id));
        // The sync sends the queued entry and removes it, as the empty queue two steps later
        // shows.
        sync();
        assertEquals("Printer fixed", remote().get(id));
        assertEquals(List.of(), pending(id));

        // A delete leaves one entry with OPERATIONID 3; after the sync the id no longer appears
        // remotely.
        api("DELETE", "/requests/" + id, null);
        assertEquals(List.of(3L), pending(id));
        sync();
        assertFalse(remote().containsKey(id));
    }

    @Test
    void aRenamedValueIsReplayedRemotelyAtTheNextSync() throws Exception {
        long id = addRequest("Team Alpha");
        // The rename applies to every Tickets row whose Subject is "Team Alpha"; the last two
        // arguments are passed as null.
        DataRecorder.getInstance().updateforAA("Tickets", "Subject", "Team Alpha", "Team Beta", null, null);
        sync();
        assertEquals("Team Beta", remote().get(id));
        // The rename waits in PendingStaticDataRecords until a sync replays it, so that table is
        // empty afterwards.
        assertTrue(DataAccess.get("PendingStaticDataRecords", null).isEmpty());
    }

    @Test
    void nothingIsRecordedOutsideTheTransactionOfAWrite() throws Exception {
        // Plain SQL bypasses DataAccess, so the insert itself queues nothing; sql() returns the
        // first query's result, here the new WORKORDERID.
        long id = sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('Outside', 1, 0)");
        DataObject request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        Row row = request.getRow("WorkOrder");
        row.set("TITLE", "Inside");
        request.updateRow(row);
        // Called directly, with no write transaction active, the recorder queues nothing, as the
        // next assertion checks.
        DataRecorder.getInstance().recordModifiedZRData(request, row, ZRMEHandlerConstant.OPERATION_UPDATE);
        assertEquals(List.of(), pending(id));
        // The same change saved through DataAccess.update is recorded within its own transaction
        // as OPERATIONID 2.
        DataAccess.update(request);
        assertEquals(List.of(2L), pending(id));
    }

    @Test
    void onlyDataObjectsOfIgnoredTablesAreIgnored() throws Exception {
        // A data object counts as ignored only while every row's table is one to ignore; adding a
        // WorkOrder row turns the answer to false.
        DataObject ignored = DataAccess.constructDataObject();
        ignored.addRow(new Row("PendingUniquePKModuleRecords"));
        ignored.addRow(new Row("ErrorLog"));
        assertTrue(DataRecorder.getInstance().checkTableToIgnoreZR(ignored));
        ignored.addRow(new Row("WorkOrder"));
        assertFalse(DataRecorder.getInstance().checkTableToIgnoreZR(ignored));
    }

    @Test
    void aDeletedRequestIsQueuedAsADeleteUnderItsOwnHelpdesk() throws Exception {
        long id = sql("SELECT MAX(WORKORDERID) FROM WorkOrder", "INSERT INTO \"WorkOrder\" (\"TITLE\", \"HELPDESKID\", \"CREATEDTIME\") VALUES ('Old', 1, 0)");
        // With the thread cleared, the help desk must come from the request itself, and the call
        // is expected to leave no help desk set behind.
        MDHThreadLocal.remove();
        DataRecorder.getInstance().recordingDeletedEntity(new Long[] {id}, "Tickets");
        assertNull(MDHThreadLocal.getHelpdesk());
        assertEquals(List.of(3L), pending(id));
    }

    @Test
    void theRegularSyncTakesTheQueuedAddsAndUpdatesButNotTheDeletes() throws Exception {
        for (long operation = 1; operation <= 3; operation++) {
            // Negative ids (-1, -2, -3) cannot collide with real requests and can be removed in a
            // single statement; each entry is timed one second before now.
            sql(null, "INSERT INTO \"PendingUploadRecords\" (\"MODULEID\", \"PKCOLUMNVALUE\", \"OPERATIONID\", \"OPERATIONTIME\") VALUES (" + tickets + ", "
                    + (-operation) + ", " + operation + ", " + (System.currentTimeMillis() - 1000) + ")");
        }
        // getAddedAndModifiedRecords returns a map whose REGULARSYNCQUERY entry is the query the
        // regular sync runs over the queue.
        SelectQuery query = (SelectQuery) DataRecorder.getInstance().getAddedAndModifiedRecords(tickets, "Tickets").get("REGULARSYNCQUERY");
        List<Long> taken = new ArrayList<>();
        DataAccess.get(query).getRows("PendingUploadRecords").forEachRemaining(row -> taken.add(row.getLong("PKCOLUMNVALUE")));
        // The planted rows are removed before the assertions, so a failed assertion does not leave
        // them in the queue.
        sql(null, "DELETE FROM \"PendingUploadRecords\" WHERE \"PKCOLUMNVALUE\" < 0");
        assertTrue(taken.containsAll(List.of(-1L, -2L)));
        assertFalse(taken.contains(-3L));
    }
}
