package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The handler of the template entities, and so of the entities of modules (DynamicEntity): a
 * module's records are those of its table that belong to the module or its child modules (the
 * column referring to EntityDefinition), and its assoc_ fields lead to its relationships' links.
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    /** Whether the module's entity takes its fields from ColumnAliases; true for every module. */
    public boolean fetchFieldsFromDB(SDModuleDetail module) {
        return true;
    }

    /** The name of the entity that the module's entity extends: its parent module's; null for a root module. */
    public String getParentNameForGivenModule(SDModuleDetail module) throws SDPAPIException {
        SDModuleDetail parent = CustomModuleUtil.getParentModule(module.getId());
        return parent == null ? null : parent.getName();
    }

    /** The additional fields that the holder brings to the records of this entity's module. */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return getDynamicFields(udfHolder, Arrays.asList(((DynamicEntity) entity).getModuleId()));
    }

    /** The active additional fields (UDFs) mapped to the modules, by API name. */
    public Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));
        DataObject rows = DataAccessUtil.getInstance().get(Arrays.asList("ColumnAliases", "EntityFieldMapping"), criteria);
        LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        for (Iterator<Row> it = rows.getRows("ColumnAliases"); it.hasNext();) {
            Row row = it.next();
            CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(row.getString("FIELD_TYPE"));
            JSONObject field = new JSONObject().put("name", row.getString("API_NAME")).put("display_name", row.getString("ALIASNAME"))
                    .put("type", type == null ? "string" : type.getApiType()).put("relational_mapping", row.getString("TABLENAME") + "." + row.getString("COLUMNNAME"));
            fields.put(row.getString("API_NAME"), new DynamicField(udfHolder, field, null));
        }
        return fields;
    }

    /** The column of a relationship's links holding the record an assoc_ field is on: its source's or destination's. */
    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        if (AssociationUtil.getInstance().isAssociationEntity(refField.getRefEntity())) {
            ModuleRelationship relationship = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(refField);
            return AssociationUtil.getInstance().isSource(relationship, refField) ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
        }
        return super.getReferringColumnName(refField);
    }

    /** The module's column referring to EntityDefinition; null for a table of one module or for a template. */
    private String getModuleColumn() throws Exception {
        ForeignKeyDefinition key = entity instanceof DynamicEntity ? QueryConstructor.getSuitableFK("EntityDefinition", entity.getTableName()) : null;
        return key == null ? null : key.getFkColumns().get(0);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        try {
            String column = getModuleColumn();
            if (column != null) {
                ArrayList<Long> modules = CustomModuleUtil.getChildModules(((DynamicEntity) entity).getModuleId());
                modules.add(((DynamicEntity) entity).getModuleId());
                query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),
                        new Criteria(Column.getColumn(entity.getTableName(), column), modules.toArray(), QueryConstants.IN)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The scope of " + entity + " cannot be read", e);
        }
    }

    /** The new record belongs to the entity's module. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject record = super.convertToDO(apiRequest);
        String column = getModuleColumn();
        if (column != null) {
            record.getFirstRow(entity.getTableName()).set(column, ((DynamicEntity) entity).getModuleId());
        }
        return record;
    }
}
