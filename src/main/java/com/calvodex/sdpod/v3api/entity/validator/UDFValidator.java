/*
 * Checks add and update requests for additional fields and, on an add, creates the database column
 * the new field will use. preProcess first rewrites the module and category references as {"id",
 * "name"} objects. validate then needs that category: without one it fails with 4012 naming
 * module. After the base checks, it asks the category's AdditionalFieldAgent about supported
 * types, unique names and the module's field limit. Only when every check passes does createColumn
 * add the column and write table_name and column_name back into the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks an additional field (udf_field) by its category's agent: a type the module takes, names
 * not taken, room among the module's fields. A new field gets its column here: in the table the
 * agent chooses, with a foreign key to its options or its reference entity.
 */
public class UDFValidator extends DefaultEntityValidator {

    public UDFValidator(Entity entity) {
        super(entity);
    }

    /** Gives the module and the category ({"id", "name"}) of the field; the category is the module's when not given. */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // A module given by id is looked up by id; otherwise it is looked up by name, which may be
        // empty.
        JSONObject module = currentBean.optJSONObject("module");
        SDModuleDetail detail = module == null ? null : module.has("id") ? CustomModuleUtil.getModuleDetails(module.getLong("id"))
                : CustomModuleUtil.getModuleDetails(module.optString("name"));
        // An unresolved module is left as the input gave it, and then it gives no category either.
        if (detail != null) {
            currentBean.put("module", new JSONObject().put("id", detail.getId()).put("name", detail.getName()));
        }
        JSONObject category = currentBean.optJSONObject("category");
        // An explicit category, by id or by name, wins over the module's own category.
        Long categoryId = category == null ? detail == null ? null : detail.getCategoryId()
                : category.has("id") ? Long.valueOf(category.optLong("id")) : CustomModuleUtil.getCategoryId(category.optString("name"));
        // The category is rewritten only when its id has a name, so an unknown id leaves the input
        // category untouched.
        if (categoryId != null && CustomModuleUtil.getCategoryName(categoryId) != null) {
            currentBean.put("category", new JSONObject().put("id", categoryId).put("name", CustomModuleUtil.getCategoryName(categoryId)));
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // On an add, table_name and column_name are refused because createColumn chooses them. On
        // an update, none of the three may change, since the column and its type already exist.
        // For example, an add carrying column_name fails with 4001 naming column_name.
        for (String kept : new String[] {"table_name", "column_name", "field_type"}) {
            if (diff == null ? !"field_type".equals(kept) && currentBean.has(kept) : diff.containsKey(kept)) {
                throw new SDPAPIException(4001, kept);
            }
        }
        super.validate(diff, currentBean, apiRequest);
        EntityBeanObject category = currentBean.getEntityBeanObject("category");
        if (category == null) {
            throw new SDPAPIException(4012, "module");
        }
        AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(category.getString("name"));
        // On an update the type is not checked, so it may be null here.
        CustomFieldType type = CustomFieldType.getFieldType(currentBean.getString("field_type"));
        // On an add, the type must be known and must be among those the agent supports for this
        // field.
        if (diff == null && (type == null || !agent.getSupportedFieldTypes(currentBean, null).toList().contains(type.getFieldName()))) {
            throw new SDPAPIException(4001, "field_type");
        }
        // Some categories require an explicit API name when this config flag is true.
        if (Boolean.TRUE.equals(AdditionalFieldUtil.getConfig(category.getString("name"), "use_new_api_name_format")) && currentBean.optString("name").isBlank()) {
            throw new SDPAPIException(4012, "name");
        }
        agent.isUniqueField(diff, currentBean, entity);
        if (diff == null) {
            EntityBeanObject config = agent.getCategoryConfigBean(currentBean);
            // For example, total_fields 50 with max_fields 50 rejects the add with 4018.
            if (config != null && config.getInt("total_fields") >= config.getInt("max_fields")) {
                throw new SDPAPIException(4018, "module");
            }
            // The column is created only after every check has passed, so a rejected add leaves
            // the schema unchanged.
            createColumn(agent, currentBean, type, category.getString("name"));
        }
        return true;
    }

    /**
     * Adds the field's column, UDF_<type>_<n> with the first n free, to the table the agent chooses
     * and the category's extra tables, and puts the table and column into the field.
     */
    private static void createColumn(AdditionalFieldAgent agent, EntityBeanObject field, CustomFieldType type, String category) throws Exception {
        String table = agent.getUDFTable(field);
        String prefix = type.getApiName().toUpperCase() + "_";
        // The suffix is one more than the highest numeric suffix in use. With columns X_1, X_3 and
        // X_ABC the new column is X_4, and X_ABC is ignored.
        int next = 1;
        for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName(table).getColumnList()) {
            if (column.getColumnName().startsWith(prefix) && column.getColumnName().substring(prefix.length()).matches("\\d+")) {
                next = Math.max(next, Integer.parseInt(column.getColumnName().substring(prefix.length())) + 1);
            }
        }
        String column = prefix + next;
        // A reference entity given by name is used as is; otherwise its id is turned into an
        // entity name.
        Entity reference = field.isNull("reference_entity") ? null : Entity.getByName(field.getJSONObject("reference_entity").optString("name",
                CustomModuleUtil.getEntityName(field.getJSONObject("reference_entity").optLong("id"))));
        // Table and column go into the bean here so they are saved with the field record.
        field.put("table_name", table).put("column_name", column);
        // Each extra table of the category gets a column with the same name, type and length.
        for (String each : AdditionalFieldUtil.getExtraTablesForColumnCreation(category, table)) {
            CustomModuleUtil.addDynamicColumn(each, column, type.getDBDataType(), type.getMaxLength());
        }
        CustomModuleUtil.addDynamicColumn(table, column, type.getDBDataType(), type.getMaxLength());
        // A reference field points at its entity's id column. Otherwise a selectable type points
        // at UDF_PickListValues.PickListID, unless the category keeps selectable values as text.
        if (reference != null) {
            CustomModuleUtil.addForeignKey(table, reference.getTableName(), column, reference.getIdentifierField().getColumnName(), agent.getFKConstraint(field));
        } else if (type.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(category)) {
            CustomModuleUtil.addForeignKey(table, "UDF_PickListValues", column, "PickListID", agent.getFKConstraint(field));
        }
    }
}
