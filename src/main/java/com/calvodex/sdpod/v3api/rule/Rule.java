package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed criteria rule: a condition on a field path (e.g. "name", or "destination.name" through a
 * reference), or a list of rules each joined to the ones before it by its logical operator.
 */
public class Rule {
    /** The conditions that rules may use; gte is "at least", lt "less than". */
    public static final List<String> CONDITIONS = List.of("is", "is not", "contains", "starts with", "gte", "lt");

    private final String fieldPath;
    private final String condition;
    private final Object value;
    private final boolean or;
    private final List<Rule> children = new ArrayList<>();

    Rule(String fieldPath, String condition, Object value, boolean or) {
        this.fieldPath = fieldPath;
        this.condition = condition;
        this.value = value;
        this.or = or;
    }

    /** Null for a list of rules. */
    public String getFieldPath() {
        return fieldPath;
    }

    public String getCondition() {
        return condition;
    }

    /** A value, a JSONObject with "id" (a record) or a JSONArray of them. */
    public Object getValue() {
        return value;
    }

    /** True when the rule is joined to the ones before it by "or" rather than "and". */
    public boolean isOr() {
        return or;
    }

    public List<Rule> getChildren() {
        return children;
    }
}
