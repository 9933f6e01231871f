package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** A relationship between two modules (entity module_relationship). */
public class ModuleRelationship extends EntityBeanObject {

    /** The fields of a relationship by their API names. */
    public enum ModuleRelationshipField {
        SOURCE_MODULE, DESTINATION_MODULE, ASSOCIATION_TYPE, SOURCE_CRITERIA, DESTINATION_CRITERIA, SOURCE_FILTER, DESTINATION_FILTER,
        SOURCE_API_NAME, SOURCE_API_PLURAL_NAME, DESTINATION_API_NAME, DESTINATION_API_PLURAL_NAME, FIELDS;

        public String getName() {
            return name().toLowerCase();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private Long id(String key) {
        Object value = opt(key);
        value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        return value == null || JSONObject.NULL.equals(value) ? null : Long.valueOf(value.toString());
    }

    /** The module under key as {"id", "name"}; null when not set. */
    private JSONObject module(String key) {
        Long id = id(key);
        return id == null ? null : new JSONObject().put("id", id).put("name", CustomModuleUtil.getEntityName(id));
    }

    private JSONArray criteria(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : value instanceof String && !((String) value).isBlank() ? new JSONArray((String) value) : null;
    }

    private String text(String key) {
        return isNull(key) ? null : get(key).toString();
    }

    public Long getSourceModuleID() {
        return id("source_module");
    }

    public Long getDestinationModuleID() {
        return id("destination_module");
    }

    public JSONObject getSourceModule() {
        return module("source_module");
    }

    public JSONObject getDestinationModule() {
        return module("destination_module");
    }

    /** Null when the relationship has no type. */
    public Long getAssociationTypeID() {
        return id("association_type");
    }

    public String getSourceApiName() {
        return text("source_api_name");
    }

    public String getSourceApiPluralName() {
        return text("source_api_plural_name");
    }

    public String getDestinationApiName() {
        return text("destination_api_name");
    }

    public String getDestinationApiPluralName() {
        return text("destination_api_plural_name");
    }

    /** The criteria the source's records must meet to be linked; null when none. */
    public JSONArray getSourceCriteria() {
        return criteria("source_criteria");
    }

    public JSONArray getDestinationCriteria() {
        return criteria("destination_criteria");
    }

    /** The filters (a JSON array of {"name"}) as text; null when not set. */
    public String getSourceFilter() {
        return text("source_filter");
    }

    public String getDestinationFilter() {
        return text("destination_filter");
    }

    /** one_to_one, one_to_many, many_to_one or many_to_many, seen from the source. */
    public String getCardinality() {
        return text("cardinality");
    }

    /** The table of the links. */
    public String getTableName() {
        return text("table_name");
    }

    public boolean isDefault() {
        return optBoolean("is_default");
    }

    public boolean isNotActive() {
        return !optBoolean("is_active", true);
    }

    /** Set on an add to store the relationship with its source and destination swapped. */
    public boolean getIsInverse() {
        return optBoolean("is_inverse");
    }
}
