package com.calvodex.common.util;

/** The kinds of modules and of their fields. */
public class CustomModuleConstants {
    private CustomModuleConstants() {
    }

    /** The types of a module's fields: ColumnAliases.FIELD_TYPE, the column's SQL type and the API type. */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "VARCHAR", "string"),
        MULTI_LINE("Multi Line", "VARCHAR", "string"),
        HTML("Html", "VARCHAR", "html"),
        NUMERIC("Numeric Field", "BIGINT", "long"),
        DECIMAL("Decimal Field", "DOUBLE", "double"),
        DATE("Date Field", "BIGINT", "date"),
        DATE_TIME("Date/Time Field", "BIGINT", "datetime"),
        BOOLEAN("Boolean", "BOOLEAN", "boolean"),
        PICK_LIST("Pick List", "BIGINT", "refered_field"),
        RADIO("Radio", "BIGINT", "refered_field"),
        CHECK_BOX("CheckBox", "BIGINT", "refered_field"),
        MULTI_SELECT("MultiSelect", "BIGINT", "refered_field"),
        ATTACHMENT("Attachment", "BIGINT", "refered_field");

        private final String fieldType;
        private final String dbDataType;
        private final String apiType;

        CustomFieldType(String fieldType, String dbDataType, String apiType) {
            this.fieldType = fieldType;
            this.dbDataType = dbDataType;
            this.apiType = apiType;
        }

        public String getDBDataType() {
            return dbDataType;
        }

        public String getApiType() {
            return apiType;
        }

        /** The type of a FIELD_TYPE value; null when there is none. */
        public static CustomFieldType getFieldType(String fieldTypeName) {
            for (CustomFieldType type : values()) {
                if (type.fieldType.equalsIgnoreCase(fieldTypeName)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The kinds of custom modules (EntityDefinition.ENTITY_TYPE). */
    public enum CustomEntityType {
        WEB_TAB, CONFIGURATION, SUB_ENTITY, SUB_FORM
    }
}
