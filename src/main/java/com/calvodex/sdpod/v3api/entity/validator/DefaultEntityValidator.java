package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the record an add or update request brings, against the entity's fields. */
public class DefaultEntityValidator {
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /** Prepares the record of an add (diff null) or update before it is checked; the base entity leaves it as it is. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }

    /**
     * Every key of the bean (other than id, and on an add the sub-entity fields holding records to add
     * with it) must be a field the input may set, holding a value of its type (4001 naming the field;
     * additional fields only under their UDF holder); a mandatory field may not be empty, nor missing
     * on an add, where diff is null (4012). Returns true or throws.
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        for (String key : currentBean.keySet()) {
            Field field = entity.getFieldByName(key);
            boolean subRecords = field != null && field.getFieldType() == FieldType.SUB_ENTITY && diff == null && currentBean.get(key) instanceof JSONArray;
            boolean udfValues = field != null && field.getFieldType() == FieldType.UDF_HOLDER && checkUDFValues(field, currentBean.get(key));
            if (!"id".equals(key) && !subRecords && !udfValues && (field == null || field.isDynamicField() || field.isReadOnly() || !hasType(field, currentBean.get(key)))) {
                throw new SDPAPIException(4001, key);
            }
        }
        for (Field field : entity.getFields()) {
            Object value = currentBean.opt(field.getName());
            boolean empty = value == null || JSONObject.NULL.equals(value) || value.toString().isBlank();
            if (field.isMandatory() && empty && (diff == null || currentBean.has(field.getName()))) {
                throw new SDPAPIException(4012, field.getName());
            }
        }
        return true;
    }

    /**
     * The value of a UDF holder must be an object whose keys are its additional fields, each with a
     * value of the field's type: an option by id or name, an array of them for a field taking several
     * (4001 naming the holder or the field). Returns true or throws.
     */
    private boolean checkUDFValues(Field holder, Object values) throws SDPAPIException {
        if (!(values instanceof JSONObject)) {
            throw new SDPAPIException(4001, holder.getName());
        }
        for (String name : ((JSONObject) values).keySet()) {
            Field field = entity.getFieldByName(name);
            Object value = ((JSONObject) values).get(name);
            boolean valid = field != null && field.isDynamicField() && ((DynamicField) field).getUdfHolder().getName().equals(holder.getName());
            if (valid && field.getRefEntity() != null && field.isCollection()) {
                valid = value instanceof JSONArray;
                for (int i = 0; valid && i < ((JSONArray) value).length(); i++) {
                    valid = isOption(((JSONArray) value).get(i));
                }
            } else if (valid) {
                valid = field.getRefEntity() != null ? JSONObject.NULL.equals(value) || isOption(value) : hasType(field, value);
            }
            if (!valid) {
                throw new SDPAPIException(4001, name);
            }
        }
        return true;
    }

    /** An option: {"id": its id} or {"name": its name}. */
    private static boolean isOption(Object value) {
        return value instanceof JSONObject && (((JSONObject) value).opt("name") instanceof String || String.valueOf(((JSONObject) value).opt("id")).matches("\\d+"));
    }

    private static boolean hasType(Field field, Object value) {
        if (JSONObject.NULL.equals(value)) {
            return true;
        }
        switch (field.getFieldType()) {
            case STRING:
            case HTML:
                return value instanceof String;
            case LONG:
            case DATETIME:
            case DATE:
            case DOUBLE:
                return value instanceof Number;
            case JSON:
            case CRITERIA:
                return value instanceof JSONObject || value instanceof JSONArray || value instanceof String;
            case BOOLEAN:
                return value instanceof Boolean;
            case REFERED_FIELD:
                return value instanceof Number || value instanceof JSONObject && ((JSONObject) value).opt("id") != null
                        && ((JSONObject) value).get("id").toString().matches("\\d+");
            default:
                return false;
        }
    }
}
