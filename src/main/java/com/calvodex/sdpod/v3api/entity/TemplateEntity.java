package com.calvodex.sdpod.v3api.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The template of the modules of a category (entities.json, "template": true): the table, fields,
 * handler and roles that the entity of each of its modules starts from.
 */
public class TemplateEntity extends Entity {
    private String parentEntityName;

    TemplateEntity(String name, JSONObject meta) {
        super(name, meta);
    }

    /** The entity that the next module's entity built from this template extends. */
    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }

    String getParentEntityName() {
        return parentEntityName;
    }

    /** The template's own fields by name. */
    public Map<String, Field> getFieldMap() {
        Map<String, Field> fields = new LinkedHashMap<>();
        getFields().forEach(field -> fields.put(field.getName(), field));
        return fields;
    }
}
