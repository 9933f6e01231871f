/*
 * Rejects any condition whose field path does not start at an end of the link, then leaves the
 * walk through references from the entity to EntityRuleValidator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/** Search criteria of the links of a module relationship: on the fields of their ends, "source.…" or "destination.…". */
public class InstanceRelationshipRuleValidator extends EntityRuleValidator {
    /**
     * Used only to prefix the failure message.
     */
    private final String ruleContext;

    public InstanceRelationshipRuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext) {
        super(entity, currentBean);
        this.ruleContext = ruleContext;
    }

    @Override
    public void validate(Rule condition) throws RuleParserException {
        // Needs text after the dot: "destination.name" passes, "source" or "name" fails.
        if (!condition.getFieldPath().matches("(source|destination)\\..+")) {
            throw new RuleParserException(ruleContext + ": " + condition.getFieldPath() + " is not a field of an end of the link");
        }
        super.validate(condition);
    }
}
