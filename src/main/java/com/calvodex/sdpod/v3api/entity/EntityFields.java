package com.calvodex.sdpod.v3api.entity;

import java.util.List;
import java.util.stream.Collectors;

/** Field lookups of an entity. */
public class EntityFields {
    private EntityFields() {
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /** The fields holding the entity's additional fields. */
    public static List<Field> getUDFHolderFields(Entity entity) {
        return entity.getFields().stream().filter(field -> field.getFieldType() == FieldType.UDF_HOLDER).collect(Collectors.toList());
    }

    /** Null when the entity has no such field. */
    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldByName(name);
    }
}
