package com.calvodex.sdpod.v3api;

/** One changed field of a record: its name and the values before and after. */
public class FieldDiff {
    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
