package com.calvodex.common.util;

/** The kinds of modules and of their fields. */
public class CustomModuleConstants {
    private CustomModuleConstants() {
    }

    /**
     * The types of a module's fields: ColumnAliases.FIELD_TYPE, the API name of the type (the older
     * API names of fields start with it), the column's SQL type and length, the API type, and whether
     * its values are options.
     */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "udf_sline", "VARCHAR", 250, "string", false),
        MULTI_LINE("Multi Line", "udf_mline", "VARCHAR", 32000, "string", false),
        HTML("Html", "udf_html", "VARCHAR", 100000, "html", false),
        NUMERIC("Numeric Field", "udf_long", "BIGINT", 19, "long", false),
        DECIMAL("Decimal Field", "udf_double", "DOUBLE", 0, "double", false),
        DATE("Date Field", "udf_date", "BIGINT", 19, "date", false),
        DATE_TIME("Date/Time Field", "udf_date", "BIGINT", 19, "datetime", false),
        BOOLEAN("Boolean", "udf_boolean", "BOOLEAN", 0, "boolean", false),
        PICK_LIST("Pick List", "udf_pick", "BIGINT", 19, "refered_field", true),
        RADIO("Radio", "udf_radio", "BIGINT", 19, "refered_field", true),
        CHECK_BOX("CheckBox", "udf_check", "BIGINT", 19, "refered_field", true),
        MULTI_SELECT("MultiSelect", "udf_multi", "BIGINT", 19, "refered_field", true),
        ATTACHMENT("Attachment", "udf_attach", "BIGINT", 19, "refered_field", false);

        private final String fieldName;
        private final String apiName;
        private final String dbDataType;
        private final int maxLength;
        private final String apiType;
        private final boolean selectable;

        CustomFieldType(String fieldName, String apiName, String dbDataType, int maxLength, String apiType, boolean selectable) {
            this.fieldName = fieldName;
            this.apiName = apiName;
            this.dbDataType = dbDataType;
            this.maxLength = maxLength;
            this.apiType = apiType;
            this.selectable = selectable;
        }

        /** The FIELD_TYPE value, e.g. "Pick List". */
        public String getFieldName() {
            return fieldName;
        }

        public String getApiName() {
            return apiName;
        }

        public String getDBDataType() {
            return dbDataType;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }

        /** The type of a FIELD_TYPE value; null when there is none. */
        public static CustomFieldType getFieldType(String fieldTypeName) {
            for (CustomFieldType type : values()) {
                if (type.fieldName.equalsIgnoreCase(fieldTypeName)) {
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
