package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, from its metadata: type, column (in the entity's table unless "table" says
 * otherwise; a module's field gives both as "relational_mapping": "TABLE.COLUMN"), referenced
 * "entity" (a "collection" of its records when the field has no type), display_name and
 * display_type, and the flags mandatory, read_only and default ("current_user" or "now", set on add).
 */
public class Field {
    private final Entity entity;
    private final String name;
    private final JSONObject meta;

    public Field(Entity entity, String name, JSONObject meta) {
        this.entity = entity;
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTableName() {
        return meta.has("relational_mapping") ? meta.getString("relational_mapping").split("\\.")[0] : meta.optString("table", entity.getTableName());
    }

    /** Null for a field kept outside the entity's table (sub-entities, references kept elsewhere). */
    public String getColumnName() {
        return meta.has("relational_mapping") ? meta.getString("relational_mapping").split("\\.")[1] : meta.optString("column", null);
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(meta.optString("type", meta.optBoolean("collection") ? "sub_entity" : "").toUpperCase());
    }

    /** How the field is shown, e.g. "Pick List"; null when the metadata does not say. */
    public String getDisplayType() {
        return meta.optString("display_type", null);
    }

    /** The name the field is shown under. */
    public String getDisplayValue() {
        return meta.optString("display_name", name);
    }

    /** True for the additional fields that a field holding them (its UDF holder) brings. */
    public boolean isDynamicField() {
        return false;
    }

    /** The entity a reference or sub-entity field leads to; null for other fields. */
    public Entity getRefEntity() {
        return meta.has("entity") ? Entity.getByName(meta.getString("entity")) : null;
    }

    /** True for a field that has no column of its own to read. */
    public boolean isDummyColumn() {
        return getColumnName() == null;
    }

    /** True for a field holding many records of its entity (a sub-entity, or "collection" in the metadata). */
    public boolean isCollection() {
        return meta.optBoolean("collection") || "sub_entity".equals(meta.optString("type"));
    }

    /** True when the field's records are added, changed and deleted through their own API ("standalone_crud"). */
    public boolean isStandaloneCRUD() {
        return meta.optBoolean("standalone_crud");
    }

    /** When the field's records are added with a new record ("add_reference_entity", e.g. "after" for a sub-form); null when not set. */
    public String getAddRefEntity() {
        return meta.optString("add_reference_entity", null);
    }

    public boolean isMandatory() {
        return meta.optBoolean("mandatory");
    }

    /** True for fields the input cannot set: read-only ones and those without a column. */
    public boolean isReadOnly() {
        return meta.optBoolean("read_only") || meta.optBoolean("readonly") || getColumnName() == null;
    }

    public String getDefault() {
        return meta.optString("default", null);
    }

    @Override
    public String toString() {
        return entity.getName() + "." + name;
    }
}
