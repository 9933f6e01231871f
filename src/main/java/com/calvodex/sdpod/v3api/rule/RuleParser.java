package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses criteria: a condition {"field": path, "condition": one of Rule.CONDITIONS, "value": ...,
 * "logical_operator": "and" (default) or "or"}, or an array of them. The validator, when given,
 * checks each condition against the entity the rule is for.
 */
public class RuleParser {
    private RuleParser() {
    }

    public static Rule getRule(JSONObject criteria, RuleValidator validator) throws RuleParserException {
        String operator = criteria.optString("logical_operator", "and");
        if (!criteria.has("field") || !Rule.CONDITIONS.contains(criteria.optString("condition")) || !criteria.has("value")
                || !operator.matches("(?i)and|or")) {
            throw new RuleParserException("Not a valid condition: " + criteria);
        }
        Rule rule = new Rule(criteria.getString("field"), criteria.getString("condition"), criteria.get("value"), "or".equalsIgnoreCase(operator));
        if (validator != null) {
            validator.validate(rule);
        }
        return rule;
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
