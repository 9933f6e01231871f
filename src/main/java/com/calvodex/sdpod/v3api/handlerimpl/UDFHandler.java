/*
 * Handles the API for additional fields (the udf entity) and their option sub-entities by
 * overriding hooks of AdminEntityHandler. Authorization first works out the field's category from
 * the stored bean, the request input or a module. It then checks that the category's module is
 * enabled, runs the category agent's field checks and takes the roles from the category config.
 * Adding, renaming and deleting a field keep report submodules and the analytics integration in
 * step, and convertToDO names each submodule the way handleDelete later looks it up. History goes
 * to the admin audit tables, and each entry gets a UDFHistoryMapping row that
 * getHistoryScopeCriteria filters on.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for additional fields. Each override adjusts one hook of AdminEntityHandler, and
 * the private helpers turn a category or module reference into category data.
 */
public class UDFHandler extends AdminEntityHandler {

    public UDFHandler(Entity entity) {
        super(entity);
    }

    /**
     * Returns true, throws SDPAPIException, or defers to super. Default fields are refused with
     * 4002 before the skip flags are read, so even requests that skip authorization cannot work on
     * them. Each operation name then yields a category name. metainfo, and allowed_values with a
     * parent context, return super's answer at once. Every other non-throwing path ends with the
     * module-enabled check, the agent check and the category's roles.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject benchMarkData, APIRequest apiRequest) throws Exception {
        /** While doing operation's on option or it's sub entity's based on udf, we are validating whether udf present or not here.
         * Because option or it's sub entity's does not contain any info to check whether this entity based on UDF or not. **/
        boolean isOptionOperation = false;
        // For option requests the benchmark is replaced by the parent field's bean, fetched with
        // the benchmark's id, so benchMarkData must not be null here. isOptionOperation later
        // makes update and delete take the category from this bean.
        if (apiRequest.entity.isDescendantOf(Entity.getByName("option"))
                || (apiRequest.entity.equals(Entity.getByName("option")))) {
            benchMarkData = AdditionalFieldUtil.getUdfFieldBean(apiRequest, benchMarkData.getId());
            isOptionOperation = true;
        }
        // A missing is_udf counts as true here, so only a bean that says false explicitly is
        // refused; a null benchmark passes.
        if (benchMarkData != null && !benchMarkData.optBoolean("is_udf", true)) {//No I18N
            throw new SDPAPIException("udf.defaultfields.notallowed", 4002);
        }

        // Skipped requests have still been through the default-field check above.
        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        String operationName = apiRequest.convenienceOperationName;
        String category = null;
        // History operations use the stored field's category when an entity id is given and the
        // benchmark is a udf bean with a category. Otherwise the input must name a module or,
        // failing that, a category. A null input, or one with neither, gives 4012.
        if (operationName != null && (operationName.equals("history") ||
                operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history"))) {
            JSONObject jsonObject = apiRequest.inputData.getInputJSON();

            if (benchMarkData != null && benchMarkData.optBoolean("is_udf") && !benchMarkData.isNull("category") && apiRequest.entityId != null) {
                category = benchMarkData.getEntityBeanObject("category").getString("name");//No I18N
            } else {

                if (jsonObject == null) {
                    throw new SDPAPIException(4012, "module");
                } else if (jsonObject.optJSONObject("module") != null) {
                    // In this branch the module comes before the category, the reverse of the GET
                    // list branch further down.
                    category = validateInputModuleAndGetCategory(jsonObject.getJSONObject("module")).getString("name");//No I18N
                } else if (jsonObject.optJSONObject("category") != null) {
                    JSONObject categoryJSON = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject.getJSONObject("category")));
                    category = categoryJSON.getString("name");//No I18N
                } else {
                    throw new SDPAPIException(4012, "module");
                }
            }
        } else if ("metainfo".equals(apiRequest.convenienceOperationName)) {
            // metainfo defers straight to super with the caller's roles, so no category is worked
            // out and no category check runs.
            return super.isAuthorized(authInfo, definedRoles, benchMarkData, apiRequest);
        } else if ("allowed_values".equals(apiRequest.convenienceOperationName)) {
            // With a parent context, super decides with the caller's roles and the
            // category-specific checks are skipped.
            if (authInfo.parentInfo != null) {    //context is either category or module
                return super.isAuthorized(authInfo, definedRoles, benchMarkData, apiRequest);
            }
            if (apiRequest.inputData.getContextParam() == null) {
                throw new SDPAPIException(4012, "module");
            }
            // The context parameter is tried first as a module name. getSDModuleDetail throws 4001
            // for an unknown module, and the catch then looks up the same name as a category. For
            // example, a context that names a category but no module ends in the catch branch, and
            // a null result there gives 4001.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", apiRequest.inputData.getContextParam());
            JSONObject categoryJson = null;
            try {
                categoryJson = validateInputModuleAndGetCategory(jsonObject);
            } catch (SDPAPIException e) {
                categoryJson = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject));
                if (categoryJson == null) {
                    throw new SDPAPIException(4001, "module");
                }
            }
            category = categoryJson.getString("name");//No I18N
        } else if ("images".equals(apiRequest.convenienceOperationName)) {//During get images, authorisation need to done based on the category.
            // images needs options_has_image set on the stored field, else 4007. The category then
            // comes from that field, so benchMarkData and its category must be present.
            if (!benchMarkData.optBoolean("options_has_image")) {
                throw new SDPAPIException(4007);
            }
            category = benchMarkData.getEntityBeanObject("category").getString("name");
        } else if ("get_config".equals(apiRequest.convenienceOperationName) || "type_wise_count".equals(apiRequest.convenienceOperationName)) {//No I18N
            // The input is nested under the operation name, e.g. {"get_config":{"module":"x"}}. A
            // module name takes precedence over a category name, and both are plain strings here,
            // not objects. The nested object must exist, since getJSONObject throws otherwise.
            JSONObject jsonObject = apiRequest.inputData.getInputJSON();
            JSONObject categoryJSON = null;
            if (jsonObject != null &&
                    (!jsonObject.getJSONObject(apiRequest.convenienceOperationName).isNull("module"))) {//No I18N
                JSONObject moduleJson = new JSONObject();
                moduleJson.put("name", jsonObject.getJSONObject(apiRequest.convenienceOperationName).getString("module"));//No I18N
                categoryJSON = validateInputModuleAndGetCategory(moduleJson);
            } else if (jsonObject != null//No I18N
                    && !jsonObject.getJSONObject(apiRequest.convenienceOperationName).isNull("category")) {//No I18N
                JSONObject categoryObject = new JSONObject();
                categoryObject.put("name", jsonObject.getJSONObject(apiRequest.convenienceOperationName).getString("category"));//No I18N
                categoryJSON = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"),
                        categoryObject));//No I18N
            } else {
                throw new SDPAPIException(4012, apiRequest.convenienceOperationName);
            }
            // handleOperation reads this transient value after isAuthorized returns for
            // get_config.
            apiRequest.setTransientValue("category", categoryJSON);
            category = categoryJSON.getString("name");//No I18N
        } else {
            // Plain GET without a referring field. A single record needs a stored udf bean with a
            // category, else 4007. A list needs a category or module object in the input, the
            // category taking precedence, else 4012.
            if (apiRequest.operation.equals(EntityOperation.GET) && authInfo.referringField == null) {
                //During get operation, if module specified, it should be module enabled.
                if (apiRequest.entityId != null) {
                    if (!benchMarkData.optBoolean("is_udf") || benchMarkData.getEntityBeanObject("category") == null) {
                        throw new SDPAPIException(4007);
                    }
                    category = benchMarkData.getEntityBeanObject("category").getString("name");
                } else {
                    JSONObject jsonObject = apiRequest.inputData.getInputJSON();
                    if (jsonObject != null && jsonObject.optJSONObject("category") != null) {
                        category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject.getJSONObject("category"))).getString("name");
                    } else if (jsonObject != null && jsonObject.optJSONObject("module") != null) {
                        category = validateInputModuleAndGetCategory(jsonObject.getJSONObject("module")).getString("name");//No I18N
                    } else {
                        throw new SDPAPIException(4012, "module");
                    }

                }
            } else if (EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)) {
                // Update and delete use the stored category: from the old bean for fields, and
                // from the parent field bean fetched at the start of this method for options.
                category = isOptionOperation ? benchMarkData.getEntityBeanObject("category").getString("name") : authInfo.oldBean.getEntityBeanObject("category").getString("name");
            } else {
                // Remaining cases, including add and a GET through a referring field. An existing
                // record gives its own category. A new one takes the input category, else the
                // input module, else 4012.
                if (apiRequest.entityId != null) {
                    category = benchMarkData.getEntityBeanObject("category").getString("name");
                } else {//category is taken from the input category, else from the input module
                    if (benchMarkData.getEntityBeanObject("category") != null) {
                        category = validateInputCategory(benchMarkData.getEntityBeanObject("category")).getString("name");
                    } else if (benchMarkData.getEntityBeanObject("module") != null) {
                        category = validateInputModuleAndGetCategory(benchMarkData.getEntityBeanObject("module")).getString("name");//No I18N
                    } else {
                        throw new SDPAPIException(4012, "module");
                    }
                }
            }
        }
        // Every category that reaches this point must have its module enabled, else 7001. The
        // category agent then applies its own field checks.
        if (!AdditionalFieldUtil.isModuleEnabled(category)) {
            throw new SDPAPIException(7001);
        }
        AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(category);
        additionalFieldAgent.fieldsAuthorization(authInfo, benchMarkData, apiRequest);
        // The roles passed in are replaced by the category's configured roles, so on this path
        // super checks against the category's roles.
        definedRoles = (JSONArray) AdditionalFieldUtil.getConfig(category, "roles");
        return super.isAuthorized(authInfo, definedRoles, benchMarkData, apiRequest);
    }

    /**
     * Validates a category reference as an allowed value of this entity's category field, which
     * yields its id, then returns that category's partial data. Callers take the name from it.
     */
    private JSONObject validateInputCategory(EntityBeanObject categoryObj) throws Exception {
        long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "category"), null, categoryObj, null);
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
    }

    /**
     * Maps a module reference to its category: the module detail gives the category id, and that
     * category's partial data is returned. An unknown module fails in getSDModuleDetail with 4001.
     */
    private JSONObject validateInputModuleAndGetCategory(JSONObject moduleObj) throws Exception {
        SDModuleDetail sdModuleDetail = getSDModuleDetail(moduleObj);
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), sdModuleDetail.getCategoryId());
    }

    /**
     * A non-null id wins over the name: {"id":12,"name":"x"} is looked up by 12 and {"name":"x"}
     * by name. Callers catch the 4001 thrown for a missing module to fall back to a category
     * lookup.
     */
    private SDModuleDetail getSDModuleDetail(JSONObject moduleObj) throws Exception {
        SDModuleDetail sdModuleDetail = null;
        if (!moduleObj.isNull("id")) {
            sdModuleDetail = CustomModuleUtil.getModuleDetails(moduleObj.getLong("id"));
        } else {
            sdModuleDetail = CustomModuleUtil.getModuleDetails(moduleObj.getString("name"));
        }
        if (sdModuleDetail == null) {
            throw new SDPAPIException(4001, "module");
        }
        return sdModuleDetail;
    }

    /**
     * After the framework add succeeds, the new field is reloaded by the id in the response and
     * reported to the analytics integration as an add. A failure to reload is only logged, and the
     * field stays added.
     */
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            try {
                updateReportColumn(getEntityDO(((JSONObject) apiRequest.er.getData()).getLong("id")).getFirstRow("ColumnAliases"), "add");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "The added field cannot be read again", e);
            }
        } else {
            // On a failed add, the column named in the input bean is dropped from its table and
            // from the category's extra tables. optString gives an empty string for a missing key,
            // so nothing is dropped unless both names are present. Errors here are swallowed,
            // which leaves the add's own failure as the result.
            EntityBeanObject udfBeanObj = apiRequest.inputData.getCurrentBeanObject();
            String tableName = udfBeanObj.optString("table_name");
            String columnName = udfBeanObj.optString("column_name");
            if (!tableName.isEmpty() && !columnName.isEmpty()) {
                try {
                    CustomModuleUtil.removeColumn(tableName, columnName);
                    List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(udfBeanObj.getEntityBeanObject("category").getString("name"), tableName);
                    if (!extraTableList.isEmpty()) {
                        for (String table : extraTableList) {
                            CustomModuleUtil.removeColumn(table, columnName);
                        }
                    }
                } catch (Exception e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Builds on super's data object and adds what depends on the generated field id: the
     * older-format API name, the module mapping row, and one report submodule plus column for each
     * report of the module.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        EntityBeanObject udfBean = apiRequest.inputData.getCurrentBeanObject();
        String fieldType = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        // Generated values are filled first so that COLUMNALIASESID can be read on the next lines.
        // The API name, the mapping row and the submodule name all use it.
        DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
        Row row = dataObject.getRow("ColumnAliases");
        Long columnAliasesId = row.getLong("COLUMNALIASESID");

        String categoryName = udfBean.getEntityBeanObject("category").getString("name");//No I18N
        // The config is read through String.valueOf, so a missing value becomes "null" and parses
        // as false, and such categories get the older name. Example: field id 1205 gives the
        // type's api name followed by _1205.
        boolean useNewAPIName = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "use_new_api_name_format")));//No I18N
        if (!useNewAPIName) {
            // Older api name format: api name of the field type followed by the field id
            String apiName = customFieldType.getApiName();
            row.set("API_NAME", apiName + "_" + columnAliasesId);
        }
        // The mapping row is added only when super's data object has no EntityFieldMapping table.
        // fillHistoryRow later reads ENTITY_ID from this table on add.
        if (udfBean.getEntityBeanObject("module") != null) {
            Long moduleId = udfBean.getEntityBeanObject("module").getId();

            if (!dataObject.containsTable("EntityFieldMapping")) {
                Row mappingRow = new Row("EntityFieldMapping");
                mappingRow.set("ENTITY_ID", moduleId);
                mappingRow.set("FIELD_ID", columnAliasesId);
                dataObject.addRow(mappingRow);
            }

            // Only single-value selectable types qualify: attachment, multi-select and check box
            // are excluded. updateDOForEdit applies the same type test before renaming report
            // columns.
            List<Long> reportModuleIds = CustomModuleUtil.getReportIdForModule(moduleId);
            // Single value selectable fields get a report submodule joining their option or reference table,
            // unless their values are saved as text.
            if (!reportModuleIds.isEmpty()
                    && !customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT) && customFieldType.isSelectable()
                    && customFieldType != CustomModuleConstants.CustomFieldType.MULTI_SELECT && customFieldType != CustomModuleConstants.CustomFieldType.CHECK_BOX) {

                // A field without a reference entity, in a category that saves selectable values
                // as text, gets no submodule. The mapping row added above is kept. updateDOForEdit
                // skips the rename in the same case.
                if (udfBean.isNull("reference_entity") && AdditionalFieldUtil.saveSelectableValueAsText(udfBean.getEntityBeanObject("category").getString("name"))) {
                    return dataObject;
                }
                // Each report of the module gets its own submodule and column, ordered after the
                // report's current highest order id; a maximum of 7 gives 8.
                for (Long reportId : reportModuleIds) {
                    Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1L;
                    Entity refEnt;
                    if (!udfBean.isNull("reference_entity")) {
                        refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").getString("name"));
                    } else {
                        // Without a reference entity, the join goes to the option entity set in
                        // the category's config.
                        refEnt = Entity.getByName((String) AdditionalFieldUtil.getConfig(categoryName, "option_entity"));
                    }
                    String tableName = udfBean.getString("table_name");
                    String columnName = udfBean.getString("column_name");
                    String refColumn = refEnt.getFieldByName("name").getColumnName();
                    String refTable = refEnt.getIdentifierField().getTableName();
                    // The alias is built from the field's column, so two fields of one module that
                    // join the same table get distinct aliases. Example: sub module alias t,
                    // column c1 and reference table R with id column ID give a join of R as R_c1
                    // on t.c1=R_c1.ID.
                    String refTableAlias = refTable + "_" + columnName;
                    String refIdColumn = refEnt.getIdentifierField().getColumnName();
                    DataObject subModulesDO = ReportUtil.getInstance().getReportSubModules();
                    Criteria tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);//No I18N
                    // A ReportSubModules row must exist for the field's table. Its TABLE_ALIAS is
                    // the left side of the join criteria.
                    Row udfSubModuleRow = subModulesDO.getRow("ReportSubModules", tableNameCriteria);
                    String criteria = udfSubModuleRow.getString("TABLE_ALIAS") + "." + columnName + "=" + refTableAlias + "." + refIdColumn;//No I18N

                    // handleDelete passes the name Report_<reportId>_<fieldId> to deleteSubmodule.
                    // The LEFT join keeps rows of the field's table that have no matching
                    // referenced row.
                    Long subModuleId = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + "_" + columnAliasesId, refTable, refTableAlias, criteria, "LEFT");
                    // The display status is true only for reference-entity fields.
                    boolean displayStatus;
                    if (!udfBean.isNull("reference_entity")) {
                        displayStatus = true;
                    } else {
                        displayStatus = false;
                    }
                    // The column is labelled with the field's display name. A later rename reaches
                    // it through AdditionalFieldUtil.updateReportDetails.
                    ReportAPI.getInstance().addReportColumnDetails(subModuleId, refColumn, null, udfBean.getString("display_name"), null, false, displayStatus, -1L, String.class.getName(), orderId, true, null);
                }
            }
        }
        return dataObject;
    }

    /**
     * Applies an edit in three steps. First the options additional attribute config is reconciled
     * on the row. Then super applies the rest. Finally a changed display name is replayed to the
     * analytics integration and the report columns.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        Map<String, FieldDiff> fieldDiffMap = EntityBeanUtil.getDiff(oldBean, currentBean);

        /**
         * Attributes removed from the options additional attribute config get their column cleared in the option values,
         * new attributes without a column get the next column that is not in use.
         */
        if (fieldDiffMap.containsKey("options_additional_attribute_config")) {
            Row row = dobj.getFirstRow("ColumnAliases");
            List<String> columnsInUse = new ArrayList<>();
            FieldDiff diff = fieldDiffMap.get("options_additional_attribute_config");
            // A JSON null on either side of the diff is treated as an empty config, so a first
            // config or a cleared config still compares key by key.
            JSONObject newValue = diff.getNewValue() == JSONObject.NULL ? new JSONObject() : (JSONObject) diff.getNewValue();
            JSONObject oldValue = diff.getOldValue() == JSONObject.NULL ? new JSONObject() : (JSONObject) diff.getOldValue();
            if (!oldValue.isEmpty()) {
                // One update query clears the columns of all dropped attributes for every option
                // row with this field's FIELD_ID, and it runs only when at least one column was
                // set. Example: old {size:{column_name:A1}, color:{column_name:A2}} and new
                // {color:{...}} clear A1 and mark A2 as in use.
                UpdateQuery updateQuery = new UpdateQueryImpl("UDF_PickListValues");
                Iterator<String> keys = oldValue.keys();
                while (keys.hasNext()) {
                    String attribute = keys.next();
                    JSONObject attributeConfig = oldValue.getJSONObject(attribute);
                    if (newValue.isNull(attribute)) {
                        if (!attributeConfig.isNull("column_name")) {
                            updateQuery.setUpdateColumn(attributeConfig.getString("column_name"), null);
                        }
                    } else {
                        columnsInUse.add(attributeConfig.getString("column_name"));
                    }
                }
                if (!updateQuery.getUpdateColumns().isEmpty()) {
                    updateQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), apiRequest.inputData.getCurrentEntityID(), QueryConstants.EQUAL));//No I18N
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
            // One iterator over ADDITIONAL_ATTRIBUTES_COLUMNS is shared by all new attributes, so
            // each one takes the next column after the previous pick and skips columns in use.
            // Example: columns A1, A2 and A3, with A2 in use, give two new attributes A1 and A3.
            // Reading past the last column throws NoSuchElementException.
            Iterator<String> newValueIterator = newValue.keys();
            Iterator<String> columnIterator = AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
            while (newValueIterator.hasNext()) {
                String attribute = newValueIterator.next();
                if (newValue.getJSONObject(attribute).isNull("column_name")) {
                    String columnName = columnIterator.next();
                    while (columnsInUse.contains(columnName)) {//checking for next available column name
                        columnName = columnIterator.next();
                    }
                    newValue.getJSONObject(attribute).put("column_name", columnName);
                }
            }
            // An empty config is stored as null. The row is updated before super runs.
            row.set("OPTIONS_ADDITIONAL_ATTRIBUTES", newValue.isEmpty() ? null : newValue);
            dobj.updateRow(row);
        }
        super.updateDOForEdit(apiRequest, dobj);

        // A display name change goes to the analytics integration first. The report columns are
        // then renamed for the same single-value selectable types that convertToDO joins.
        if (fieldDiffMap.containsKey("display_name")) {
            updateReportColumn(dobj.getRow("ColumnAliases"), "rename");
            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(currentBean.getString("field_type"));
            String displayName = currentBean.optString("display_name");
            Long columnAliasesId = dobj.getRow("ColumnAliases").getLong("COLUMNALIASESID");
            String oldDisplayName = oldBean.getString("display_name");
            if (!customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT) && customFieldType.isSelectable()
                    && customFieldType != CustomModuleConstants.CustomFieldType.MULTI_SELECT && customFieldType != CustomModuleConstants.CustomFieldType.CHECK_BOX) {
                // convertToDO returned early for these text-saved fields without adding a
                // submodule, so there is no report column to rename.
                if (currentBean.isNull("reference_entity") && AdditionalFieldUtil.saveSelectableValueAsText(currentBean.getEntityBeanObject("category").getString("name"))) {
                    return;
                }
                AdditionalFieldUtil.updateReportDetails(columnAliasesId, "DISPLAY_NAME", displayName, oldDisplayName);
            }
        }
    }


    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] fieldNames = {"id", "name", "field_type", "display_name", "inactive"};
        return fieldNames;
    }


    /**
     * An option, or an option sub-entity, may refer to a field whose bean the request holds as
     * transient value field_<id>, e.g. field_42. In that case that bean's id is returned without
     * the usual allowed-value check, and thisEntityJSON must carry an id because get throws
     * otherwise. In all other cases super validates.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if ((referringEntity.isDescendantOf(Entity.getByName("option")) || referringEntity.equals(Entity.getByName("option"))) && apiRequest.getTransientValue("field_" + thisEntityJSON.get("id")) != null) {
            return ((EntityBeanObject) apiRequest.getTransientValue("field_" + thisEntityJSON.get("id"))).getId();
        } else {
            return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }
    }

    /**
     * Scopes the query to udf columns of one category, or of one module together with its parent
     * modules. The input must hold a category or a module object, else getJSONObject throws. The
     * result is merged into any criteria the query already has.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);//No I18N
        JSONObject inputJson = apiRequest.inputData.getInputJSON();
        if (inputJson.optJSONObject("category") != null) {
            JSONObject categoryObj = inputJson.getJSONObject("category");
            long categoryId;
            // An id of 0, or none, falls back to the name, which is resolved through the category
            // handler's partial data; the first match is used.
            if (categoryObj.optLong("id") != 0) {
                categoryId = categoryObj.getLong("id");
            } else {
                String category = categoryObj.getString("name");//No I18N
                Entity categoryEntity = Entity.getByName("entity_category");
                CachedEntityHandler handler = (CachedEntityHandler) categoryEntity.getHandlerInstance();
                JSONArray jsonArray = handler.getPartialData(new Object[]{category}, "name");//No I18N
                categoryId = jsonArray.getJSONObject(0).getLong("id");//No I18N
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"),//No I18N
                    categoryId, QueryConstants.EQUAL));//No I18N
        } else {
            JSONObject moduleObj = inputJson.getJSONObject("module");
            long moduleId;
            if (moduleObj.optLong("id") != 0) {
                moduleId = moduleObj.getLong("id");
            } else {
                moduleId = CustomModuleUtil.getModuleDetails(moduleObj.getString("name")).getId();//No I18N
            }
            // The list from getParentModules is extended in place, so fields mapped to a parent
            // module also match. The subquery selects the field ids mapped to any of these
            // modules.
            List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
            moduleIds.add(moduleId);
            SelectQuery subQuery = new SelectQueryImpl(new Table("EntityFieldMapping"));
            subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));//No I18N
            DerivedColumn derivedColumn = new DerivedColumn("FIELD_ID", subQuery); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), derivedColumn, QueryConstants.IN));//No I18N
        }
        Criteria baseCriteria = query.getCriteria();
        baseCriteria = SDPAPIUtil.mergeCriteria(baseCriteria, criteria);
        query.setCriteria(baseCriteria);

    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        return super.getSelectQueryForEntityGet(id);
    }

    @Override
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
        // Dynamic dependant fields get no reference-entity criteria from this handler.
        if (dependantField.isDynamicField()) {
            return null;
        }
        return super.getRefEntityCriteriaForAllowedValues(input, refEntityField, dependantField);
    }

    /**
     * This overload gives no validator for any rule context.
     */
    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        return null;
    }

    @Override
    public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        // No bean gives no validator; otherwise super decides.
        if (currentBean == null) {
            return null;
        }
        return super.getRuleValidatorInstance(processingEntity, field, currentBean);

    }

    /**
     * Serves get_config, type_wise_count and reference_entity_preview itself and passes other
     * operation names to super. Each of the three first authorizes through isAuthorized with null
     * roles and a null benchmark.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName.equals("get_config")) {//No I18N
            JSONObject jsonObject = apiRequest.inputData.getInputJSON();
            // get_config needs a non-empty object under its own name before isAuthorized reads it.
            if (jsonObject == null || jsonObject.isNull(apiRequest.convenienceOperationName)
                    || jsonObject.optJSONObject(apiRequest.convenienceOperationName) == null
                    || jsonObject.getJSONObject(apiRequest.convenienceOperationName).isEmpty()) {
                throw new SDPAPIException(4012, "module");
            }
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            // Besides authorizing, isAuthorized works out the module or category and stores it as
            // the transient value read below.
            if (!(isAuthorized(authInfo, null, null, apiRequest))) {
                throw new SDPAPIException(4002);
            }

            JSONObject outputJSON = new JSONObject();
            JSONArray fieldTypesWithCount;
            JSONObject categoryObj = (JSONObject) apiRequest.getTransientValue("category");
            String category = categoryObj.getString("name");//No I18N
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(category);
            // The optional for value is passed to the agent. Each returned entry is cut at its
            // first pipe, so "Pick List|4" becomes "Pick List".
            fieldTypesWithCount =
                    additionalFieldAgent.getSupportedFieldTypes(null, jsonObject.getJSONObject(apiRequest.convenienceOperationName).has("for") ? jsonObject.getJSONObject(apiRequest.convenienceOperationName).getString("for") : null);
            List<String> fieldTypes = new ArrayList<>();
            if (fieldTypesWithCount != null) {
                for (int index = 0; index < fieldTypesWithCount.length(); index++) {
                    String fieldType = fieldTypesWithCount.getString(index);
                    String[] typeArr = fieldType.split("\\|");// no i18n
                    fieldTypes.add(typeArr[0]);
                }
                outputJSON.put("field_types", fieldTypes);//No I18N
            }
            // Any non-null entities_to_refer config, even an empty array, reports references as
            // allowed.
            Object configValue = AdditionalFieldUtil.getConfig(category, "entities_to_refer");
            if (configValue != null) {
                outputJSON.put("reference_entity_allowed", true);//No I18N
            } else {
                outputJSON.put("reference_entity_allowed", false);//No I18N
            }
            configValue = AdditionalFieldUtil.getConfig(category, "allow_options_additional_attribute");
            if (configValue != null) {
                outputJSON.put("allow_options_additional_attribute", configValue);//No I18N
            }
            // If multi-select or check box is among the types, the limits for all four selectable
            // types and both select maximums are sent; otherwise only the pick list limit.
            if (fieldTypes.contains("MultiSelect")
                    || fieldTypes.contains("CheckBox")) {
                outputJSON.put("picklist_options_limit",
                        additionalFieldAgent.getMaxOptionsAllowedLimit("Pick List"));
                outputJSON.put("multi_select_options_limit",
                        additionalFieldAgent.getMaxOptionsAllowedLimit("MultiSelect"));
                outputJSON.put("checkbox_options_limit",
                        additionalFieldAgent.getMaxOptionsAllowedLimit("CheckBox"));
                outputJSON.put("radio_options_limit",
                        additionalFieldAgent.getMaxOptionsAllowedLimit("Radio"));

                outputJSON.put("max_multi_select_options_allowed_to_select",
                        additionalFieldAgent.getMaxOptionsAllowedToSelect("MultiSelect"));
                outputJSON.put("max_checkbox_options_allowed_to_select",
                        additionalFieldAgent.getMaxOptionsAllowedToSelect("CheckBox"));
            } else {
                outputJSON.put("picklist_options_limit",
                        additionalFieldAgent.getMaxOptionsAllowedLimit("Pick List"));
            }

            // org.json's put removes a key whose value is null, so limits that a category does not
            // configure are left out of the response.
            outputJSON.put("display_name_char_limit", AdditionalFieldUtil.getConfig(category, "display_name_char_limit"));
            outputJSON.put("sline_char_limit", AdditionalFieldUtil.getConfig(category, "sline_char_limit"));
            outputJSON.put("mline_char_limit", AdditionalFieldUtil.getConfig(category, "mline_char_limit"));
            outputJSON.put("max_option_name_char_limit", AdditionalFieldUtil.getConfig(category, "max_option_name_char_limit"));
            outputJSON.put("pii_enabled", AdditionalFieldUtil.getConfig(category, "pii_enabled"));
            outputJSON.put("encrypt_enabled", AdditionalFieldUtil.getConfig(category, "encrypt_enabled"));

            EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("config");
            entityOrRelationshipResponse.setData(outputJSON);
            entityOrRelationshipResponse.addMessages(new EntityMessages());
            return new APIResult(entityOrRelationshipResponse);
        } else if (apiRequest.convenienceOperationName.equals("type_wise_count")) {//No I18N
            // Authorization runs before the nested object is checked. A missing input JSON
            // therefore already fails in isAuthorized with 4012.
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if (!(isAuthorized(authInfo, null, null, apiRequest))) {
                throw new SDPAPIException(4002);
            }
            JSONObject jsonObject = apiRequest.inputData.getInputJSON().optJSONObject(apiRequest.convenienceOperationName);
            if (jsonObject == null || jsonObject.isEmpty()) {
                throw new SDPAPIException(4012, apiRequest.convenienceOperationName);
            }
            JSONObject outputJSON = new JSONObject();
            String category = null;
            JSONObject categoryJSON = (JSONObject) apiRequest.getTransientValue("category");
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(category);
            EntityBeanObject currentBean = EntityBeanObject.getNewBeanObject(entity, jsonObject);
            EntityBeanObject categoryConfigBean = additionalFieldAgent.getCategoryConfigBean(currentBean);
            category = categoryConfigBean.getJSONObject("category").getString("name");//No I18N
            // The category agent builds a config bean from the nested input, and available_fields
            // is max_fields minus total_fields; 50 and 12 give 38. getUDFTypeWiseCount then adds
            // the per-type counts to the same output, using the category's current_tables and
            // current_multi_select_tables.
            int totalFields = categoryConfigBean.getInt("total_fields");
            int maxFields = categoryConfigBean.getInt("max_fields");
            outputJSON.put("total_fields", totalFields);
            outputJSON.put("max_fields", maxFields);
            outputJSON.put("available_fields", maxFields - totalFields);
            AdditionalFieldUtil.getUDFTypeWiseCount(category, (JSONArray) AdditionalFieldUtil.getConfig(category, "current_tables"), (JSONArray) AdditionalFieldUtil.getConfig(category, "current_multi_select_tables"), outputJSON);
            EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("type_wise_count");
            entityOrRelationshipResponse.setData(outputJSON);
            entityOrRelationshipResponse.addMessages(new EntityMessages());
            return new APIResult(entityOrRelationshipResponse);
        } else if ("reference_entity_preview".equals(apiRequest.convenienceOperationName)) {
            // reference_entity_preview checks that the reference entity is an allowed value of
            // this entity's reference_entity field and finds the entity the field would belong to.
            // It then runs an internal allowed_values GET on the reference entity through a
            // dynamic field and answers with that call's outcome.
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if (!(isAuthorized(authInfo, null, null, apiRequest))) {
                throw new SDPAPIException(4002);
            }
            JSONObject jsonObject = apiRequest.inputData.getInputJSON();
            String referenceEntityName = jsonObject.getJSONObject("reference_entity").getString("name");
            Entity referenceEntity = Entity.getByName(referenceEntityName);
            APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "reference_entity"), null, EntityBeanObject.getNewBeanObject(entity, jsonObject.getJSONObject("reference_entity")), null);
            Entity referringEntity = null;
            // A module name is used directly as the referring entity's name. A category yields one
            // only when its fields are shareable, through the agent's base entity. Anything else
            // ends in 4012.
            if (jsonObject.optJSONObject("module") != null) {
                referringEntity = Entity.getByName(jsonObject.getJSONObject("module").getString("name"));
            } else if (jsonObject.optJSONObject("category") != null) {
                EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject.getJSONObject("category"));
                JSONObject categoryObj = validateInputCategory(entityBeanObject);
                Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryObj.getString("name"), "field_shareable"); //No I18N
                if (isFieldShareable != null && isFieldShareable) {
                    AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(categoryObj.getString("name"));//No I18N
                    referringEntity = Entity.getByName(additionalFieldAgent.getBaseEntity(categoryObj)); //No I18N
                }
            }
            if (referringEntity == null) {
                throw new SDPAPIException(4012, "module");
            }
            // The dynamic field is built on the referring entity's first UDF holder field, so that
            // entity must have one.
            Field udfHolder = EntityFields.getUDFHolderFields(referringEntity).get(0);
            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("entity", referenceEntityName);
            // The input must contain additional_attributes and name, and the result is later
            // looked up under the same name.
            fieldJSON.put("additional_attributes", jsonObject.getJSONObject("additional_attributes").toString());
            fieldJSON.put("name", jsonObject.getString("name"));
            JSONObject inputData = new JSONObject();
            // search_criteria is moved from list_info into the dynamic field's criteria. This
            // changes the input JSON, and the internal call gets list_info without it.
            if (!jsonObject.isNull("list_info")) {
                JSONObject listInfo = jsonObject.getJSONObject("list_info");
                if (!listInfo.isNull("search_criteria")) {
                    fieldJSON.put("criteria", listInfo.get("search_criteria").toString());
                    listInfo.remove("search_criteria");
                }
                inputData.put("list_info", listInfo);
            }
            DynamicField dynamicField = new DynamicField(udfHolder, fieldJSON, null);
            NavigationInfo navigationInfo = new NavigationInfo(referringEntity, null, dynamicField, null);
            APIRequest allowedValues = SDPAPIUtil.invokeAPICall(referenceEntity.getName(), null, EntityOperation.GET, inputData, navigationInfo, "allowed_values", true, apiRequest.userId, false, null);
            if (SDPAPIUtil.isAPICallSuccessfull(allowedValues)) {
                JSONObject resultJSON = allowedValues.result.getResultJSON(EntityOperation.GET);
                // An empty array under the field name gives a failure message with
                // OPTIONS_UNAVAILABLE, which is set on the request as well as returned. A failed
                // internal call returns that call's own response.
                if (resultJSON.getJSONArray(jsonObject.getString("name")).isEmpty()) {
                    EntityMessages entityMessages = new EntityMessages();
                    entityMessages.addFailure(APICodes.CodeEnum.OPTIONS_UNAVAILABLE.getCode(), "udf_field");
                    EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("reference_entity_preview");
                    entityOrRelationshipResponse.addMessages(entityMessages);
                    apiRequest.er = entityOrRelationshipResponse;
                    return new APIResult(apiRequest.er);
                } else {
                    return allowedValues.result;
                }
            } else {
                return new APIResult(allowedValues.er);
            }
        }
        return super.handleOperation(apiRequest);
    }


    /**
     * Expands the first additional_attributes diff entry into one entry per changed attribute and
     * drops the original. For radio and pick list fields it turns option ids in default_value
     * diffs into option data. Super then applies its own transform.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject history, Row historyRowData) throws Exception {
        if (history != null) {
            JSONArray diffArray = history.optJSONArray("diff");
            // A non-null history must carry a diff array. len is fixed before the loop, so entries
            // appended during it are not visited.
            int len = diffArray.length();
            int i = 0, indexToRemove = -1;
            for (; i < len; i++) {
                JSONObject diffEntry = diffArray.getJSONObject(i);
                String fieldName = diffEntry.getJSONObject("field").getString("name");
                if (fieldName.equals("additional_attributes")) {
                    JSONObject previousValue = diffEntry.isNull("previous_value") ? new JSONObject() : diffEntry.getJSONObject("previous_value");
                    JSONObject currentValue = diffEntry.isNull("current_value") ? new JSONObject() : diffEntry.getJSONObject("current_value");
                    // Keys from both sides are kept where their string values differ, with
                    // optString giving an empty string for a missing key. Example: previous
                    // {a:"1",b:"2"} and current {a:"1",b:"3",c:"x"} give b and c.
                    Set<String> keys = Stream.concat(previousValue.toMap().entrySet().stream(), currentValue.toMap().entrySet().stream())
                            .filter(e -> !previousValue.optString(e.getKey()).equals(currentValue.optString(e.getKey())))
                            .distinct().map(Map.Entry::getKey).collect(Collectors.toSet());
                    keys.forEach(key -> {
                        // num_range holds min:max and becomes separate max_range and min_range
                        // entries, each added only if it changed. Example: "1:10" to "1:20" gives
                        // a single max_range entry from 10 to 20. "5:" splits into one part, so
                        // its max is empty.
                        if (key.equals("num_range")) {
                            String[] splitter = previousValue.optString(key).split("\\:");
                            String previousMin = splitter[0];
                            String previousMax = splitter.length == 2 ? splitter[1] : "";
                            splitter = currentValue.optString(key).split("\\:");
                            String currentMin = splitter[0];
                            String currentMax = splitter.length == 2 ? splitter[1] : "";
                            Stream.of("max_range", "min_range").forEach(range -> {
                                String prev = (range.equals("max_range") ? previousMax : previousMin);
                                String curr = (range.equals("max_range") ? currentMax : currentMin);
                                if (!prev.equals(curr)) {
                                    JSONObject altered = new JSONObject();
                                    JSONObject nameJSON = new JSONObject();
                                    // The label key replaces every non-letter with a dot, so
                                    // max_range becomes admin.udf.additional.attribute.max.range.
                                    nameJSON.put("name", SDPAPIUtil.getI18NString("admin.udf.additional.attribute."   //No I18N
                                            + range.replaceAll("[^a-zA-Z]", "."))); //No I18N
                                    altered.put("field", nameJSON);
                                    altered.put("previous_value", prev);
                                    altered.put("current_value", curr);
                                    diffArray.put(altered);
                                }
                            });
                        } else {
                            JSONObject altered = new JSONObject();
                            JSONObject nameJSON = new JSONObject();
                            nameJSON.put("name", SDPAPIUtil.getI18NString("admin.udf.additional.attribute."
                                    + key.replaceAll("[^a-zA-Z]", ".")));
                            altered.put("field", nameJSON);
                            // sort_order values are translated with the same key scheme; other
                            // values are shown as their stored strings.
                            altered.put("previous_value", key.equals("sort_order") ?
                                    SDPAPIUtil.getI18NString("admin.udf.additional.attribute."
                                            + previousValue.optString(key).replaceAll("[^a-zA-Z]", ".")) :
                                    previousValue.optString(key));
                            altered.put("current_value", key.equals("sort_order") ?
                                    SDPAPIUtil.getI18NString("admin.udf.additional.attribute."
                                            + currentValue.optString(key).replaceAll("[^a-zA-Z]", ".")) :
                                    currentValue.optString(key));
                            diffArray.put(altered);
                        }
                    });
                    // Only the first additional_attributes entry is expanded. The loop stops here,
                    // so later entries, default_value among them, stay as they are. The removal
                    // waits until after the loop.
                    indexToRemove = i;
                    break;
                } else if (history.opt(entity.getName()) instanceof JSONObject && fieldName.equals("default_value")) {
                    // default value of radio and pick list fields is stored as option id
                    JSONObject fieldData = history.getJSONObject(entity.getName());
                    // The history's own entity object supplies field_type, and also the category
                    // id that selects the option entity. Each non-null side of the diff is
                    // replaced by option data or a deleted marker.
                    CustomModuleConstants.CustomFieldType fieldType = fieldData.has("field_type")
                            ? CustomModuleConstants.CustomFieldType.getFieldType(fieldData.getString("field_type")) : null;
                    if (fieldType != null && (fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)
                            || fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST))) {
                        JSONObject categoryObject = new JSONObject();
                        categoryObject.put("id", fieldData.getLong("category"));
                        Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);
                        if (!diffEntry.isNull("previous_value")) {
                            diffEntry.put("previous_value", getHistoryValueForOption(optionEntity, diffEntry.getLong("previous_value")));
                        }
                        if (!diffEntry.isNull("current_value")) {
                            diffEntry.put("current_value", getHistoryValueForOption(optionEntity, diffEntry.getLong("current_value")));
                        }
                    }
                }
            }
            if (indexToRemove != -1) {
                diffArray.remove(indexToRemove);
            }
        }
        return super.transformHistoryJson(history, historyRowData);
    }

    /**
     * Returns the option's partial data. When the option is gone, it returns the id with a
     * translated deleted label and a trailing space, e.g. 77 [label].
     */
    private Object getHistoryValueForOption(Entity optionEntity, Long originalValue) throws Exception {
        JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(optionEntity, originalValue);
        if (jsonObject == null) {
            return originalValue + " [" + SDPAPIUtil.getI18NString("sdp.itil.propview.deleted") + "] ";
        } else {
            return jsonObject;
        }
    }


    /**
     * Criteria changes appear under a translated label with both values nulled, so the criteria
     * themselves do not appear in the history output.
     */
    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if (fieldOrColumnName.equals("criteria")) {
            fieldOrColumnName = SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.criteria");
            previousValue = null;
            currentValue = null;
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Removes the field's report submodules and columns, then deletes the field. The analytics
     * integration is told last.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(entityJSON.getString("field_type"));
        String categoryName = entityJSON.getEntityBeanObject("category").getString("name");//No I18N
        String columnName = entityJSON.getString("column_name");
        boolean saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
        List<Long> reportModuleIds = CustomModuleUtil.getReportModulesForField(entityJSON.getId());
        if (!reportModuleIds.isEmpty()) {
            JSONArray subModules = (JSONArray) AdditionalFieldUtil.getConfig(categoryName, "report_submodules");
            for (Long reportId : reportModuleIds) {
                //delete sub module of reference fields and of selectable fields not saved as text
                if (!entityJSON.isNull("reference_entity") && !fieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT)
                        || fieldType.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)) {
                    // && binds tighter than ||, so this runs for non-attachment reference fields,
                    // or for selectable fields when the category does not save selectable values
                    // as text. The name matches the one convertToDO created.
                    ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + entityJSON.getId());//No I18N
                }
                // The field's column is also removed from each submodule listed in the category's
                // report_submodules config, matched by column name.
                if (subModules != null) {
                    for (int index = 0; index < subModules.length(); index++) {
                        ReportAPI.getInstance().deleteColumnDetails(ReportAPI.getInstance().getSubModuleID(reportId,
                                        subModules.getString(index)),
                                columnName);
                    }
                }
            }
        }
        // Non-selectable fields, reference fields and text-saved fields are deleted directly. Only
        // selectable fields with no reference entity, in a category that does not save as text,
        // take the foreign key path.
        if (!fieldType.isSelectable() || !entityJSON.isNull("reference_entity")
                || saveAsText) {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } else {
            String tableName = entityJSON.getString("table_name");
            List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, tableName);
            // Before the delete, the column's foreign keys are dropped from the field's table and
            // from each extra table, using its dynamic table name. If the delete fails with a
            // DataAccessException, keys to UDF_PickListValues.PickListID with restrict-on-delete
            // are added back and the exception is rethrown.
            CustomModuleUtil.removeForeignKeys(tableName, columnName);
            for (String table : extraTableList) {
                CustomModuleUtil.removeForeignKeys(MDHSettings.getInstance().getDynamicTableName(table), columnName);
            }
            try {
                super.handleDelete(entityDO, apiRequest, entityJSON);//perform delete
            } catch (DataAccessException dataAccessException) {
                //add all foreign keys back
                CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", ForeignKeyDefinition.ON_DELETE_RESTRICT);
                for (String table : extraTableList) {
                    CustomModuleUtil.addForeignKey(MDHSettings.getInstance().getDynamicTableName(table), "UDF_PickListValues", columnName, "PickListID", ForeignKeyDefinition.ON_DELETE_RESTRICT);
                }
                throw dataAccessException;
            }

        }
        // Reached only when the delete did not throw.
        updateReportColumn(entityDO.getRow("ColumnAliases"), "delete");
    }

    /**
     * Keeps the report modules of the analytics integration in step with the field (operation add,
     * rename with the new display name, or delete), while the integration is configured. A failure
     * there is logged and leaves the field's change in place.
     */
    private static void updateReportColumn(Row field, String operation) {
        try {
            if (ZRConfigurator.getInstance().getZRIntegrationStatus()) {
                // A null REFERENCE_ENTITY_ID passes a null entity name. IS_COMMON counts as true
                // only when it equals Boolean.TRUE, so null counts as false.
                Long referenceId = field.getLong("REFERENCE_ENTITY_ID");
                ZRUDFHandler.getInstance().updateZRAdditionalFields(field.getString("TABLENAME"), field.getString("COLUMNNAME"), field.getString("ALIASNAME"),
                        Boolean.TRUE.equals(field.get("IS_COMMON")), field.getString("FIELD_TYPE"), operation,
                        referenceId == null ? null : CustomModuleUtil.getEntityName(referenceId), field.getLong("COLUMNALIASESID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The report modules cannot follow the " + operation + " of field " + field.get("COLUMNALIASESID"), e);
        }
    }

    /**
     * An option renamed under the field (an edit of its name) is replayed in the report module of
     * the field's module, for a Pick List or Radio field (whose report column holds one option name),
     * while the analytics integration is configured. A failure there is logged.
     */
    @Override
    public void addHistoryForChildUpdate(Long parentId, Entity child, String operation, String desc, List<FieldDiff> diffs, DataObject childDO,
            Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Super's history runs first. Each diff is handled in its own try, so one failure does not
        // stop the others. Only name diffs are used, and their old and new values are cast to
        // String.
        super.addHistoryForChildUpdate(parentId, child, operation, desc, diffs, childDO, entityIDMap, additionalInfo);
        for (FieldDiff diff : diffs) {
            try {
                if ("name".equals(diff.getFieldName()) && ZRConfigurator.getInstance().getZRIntegrationStatus()) {
                    ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
                    JSONObject field = zrHandler.getFieldJson(parentId);
                    // The report module name is derived from the field's entity id through the
                    // handler's api name lookups, and the rename is sent only if DataModeler lists
                    // that module.
                    String module = zrHandler.getApiModuleName(zrHandler.getApiName(zrHandler.getEntityId(parentId)));
                    if (("Pick List".equals(field.getString("display_type")) || "Radio".equals(field.getString("display_type")))
                            && DataModeler.getIntegModules().containsKey(module)) {
                        zrHandler.updateforAA(module, field.getString("display_name"), (String) diff.getOldValue(), (String) diff.getNewValue(), null, null);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "The reports cannot follow the renamed option of field " + parentId, e);
            }
        }
    }

    /**
     * Option edits get the option id appended to the operation name, e.g. option_edit with id 9
     * becomes option_edit_9, so each option edit has its own name. The id is looked up under the
     * entity's own name.
     */
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        if ((entityObj.getName().equals("option") || entityObj.isDescendantOf(Entity.getByName("option")))
                && operation.contains("edit")) {
            return operation + "_" + entityIDMap.get(entityObj.getName());
        } else {
            return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
        }
    }

    /**
     * Option suffixes are folded back: option_add_15 becomes option_add, and any name containing
     * option_delete becomes option_deleted.
     */
    @Override
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        if (operationName.contains("option_add")) {
            return "option_add";
        } else if (operationName.contains("option_delete")) {
            return "option_deleted";
        } else return super.transformOperationName(operationName, historyDiffDO);
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    /**
     * A reference field with criteria refers to its reference entity, found by name. Any other
     * bean, and null, is left to super.
     */
    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        if (beanObj != null) {
            if (!beanObj.isNull("reference_entity") && !beanObj.isNull("criteria")) {//reference entity field with criteria
                EntityBeanObject refEnt = beanObj.getEntityBeanObject("reference_entity");
                return Entity.getByName(refEnt.getString("name"));
            }
        }
        return super.getRefferedEntity(beanObj);
    }

    /**
     * Looks up the column in the current request entity's table that refers to this entity's
     * identifier table, or returns null when the request has no entity.
     */
    @Override
    public String  getReferringColumnName(Field refField) throws Exception{
        Field idField = EntityFields.getIdentifierField(this.entity);
        Entity refEntity=  APIContext.getAPIRequest().entity;
        if(refEntity != null){
            return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refEntity.getIdentifierField().getTableName(),refEntity);
        }

        return null;

    }

    /**
     * Narrows allowed values in two cases. For this entity's refer_field, it lists selectable
     * fields of the same category that have no reference. For reference_entity, it lists the
     * entities a category may refer to. Any other field, and attachment fields outside GET, go to
     * super.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if(referEnt.equals(this.entity) && referringField.getName().equals("refer_field")){
            Long catId = null;
            // With an id, the category comes from the stored field. Without one, it comes from the
            // context parameter, as a name, on GET. Otherwise it comes from the input bean's
            // category or else from its module's category.
            if(id == null){
                Entity categoryEntity = Entity.getByName("entity_category");
                EntityBeanObject catObj = null;
                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                if(apiRequest.operation == EntityOperation.GET){
                    catObj = (EntityBeanObject) categoryEntity.getNewBeanObject().put("name",apiRequest.inputData.getContextParam());
                } else{
                    if(currentBean.has("category")){
                        catObj =  currentBean.getEntityBeanObject("category");
                    } else{
                        catId = CustomModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getString("name")).getCategoryId();
                    }
                }
                if(catId == null && catObj!=null){
                    catId = SDPAPIUtil.checkAllowedValueAndGetId(categoryEntity, this.entity.getFieldByName("category"), null, catObj, null);
                }
            } else{
                catId = getPartialData(id).getEntityBeanObject("category").getId();
            }
            // Allowed fields share the category, have a selectable type, and have neither a
            // reference column nor a reference entity.
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),catId,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"), AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(),QueryConstants.IN));
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","REFERENCE_COLUMN_ID"),null,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ColumnAliases","REFERENCE_ENTITY_ID"),null,QueryConstants.EQUAL));
            return SDPAPIUtil.mergeCriteria(baseCrit,crit);

        } else if (referringField.getName().equals("reference_entity")){
            JSONObject inputJSON = apiRequest.operation != EntityOperation.GET ? apiRequest.inputData.getCurrentBeanObject()
                    : apiRequest.inputData.getInputJSON();
            // Add needs a module or category in the bean. GET needs one in the input or a context
            // parameter. Either case fails with 4012 otherwise, and other operations are not
            // checked here.
            if(((apiRequest.operation == EntityOperation.ADD) && (inputJSON == null || (inputJSON.isNull("module") && inputJSON.isNull("category"))))
                    || (apiRequest.operation == EntityOperation.GET && (inputJSON == null
                    || (apiRequest.inputData.getContextParam() == null && inputJSON.isNull("module") && inputJSON.isNull("category"))))){
                throw new SDPAPIException(4012, "module");
            }
            /**
             * Except for attachment fields outside GET, the entities allowed to refer come from the
             * category's entities_to_refer config, which must not be null or empty.
             */
            boolean isCustomConfigurationEntity = false;
            if (apiRequest.operation == EntityOperation.GET
                    || !inputJSON.optString("field_type").equals(CustomModuleConstants.CustomFieldType.ATTACHMENT.getFieldName())) {
                JSONObject jsonObject = new JSONObject();
                String category = null;
                // With neither a module nor a context parameter, the input category decides.
                // Otherwise the module object, or the context name, is tried as a module, and the
                // code notes whether it is a configuration-type module. An unknown module (4001)
                // falls back to a category of that name.
                if (inputJSON.isNull("module") && apiRequest.inputData.getContextParam() == null) {
                    category =  validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"),
                            inputJSON.getJSONObject("category"))).getString("name");//No I18N
                } else {
                    if(!inputJSON.isNull("module")) {
                        jsonObject = inputJSON.getJSONObject("module");

                    } else {
                        jsonObject.put("name", apiRequest.inputData.getContextParam());
                    }
                    try {
                        SDModuleDetail sdModuleDetail = getSDModuleDetail(jsonObject);
                        if ("configuration".equals(sdModuleDetail.getEntityType())) {
                            isCustomConfigurationEntity = true;
                        }
                        category =  APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"),
                                sdModuleDetail.getCategoryId()).getString("name");//No I18N
                    } catch (SDPAPIException e) {
                        category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"),
                                jsonObject)).getString("name");//No I18N
                    }
                }


                if(category != null) {
                    List<String> allowedEntitiesList = new ArrayList<>();
                    JSONArray entitiesToRefer = (JSONArray) AdditionalFieldUtil.getConfig(category, "entities_to_refer");
                    // A category with no entities_to_refer, or an empty list, refuses references
                    // with 4007.
                    if(entitiesToRefer == null || entitiesToRefer.isEmpty()) {
                        LOGGER.log(Level.INFO,"==== Given category was not configured with entities_to_refer ====");
                        throw new SDPAPIException(4007);
                    }else {
                        for (int i = 0; i < entitiesToRefer.length(); i++) {
                            String entityName = entitiesToRefer.getString(i);
                            // Configured entities are kept only when licensed.
                            if (SDPAPIUtil.validateLicenseForEntity(entityName)) {
                                allowedEntitiesList.add(entityName);
                            }
                        }
                        // Unless the field's own module is a configuration-type module, the list
                        // also gets active, non-draft configuration custom modules that the user
                        // may GET.
                        if (!isCustomConfigurationEntity && CustomModuleUtil.isCustomModuleEnabled()) {
                            Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION && m.isActive() && !m.isDraft()
                                    && CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, apiRequest.userId);
                            allowedEntitiesList.addAll(CustomModuleUtil.getModuleListByPredicate(predicate).stream().map(sdModuleDetail -> sdModuleDetail.getName()).collect(Collectors.toList()));
                        }
                        // The result restricts EntityDefinition API_NAME to the collected names
                        // and is merged with the base criteria.
                        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"),allowedEntitiesList.toArray(), QueryConstants.IN);
                        return SDPAPIUtil.mergeCriteria(baseCrit,criteria);
                    }
                }
            }
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }


    /**
     * Field history uses the admin audit tables, with UDFHistoryMapping as the extra table that
     * fillHistoryRow fills.
     */
    @Override
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        Map<String, String> historyTables = new HashMap<>();
        historyTables.put("historyTable", "AdminAuditHistory");
        historyTables.put("historyDiffTable", "AdminAuditHistoryDiff");
        historyTables.put("additionalTable", "UDFHistoryMapping");
        return historyTables;
    }

    /**
     * After super fills the history row, this works out the field id, the category and, for
     * non-shareable categories, the module. It sets MODULE on the history row and adds a
     * UDFHistoryMapping row linking HISTORYID to them in the entity data object.
     */
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        Long moduleId = null;
        String moduleName = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (operation.equals("delete") && !currentOrChildEntityDO.containsTable("ColumnAliases")) {//while deleting option.
            // The reloaded data object serves the reads below and also receives the mapping row.
            currentOrChildEntityDO = getEntityDO(apiRequest.inputData.getCurrentEntityID());
        }
        Long fieldId;
        String categoryName;
        Long categoryId;
        // For option operations the field id comes from the option table's FIELD_ID and the
        // category from that field's bean. Otherwise both come from ColumnAliases.
        if (operation.contains("option")) {
            Entity optionEntity = apiRequest.entity;
            String optionTable = optionEntity.getIdentifierField().getTableName();
            fieldId = (Long) currentOrChildEntityDO.getFirstValue(optionTable, "FIELD_ID");//No I18N
            EntityBeanObject udfFieldBean = AdditionalFieldUtil.getUdfFieldBean(APIContext.getAPIRequest(), fieldId);
            categoryName = udfFieldBean.getEntityBeanObject("category").getString("name");
            categoryId = udfFieldBean.getEntityBeanObject("category").getId();
        } else {
            fieldId = (Long) currentOrChildEntityDO.getFirstValue("ColumnAliases", "COLUMNALIASESID");
            categoryId = (Long) currentOrChildEntityDO.getFirstValue("ColumnAliases", "CATEGORY_ID");
            categoryName = CustomModuleUtil.getCategoryName(categoryId);//No I18N
        }

        // In the test below, !isFieldShareable == true is simply !isFieldShareable, so null and
        // false both enter.
        Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
        //module details are filled only for categories whose fields are not shareable
        if (isFieldShareable == null || !isFieldShareable == true) {
            // Edit and delete take the first module mapped to the field. A field with no mapping
            // uses the transient entity_name, and with neither the module stays null.
            if (operation.equals("edit") || operation.equals("delete")) {
                List<Long> entities = CustomModuleUtil.getEntitiesForField(fieldId);
                if (entities.isEmpty()) {//udf field does not have modules. so get from user input
                    if (apiRequest.getTransientValue("entity_name") != null) {
                        moduleName = apiRequest.getTransientValue("entity_name").toString();
                        moduleId = CustomModuleUtil.getModuleDetails(moduleName).getId();
                    }
                } else {
                    moduleId = entities.get(0);
                    moduleName = CustomModuleUtil.getEntityName(moduleId);
                }
            }

            // On add the module comes from the mapping row that convertToDO added, and the value
            // must be a Long for the cast to long.
            if (operation.equals("add") && currentOrChildEntityDO.containsTable("EntityFieldMapping")) {
                Object entityId = currentOrChildEntityDO.getFirstValue("EntityFieldMapping", "ENTITY_ID");
                moduleId = (long) entityId;
                moduleName = CustomModuleUtil.getEntityName(moduleId);
            }
            if (operation.contains("option_add") || operation.contains("option_delete")
                    || operation.contains("option_edit")) {
                List<Long> entities = CustomModuleUtil.getEntitiesForField(fieldId);
                if (!entities.isEmpty()) {
                    moduleId = entities.get(0);
                    moduleName = CustomModuleUtil.getEntityName(moduleId);
                }
            }
            // MODULE is set even when no module was found, and is then null.
            historyRow.set("MODULE", moduleName);
        }

        Row row = new Row("UDFHistoryMapping");
        row.set("HISTORYID", historyRow.get("HISTORYID"));
        row.set("FIELD_ID", fieldId);
        // ENTITY_ID stays unset when there is no module. getHistoryScopeCriteria filters on
        // ENTITY_ID for module scopes and on CATEGORY_ID otherwise.
        if (moduleId != null) {
            row.set("ENTITY_ID", moduleId);
        }
        row.set("CATEGORY_ID", categoryId);
        currentOrChildEntityDO.addRow(row);
    }

    @Override
    protected void modifyQueryForGetHistoryRecord(SelectQuery sq) {
        // applyScopingRulesForSelectQuery throws, for example, when the input has neither a
        // category nor a module.
        try {
            applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
        } catch (Exception e) {
            //query is used without scoping
        }
    }

    /**
     * Adds a UDFHistoryMapping filter to super's scope. A module named in the input, together with
     * its parent modules, matches ENTITY_ID; here the module is looked up by name only. Otherwise
     * the input category matches CATEGORY_ID, by id or, when the id is 0 or absent, by name.
     */
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UDFHistoryMapping"));
        subQuery.addSelectColumn(Column.getColumn("UDFHistoryMapping", "HISTORYID"));//No I18N
        if (!inputData.isNull("module")) {
            JSONObject moduleObj = inputData.getJSONObject("module");
            long moduleId = CustomModuleUtil.getModuleDetails(moduleObj.getString("name")).getId();//No I18N
            List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
            moduleIds.add(moduleId);
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("UDFHistoryMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));//No I18N
        } else {
            JSONObject categoryJson = inputData.getJSONObject("category");
            Long categoryId = categoryJson.optLong("id");
            if (categoryId == 0) {
                categoryId = CustomModuleUtil.getCategoryId(categoryJson.getString("name"));//No I18N
            }
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("UDFHistoryMapping", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));//No I18N
        }
        return baseCriteria;
    }

    /**
     * Checks that each child id belongs to the parent. Rows of the child table that match the
     * parent column and the child ids are counted and must equal the number of ids, else 4007.
     * Duplicate ids fail too: [3,3] finds one row against a length of 2.
     */
    @Override
    public void validateRelationship(Entity parentEntity, Long  parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        Entity refEntity = refField.getRefEntity();
        /**
         * OPTION is generic entity, instead of referring it by reference field of UDF_Field entity,
         * we need to refer option entity of that particular category
          */
        if(refField.getEntity().getName().equals("udf_field") && (refField.getRefEntity() != null && "option".equals(refField.getRefEntity().getName()))) {
            // For an option reference of udf_field, the option entity of the field's category is
            // used, found by the parent field id. If none is found, the generic reference stays.
            Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(parentEntityId);
            if(optionEntity != null) {
                refEntity = optionEntity;
            }
        }
        String tableName = refEntity.getIdentifierField().getTableName();
        String columnName = refEntity.getIdentifierField().getColumnName();
        // With no identifier table, nothing is checked.
        if (tableName != null) {
            Column column = Column.getColumn(tableName, columnName);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            String parentTableName = EntityFields.getIdentifierField(parentEntity).getTableName();
            // The parent column is the child table's column that refers to the parent's identifier
            // table.
            String parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName, tableName, parentEntity);
            Column parentColumn = Column.getColumn(tableName, parentColumnName);
            Criteria parentCriteria = new Criteria(parentColumn, parentEntityId, QueryConstants.EQUAL);
            Criteria childCriteria = new Criteria(column, childEntityIds, QueryConstants.IN);
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            sq.addSelectColumn(Column.getColumn(tableName, parentColumnName));
            sq.setCriteria(parentCriteria.and(childCriteria));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            int size = dobj.size(tableName);
            if(size != childEntityIds.length){
                LOGGER.log(Level.SEVERE, "Row not present in relationship table {0}", tableName);
                throw new SDPAPIException(4007);
            }
        }
    }
}
