package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, from its metadata: type, column (in the entity's table unless "table" says
 * otherwise), referenced "entity", and the flags mandatory, read_only and default ("current_user" or
 * "now", set on add).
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
        return meta.optString("table", entity.getTableName());
    }

    /** Null for a field kept outside the entity's table (sub-entities, references kept elsewhere). */
    public String getColumnName() {
        return meta.optString("column", null);
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(meta.getString("type").toUpperCase());
    }

    /** The entity a reference or sub-entity field leads to; null for other fields. */
    public Entity getRefEntity() {
        return meta.has("entity") ? Entity.getByName(meta.getString("entity")) : null;
    }

    public boolean isMandatory() {
        return meta.optBoolean("mandatory");
    }

    /** True for fields the input cannot set: read-only ones and those without a column of the entity's table. */
    public boolean isReadOnly() {
        return meta.optBoolean("read_only") || getColumnName() == null || !getTableName().equals(entity.getTableName());
    }

    public String getDefault() {
        return meta.optString("default", null);
    }

    @Override
    public String toString() {
        return entity.getName() + "." + name;
    }
}
