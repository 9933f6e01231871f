/*
 * Tests that report modules follow the additional fields and custom modules created through the
 * REST API, in the "Fields" workspace. Setup runs an initial sync and polls until the Request
 * table exists remotely and the upload has stopped running. api() fails the test unless
 * status_code is 2000, and it resets the thread to the administrator after each call. remote()
 * lists a table's column names from the report server's catalogue tables, and remoteValues() lists
 * one column's values. The last test uses plantedJoinTableKept() to check which join tables
 * populateModuleAdditionalFields rebuilds.
 */
package com.calvodex.zrmeinteg.sdputils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report modules following the additional fields and custom modules added through the API, at the
 * stand-in report server; then the rule of populateModuleAdditionalFields on selection fields' join tables.
 */
class ZRUDFHandlerTest extends ServerTest {

    @BeforeAll
    static void configure() throws Exception {
        configureAnalytics("Fields");
        // The thread is set only for the initial sync; in the tests, api() sets it after each
        // call.
        helpdesk();
        SyncOperations.getInstance().doInitialSync(0L);
        // The loop waits at most 120 × 250 ms, 30 seconds, for the Request table to appear and the
        // upload to leave the Running state.
        for (int i = 0; i < 120 && (remote("Request").isEmpty() || "Running".equals(SyncOperations.getInstance().getUploadStatus())); i++) {
            Thread.sleep(250);
        }
        // Once the initial sync is done, the next upload is expected to be scheduled.
        assertEquals("Scheduled", SyncOperations.getInstance().getUploadStatus());
        MDHThreadLocal.remove();
    }

    @AfterAll
    static void remove() throws Exception {
        removeAnalytics();
    }

    @AfterEach
    void leave() {
        MDHThreadLocal.remove();
    }

    private static void helpdesk() {
        MDHThreadLocal.setUserId(1L);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /** The response of the administrator's call, which must succeed. */
    private static JSONObject api(String method, String path, Object input) throws Exception {
        // The input is sent as its JSON text, or as null for calls without a body, such as DELETE.
        JSONObject response = call(method, path, input == null ? null : input.toString(), 1);
        helpdesk();
        // The message supplier puts the whole response into the failure message.
        assertEquals(2000, response.getJSONObject("response_status").getInt("status_code"), response::toString);
        return response;
    }

    /** A new custom module (a draft) of the entity type, whose fields' table is Name; its id. */
    private static long module(String name, String entityType) throws Exception {
        // Creates a draft module under category and parent 1; the entity type picks its kind, and
        // the tests use web_tab and configuration. The new module's id is returned.
        return api("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", name).put("api_plural_name", name + "s").put("is_draft", true)
                .put("category", new JSONObject().put("id", 1)).put("parent", new JSONObject().put("id", 1)).put("entity_type", entityType)))
                .getJSONObject("module").getLong("id");
    }

    private static JSONObject field(long module, String displayName, String type) throws Exception {
        // The field's name is its display name in lower case, such as "colour"; records set the
        // field's value under that key.
        return api("POST", "/udf_fields", new JSONObject().put("udf_field", new JSONObject().put("name", displayName.toLowerCase()).put("display_name", displayName)
                .put("field_type", type).put("module", new JSONObject().put("id", module)))).getJSONObject("udf_field");
    }

    /** The columns of the workspace's table; none when there is no such table. */
    private static List<String> remote(String table) throws Exception {
        List<String> columns = new ArrayList<>();
        try (Connection conn = reportData()) {
            // The column names are read through the catalogue tables, with the workspace fixed as
            // 'Fields', so an unknown table yields an empty list.
            ResultSet rows = conn.createStatement().executeQuery("SELECT C.NAME FROM DATA_COLUMN C JOIN DATA_TABLE T ON T.ID = C.TABLE_ID"
                    + " JOIN WORKSPACE W ON W.ID = T.WORKSPACE_ID WHERE W.NAME = 'Fields' AND T.NAME = '" + table + "'");
            while (rows.next()) {
                columns.add(rows.getString(1));
            }
        }
        return columns;
    }

    /** The values of the column in the workspace's table. */
    private static List<String> remoteValues(String table, String column) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = reportData()) {
            ResultSet rows = conn.createStatement().executeQuery("SELECT \"" + column + "\" FROM \"" + reportTable(conn, "Fields", table) + "\"");
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    /** Whether the Request module has the column in the table, in ZRMEModules.xml and, after modelling, in the workspace. */
    private static void assertRequestColumn(boolean present, String alias) throws Exception {
        // Checks the modelled definition first; startModeling(true) then pushes the model so that
        // the workspace columns can be checked as well.
        assertEquals(present, DataModeler.getInstance().isColumnExists("Request", "Zrfield", alias));
        TableModeler.getInstance().startModeling(true);
        assertEquals(present, remote("Request").contains(alias));
    }

    @Test
    void anAdditionalFieldAddsRenamesAndRemovesItsReportColumn() throws Exception {
        long module = module("zrfield", "web_tab");
        // The help desk's reports take the fields of the module's table into the Request module, as
        // a UDF_dynamic_table entry of its DynamicModuleList.xml says.
        ServiceDeskUtil.getInstance().loadUDFDynamicTableList().put("Zrfield", new HashMap<>(Map.of("moduleName", "Request")));
        try {
            long serial = field(module, "Serial", "Single Line").getLong("id");
            assertRequestColumn(true, "Serial");
            // After a rename, the old alias disappears and the new one appears, both in the model
            // and remotely.
            api("PUT", "/udf_fields/" + serial, new JSONObject().put("udf_field", new JSONObject().put("display_name", "Serial number")));
            assertRequestColumn(false, "Serial");
            assertRequestColumn(true, "Serial number");
            api("DELETE", "/udf_fields/" + serial, null);
            assertRequestColumn(false, "Serial number");
        } finally {
            ServiceDeskUtil.getInstance().loadUDFDynamicTableList().remove("Zrfield");
        }
    }

    @Test
    void aNewCustomModuleBecomesAReportModuleWhoseRenamedOptionsAreReplayed() throws Exception {
        long module = module("zrlaptop", "web_tab");
        // The module's report ids are expected to be a list holding just its own id.
        assertEquals(List.of(module), CustomModuleUtil.getReportIdForModule(module));
        TableModeler.getInstance().startModeling(true);
        // getAPIName maps the plural API name back to the singular one given at creation.
        assertEquals("zrlaptop", DataModeler.getInstance().getAPIName("zrlaptops"));
        assertTrue(remote("zrlaptops").contains("name"));

        String options = "/udf_fields/" + field(module, "Colour", "Pick List").getLong("id") + "/options";
        long black = api("POST", options, new JSONObject().put("option", new JSONObject().put("name", "Black"))).getJSONObject("option").getLong("id");
        api("PUT", options + "/" + black, new JSONObject().put("option", new JSONObject().put("name", "Jet black")));
        // Renaming an option queues a row with its old and new value, tied to the zrlaptops report
        // module's id; sql() returns the count.
        assertTrue(sql("SELECT COUNT(*) FROM \"PendingStaticDataRecords\" WHERE \"ALIAS_NAME\" = 'Colour' AND \"PRE_VALUE\" = 'Black' AND \"NEW_VALUE\" = 'Jet black'"
                + " AND \"IMPACTMODULEID\" = " + DataModeler.getIntegModules().get("zrlaptops")) > 0);
    }

    @Test
    void aCustomModulesRecordsSendTheirAdditionalFieldsAndARenamedOptionIsReplayedAtTheNextSync() throws Exception {
        long module = module("zrprinter", "web_tab");
        TableModeler.getInstance().startModeling(true);
        String options = "/udf_fields/" + field(module, "Colour", "Pick List").getLong("id") + "/options";
        long grey = api("POST", options, new JSONObject().put("option", new JSONObject().put("name", "Grey"))).getJSONObject("option").getLong("id");
        // The record sets the field by its lowercased name, "colour", and the option by its name.
        api("POST", "/zrprinters", new JSONObject().put("zrprinter", new JSONObject().put("name", "Office")
                .put("udf_fields", new JSONObject().put("colour", new JSONObject().put("name", "Grey")))));
        sync();
        assertEquals(List.of("Grey"), remoteValues("zrprinters", "Colour"));

        api("PUT", options + "/" + grey, new JSONObject().put("option", new JSONObject().put("name", "Graphite")));
        sync();
        // The renamed option is replayed on the already synced record, after which no renames
        // remain queued.
        assertEquals(List.of("Graphite"), remoteValues("zrprinters", "Colour"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM \"PendingStaticDataRecords\""));
    }

    @Test
    void aCustomConfigurationIsAReferenceEntityWhileItExists() throws Exception {
        long module = module("zrcolour", "configuration");
        // A configuration module is listed as an entity backed by CustomModuleRecord, and the
        // listing is gone once the module is deleted.
        assertEquals("CustomModuleRecord", ServiceDeskUtil.getInstance().loadEntityList().get("zrcolour").get("table_name"));
        api("DELETE", "/modules/" + module, null);
        assertFalse(ServiceDeskUtil.getInstance().loadEntityList().containsKey("zrcolour"));
    }

    /**
     * Rebuilds the Request module's fields of the field's table, which the list names, after planting
     * a join table under the field's key: whether the planted one is still there.
     */
    private static boolean plantedJoinTableKept(JSONObject field, Map<String, HashMap<String, String>> list) throws Exception {
        String table = field.getString("table_name");
        // The join table's key joins the field's table name and id, so a table "T" and field 5
        // give "T_5".
        String joinKey = table + "_" + field.getLong("id");
        // The list entry links the field's table to Request, with UDF_PickListValues.VALUE as its
        // lookup.
        list.put(table, new HashMap<>(Map.of("moduleName", "Request", "table_name", "UDF_PickListValues", "column_name", "VALUE")));
        try {
            // Plants a join table with a "Planted" column under the field's key, then rebuilds;
            // false means the rebuild replaced the planted table.
            TableModeler.getInstance().addNewTable("Request", "UDF_PickListValues", table, new JSONArray().put(new JSONObject().put("alias", "Planted").put("name", "VALUE")),
                    joinKey, field.getString("column_name"));
            ZRUDFHandler.getInstance().populateModuleAdditionalFields("Request");
            return DataModeler.getInstance().isColumnExists("Request", joinKey, "Planted");
        } finally {
            list.remove(table);
            TableModeler.getInstance().removeTable("Request", joinKey);
            TableModeler.getInstance().removeTable("Request", table);
        }
    }

    @Test
    void onlySelectionFieldsOfATableOfAdditionalFieldsHaveTheirJoinTablesRebuilt() throws Exception {
        long module = module("zrplain", "web_tab");
        // Under the plain dynamic table list, both a Radio and a CheckBox field keep the planted
        // join table.
        assertTrue(plantedJoinTableKept(field(module, "Size", "Radio"), ServiceDeskUtil.getInstance().loadDynamicTableList()));
        assertTrue(plantedJoinTableKept(field(module, "Tags", "CheckBox"), ServiceDeskUtil.getInstance().loadDynamicTableList()));
        // Only a Radio field of a table named in the UDF list has its join table rebuilt, which
        // drops "Planted".
        assertFalse(plantedJoinTableKept(field(module("zrudf", "web_tab"), "Size", "Radio"), ServiceDeskUtil.getInstance().loadUDFDynamicTableList()));
    }
}
