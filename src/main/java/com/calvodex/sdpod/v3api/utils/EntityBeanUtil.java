package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Beans of records. */
public class EntityBeanUtil {
    private EntityBeanUtil() {
    }

    /** An empty bean of the entity holding only the id. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = entity.getNewBeanObject();
        bean.put("id", id);
        return bean;
    }
}
