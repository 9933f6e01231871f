/*
 * Adjusts additional-field (UDF) handling for custom modules by overriding the DefaultUDFAgent
 * hooks. It finds the category-config table that stores a field's column and works out which
 * module a request concerns. It rejects changes to modules that are not in draft, and to field
 * types a sub-form does not allow. It checks that API names and display names are unique within a
 * module by joining ColumnAliases to EntityFieldMapping, and it removes unsupported types from the
 * offered list. The module id is shared between calls through the request's "entity_id" transient
 * value: fieldsAuthorization and updateFieldsCount can store it, and updateFieldsCount reads it
 * back on delete.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    /**
     * The category is passed straight to the parent agent, which keeps it.
     */
    public CustomModuleUDFAgent(String category) {
        super(category);
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        // Multi-select and checkbox fields go to the config's current_multiselect_table, and every
        // other type goes to current_table; for example, a field_type that maps to CHECK_BOX
        // selects the multiselect table.
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        // With no module on the bean, null is passed as the entity id, so the config is looked up
        // by category alone.
        Long entityId = udfBean.has("module") ? udfBean.getEntityBeanObject("module").getId() : null;
        EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId(), entityId);
        // A missing config for the category and module pair fails with code 4004 instead of
        // returning no table.
        if (categoryConfigBean == null) {
            throw new SDPAPIException(4004);
        }
        String tableName = isMultiSelect ? categoryConfigBean.optString("current_multiselect_table") : categoryConfigBean.optString("current_table");
        LOGGER.log(Level.INFO, "additional field table for column creation: " + tableName);
        return tableName;
    }


    /**
     * Returning false leaves display-name uniqueness to the per-module check in isUniqueField.
     */
    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        return false;
    }

    @Override
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Allowed-values lookups that navigate through refer_field skip every check below.
        if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values") && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField().getName().equals("refer_field")){
            return;
        }

        // The input JSON is searched first: module name, else module id, then get_config.module,
        // then the context param. Any module found on the bean below replaces this result.
        SDModuleDetail module = null;
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if(inputJSON != null) {
            if (inputJSON.optJSONObject("module") != null) {
                if (inputJSON.optJSONObject("module").has("name")) {
                    module = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject("module").getString("name"));
                }else {
                    module = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject("module").getLong("id"));
                }
            } else if (inputJSON.optJSONObject("get_config") != null && !inputJSON.optJSONObject("get_config").isNull("module")) {
                module = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject("get_config").getString("module"));
            } else if (apiRequest.inputData.getContextParam() != null) {
                module = CustomModuleUtil.getModuleDetails(apiRequest.inputData.getContextParam());
            }
        }
        // Sources on the bean take priority in this order: module id, module name, the entity_id
        // transient value, and finally the first entity linked to the field's id.
        if(eob != null && eob.has("module") && eob.getEntityBeanObject("module").has("id")){
            module = CustomModuleUtil.getModuleDetails(eob.getEntityBeanObject("module").getId());
        }else if(eob != null && eob.has("module")){
            module = CustomModuleUtil.getModuleDetails(eob.getEntityBeanObject("module").getString("name"));
        } else if (apiRequest.getTransientValue("entity_id") != null) {
            module = CustomModuleUtil.getModuleDetails((Long) apiRequest.getTransientValue("entity_id"));
        } else if (eob != null && !CustomModuleUtil.getEntitiesForField(eob.getId()).isEmpty()){
            module = CustomModuleUtil.getModuleDetails(CustomModuleUtil.getEntitiesForField(eob.getId()).get(0));
            // Stores the resolved module id on the request so that later steps, such as
            // updateFieldsCount during a delete, can find it.
            if(apiRequest.getTransientValue("entity_id") == null){
                apiRequest.setTransientValue("entity_id",module.getId());
            }
        }
        // External calls outside cm_option fail with 4002 when no module was resolved, or when the
        // module is not a draft and the operation is not GET; for example, a PUT on a published
        // module is denied but a GET is allowed.
        if (!apiRequest.isInternalCall() && !(apiRequest.entity.getName().equals("cm_option")) && ( module == null || (!module.isDraft() && !apiRequest.operation.equals(EntityOperation.GET)))) {
            throw new SDPAPIException("custom.draft.operation.denied", 4002);
        }

        if (module != null && eob!=null) {
            String fieldType  = eob.has("field_type") ? eob.getString("field_type") : null;
            // These five types are not allowed on sub-form modules; getSupportedFieldTypes removes
            // the same list for SUB_FORM.
            List<String> unSupportedTypes = Arrays.asList("Html", "MultiSelect", "CheckBox", "Radio", "Multi Line");

            if (module.getEntityType() != null && module.getEntityType().equals("sub_form") && fieldType != null && unSupportedTypes.contains(fieldType)) {
                throw new SDPAPIException(APICodes.CodeEnum.UDF_TYPE_NOT_ALLOWED.getCode());
            }
            String fieldName  = eob.has("name") ? eob.getString("name") : null;
            // Deleting the field whose name matches the module's primary field fails with 4001.
            if (apiRequest.operation.equals(EntityOperation.DELETE) && module != null && module.getPrimaryField() != null && fieldName != null && module.getPrimaryField().equals(fieldName)) {
                throw new SDPAPIException("custom.primaryField.delete", 4001);
            }
        }
    }

    @Override
    public int getFKConstraint(EntityBeanObject udfBean) throws Exception {
        // A reference to asset or vendor uses the set_null constraint, and every other case defers
        // to the parent agent.
        if (!udfBean.isNull("reference_entity")) {
            EntityBeanObject referenceEntityBean = udfBean.getEntityBeanObject("reference_entity");
            if ("asset".equals(referenceEntityBean.getString("name")) || "vendor".equals(referenceEntityBean.getString("name"))) {
                return CustomModuleUtil.getFKConstraint("set_null");
            }
        }
        return super.getFKConstraint(udfBean);
    }

    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception {
        // Reads module.id directly, so the bean must carry both a category and a module id.
        return ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(udfBean.getEntityBeanObject("category").getId(), udfBean.getJSONObject("module").getLong("id"));
    }

    @Override
    public boolean isUniqueField(Map<String, FieldDiff> diff, EntityBeanObject eob, Entity entity) throws Exception {
        // A null diff runs both checks; otherwise each check runs only when its key appears in the
        // diff.
        if (diff == null || diff.containsKey("name")) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));

            // The left join from COLUMNALIASESID to FIELD_ID ties each alias to its entity, and
            // the ENTITY_ID filter limits the name clash to the same module.
            Join join = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);

            Criteria criteria = new Criteria(new Column("ColumnAliases", "API_NAME"), eob.getString("name"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), eob.getJSONObject("module").getLong("id"), QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

            // Any row found means the API name is already taken in this module, and the error
            // names both name and module.
            if (!dataObject.isEmpty()) {
                List<String> fields = new ArrayList<>();
                fields.add("name");
                fields.add("module");
                throw new SDPAPIException(entity.getErrorCode("unique"), fields);
            }
        }
        if (diff == null || diff.containsKey("display_name")) {
            String displayName = eob.getString("display_name");
            // Loads every alias in the module and compares the names in Java with
            // equalsIgnoreCase, so "Cost" clashes with "cost".
            SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            query.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
            query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
            String base[] = {"COLUMNALIASESID"};
            String derived[] = {"FIELD_ID"};
            Join entityfieldMappingJoin = new Join("ColumnAliases", "EntityFieldMapping", base, derived, Join.LEFT_JOIN);
            query.addJoin(entityfieldMappingJoin);

            query.setCriteria(new Criteria(
                    Column.getColumn("EntityFieldMapping", "ENTITY_ID"),
                    eob.getJSONObject("module").getLong("id"),
                    QueryConstants.EQUAL));
            if (!eob.isNull("id")) {
                // leave out the field being updated
                Criteria criteria = query.getCriteria();
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), eob.getId(), QueryConstants.NOT_EQUAL));
                query.setCriteria(criteria);
            }
            java.util.Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = rows.next();
                if (row.getString("ALIASNAME").equalsIgnoreCase(displayName)) {
                    List<String> fields = new ArrayList<>();
                    fields.add("display_name");
                    throw new SDPAPIException(entity.getErrorCode("unique"), fields);
                }
            }

        }
        return true;
    }


    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject entityCategory) throws Exception {
        // During a delete the entity id comes from the transient value stored in
        // fieldsAuthorization; otherwise it comes from the bean's module.
        Long entityId = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation == EntityOperation.DELETE && apiRequest.getTransientValue("entity_id") != null) {
            entityId = (Long) apiRequest.getTransientValue("entity_id");
        } else {
            entityId = udfBean != null && udfBean.has("module") ? udfBean.getEntityBeanObject("module").getId() : null;
            // In a bulk operation, only the first id seen is stored, because the value is set only
            // while it is still null.
            if (apiRequest.isBulkOperation() && apiRequest.getTransientValue("entity_id") == null) {
                apiRequest.setTransientValue("entity_id", entityId);
            }
        }
        // Field counts are refreshed only when the module's entity is dynamic.
        boolean isCustomEntityExist = entityId != null &&
                Entity.getByName(CustomModuleUtil.getEntityName(entityId)).isDynamicEntity();

        if (isCustomEntityExist) {
            AdditionalFieldUtil.udfFieldsCountUpdate(entityCategory.getId(), entityId);
        }
    }



    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject,String entity){
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> unSupportedTypes =new ArrayList<>();
        JSONObject inputJson = apiRequest.inputData.getInputJSON();
        // Rebuilding the array from the parent's string form gives a separate copy, so the
        // removals below leave the parent's array unchanged.
        JSONArray supportedFieldTypes = super.getSupportedFieldTypes(entityBeanObject,entity) != null ? new JSONArray(super.getSupportedFieldTypes(entityBeanObject,entity).toString()) : null;
        String module = null;
        // The module name comes from the input object keyed by the convenience operation name, or
        // else from the bean's module.name.
        if(apiRequest != null && apiRequest.convenienceOperationName != null && inputJson != null && !inputJson.getJSONObject(apiRequest.convenienceOperationName).isNull("module")){
            module = inputJson.getJSONObject(apiRequest.convenienceOperationName).getString("module");
        }else if(!entityBeanObject.isNull("module")) {
            module = entityBeanObject.getJSONObject("module").getString("name");
        }
        if(module != null) {
            SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
            // CONFIGURATION modules lose only Html, SUB_FORM modules lose five types, and any
            // other module keeps the full list.
            if (sdModuleDetail.getCustomEntityType() != null && sdModuleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) {
                unSupportedTypes = Arrays.asList("Html");
            }
            if (sdModuleDetail.getCustomEntityType() != null && sdModuleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
                unSupportedTypes = Arrays.asList("Html", "MultiSelect", "CheckBox", "Radio", "Multi Line");
            }
        }
        List<Object> supportedList = supportedFieldTypes.toList();
        // removeAll matches by equals, so an entry is dropped only if it is a string equal to one
        // of the listed names.
        supportedList.removeAll(unSupportedTypes);

        supportedFieldTypes = new JSONArray(supportedList);
        return supportedFieldTypes;
    }
}
