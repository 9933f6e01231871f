package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Module relationships (associations). A relationship between a source and a destination module
 * gives each of them a field, assoc_ and the plural name it has on that side, whose records are the
 * links (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID) in the relationship's table.
 */
public class AssociationUtil {
    private static final AssociationUtil INSTANCE = new AssociationUtil();

    private AssociationUtil() {
    }

    public static AssociationUtil getInstance() {
        return INSTANCE;
    }

    /** True for the entity of a module relationship. */
    public boolean isAssociationEntity(Entity entity) {
        SDModuleDetail module = entity == null ? null : CustomModuleUtil.getModuleDetails(entity.getName());
        return module != null && "Association".equals(module.getEntityType());
    }

    /** The relationship with that id (its module's id); null for a null or unknown id. */
    public ModuleRelationship getModuleRelationshipBean(Long id) throws Exception {
        Entity entity = Entity.getByName("module_relationship");
        DataObject rows = ((CachedEntityHandler) entity.getHandlerInstance()).getFromCache();
        Row row = id == null ? null : rows.getRow("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), id, QueryConstants.EQUAL));
        return row == null ? null : (ModuleRelationship) entity.getTransformer().transformEntityJSON(entity.getNewBeanObject(),
                rows.getDataObject(entity.getAllTablesForListView(), rows.getRow("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, QueryConstants.EQUAL))),
                null, null);
    }

    /** The relationship whose links the field (an assoc_ field) leads to. */
    public ModuleRelationship getModuleRelationshipBeanFromRefField(Field refField) throws Exception {
        return getModuleRelationshipBean(CustomModuleUtil.getEntityID(refField.getRefEntity().getName()));
    }

    public ModuleRelationship getModuleRelationshipBeanFromNavInfo(NavigationInfo navigationInfo) throws Exception {
        return getModuleRelationshipBeanFromRefField(navigationInfo.getRefField());
    }

    /** The step of the path that goes from a module's record into a relationship's links; null when none does. */
    public NavigationInfo getAssociationEntityReferringNavInfo(NavigationInfo navigationInfo) {
        for (NavigationInfo step = navigationInfo; step != null; step = step.getGrandParentInfo()) {
            if (step.getRefField() != null && isAssociationEntity(step.getRefField().getRefEntity())) {
                return step;
            }
        }
        return null;
    }

    /** True when the assoc_ field is the source module's. */
    public Boolean isSource(ModuleRelationship relationship, Field refField) {
        return ("assoc_" + relationship.getSourceApiPluralName()).equals(refField.getName());
    }

    /** A relationship made by a user, not one of the product's defaults. */
    public boolean isCustomAssociation(ModuleRelationship relationship) {
        return !relationship.isDefault();
    }

    /** The cardinality seen from the destination. */
    public String getInverseCardinality(String cardinality) {
        return "one_to_many".equals(cardinality) ? "many_to_one" : "many_to_one".equals(cardinality) ? "one_to_many" : cardinality;
    }

    /** The relationship's configuration of a table shared with other relationships; null when it has its own table. */
    public JSONObject getAssociationConfig(ModuleRelationship relationship) {
        return relationship.optJSONObject("association_config");
    }

    /** The module and the modules above and below it. */
    public List<Long> getParentAndChildModules(Long moduleId) {
        List<Long> modules = CustomModuleUtil.getParentModules(moduleId);
        modules.add(moduleId);
        modules.addAll(CustomModuleUtil.getChildModules(moduleId));
        return modules;
    }

    /** Narrows the modules a relationship may join (criteria on EntityDefinition) to the active ones, not themselves relationships. */
    public Criteria getCustomModuleCriteria(Criteria criteria, String fieldName, Entity referEnt, EntityOperation operation) {
        return criteria.and(new Criteria(Column.getColumn("EntityDefinition", "IS_ACTIVE"), true, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "Association", QueryConstants.NOT_EQUAL));
    }

    /** Turns a relationship around: the source becomes the destination, and the cardinality is seen from it. */
    public void swapSourceAndDestinationFields(ModuleRelationship relationship) {
        for (String field : new String[] {"module", "api_name", "api_plural_name", "criteria", "filter"}) {
            Object source = relationship.opt("source_" + field);
            relationship.put("source_" + field, relationship.opt("destination_" + field));
            relationship.put("destination_" + field, source);
        }
        relationship.put("cardinality", getInverseCardinality(relationship.optString("cardinality", null)));
    }

    /** The name of the field that names the entity's records; null when none does. */
    public String getNameField(Entity entity) {
        return entity.getNameField() == null ? null : entity.getNameField().getName();
    }

    /** The value of the record's field (its primary field) as the record's JSON shows it. */
    public Object getPartialFieldDataAndGetPKValue(Entity entity, Long instanceId, String pkFieldName, Entity forEntity) throws Exception {
        return APIFrameworkUtil.getHandler(entity).getPartialData(instanceId).opt(pkFieldName);
    }

    /**
     * The record at the other end of a link (eob: the link, or null), from the side the request comes
     * from; null when there is none in the user's scope.
     */
    public EntityBeanObject getDestinationBean(Entity entity, EntityOperation operation, ModuleRelationship relationship, EntityBeanObject eob,
            Boolean fromSource, AuthInfo info) throws Exception {
        EntityBeanObject end = eob == null ? null : eob.getEntityBeanObject(fromSource ? "destination" : "source");
        Entity other = Entity.getByName(fromSource ? relationship.getDestinationModule().getString("name") : relationship.getSourceModule().getString("name"));
        try {
            return end == null || end.getId() == null ? null : APIFrameworkUtil.getHandler(other).getPartialData(end.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds to joins the left join of the module's UDF table, when it has one. */
    public void addJoinsForUDFTable(Entity entity, ArrayList<Join> joins) throws Exception {
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(entity.getName());
        EntityBeanObject config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                .getEntityCategoryConfigBean(module.getCategoryId(), ((DynamicEntity) entity).getModuleId());
        String idColumn = entity.getIdentifierField().getColumnName();
        if (config != null && !config.isNull("current_table")) {
            joins.add(new Join(entity.getTableName(), config.getString("current_table"), new String[] {idColumn}, new String[] {idColumn}, Join.LEFT_JOIN));
        }
    }

    /** Adds the fields of a relationship's links to its entity's: their table (id), source and destination. */
    public void appendAssociationFieldsIntoMap(TemplateEntity templateEntity, SDModuleDetail module, Map<String, JSONObject> fields) throws Exception {
        ModuleRelationship relationship = getModuleRelationshipBean(module.getId());
        String table = relationship.getTableName();
        fields.put("id", new JSONObject().put("type", "id").put("relational_mapping", table + ".INSTANCE_ID"));
        fields.put("source", new JSONObject().put("type", "refered_field").put("entity", relationship.getSourceModule().getString("name"))
                .put("relational_mapping", table + ".SOURCE_INSTANCE_ID"));
        fields.put("destination", new JSONObject().put("type", "refered_field").put("entity", relationship.getDestinationModule().getString("name"))
                .put("relational_mapping", table + ".DESTINATION_INSTANCE_ID"));
    }
}
