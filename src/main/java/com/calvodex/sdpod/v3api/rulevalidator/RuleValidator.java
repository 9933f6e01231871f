package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/** Checks a condition of a rule while it is parsed. */
public interface RuleValidator {
    void validate(Rule condition) throws RuleParserException;
}
