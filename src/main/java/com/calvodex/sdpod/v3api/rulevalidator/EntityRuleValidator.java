package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * A condition's field path must lead, from the entity, through references to a field kept in a
 * column (e.g. "destination.name").
 */
public class EntityRuleValidator implements RuleValidator {
    protected final Entity entity;
    protected final EntityBeanObject currentBean;

    /** currentBean: the record the rule belongs to, when there is one. */
    public EntityRuleValidator(Entity entity, EntityBeanObject currentBean) {
        this.entity = entity;
        this.currentBean = currentBean;
    }

    @Override
    public void validate(Rule condition) throws RuleParserException {
        Entity current = entity;
        String[] path = condition.getFieldPath().split("\\.");
        for (int i = 0; i < path.length; i++) {
            Field field = current == null ? null : current.getFieldByName(path[i]);
            if (field == null || field.getColumnName() == null || (i < path.length - 1 && field.getFieldType() != FieldType.REFERED_FIELD)) {
                throw new RuleParserException("No field " + condition.getFieldPath() + " in " + entity);
            }
            current = field.getRefEntity();
        }
    }
}
