// Stand-in for the vendor metadata framework's ColumnDefinition: one column's name, type, length,
// nullability, default and id generator.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength;
    private boolean nullable = true;
    private Object defaultValue;
    private String displayName;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** A type name such as BIGINT, CHAR, BOOLEAN, DATETIME; catalog names for columns read back. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** For columns read from the catalog this is the default's SQL text. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public String toString() {
        return columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : "")
                + (nullable ? "" : " NOT NULL") + (uniqueValueGeneration != null ? " generated" : "");
    }
}
