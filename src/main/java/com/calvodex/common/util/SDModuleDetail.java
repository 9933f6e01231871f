package com.calvodex.common.util;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONObject;

/** A module: its EntityDefinition row. */
public class SDModuleDetail {
    private final Row row;

    public SDModuleDetail(Row row) {
        this.row = row;
    }

    public Long getId() {
        return row.getLong("ENTITY_ID");
    }

    /** The name of the module's API entity. */
    public String getName() {
        return row.getString("API_NAME");
    }

    public String getApiPluralName() {
        return row.getString("API_PLURAL_NAME");
    }

    /** The name the module's records are shown under: its display name, else its API plural name. */
    public String getDisplayPluralName() {
        String displayName = row.getString("DISPLAY_NAME");
        return displayName != null ? displayName : getApiPluralName();
    }

    public Long getParentId() {
        return row.getLong("PARENT_ID");
    }

    /** The help desk the module belongs to; null for a module of every help desk. */
    public Long getHelpdeskId() {
        return row.getLong("HELPDESKID");
    }

    public Long getCategoryId() {
        return row.getLong("CATEGORY_ID");
    }

    /** Null when the category cannot be read. */
    public String getCategoryName() {
        return CustomModuleUtil.getCategoryName(getCategoryId());
    }

    /** web_tab, configuration, sub_entity, sub_form, or Association for a module relationship. */
    public String getEntityType() {
        return row.getString("ENTITY_TYPE");
    }

    /** Null for a module that is not a custom module (a module relationship). */
    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        for (CustomModuleConstants.CustomEntityType type : CustomModuleConstants.CustomEntityType.values()) {
            if (type.name().equalsIgnoreCase(getEntityType())) {
                return type;
            }
        }
        return null;
    }

    /** True for a module of one of the custom module kinds (CustomEntityType); false for a module relationship. */
    public boolean isCustomModule() {
        return getCustomEntityType() != null;
    }

    /** The API name of the field that names a record; null when none is chosen. */
    public String getPrimaryField() {
        return row.getString("PRIMARY_FIELD");
    }

    public boolean canAssociate() {
        return row.getBoolean("CAN_ASSOCIATE");
    }

    public boolean canBeReferred() {
        return row.getBoolean("CAN_BE_REFERRED");
    }

    public boolean isActive() {
        return row.getBoolean("IS_ACTIVE");
    }

    public boolean isDraft() {
        return row.getBoolean("IS_DRAFT");
    }

    public Long getCreatedBy() {
        return row.getLong("CREATED_BY");
    }

    /** The permissions set on the module (JSON text); null when none are. */
    public Object getModulePermission() {
        return row.getString("MODULE_PERMISSION");
    }

    /** A value of the module's configuration (JSON), e.g. pre_hook_enabled; null when not set. */
    public String getModuleConfiguration(String key) {
        String configuration = row.getString("MODULE_CONFIGURATION");
        return configuration == null ? null : new JSONObject(configuration).optString(key, null);
    }
}
