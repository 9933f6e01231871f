/*
 * Decides where a category's new additional fields go and what they may be, reading the category's
 * configuration through AdditionalFieldUtil.getConfig on every call, so configuration changes take
 * effect without making a new agent. The only state is the category name given at construction.
 * AdditionalFieldUtil.getCategoryInstance builds one when the configuration names no agent class,
 * and subclasses can override single rules; isUniqueField, for instance, consults
 * shouldDisplayNameBeUnique. Rule breaks are thrown as SDPAPIException rather than returned.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of a category's additional fields, from its configuration (AdditionalFieldUtil.getConfig):
 * columns in its current tables, names unique across the category, option limits per type.
 */
public class DefaultUDFAgent implements AdditionalFieldAgent {
    /**
     * The category name every configuration lookup uses; getBaseEntity reads its own JSON argument
     * instead.
     */
    protected final String category;

    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    /** The first of the category's current tables (current_tables, or current_multi_select_tables for multi-valued types). */
    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        // Only multi-select and check box fields hold several values, so only they use the
        // multi-select tables; every other type, such as a text field, uses current_tables.
        boolean multiValued = type == CustomModuleConstants.CustomFieldType.MULTI_SELECT || type == CustomModuleConstants.CustomFieldType.CHECK_BOX;
        JSONArray tables = (JSONArray) AdditionalFieldUtil.getConfig(category, multiValued ? "current_multi_select_tables" : "current_tables");
        // A category listing no tables for the kind cannot place the column, so the add fails with
        // 4004 instead of using a default table.
        if (tables == null || tables.isEmpty()) {
            throw new SDPAPIException(4004);
        }
        // Only the first listed table is used; any further entries are ignored here.
        return tables.getString(0);
    }

    /**
     * Subclasses can return false to skip the display-name check in isUniqueField.
     */
    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        return true;
    }

    /** The category has no rules of its own. */
    @Override
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    }

    /** An option in use may not be deleted. */
    @Override
    public int getFKConstraint(EntityBeanObject udfBean) throws Exception {
        return CustomModuleUtil.getFKConstraint("restrict");
    }

    /** The settings of the module (the bean's "module": its name, or {"id"} or {"name"}) in its category. */
    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception {
        // The checks run in order: a plain string is a module name, and an object with "id" is
        // looked up by id even if it also has "name"; a missing or other value gives a null
        // result.
        Object moduleValue = udfBean.opt("module");
        SDModuleDetail module = moduleValue instanceof String ? CustomModuleUtil.getModuleDetails((String) moduleValue)
                : moduleValue instanceof JSONObject && ((JSONObject) moduleValue).has("id") ? CustomModuleUtil.getModuleDetails(((JSONObject) moduleValue).getLong("id"))
                : moduleValue instanceof JSONObject ? CustomModuleUtil.getModuleDetails(((JSONObject) moduleValue).getString("name")) : null;
        return module == null ? null : ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                .getEntityCategoryConfigBean(module.getCategoryId(), module.getId());
    }

    /** The API name, and when shouldDisplayNameBeUnique the display name (ignoring case), may not be another field's of the category. */
    @Override
    public boolean isUniqueField(Map<String, FieldDiff> diff, EntityBeanObject eob, Entity entity) throws Exception {
        // Excluding the field's own row lets an update keep its current names without clashing
        // with itself.
        Criteria others = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), eob.getEntityBeanObject("category").getId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), eob.getId(), QueryConstants.NOT_EQUAL));
        // The API name is checked only when the bean has one and this is an add (diff null) or the
        // name changed; it must match exactly.
        if (eob.has("name") && (diff == null || diff.containsKey("name")) && !DataAccessUtil.getInstance().get("ColumnAliases",
                others.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), eob.getString("name"), QueryConstants.EQUAL))).isEmpty()) {
            throw new SDPAPIException(entity.getErrorCode("unique"), List.of("name"));
        }
        // As with the API name, an update that leaves display_name unchanged skips this query.
        if (shouldDisplayNameBeUnique(eob) && (diff == null || diff.containsKey("display_name")) && !DataAccessUtil.getInstance().get("ColumnAliases",
                others.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), eob.getString("display_name"), QueryConstants.EQUAL, false))).isEmpty()) {
            throw new SDPAPIException(entity.getErrorCode("unique"), List.of("display_name"));
        }
        // A clash is thrown, never returned as false, so callers see true only when both checks
        // pass.
        return true;
    }

    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject entityCategory) throws Exception {
        EntityBeanObject module = udfBean.getEntityBeanObject("module");
        // A field with no module has no per-module count to refresh, so nothing is written.
        if (module != null) {
            AdditionalFieldUtil.udfFieldsCountUpdate(entityCategory.getId(), module.getId());
        }
    }

    /** The category's field_types, else every type. */
    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject udfBean, String entity) {
        JSONArray types = (JSONArray) AdditionalFieldUtil.getConfig(category, "field_types");
        // Without field_types every enum type is allowed, built fresh in enum order on each call.
        if (types == null) {
            types = new JSONArray();
            for (CustomModuleConstants.CustomFieldType type : CustomModuleConstants.CustomFieldType.values()) {
                types.put(type.getFieldName());
            }
        }
        return types;
    }

    /** From the category's options_limit, by type. */
    @Override
    public Object getMaxOptionsAllowedLimit(String fieldType) {
        // A configuration like {"<type>": 25} gives 25 for that type and null, meaning no limit,
        // for the others.
        JSONObject limits = (JSONObject) AdditionalFieldUtil.getConfig(category, "options_limit");
        return limits == null ? null : limits.opt(fieldType);
    }

    /** From the category's options_select_limit, by type. */
    @Override
    public Object getMaxOptionsAllowedToSelect(String fieldType) {
        JSONObject limits = (JSONObject) AdditionalFieldUtil.getConfig(category, "options_select_limit");
        return limits == null ? null : limits.opt(fieldType);
    }

    /** The category's template entity. */
    @Override
    public String getBaseEntity(JSONObject category) throws Exception {
        Entity categoryEntity = Entity.getByName("entity_category");
        // Looks the category up by its "name" through the cached handler and takes template_entity
        // from the first match.
        return ((CachedEntityHandler) categoryEntity.getHandlerInstance()).getPartialData(new Object[] {category.getString("name")}, "name")
                .getJSONObject(0).getString("template_entity");
    }
}
