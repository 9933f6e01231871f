package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * The handler of modules (EntityDefinition rows). A module gets its tables when it is added: a
 * custom module the UDF tables of its category (and their EntityCategoryConfig row), a module
 * relationship the table of its links and an assoc_ field on each of its modules. Deleting a
 * module drops them.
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
                createTables(CustomModuleUtil.getModuleDetails(((JSONObject) apiRequest.er.getData()).getLong("id")), apiRequest);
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
            addAssociationField(fields, module, relationship.getSourceModuleID(), relationship.getSourceApiPluralName());
            addAssociationField(fields, module, relationship.getDestinationModuleID(), relationship.getDestinationApiPluralName());
            DataAccessUtil.getInstance().add(fields);
            return;
        }
        EntityBeanObject category = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("entity_category", module.getCategoryId(), null, apiRequest.userId, true, true,
                true, null).er.getData();
        if (!category.isNull("base_table")) {
            CustomModuleUtil.addAndGetEntityCategoryConfig(module.getName(), module.getId(), category);
        }
    }

    /** The field assoc_<apiPluralName> of the module, leading to the links of the relationship. */
    private static void addAssociationField(DataObject fields, SDModuleDetail relationship, Long moduleId, String apiPluralName) throws Exception {
        Row field = new Row("ColumnAliases");
        field.set("API_NAME", "assoc_" + apiPluralName);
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

    /** Drops the module's tables, then deletes it; its fields, records and links go with it. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityJSON.getId());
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
    }
}
