package com.calvodex.sdpod.v3api.entity;

/** The kind of a field, named in the metadata in lower case. */
public enum FieldType {
    /** The record id. */
    ID,
    STRING,
    /** Rich text, which may hold inline images. */
    HTML,
    LONG,
    BOOLEAN,
    /** Epoch milliseconds. */
    DATETIME,
    /** Epoch milliseconds of a day. */
    DATE,
    DOUBLE,
    /** A colour, kept as text (e.g. #1E90FF). */
    COLOR,
    /** JSON (an array or object), kept as text. */
    JSON,
    /** A criteria rule (JSON, see RuleParser), kept as text. */
    CRITERIA,
    /** A reference to a record of another entity: a column holding its id, or no column when the references live elsewhere. */
    REFERED_FIELD,
    /** The additional fields (UDFs) of the record, each a DynamicField. */
    UDF_HOLDER,
    /** The records of another entity that belong to this one (their table refers to this entity's table). */
    SUB_ENTITY
}
