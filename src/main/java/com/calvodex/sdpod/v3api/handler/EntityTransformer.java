package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Turns a record's rows into its JSON. */
public class EntityTransformer {
    private final Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    /**
     * Puts into json the id and field values of the first row of the entity's table in dataObject
     * (none when it is null), then the extra values. A reference becomes {"id", and the name field
     * of the record referred to}; JSON kept as text becomes JSON again.
     */
    public EntityBeanObject transformEntityJSON(EntityBeanObject json, DataObject dataObject, Map<String, Object> extraFieldValues,
            NavigationInfo navigationInfo) throws Exception {
        Row row = dataObject == null ? null : dataObject.getFirstRow(entity.getTableName());
        if (row != null) {
            json.put("id", row.get(entity.getIdentifierField().getColumnName()));
            for (Field field : entity.getFields()) {
                Row fieldRow = dataObject.getFirstRow(field.getTableName());
                if (field.getColumnName() == null || fieldRow == null) {
                    continue;
                }
                Object value = fieldRow.get(field.getColumnName());
                if (value != null && field.getFieldType() == FieldType.REFERED_FIELD) {
                    value = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), fieldRow.getLong(field.getColumnName()));
                } else if (value != null && (field.getFieldType() == FieldType.JSON || field.getFieldType() == FieldType.CRITERIA)) {
                    value = new JSONTokener(value.toString()).nextValue();
                }
                json.put(field.getName(), value == null ? JSONObject.NULL : value);
            }
        }
        if (extraFieldValues != null) {
            extraFieldValues.forEach(json::put);
        }
        return json;
    }
}
