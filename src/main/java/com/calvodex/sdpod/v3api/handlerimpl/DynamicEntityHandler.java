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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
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
    @Override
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
            JSONObject field = new JSONObject().put("id", row.getLong("COLUMNALIASESID")).put("name", row.getString("API_NAME"))
                    .put("display_name", row.getString("ALIASNAME")).put("display_type", row.getString("FIELD_TYPE"))
                    .put("type", type == null ? "string" : type.getApiType()).put("relational_mapping", row.getString("TABLENAME") + "." + row.getString("COLUMNNAME"));
            if (type != null && type.isSelectable()) {
                // An option field refers to the options of its category's option entity; CheckBox and MultiSelect take several.
                field.put("entity", AdditionalFieldUtil.getConfig(CustomModuleUtil.getCategoryName(row.getLong("CATEGORY_ID")), "option_entity"))
                        .put("collection", type == CustomModuleConstants.CustomFieldType.CHECK_BOX || type == CustomModuleConstants.CustomFieldType.MULTI_SELECT);
            }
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

    /** The new record belongs to the entity's module, with the additional-field values of the input. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject record = super.convertToDO(apiRequest);
        String column = getModuleColumn();
        if (column != null) {
            record.getFirstRow(entity.getTableName()).set(column, ((DynamicEntity) entity).getModuleId());
        }
        addUDFRows(record, apiRequest.inputData.getCurrentBeanObject(), null);
        return record;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        addUDFRows(dobj, apiRequest.inputData.getCurrentBeanObject(), apiRequest.entityId);
    }

    /** The UDF holders of the module's records; none for a template. */
    private List<Field> getUDFHolders() {
        return entity instanceof DynamicEntity ? EntityFields.getUDFHolderFields(entity) : List.of();
    }

    /** The column of a table of additional-field values that refers to the record. */
    private String getRecordColumn(String table) throws Exception {
        return QueryConstructor.getSuitableFK(entity.getTableName(), table).getFkColumns().get(0);
    }

    /**
     * The record's JSON, with the values of its additional fields under each UDF holder, by API name:
     * an option as other references are given (its id and name), those of a field taking several as an array.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject json = super.convertToJSON(apiRequest, dobj);
        Map<String, DataObject> stored = new HashMap<>();
        for (Field holder : json.has("id") ? getUDFHolders() : List.<Field>of()) {
            JSONObject values = new JSONObject();
            for (Field field : getDynamicFields(holder).values()) {
                String table = field.getTableName();
                if (!stored.containsKey(table)) {
                    stored.put(table, DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, getRecordColumn(table)), json.getId(), QueryConstants.EQUAL)));
                }
                JSONArray found = new JSONArray();
                for (Iterator<Row> rows = stored.get(table).getRows(table); rows.hasNext();) {
                    Object value = rows.next().get(field.getColumnName());
                    if (value != null) {
                        found.put(field.getRefEntity() == null ? value : APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue()));
                    }
                }
                values.put(field.getName(), field.isCollection() ? found : found.isEmpty() ? JSONObject.NULL : found.get(0));
            }
            json.put(holder.getName(), values);
        }
        return json;
    }

    /**
     * Puts the additional-field values of the input into the record's rows: a column of its row of the
     * field's table (stored or new), or a new row for each value of a field taking several, whose
     * stored values go. An option is given by id or name; 4001 naming the field when it is not one of the field's.
     */
    private void addUDFRows(DataObject record, EntityBeanObject bean, Long id) throws Exception {
        if (getUDFHolders().isEmpty()) {
            return;
        }
        DataAccessUtil.getInstance().fillGeneratedValues(record);
        Object recordId = record.getFirstValue(entity.getTableName(), entity.getIdentifierField().getColumnName());
        for (Field holder : getUDFHolders()) {
            JSONObject input = bean.optJSONObject(holder.getName());
            Map<String, Field> fields = getDynamicFields(holder);
            for (String name : input == null ? Set.<String>of() : input.keySet()) {
                DynamicField field = (DynamicField) fields.get(name);
                String table = field.getTableName();
                Criteria ofRecord = new Criteria(Column.getColumn(table, getRecordColumn(table)), recordId, QueryConstants.EQUAL);
                List<Object> values = getColumnValues(field, input.get(name));
                if (field.isCollection()) {
                    if (id != null) {
                        DataAccessUtil.getInstance().delete(ofRecord.and(new Criteria(Column.getColumn(table, field.getColumnName()), null, QueryConstants.NOT_EQUAL)));
                    }
                    for (Object value : values) {
                        Row row = new Row(table);
                        row.set(getRecordColumn(table), recordId);
                        row.set(field.getColumnName(), value);
                        record.addRow(row);
                    }
                    continue;
                }
                Row row = record.getFirstRow(table);
                if (row == null && id != null) {
                    row = DataAccessUtil.getInstance().get(table, ofRecord).getFirstRow(table);
                }
                if (row == null) {
                    row = new Row(table);
                    row.set(getRecordColumn(table), recordId);
                    record.addRow(row);
                }
                row.set(field.getColumnName(), values.isEmpty() ? null : values.get(0));
                record.updateRow(row);
            }
        }
    }

    /** The column values of an additional field's input value (an option's id for an option). */
    private List<Object> getColumnValues(DynamicField field, Object value) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Object one : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
            Entity options = field.getRefEntity();
            if (options == null || JSONObject.NULL.equals(one)) {
                values.add(JSONObject.NULL.equals(one) ? null : one);
                continue;
            }
            JSONObject option = (JSONObject) one;
            Field idField = options.getIdentifierField();
            Field nameField = options.getNameField();
            String fieldColumn = QueryConstructor.getSuitableFK("ColumnAliases", idField.getTableName()).getFkColumns().get(0);
            Criteria criteria = new Criteria(Column.getColumn(idField.getTableName(), fieldColumn), field.getFieldId(), QueryConstants.EQUAL)
                    .and(option.has("id") ? new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), option.getLong("id"), QueryConstants.EQUAL)
                            : new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), option.get("name"), QueryConstants.EQUAL));
            Object id = DataAccessUtil.getInstance().get(idField.getTableName(), criteria).getFirstValue(idField.getTableName(), idField.getColumnName());
            if (id == null) {
                throw new SDPAPIException(4001, field.getName());
            }
            values.add(id);
        }
        return values;
    }
}
