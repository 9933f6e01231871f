package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * One step of an API path into a field of a record: /requests/5/comments is the step (request, 5,
 * comments). The step before it in the path is its grand parent info, so /requests/5/comments/7/replies
 * is (comment, 7, replies) whose grand parent info is (request, 5, comments). The parent id is null
 * when the path names the field without a record.
 */
public class NavigationInfo {
    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    /** A bean of the parent record, holding its id; what handlers put in it stays for the request. */
    public EntityBeanObject getParentBean() {
        if (parentBean == null) {
            parentBean = parentEntity.getNewBeanObject();
            parentBean.put("id", parentId);
        }
        return parentBean;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /** The id of the record of that entity in this step or an earlier one; null when the path has none. */
    public Long getEntityIdInPath(String entityName) {
        for (NavigationInfo step = this; step != null; step = step.grandParentInfo) {
            if (step.parentEntity.getName().equals(entityName)) {
                return step.parentId;
            }
        }
        return null;
    }

    /** The API path up to this step's field, e.g. /requests/5/comments (up to the record when there is no field). */
    public String getPath() {
        return (grandParentInfo == null ? parentEntity.getPath() : grandParentInfo.getPath()) + (parentId == null ? "" : "/" + parentId)
                + (refField == null ? "" : "/" + refField.getName());
    }

    @Override
    public String toString() {
        return getPath();
    }
}
