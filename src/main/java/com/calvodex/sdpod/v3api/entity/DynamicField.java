package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** An additional field of a record, brought by the field that holds them (its UDF holder). */
public class DynamicField extends Field {
    private final Field udfHolder;
    private final Long fieldId;

    /** fieldJSON: the field's metadata, with its name and, for a stored field, its id (ColumnAliases). The third argument is not used. */
    public DynamicField(Field udfHolder, JSONObject fieldJSON, Object unused) {
        super(udfHolder.getEntity(), fieldJSON.getString("name"), fieldJSON);
        this.udfHolder = udfHolder;
        this.fieldId = fieldJSON.has("id") ? fieldJSON.getLong("id") : null;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    /** The id of the stored field (its ColumnAliases row); null for one that is not stored. */
    public Long getFieldId() {
        return fieldId;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
