package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** An additional field of a record, brought by the field that holds them (its UDF holder). */
public class DynamicField extends Field {
    private final Field udfHolder;

    /** fieldJSON: the field's metadata, with its name. The third argument is not used. */
    public DynamicField(Field udfHolder, JSONObject fieldJSON, Object unused) {
        super(udfHolder.getEntity(), fieldJSON.getString("name"), fieldJSON);
        this.udfHolder = udfHolder;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
