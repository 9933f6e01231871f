/*
 * Exercises the udf_field API of custom modules, with every call made as user 1 through call and
 * the responses read with ok and status. Each test makes its own modules through module(), whose
 * counter gives the module name udfN and table UdfN, so a test rebuilds those names from names
 * right after creating the module. The tests cover adding fields together with their database
 * columns and the TOTAL_FIELDS count in EntityCategoryConfig, listing, options, edits, deletion
 * and history, storing values on a module's records, dropping a column after a failed add, refusal
 * codes, the configuration and count endpoints, and allowed values for reference fields.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Additional fields (udf_field) of custom modules through the API servlet, as the administrator (user 1). */
class AdditionalFieldAPITest extends ServerTest {
    /**
     * User 1, the administrator, makes every call.
     */
    private static final long ADMIN = 1;
    /**
     * Static, so it counts across all tests of the class; names only ever refers to the module
     * created most recently, so a second module() call in a test moves it on (as happens at the
     * ends of the refusal and config tests).
     */
    private static int names;

    /** A new custom module (udfN, table UdfN) of the entity type, a draft or not; its id. */
    private static long module(String entityType, boolean draft) throws Exception {
        // Incremented before use, so the first module is udf1.
        String name = "udf" + (++names);
        // Plural name is name + "s", category and parent are id 1, and the new module's id is read
        // from module.id of the response.
        return ok(call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", name).put("api_plural_name", name + "s")
                .put("category", new JSONObject().put("id", 1)).put("parent", new JSONObject().put("id", 1)).put("entity_type", entityType)
                .put("is_draft", draft)).toString(), ADMIN)).getJSONObject("module").getLong("id");
    }

    /**
     * name is the field's API name, checked for uniqueness within the module; display_name is
     * compared separately.
     */
    private static JSONObject field(long module, String name, String displayName, String type) {
        return new JSONObject().put("name", name).put("display_name", displayName).put("field_type", type).put("module", new JSONObject().put("id", module));
    }

    /**
     * Returns the raw response so a caller can either check a refusal code or pass it to ok.
     */
    private static JSONObject add(JSONObject field) throws Exception {
        return call("POST", "/udf_fields", new JSONObject().put("udf_field", field).toString(), ADMIN);
    }

    /**
     * 1 means the column exists in the table and 0 that it does not.
     */
    private static long columns(String table, String column) throws Exception {
        return sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + table + "' AND COLUMN_NAME = '" + column + "'");
    }

    /**
     * Keeps the records' order, so comparisons against List.of also check the order.
     */
    private static List<String> names(JSONArray records, String key) {
        List<String> values = new ArrayList<>();
        records.forEach(record -> values.add(((JSONObject) record).getString(key)));
        return values;
    }

    private static String input(String key, Object value) {
        return new JSONObject().put(key, value).toString();
    }

    @Test
    void fieldsAreAddedWithTheirColumnsListedEditedAndDeleted() throws Exception {
        // The module must be a draft, since adding to a non-draft module is refused with 4002.
        long module = module("web_tab", true);
        String table = "Udf" + names;
        JSONObject text = ok(add(field(module, "serial", "Serial", "Single Line"))).getJSONObject("udf_field");
        // The response names the table and the column the field was given, and the column must
        // really exist.
        assertEquals(table, text.getString("table_name"));
        assertEquals(1, columns(table, text.getString("column_name")));
        JSONObject pickList = ok(add(field(module, "colour", "Colour", "Pick List").put("options",
                new JSONArray().put(new JSONObject().put("name", "Black")).put(new JSONObject().put("name", "Silver"))))).getJSONObject("udf_field");
        assertEquals(1, columns(table, pickList.getString("column_name")));
        // Two fields added give TOTAL_FIELDS 2; deleting one drops it to 1.
        assertEquals(2, sql("SELECT TOTAL_FIELDS FROM EntityCategoryConfig WHERE ENTITY_ID = " + module));

        String byModule = input("module", new JSONObject().put("name", "udf" + names));
        // Listing by module name returns the fields in the order they were added.
        assertEquals(List.of("serial", "colour"), names(ok(call("GET", "/udf_fields", byModule, ADMIN)).getJSONArray("udf_fields"), "name"));
        String options = "/udf_fields/" + pickList.getLong("id") + "/options";
        JSONArray optionList = ok(call("GET", options, input("module", new JSONObject().put("id", module)), ADMIN)).getJSONArray("options");
        assertEquals(List.of("Black", "Silver"), names(optionList, "name"));

        // Renames the pick list and then its first option, both of which show up in the history
        // below.
        ok(call("PUT", "/udf_fields/" + pickList.getLong("id"), input("udf_field", new JSONObject().put("display_name", "Color")), ADMIN));
        ok(call("PUT", options + "/" + optionList.getJSONObject(0).getLong("id"), input("option", new JSONObject().put("name", "Jet black")), ADMIN));
        assertEquals("Color", ok(call("GET", "/udf_fields/" + pickList.getLong("id"), null, ADMIN)).getJSONObject("udf_field").getString("display_name"));

        ok(call("DELETE", "/udf_fields/" + text.getLong("id"), null, ADMIN));
        // Deleting a field drops its column as well.
        assertEquals(0, columns(table, text.getString("column_name")));
        assertEquals(1, sql("SELECT TOTAL_FIELDS FROM EntityCategoryConfig WHERE ENTITY_ID = " + module));

        JSONArray history = ok(call("GET", "/udf_fields/history", byModule, ADMIN)).getJSONArray("history");
        // Seven entries in order: two adds, an option_add for each pick list option, the field
        // edit, option_edit_ followed by the edited option's id, and the delete; entry 4 (the
        // edit) carries "Color" as current_value in its diff.
        assertEquals(List.of("add", "add", "option_add", "option_add", "edit", "option_edit_" + optionList.getJSONObject(0).getLong("id"), "delete"),
                names(history, "operation"));
        assertEquals("Color", history.getJSONObject(4).getJSONArray("diff").getJSONObject(0).getString("current_value"));
    }

    @Test
    void aRecordTakesAndGivesItsAdditionalFieldValues() throws Exception {
        long module = module("web_tab", true);
        // Records of module udfN live at /udfNs, and their body key is udfN.
        String record = "udf" + names;
        long colour = ok(add(field(module, "colour", "Colour", "Pick List").put("options",
                new JSONArray().put(new JSONObject().put("name", "Black")).put(new JSONObject().put("name", "Grey"))))).getJSONObject("udf_field").getLong("id");
        JSONArray colours = ok(call("GET", "/udf_fields/" + colour + "/options", input("module", new JSONObject().put("id", module)), ADMIN)).getJSONArray("options");
        ok(add(field(module, "trays", "Trays", "CheckBox").put("options", new JSONArray().put(new JSONObject().put("name", "A4")).put(new JSONObject().put("name", "A3")))));
        ok(add(field(module, "serial", "Serial", "Single Line")));
        // The metainfo describes the pick list as a lookup into cm_option through its name.
        JSONObject meta = ok(call("GET", "/" + record + "s/metainfo", null, ADMIN)).getJSONObject("metainfo").getJSONObject("fields")
                .getJSONObject("udf_fields").getJSONObject("fields");
        assertEquals(List.of("Pick List", "cm_option", "name"), List.of(meta.getJSONObject("colour").getString("display_type"),
                meta.getJSONObject("colour").getString("lookup_entity"), meta.getJSONObject("colour").getString("lookup_field")));

        // A pick list takes one option by name, a checkbox an array of options, and single-line
        // text a plain string.
        JSONObject values = new JSONObject().put("colour", new JSONObject().put("name", "Black"))
                .put("trays", new JSONArray().put(new JSONObject().put("name", "A4")).put(new JSONObject().put("name", "A3"))).put("serial", "S-1");
        long id = ok(call("POST", "/" + record + "s", input(record, new JSONObject().put("name", "Office").put("udf_fields", values)), ADMIN))
                .getJSONObject(record).getLong("id");
        JSONObject read = ok(call("GET", "/" + record + "s/" + id, null, ADMIN)).getJSONObject(record).getJSONObject("udf_fields");
        assertEquals("Black", read.getJSONObject("colour").getString("name"));
        assertEquals(List.of("A4", "A3"), names(read.getJSONArray("trays"), "name"));

        // This time the pick list option is given by id (colours[1], "Grey") and the checkbox is
        // narrowed to A3; serial is not sent and stays "S-1", so a PUT changes only the fields it
        // names.
        JSONObject edit = new JSONObject().put("colour", new JSONObject().put("id", colours.getJSONObject(1).getLong("id")))
                .put("trays", new JSONArray().put(new JSONObject().put("name", "A3")));
        read = ok(call("PUT", "/" + record + "s/" + id, input(record, new JSONObject().put("udf_fields", edit)), ADMIN)).getJSONObject(record).getJSONObject("udf_fields");
        assertEquals(List.of("Grey", "S-1"), List.of(read.getJSONObject("colour").getString("name"), read.getString("serial")));
        assertEquals(List.of("A3"), names(read.getJSONArray("trays"), "name"));

        // An option of another field, a value of the wrong type, a field of no record and one outside udf_fields are refused.
        for (JSONObject wrong : List.of(new JSONObject().put("udf_fields", new JSONObject().put("colour", new JSONObject().put("name", "A4"))),
                new JSONObject().put("udf_fields", new JSONObject().put("serial", 5)), new JSONObject().put("udf_fields", new JSONObject().put("size", "L")),
                new JSONObject().put("serial", "S-2"))) {
            assertEquals(4001, status(call("PUT", "/" + record + "s/" + id, input(record, wrong), ADMIN)));
        }
    }

    @Test
    void aFailedAddDropsTheColumnItMade() throws Exception {
        long module = module("web_tab", true);
        // A pick list with one empty option object is refused with 4012.
        JSONObject refused = add(field(module, "size", "Size", "Pick List").put("options", new JSONArray().put(new JSONObject())));
        assertEquals(4012, status(refused));
        // No UDF_PICK_1 column and no ColumnAliases row for 'size' remain in the table, so the
        // column made before the refusal is removed again.
        assertEquals(0, columns("Udf" + names, "UDF_PICK_1"));
        assertEquals(0, sql("SELECT COUNT(*) FROM ColumnAliases WHERE API_NAME = 'size' AND TABLENAME = 'Udf" + names + "'"));
    }

    @Test
    void theAgentRefusesChangesOutsideDraftsTakenNamesUnsupportedTypesThePrimaryFieldAndAFullModule() throws Exception {
        // A non-draft module refuses new fields with 4002, and a sub_form module refuses Multi
        // Line with 4020.
        assertEquals(4002, status(add(field(module("web_tab", false), "owner", "Owner", "Single Line"))));
        assertEquals(4020, status(add(field(module("sub_form", true), "notes", "Notes", "Multi Line"))));

        long module = module("web_tab", true);
        long serial = ok(add(field(module, "serial", "Serial", "Single Line"))).getJSONObject("udf_field").getLong("id");
        // A second field named "serial" is refused with 4008, and a display name differing only in
        // case is refused with an error on display_name, while the same name in another module is
        // accepted.
        assertEquals(4008, status(add(field(module, "serial", "Other", "Single Line"))));
        JSONObject sameDisplayName = add(field(module, "serial2", "SERIAL", "Single Line"));
        assertEquals("display_name", sameDisplayName.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        ok(add(field(module("web_tab", true), "serial", "Serial", "Single Line")));

        // Once serial is the module's primary field, deleting it is refused with 4001.
        ok(call("PUT", "/modules/" + module, input("module", new JSONObject().put("primary_field", "serial")), ADMIN));
        assertEquals(4001, status(call("DELETE", "/udf_fields/" + serial, null, ADMIN)));

        // Setting MAX_FIELDS to TOTAL_FIELDS fills the module, so the next add is refused with
        // 4018.
        sql(null, "UPDATE EntityCategoryConfig SET MAX_FIELDS = TOTAL_FIELDS WHERE ENTITY_ID = " + module);
        assertEquals(4018, status(add(field(module, "full", "Full", "Single Line"))));
    }

    @Test
    void configurationCountsAndReferencePreviewOfAModule() throws Exception {
        long module = module("web_tab", true);
        String name = "udf" + names;
        ok(add(field(module, "colour", "Colour", "Pick List")));
        ok(add(field(module, "tags", "Tags", "CheckBox")));
        ok(add(field(module("web_tab", true), "tags", "Tags", "CheckBox"))); // another module's, not counted
        // The config lists the field types, including Html, and the option limits: 1000 for pick
        // lists, 20 for checkboxes and radios.
        JSONObject config = ok(call("GET", "/udf_fields/get_config", input("get_config", new JSONObject().put("module", name)), ADMIN))
                .getJSONObject("config");
        assertTrue(config.getJSONArray("field_types").toList().contains("Html"));
        assertEquals(1000, config.getInt("picklist_options_limit"));
        assertEquals(20, config.getInt("checkbox_options_limit"));
        assertEquals(20, config.getInt("radio_options_limit"));

        // The request names the module both in type_wise_count and as context; the result counts
        // only this module's two fields, reports 88 more as available, and gives per-type counts
        // such as one CheckBox.
        JSONObject counts = ok(call("GET", "/udf_fields/type_wise_count",
                new JSONObject().put("type_wise_count", new JSONObject().put("module", name)).put("context", name).toString(), ADMIN)).getJSONObject("type_wise_count");
        assertEquals(2, counts.getInt("total_fields"));
        assertEquals(88, counts.getInt("available_fields"));
        assertEquals(1, counts.getInt("CheckBox"));

        // A preview of a reference field to the user entity is refused with 4001.
        JSONObject preview = new JSONObject().put("reference_entity", new JSONObject().put("name", "user")).put("module", new JSONObject().put("name", name))
                .put("name", "owner").put("additional_attributes", new JSONObject());
        assertEquals(4001, status(call("GET", "/udf_fields/reference_entity_preview", preview.toString(), ADMIN)));
    }

    @Test
    void allowedValuesOfReferFieldAndReferenceEntity() throws Exception {
        long module = module("web_tab", true);
        long colour = ok(add(field(module, "colour", "Colour", "Pick List"))).getJSONObject("udf_field").getLong("id");
        long text = ok(add(field(module, "serial", "Serial", "Single Line"))).getJSONObject("udf_field").getLong("id");
        List<Long> referable = new ArrayList<>();
        // Within the custom_module context a pick list may be referred to but a single-line field
        // may not.
        ok(call("GET", "/udf_fields/refer_field/allowed_values", input("context", "custom_module"), ADMIN)).getJSONArray("refer_field")
                .forEach(value -> referable.add(((JSONObject) value).getLong("id")));
        assertTrue(referable.contains(colour));
        assertTrue(!referable.contains(text));
        // The module offers no reference entities.
        assertTrue(ok(call("GET", "/udf_fields/reference_entity/allowed_values", input("context", "udf" + names), ADMIN)).getJSONArray("reference_entity").isEmpty());
    }
}
