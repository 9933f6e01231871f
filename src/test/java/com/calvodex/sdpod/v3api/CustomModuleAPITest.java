/*
 * Exercises custom modules end to end through the API. module() creates a module as the
 * administrator, record() adds records to it, relationship() and addRelationship() set up
 * relationships between modules, and link() with linkInput() ties records together under a
 * relationship. Relationship endpoints are reached through web(), which passes call a true flag;
 * the one test that reads them without that flag expects 4002. A static counter gives every module
 * a fresh name across all tests of the run, and each test uses its own relationship prefix, so
 * tests can share the database without their names clashing. Some tests change configuration rows
 * directly through sql and undo the change before they end.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Custom modules (category 1, under cm_base, module 1), relationships between them and the links of
 * their records, through the API servlet (users: 1 administrator, 3 technician).
 */
class CustomModuleAPITest extends ServerTest {
    private static final long ADMIN = 1;
    private static final long TECHNICIAN = 3;
    /**
     * Incremented before use, so the first module is cm1. Being static, it keeps counting across
     * tests and across candidates(), which also reads it to build its prefix.
     */
    private static int names;

    /** A new module of the category; its id. Its name is cmN, plural cmNs. */
    private static long module(long category, boolean canAssociate) throws Exception {
        String name = "cm" + (++names);
        // The module is put under parent 1 and carries can_associate, which decides whether it is
        // offered as a relationship module (see the allowed-values test); the new id is read from
        // module.id in the reply passed through ok.
        return ok(call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", name).put("api_plural_name", name + "s")
                .put("category", new JSONObject().put("id", category)).put("parent", new JSONObject().put("id", 1)).put("can_associate", canAssociate))
                .toString(), ADMIN)).getJSONObject("module").getLong("id");
    }

    /**
     * The first test shows this equals the name module() posted, so one value builds both the URL
     * /<name>s and the JSON key under which a record is sent and returned.
     */
    private static String name(long module) {
        return CustomModuleUtil.getEntityName(module);
    }

    private static long record(long module, String recordName) throws Exception {
        // Posts {<name>: {name: recordName}} to /<name>s as the administrator and reads the new
        // record's id from the same key in the reply.
        return ok(call("POST", "/" + name(module) + "s", new JSONObject().put(name(module), new JSONObject().put("name", recordName)).toString(), ADMIN))
                .getJSONObject(name(module)).getLong("id");
    }

    /** A relationship; its side names are the prefix and src/dst (so its modules' fields are assoc_<prefix>srcs and dsts). */
    private static JSONObject relationship(long source, long destination, String prefix, String cardinality) {
        // For prefix ll the sides are llsrc/llsrcs and lldst/lldsts. Callers add further keys such
        // as association_type, is_inverse or destination_criteria to the returned object before
        // sending it.
        return new JSONObject().put("source_module", new JSONObject().put("id", source)).put("destination_module", new JSONObject().put("id", destination))
                .put("source_api_name", prefix + "src").put("source_api_plural_name", prefix + "srcs").put("destination_api_name", prefix + "dst")
                .put("destination_api_plural_name", prefix + "dsts").put("cardinality", cardinality);
    }

    private static JSONObject add(JSONObject relationship) throws Exception {
        // The reply is returned unchecked, so tests can read a refusal's status; addRelationship
        // is the variant that requires success.
        return web("POST", "/module_relationships", new JSONObject().put("module_relationship", relationship));
    }

    private static JSONObject web(String method, String path, Object input) throws Exception {
        // Serialises input only when it is given, and passes true as call's last argument; the
        // relationship endpoints answer 4002 to the same call made without it.
        return call(method, path, input == null ? null : input.toString(), ADMIN, true);
    }

    private static long addRelationship(JSONObject relationship) throws Exception {
        return ok(add(relationship)).getJSONObject("module_relationship").getLong("id");
    }

    private static String link(long module, long recordId, String field) {
        // For module cm5, record 42 and field ulsrcs this gives /cm5s/42/assoc_ulsrcs; the field
        // is the plural side name the relationship gives that module.
        return "/" + name(module) + "s/" + recordId + "/assoc_" + field;
    }

    private static JSONObject linkInput(long relationship, String end, long recordId) {
        // Builds {association_<relationship>: {<end>: {id: recordId}}}, where end names the side
        // of the other record, destination or source.
        return new JSONObject().put("association_" + relationship, new JSONObject().put(end, new JSONObject().put("id", recordId)));
    }

    private static List<Long> ids(JSONArray values) {
        List<Long> ids = new ArrayList<>();
        // Keeps the order of the array; an element that is not a JSONObject makes the cast throw.
        values.forEach(value -> ids.add(((JSONObject) value).getLong("id")));
        return ids;
    }

    private static List<Long> allowed(String path, String field) throws Exception {
        // Reads the ids from the reply's array named after the field, in the order the server
        // returns them.
        return ids(ok(call("GET", path + "/" + field + "/allowed_values", null, ADMIN)).getJSONArray(field));
    }

    private static long tables(String... names) throws Exception {
        // tables("Cm1", "Cm1_MultiSelect") queries TABLE_NAME IN ('Cm1', 'Cm1_MultiSelect'), so a
        // result of 2 means both tables exist and 0 means neither.
        return sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('" + String.join("', '", names) + "')");
    }

    @Test
    void customModulesAreCreatedWithTheirTablesReadAndLookedUpInTheTree() throws Exception {
        long laptop = module(1, true);
        long phone = module(1, true);
        // The tables are named after the entity name with its first letter upper-cased: cm1 gives
        // Cm1 and Cm1_MultiSelect.
        String table = Character.toUpperCase(name(laptop).charAt(0)) + name(laptop).substring(1);
        assertEquals(2, tables(table, table + "_MultiSelect"));
        assertEquals(1, sql("SELECT COUNT(*) FROM EntityCategoryConfig WHERE CURRENT_TABLE = '" + table + "' AND ENTITY_ID = " + laptop));

        // Read as the technician, showing that a non-administrator may read modules and their
        // records.
        assertEquals(name(laptop) + "s", ok(call("GET", "/modules/" + laptop, null, TECHNICIAN)).getJSONObject("module").getString("api_plural_name"));
        assertTrue(ids(ok(call("GET", "/modules", null, ADMIN)).getJSONArray("modules")).containsAll(List.of(laptop, phone)));
        long dell = record(laptop, "Dell");
        assertEquals("Dell", ok(call("GET", "/" + name(laptop) + "s/" + dell, null, TECHNICIAN)).getJSONObject(name(laptop)).getString("name"));
        // Only dell is listed because laptop is a fresh module with no other records.
        assertEquals(List.of(dell), ids(ok(call("GET", "/" + name(laptop) + "s", null, ADMIN)).getJSONArray(name(laptop) + "s")));

        // Both modules were created with parent 1, which the tree reports by id, by the name
        // cm_base and among the children of 1.
        assertEquals(List.of(1L), CustomModuleUtil.getParentModules(laptop));
        assertEquals("cm_base", CustomModuleUtil.getParentModule(phone).getName());
        assertTrue(CustomModuleUtil.getChildModules(1L).containsAll(List.of(laptop, phone)));
        assertEquals(laptop, CustomModuleUtil.getEntityID(name(laptop)));
        assertEquals(phone, CustomModuleUtil.getModuleDetailByApiPluralName(name(phone) + "s").getId());
        assertEquals("custom_module", CustomModuleUtil.getModuleDetails(phone).getCategoryName());

        // A module named like a table that is there already gets no tables, and no configuration names that table.
        JSONObject comments = call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "comments").put("api_plural_name", "commentss")
                .put("category", new JSONObject().put("id", 1)).put("parent", new JSONObject().put("id", 1))).toString(), ADMIN);
        assertEquals(4004, status(comments));
        assertEquals(0, sql("SELECT COUNT(*) FROM EntityCategoryConfig WHERE CURRENT_TABLE = 'Comments'"));
    }

    @Test
    void relationshipsAreAddedListedReadUpdatedAndDeletedWithTheirTable() throws Exception {
        long source = module(1, true);
        long destination = module(1, true);
        // A many_to_many relationship gets its own table, named Association_<id>.
        long relationship = addRelationship(relationship(source, destination, "rl", "many_to_many"));
        assertEquals(1, tables("Association_" + relationship));

        assertTrue(ids(ok(web("GET", "/module_relationships", null)).getJSONArray("module_relationships")).contains(relationship));
        assertEquals(List.of(relationship), ids(ok(web("GET", "/modules/" + destination + "/module_relationships", null)).getJSONArray("module_relationships")));
        JSONObject read = ok(web("GET", "/module_relationships/" + relationship, null)).getJSONObject("module_relationship");
        assertEquals(name(source), read.getJSONObject("source_module").getString("name"));

        // The change is checked through the history: entry 1 is the edit, naming the relationship
        // by its source_api_name, and its diff gives the changed field and its new value.
        ok(web("PUT", "/module_relationships/" + relationship, new JSONObject().put("module_relationship", new JSONObject().put("cardinality", "one_to_one"))));
        JSONArray history = ok(call("GET", "/module_relationships/" + relationship + "/history", null, ADMIN)).getJSONArray("history");
        assertEquals("edit", history.getJSONObject(1).getString("operation"));
        assertEquals("rlsrc", history.getJSONObject(1).getJSONObject("module_relationship").getString("name"));
        JSONObject diff = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
        assertEquals("cardinality", diff.getJSONObject("field").getString("name"));
        assertEquals("one_to_one", diff.getString("current_value"));

        // Deleting drops the association table and every ColumnAliases row that refers to the
        // relationship.
        ok(web("DELETE", "/module_relationships/" + relationship, null));
        assertEquals(0, tables("Association_" + relationship));
        assertEquals(0, sql("SELECT COUNT(*) FROM ColumnAliases WHERE REFERENCE_ENTITY_ID = " + relationship));
    }

    @Test
    void theValidatorRefusesClashingNamesOtherCategoriesBadFiltersAndTooManyRelationships() throws Exception {
        long source = module(1, true);
        long destination = module(1, true);
        // This relationship gives the two modules the side names vlsrcs and vldsts.
        addRelationship(relationship(source, destination, "vl", "many_to_many").put("association_type", new JSONObject().put("id", 1)));
        // The new relationship's source side is destination, which already has the side vldsts
        // from the relationship above, so the name clashes and the status is 4008.
        assertEquals(4008, status(add(relationship(destination, source, "vx", "many_to_many").put("source_api_plural_name", "vldsts"))));

        // A module of category 2 can't be related to one of category 1; status 4001.
        assertEquals(4001, status(add(relationship(source, module(2, true), "vc", "many_to_many"))));
        // A source_filter holding only a name is refused, and the first message points at the
        // source_filter field.
        JSONObject refused = add(relationship(source, destination, "vf", "many_to_many").put("source_filter",
                new JSONArray().put(new JSONObject().put("name", "name"))));
        assertEquals("source_filter", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

        // With MAX_ENTITY_ASSOCIATION at 1, one more relationship of these modules is refused with
        // 4018. The finally puts 5 back even if the assertion fails, so later tests are not held
        // to a limit of one.
        sql(null, "UPDATE GlobalConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'MAX_ENTITY_ASSOCIATION'");
        try {
            assertEquals(4018, status(add(relationship(destination, source, "vm", "many_to_many"))));
        } finally {
            sql(null, "UPDATE GlobalConfig SET PARAMVALUE = '5' WHERE PARAMETER = 'MAX_ENTITY_ASSOCIATION'");
        }
        // An inverse one_to_many from destination to source is stored turned round: reading it
        // back gives source as the source module and many_to_one as the cardinality.
        long inverse = addRelationship(relationship(destination, source, "vi", "one_to_many").put("is_inverse", true));
        JSONObject swapped = ok(web("GET", "/module_relationships/" + inverse, null)).getJSONObject("module_relationship");
        assertEquals(source, swapped.getJSONObject("source_module").getLong("id"));
        assertEquals("many_to_one", swapped.getString("cardinality"));
    }

    @Test
    void relationshipsAreChangedOnlyFromTheWebClientAndNotWhenInUseDefaultOrInactive() throws Exception {
        long source = module(1, true);
        long destination = module(1, true);
        long relationship = addRelationship(relationship(source, destination, "ul", "many_to_many"));
        // The same read made without web()'s flag gets 4002.
        assertEquals(4002, status(call("GET", "/module_relationships/" + relationship, null, ADMIN)));

        // Linking two new records puts the relationship in use, so the delete below is refused.
        ok(call("POST", link(source, record(source, "s"), "ulsrcs"), linkInput(relationship, "destination", record(destination, "d")).toString(), ADMIN));
        assertEquals(4002, status(web("DELETE", "/module_relationships/" + relationship, null)));
        // Emptying the association table takes the relationship out of use, but marking it
        // IS_DEFAULT keeps the delete refused.
        sql(null, "DELETE FROM \"Association_" + relationship + "\"", "UPDATE ModuleRelationship SET IS_DEFAULT = TRUE WHERE ENTITY_ID = " + relationship);
        assertEquals(4002, status(web("DELETE", "/module_relationships/" + relationship, null)));

        // Deactivating is itself allowed; once the relationship is inactive, its cardinality may
        // no longer change.
        ok(web("PUT", "/module_relationships/" + relationship, new JSONObject().put("module_relationship", new JSONObject().put("is_active", false))));
        assertEquals(4002, status(web("PUT", "/module_relationships/" + relationship,
                new JSONObject().put("module_relationship", new JSONObject().put("cardinality", "one_to_one")))));
    }

    @Test
    void allowedValuesOfFieldsAndModulesOfARelationship() throws Exception {
        long source = module(1, true);
        long destination = module(1, true);
        long other = module(1, true);
        long notAssociable = module(1, false);
        // destination and source are now related with association_type 1.
        addRelationship(relationship(source, destination, "al", "many_to_many").put("association_type", new JSONObject().put("id", 1)));
        // Every module made with can_associate true is offered as a source module; notAssociable
        // is not.
        List<Long> sources = ids(ok(web("GET", "/module_relationships/source_module/allowed_values", null)).getJSONArray("source_module"));
        assertTrue(sources.containsAll(List.of(source, destination, other)));
        assertFalse(sources.contains(notAssociable));
        // Filtering by association type 1 and by source leaves out destination, which already has
        // that relationship with source, but still offers other.
        JSONObject filter = new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("association_type", 1).put("source_module", source)));
        List<Long> destinations = ids(ok(web("GET", "/module_relationships/destination_module/allowed_values", filter)).getJSONArray("destination_module"));
        assertTrue(destinations.contains(other));
        assertFalse(destinations.contains(destination));

        // Adds al_field and al_udf (both category 2, only al_udf with IS_UDF) to the fields of
        // source through EntityFieldMapping; the allowed fields must then be exactly [udf].
        long udf = sql("SELECT MAX(COLUMNALIASESID) FROM ColumnAliases", "INSERT INTO ColumnAliases (API_NAME, IS_UDF, CATEGORY_ID) VALUES ('al_field', FALSE, 2)",
                "INSERT INTO EntityFieldMapping (FIELD_ID, ENTITY_ID) SELECT MAX(COLUMNALIASESID), " + source + " FROM ColumnAliases",
                "INSERT INTO ColumnAliases (API_NAME, IS_UDF, CATEGORY_ID) VALUES ('al_udf', TRUE, 2)",
                "INSERT INTO EntityFieldMapping (FIELD_ID, ENTITY_ID) SELECT MAX(COLUMNALIASESID), " + source + " FROM ColumnAliases");
        assertEquals(List.of(udf), ids(ok(web("GET", "/module_relationships/fields/allowed_values", null)).getJSONArray("fields")));
        // Removes both aliases so that later tests see the usual fields.
        sql(null, "DELETE FROM ColumnAliases WHERE API_NAME IN ('al_field', 'al_udf')");
    }

    @Test
    void recordsAreLinkedListedFromBothEndsAndUnlinkedWithTheirHistory() throws Exception {
        long laptop = module(1, true);
        long employee = module(1, true);
        // Links are reached from a laptop record under llsrcs and from an employee record under
        // lldsts.
        long relationship = addRelationship(relationship(laptop, employee, "ll", "one_to_many"));
        long dell = record(laptop, "Dell");
        long ann = record(employee, "Ann");
        // The reply holds the new link under association_<id>, naming the destination record.
        JSONObject added = ok(call("POST", link(laptop, dell, "llsrcs"), linkInput(relationship, "destination", ann).toString(), ADMIN))
                .getJSONObject("association_" + relationship);
        assertEquals("Ann", added.getJSONObject("destination").getString("name"));
        long linkId = added.getLong("id");
        assertEquals(List.of(linkId), ids(ok(call("GET", link(laptop, dell, "llsrcs"), null, ADMIN)).getJSONArray("llsrcs")));
        // Listing from the other end returns the same link id.
        assertEquals(List.of(linkId), ids(ok(call("GET", link(employee, ann, "lldsts"), null, ADMIN)).getJSONArray("llsrcs")));

        // Metainfo is relative to the end it is asked from: from the laptop the other end is the
        // employee module with one_to_many, and from the employee it is the laptop module with
        // many_to_one.
        JSONObject fromSource = ok(call("GET", link(laptop, dell, "llsrcs") + "/metainfo", null, ADMIN)).getJSONObject("metainfo").getJSONObject("fields");
        assertEquals(name(employee), fromSource.getJSONObject("destination").getString("lookup_entity"));
        assertEquals("one_to_many", fromSource.getString("cardinality"));
        JSONObject fromDestination = ok(call("GET", link(employee, ann, "lldsts") + "/metainfo", null, ADMIN)).getJSONObject("metainfo").getJSONObject("fields");
        assertEquals(name(laptop), fromDestination.getJSONObject("destination").getString("lookup_entity"));
        assertEquals("many_to_one", fromDestination.getString("cardinality"));

        // Unlinking from the employee's side also removes the link from the laptop's side.
        ok(call("DELETE", link(employee, ann, "lldsts") + "/" + linkId, null, ADMIN));
        assertTrue(ok(call("GET", link(laptop, dell, "llsrcs"), null, ADMIN)).getJSONArray("llsrcs").isEmpty());
        // Both records get history: entries 1 and 2 of the laptop are association_<id>_add and
        // _delete, and each entry names the other record under its side, destination or source.
        JSONArray laptopHistory = ok(call("GET", "/" + name(laptop) + "s/" + dell + "/history", null, ADMIN)).getJSONArray("history");
        assertEquals("association_" + relationship + "_add", laptopHistory.getJSONObject(1).getString("operation"));
        assertEquals("Ann", laptopHistory.getJSONObject(1).getJSONObject("association_" + relationship).getString("destination"));
        assertEquals("association_" + relationship + "_delete", laptopHistory.getJSONObject(2).getString("operation"));
        JSONArray employeeHistory = ok(call("GET", "/" + name(employee) + "s/" + ann + "/history", null, ADMIN)).getJSONArray("history");
        assertEquals("Dell", employeeHistory.getJSONObject(1).getJSONObject("association_" + relationship).getString("source"));
        assertEquals(3, employeeHistory.length());
    }

    /**
     * Links a1 to b1 under a new relationship (of modules a, b; b's records Drop b0, Keep b1, Keep b2);
     * the numbers of the destinations allowed to a1 and to a2, by name.
     */
    private static List<List<Long>> candidates(String cardinality, JSONArray destinationCriteria) throws Exception {
        long a = module(1, true);
        long b = module(1, true);
        // Read after both modules exist, so every call gets a new prefix: if b was cm12, the
        // prefix is c12.
        String prefix = "c" + names;
        long relationship = addRelationship(relationship(a, b, prefix, cardinality).put("destination_criteria", destinationCriteria));
        // The order of this list fixes the numbers returned: b0 is 0, b1 is 1 and b2 is 2.
        List<Long> records = List.of(record(b, "Drop b0"), record(b, "Keep b1"), record(b, "Keep b2"));
        long a1 = record(a, "a1");
        long a2 = record(a, "a2");
        // Only a1 is linked, to b1, so a2 shows what a link held by another record rules out.
        ok(call("POST", link(a, a1, prefix + "srcs"), linkInput(relationship, "destination", records.get(1)).toString(), ADMIN));
        List<List<Long>> result = new ArrayList<>();
        for (long from : new long[] {a1, a2}) {
            List<Long> numbers = new ArrayList<>();
            // Each allowed id becomes its index in records; an id not among them would show as -1.
            allowed(link(a, from, prefix + "srcs"), "destination").forEach(id -> numbers.add((long) records.indexOf(id)));
            result.add(numbers);
        }
        return result;
    }

    @Test
    void allowedValuesOfALinkHonourTheCardinalityAndTheCriteria() throws Exception {
        // Keeps only names starting with Keep, which rules out b0 in the first four cases.
        JSONArray keep = new JSONArray().put(new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Keep"));
        // one_to_one: a1 already has b1 and may take no other, so it gets nothing; a2 can't take
        // b1, which a1 holds, and gets only 2.
        assertEquals(List.of(List.of(), List.of(2L)), candidates("one_to_one", keep));
        // one_to_many: a1 gets 2 because b1 is already its own; a2 also gets only 2 because b1
        // already has its single source, a1.
        assertEquals(List.of(List.of(2L), List.of(2L)), candidates("one_to_many", keep));
        // many_to_one: a1 may have just one destination and already has b1, so it gets nothing; b1
        // accepts more sources, so a2 gets 1 and 2.
        assertEquals(List.of(List.of(), List.of(1L, 2L)), candidates("many_to_one", keep));
        // many_to_many: only the existing pair a1 and b1 is ruled out.
        assertEquals(List.of(List.of(2L), List.of(1L, 2L)), candidates("many_to_many", keep));
        // Without criteria b0 is offered again, to both records.
        assertEquals(List.of(List.of(0L, 2L), List.of(0L, 1L, 2L)), candidates("many_to_many", null));
    }

    @Test
    void aSelfRelationshipNeverOffersTheRecordItselfNorItsReverseLink() throws Exception {
        long node = module(1, true);
        // A one_to_many from the module to itself: the source record reaches links under slsrcs
        // and the destination record under sldsts.
        long relationship = addRelationship(relationship(node, node, "sl", "one_to_many"));
        long parent = record(node, "parent");
        long child = record(node, "child");
        long other = record(node, "other");
        ok(call("POST", link(node, parent, "slsrcs"), linkInput(relationship, "destination", child).toString(), ADMIN));
        // parent's possible sources leave out parent itself and child, whose source parent already
        // is; only other remains.
        List<Long> parents = allowed(link(node, parent, "sldsts"), "source");
        assertEquals(List.of(other), parents);
    }

    @Test
    void linkingNeedsTheRightToEditTheOtherEnd() throws Exception {
        long source = module(1, true);
        long destination = module(1, true);
        long relationship = addRelationship(relationship(source, destination, "au", "many_to_many"));
        long s = record(source, "s");
        long d = record(destination, "d");
        // The technician is refused the link (4002) that the administrator makes at the end.
        assertEquals(4002, status(call("POST", link(source, s, "ausrcs"), linkInput(relationship, "destination", d).toString(), TECHNICIAN)));
        // Asking for source candidates from the source record's srcs field gets 4002, even as the
        // administrator.
        assertEquals(4002, status(call("GET", link(source, s, "ausrcs") + "/source/allowed_values", null, ADMIN)));
        ok(call("POST", link(source, s, "ausrcs"), linkInput(relationship, "destination", d).toString(), ADMIN));
    }
}
