package com.calvodex.sdpod.v3api.entity;

/** Field lookups of an entity. */
public class EntityFields {
    private EntityFields() {
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /** Null when the entity has no such field. */
    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldByName(name);
    }
}
