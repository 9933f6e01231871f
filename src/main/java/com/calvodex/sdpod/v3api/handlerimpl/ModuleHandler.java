package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The handler of modules (EntityDefinition rows). A module gets its tables when it is added: a
 * custom module the UDF tables of its category (and their EntityCategoryConfig row), a module
 * relationship the table of its links and an assoc_ field on each of its modules. A custom module
 * gets its permissions (its entity's roles); one of the web tab kind also becomes a report module.
 * Deleting a module drops them. The analytics integration lists a custom configuration as a
 * reference entity while it exists.
 */
public class ModuleHandler extends CachedEntityHandler {

    public ModuleHandler(Entity entity) {
        super(entity);
    }

    /** The category of the modules this entity holds; null when they are of any category, given by the input. */
    protected String getCategoryName() {
        return null;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        if (getCategoryName() != null) {
            dataObject.getFirstRow("EntityDefinition").set("CATEGORY_ID", CustomModuleUtil.getCategoryId(getCategoryName()));
        }
        return dataObject;
    }

    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            try {
                SDModuleDetail module = CustomModuleUtil.getModuleDetails(((JSONObject) apiRequest.er.getData()).getLong("id"));
                createTables(module, apiRequest);
                updateReportEntities(module, configurationNameField(module), true);
            } catch (Exception e) {
                apiRequest.er = APIFrameworkUtil.getFailureResponse(apiRequest, e);
            }
        }
    }

    private void createTables(SDModuleDetail module, APIRequest apiRequest) throws Exception {
        if ("Association".equals(module.getEntityType())) {
            ModuleRelationship relationship = AssociationUtil.getInstance().getModuleRelationshipBean(module.getId());
            CustomModuleUtil.createDynamicAssociationTable(relationship.getTableName(), relationship.getSourceModuleID(), relationship.getDestinationModuleID());
            DataObject fields = DataAccessUtil.getInstance().constructDataObject();
            addAssociationField(fields, module, relationship.getSourceModuleID(), relationship.getSourceApiPluralName(), relationship.getTableName());
            addAssociationField(fields, module, relationship.getDestinationModuleID(), relationship.getDestinationApiPluralName(), relationship.getTableName());
            DataAccessUtil.getInstance().add(fields);
            return;
        }
        EntityBeanObject category = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("entity_category", module.getCategoryId(), null, apiRequest.userId, true, true,
                true, null).er.getData();
        if (!category.isNull("base_table")) {
            EntityBeanObject config = CustomModuleUtil.addAndGetEntityCategoryConfig(module.getName(), module.getId(), category);
            JSONObject permission = new JSONObject();
            Entity moduleEntity = Entity.getByName(module.getName());
            for (EntityOperation operation : EntityOperation.values()) {
                permission.put(operation.name().toLowerCase(), moduleEntity.getRoles(operation));
            }
            UpdateQuery query = new UpdateQueryImpl("EntityDefinition");
            query.setUpdateColumn("MODULE_PERMISSION", permission.toString());
            query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL));
            DataAccessUtil.getInstance().update(query);
            if (module.getCustomEntityType() == CustomEntityType.WEB_TAB) {
                addReportModule(module, category, config.getString("current_table"));
            }
        }
    }

    /**
     * Makes the module a report module: a Report_Modules row under the module's id, its
     * EntityReportModule link, and the sub-module of the table of its fields, joined to the
     * category's base table (UDFHandler joins the option tables of the fields to it).
     */
    private static void addReportModule(SDModuleDetail module, EntityBeanObject category, String fieldsTable) throws Exception {
        DataObject rows = DataAccessUtil.getInstance().constructDataObject();
        Row report = new Row("Report_Modules");
        report.set("MODULE_ID", module.getId());
        report.set("ENTITY_NAME", module.getName());
        rows.addRow(report);
        Row link = new Row("EntityReportModule");
        link.set("ENTITY_ID", module.getId());
        link.set("REPORT_ID", module.getId());
        rows.addRow(link);
        DataAccessUtil.getInstance().add(rows);
        String base = category.getString("base_table");
        String key = category.getString("pk_column");
        ReportAPI.getInstance().addSubModule(module.getId(), fieldsTable, fieldsTable, fieldsTable, base + "." + key + "=" + fieldsTable + "." + key, "LEFT");
    }

    /**
     * The field naming the records of a custom configuration (its primary field, else its name
     * field), while the analytics integration is configured; null for another module or when it is
     * not (or the field cannot be read, which is logged).
     */
    private static Field configurationNameField(SDModuleDetail module) {
        try {
            if (module.getCustomEntityType() == CustomEntityType.CONFIGURATION && ZRConfigurator.getInstance().getZRIntegrationStatus()) {
                Entity moduleEntity = Entity.getByName(module.getName());
                return module.getPrimaryField() != null ? moduleEntity.getFieldByName(module.getPrimaryField()) : moduleEntity.getNameField();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The name field of module " + module.getName() + " cannot be read", e);
        }
        return null;
    }

    /**
     * Adds (or removes) the custom configuration named by the field (from configurationNameField) to
     * the reference entities of the analytics integration. A failure there is logged.
     */
    private static void updateReportEntities(SDModuleDetail module, Field nameField, boolean added) {
        try {
            if (nameField != null) {
                if (added) {
                    ZRUDFHandler.getInstance().updateCustomConfigurationEntriesInXml(nameField.getColumnName(), module.getName(), nameField.getTableName(), false);
                } else {
                    ZRUDFHandler.getInstance().removeCustomConfigurationEntriesInXml(module.getName(), nameField.getTableName());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The reference entities of the reports cannot follow module " + module.getName(), e);
        }
    }

    /**
     * The field assoc_<apiPluralName> of the module, leading to the links of the relationship, which
     * the table keeps (every field names its table, as the report modules' rebuild reads them).
     */
    private static void addAssociationField(DataObject fields, SDModuleDetail relationship, Long moduleId, String apiPluralName, String table) throws Exception {
        Row field = new Row("ColumnAliases");
        field.set("API_NAME", "assoc_" + apiPluralName);
        field.set("TABLENAME", table);
        field.set("ALIASNAME", apiPluralName);
        field.set("IS_UDF", false);
        field.set("REFERENCE_ENTITY_ID", relationship.getId());
        field.set("CATEGORY_ID", CustomModuleUtil.getModuleDetails(moduleId).getCategoryId());
        fields.addRow(field);
        DataAccessUtil.getInstance().fillGeneratedValues(fields);
        Row mapping = new Row("EntityFieldMapping");
        mapping.set("FIELD_ID", field.get("COLUMNALIASESID"));
        mapping.set("ENTITY_ID", moduleId);
        mapping.set("IS_REMOVABLE", false);
        fields.addRow(mapping);
    }

    /** Drops the module's tables and report modules, then deletes it; its fields, records and links go with it. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityJSON.getId());
        Field nameField = configurationNameField(module);
        List<Long> reports = CustomModuleUtil.getReportIdForModule(module.getId());
        if (!reports.isEmpty()) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reports.toArray(), QueryConstants.IN));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), reports.toArray(), QueryConstants.IN));
        }
        if ("Association".equals(module.getEntityType())) {
            CustomModuleUtil.dropTable(AssociationUtil.getInstance().getModuleRelationshipBean(module.getId()).getTableName());
        } else {
            EntityBeanObject config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                    .getEntityCategoryConfigBean(module.getCategoryId(), module.getId());
            if (config != null) {
                CustomModuleUtil.dropTable(config.getString("current_table"));
                CustomModuleUtil.dropTable(config.getString("current_multiselect_table"));
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
        updateReportEntities(module, nameField, false);
    }
}
