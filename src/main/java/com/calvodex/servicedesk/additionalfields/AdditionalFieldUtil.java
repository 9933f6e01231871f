package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The additional fields (UDFs) of each category. A category takes them when it has a configuration
 * (EntityCategories.UDF_CONFIG, JSON): its agent class, roles, limits, option entity and tables.
 */
public class AdditionalFieldUtil {
    private AdditionalFieldUtil() {
    }

    /** The category's configuration; null when it takes no additional fields. */
    private static JSONObject getCategoryConfig(String category) {
        try {
            Row row = ((CachedEntityHandler) Entity.getByName("entity_category").getHandlerInstance()).getFromCache()
                    .getRow("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), category, QueryConstants.EQUAL));
            return row == null || row.getString("UDF_CONFIG") == null ? null : new JSONObject(row.getString("UDF_CONFIG"));
        } catch (Exception e) {
            throw new IllegalStateException("The categories cannot be read", e);
        }
    }

    /** A value of the category's configuration; null when not set. */
    public static Object getConfig(String category, String key) {
        JSONObject config = getCategoryConfig(category);
        return config == null ? null : config.opt(key);
    }

    /** Whether the category takes additional fields. */
    public static boolean isModuleEnabled(String category) {
        return getCategoryConfig(category) != null;
    }

    /** The agent of the category (its configuration's "agent" class), else a DefaultUDFAgent. */
    public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
        Object agent = category == null ? null : getConfig(category, "agent");
        return agent == null ? new DefaultUDFAgent(category)
                : (AdditionalFieldAgent) Class.forName(agent.toString()).getConstructor(String.class).newInstance(category);
    }

    /** The field with that id (kept for the request as the transient value field_<id>). */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception {
        EntityBeanObject field = (EntityBeanObject) apiRequest.getTransientValue("field_" + fieldId);
        if (field == null) {
            field = APIFrameworkUtil.getHandler(Entity.getByName("udf_field")).getPartialData(fieldId);
            apiRequest.setTransientValue("field_" + fieldId, field);
        }
        return field;
    }

    /** The tables that take each new column of the category beside its own table (extra_tables); none when not set. */
    public static List<String> getExtraTablesForColumnCreation(String category, String tableName) {
        JSONArray tables = (JSONArray) getConfig(category, "extra_tables");
        List<String> names = new ArrayList<>();
        if (tables != null) {
            tables.forEach(table -> names.add(table.toString()));
        }
        return names;
    }

    /** Whether the category keeps the values of selectable fields as their text instead of option ids (save_selectable_value_as_text). */
    public static boolean saveSelectableValueAsText(String categoryName) {
        return Boolean.TRUE.equals(getConfig(categoryName, "save_selectable_value_as_text"));
    }

    /** The option entity of the category ({"id"}); null when it has none. */
    public static Entity getOptionEntityByCategory(JSONObject category) {
        Object optionEntity = getConfig(CustomModuleUtil.getCategoryName(category.getLong("id")), "option_entity");
        return optionEntity == null ? null : Entity.getByName(optionEntity.toString());
    }

    /** Counts the module's additional fields of the category into its EntityCategoryConfig row (TOTAL_FIELDS). */
    public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception {
        Criteria fields = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        int total = DataAccessUtil.getInstance().get(Arrays.asList("ColumnAliases", "EntityFieldMapping"), fields).size("ColumnAliases");
        UpdateQuery query = new UpdateQueryImpl("EntityCategoryConfig");
        query.setUpdateColumn("TOTAL_FIELDS", total);
        query.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
        DataAccessUtil.getInstance().update(query);
    }

    /** Puts into out, under each field type, how many additional fields of the category (in the tables, when given) have it. */
    public static void getUDFTypeWiseCount(String category, JSONArray currentTables, JSONArray currentMultiSelectTables, JSONObject out) throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        JSONObject input = request == null ? null : request.inputData.getInputJSON().optJSONObject("type_wise_count");
        if (currentTables == null && currentMultiSelectTables == null && input != null && input.has("module")) {
            // A custom module's fields are in its own tables, which its configuration in the category names.
            SDModuleDetail module = CustomModuleUtil.getModuleDetails(input.getString("module"));
            EntityBeanObject config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                    .getEntityCategoryConfigBean(module.getCategoryId(), module.getId());
            currentTables = new JSONArray().put(config.optString("current_table"));
            currentMultiSelectTables = new JSONArray().put(config.optString("current_multiselect_table"));
        }
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(category), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
        if (currentTables != null || currentMultiSelectTables != null) {
            List<Object> tables = new ArrayList<>(currentTables == null ? List.of() : currentTables.toList());
            tables.addAll(currentMultiSelectTables == null ? List.of() : currentMultiSelectTables.toList());
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN));
        }
        for (Iterator<Row> it = DataAccessUtil.getInstance().get("ColumnAliases", criteria).getRows("ColumnAliases"); it.hasNext();) {
            String type = it.next().getString("FIELD_TYPE");
            out.put(type, out.optInt(type) + 1);
        }
    }

    /** Changes the column (e.g. DISPLAY_NAME) of the field's report columns that still hold the old value. */
    public static void updateReportDetails(Long fieldId, String column, String newValue, String oldValue) throws Exception {
        SelectQuery subModules = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        subModules.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        subModules.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "NAME"), "Report_%_" + fieldId, QueryConstants.LIKE));
        UpdateQuery query = new UpdateQueryImpl("ReportColumns");
        query.setUpdateColumn(column, newValue);
        query.setCriteria(new Criteria(Column.getColumn("ReportColumns", "SUBMODULE_ID"), new DerivedColumn("SUBMODULE_ID", subModules), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ReportColumns", column), oldValue, QueryConstants.EQUAL)));
        DataAccessUtil.getInstance().update(query);
    }
}
