package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses criteria: a condition {"field": path, "condition": one of Rule.CONDITIONS, "value" (or
 * "values"): ..., "logical_operator": "and" (default) or "or"}, or an array of them. A condition with
 * "children" (an array of conditions) is a group of the condition and its children, joined to the
 * ones before it by its logical operator. The validator, when given, checks each condition against
 * the entity the rule is for.
 */
public class RuleParser {
    private RuleParser() {
    }

    public static Rule getRule(JSONObject criteria, RuleValidator validator) throws RuleParserException {
        String operator = criteria.optString("logical_operator", "and");
        String valueKey = criteria.has("value") ? "value" : "values";
        if (!criteria.has("field") || !Rule.CONDITIONS.contains(criteria.optString("condition")) || !criteria.has(valueKey)
                || !operator.matches("(?i)and|or")) {
            throw new RuleParserException("Not a valid condition: " + criteria);
        }
        Rule rule = new Rule(criteria.getString("field"), criteria.getString("condition"), criteria.get(valueKey), "or".equalsIgnoreCase(operator));
        if (validator != null) {
            validator.validate(rule);
        }
        if (criteria.optJSONArray("children") == null || criteria.getJSONArray("children").isEmpty()) {
            return rule;
        }
        Rule group = new Rule(null, null, null, rule.isOr());
        group.getChildren().add(rule);
        group.getChildren().addAll(getRule(criteria.getJSONArray("children"), validator).getChildren());
        return group;
    }

    public static Rule getRule(JSONArray criteria, RuleValidator validator) throws RuleParserException {
        if (criteria.isEmpty()) {
            throw new RuleParserException("No condition");
        }
        Rule rule = new Rule(null, null, null, false);
        for (Object condition : criteria) {
            if (!(condition instanceof JSONObject)) {
                throw new RuleParserException("Not a condition: " + condition);
            }
            rule.getChildren().add(getRule((JSONObject) condition, validator));
        }
        return rule;
    }
}
