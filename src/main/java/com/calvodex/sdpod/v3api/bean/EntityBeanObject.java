package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/** A record of an entity as JSON: "id" and its field values. Entities may name a subclass in their metadata ("bean"). */
public class EntityBeanObject extends JSONObject {

    /** A bean of the entity's class holding the keys of json. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        EntityBeanObject bean = entity.getNewBeanObject();
        for (String key : json.keySet()) {
            bean.put(key, json.get(key));
        }
        return bean;
    }

    /** The record id; null when the bean has none. */
    public Long getId() {
        return isNull("id") ? null : Long.valueOf(get("id").toString());
    }

    /** The object under key as a bean; null when it is missing, null or not an object. */
    public EntityBeanObject getEntityBeanObject(String key) {
        JSONObject value = optJSONObject(key);
        if (value == null || value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        EntityBeanObject bean = new EntityBeanObject();
        value.keySet().forEach(name -> bean.put(name, value.get(name)));
        return bean;
    }
}
