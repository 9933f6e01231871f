package com.calvodex.servicedesk.reports.apifw.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** What reports of the records of API entities may show, from the entity metadata. */
public class APIReportConfig {
    private static final APIReportConfig INSTANCE = new APIReportConfig();

    private APIReportConfig() {
    }

    public static APIReportConfig getInstance() {
        return INSTANCE;
    }

    /**
     * {"fields": {name: {"display_name", "type", "display_type", "lookup_entity", "lookup_field"}}} of
     * the entity's fields kept in a column of its list-view tables, the record id ("id") among them: type
     * is the field type in lower case (e.g. string, datetime, refered_field), display_type how the
     * field is shown when the metadata says, and a reference's lookup_entity and lookup_field the
     * entity it refers to and that entity's name field; each UDF holder gives its additional fields so
     * under its name ({"fields": {...}}). Null when there is no such entity.
     */
    public JSONObject getMetaInfo(String apiName) throws Exception {
        Entity entity = Entity.getByName(apiName);
        if (entity == null) {
            return null;
        }
        List<Field> fields = new ArrayList<>();
        fields.add(entity.getIdentifierField());
        fields.addAll(entity.getFields());
        List<String> tables = entity.getAllTablesForListView();
        JSONObject meta = new JSONObject();
        for (Field field : fields) {
            if (field.getColumnName() != null && tables.contains(field.getTableName())) {
                meta.put(field.getName(), getFieldMeta(field));
            }
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            JSONObject additionalFields = new JSONObject();
            for (Field field : APIFrameworkUtil.getHandler(entity).getDynamicFields(holder).values()) {
                additionalFields.put(field.getName(), getFieldMeta(field));
            }
            meta.put(holder.getName(), new JSONObject().put("fields", additionalFields));
        }
        return new JSONObject().put("fields", meta);
    }

    private static JSONObject getFieldMeta(Field field) {
        JSONObject json = new JSONObject().put("display_name", field.getDisplayValue()).put("type", field.getFieldType().name().toLowerCase())
                .putOpt("display_type", field.getDisplayType());
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            json.put("lookup_entity", refEntity.getName()).putOpt("lookup_field", refEntity.getNameField() == null ? null : refEntity.getNameField().getName());
        }
        return json;
    }
}
