package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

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

    /**
     * The bean of the record of the named entity: its id and field values, read through the entity's
     * handler (SDPAPIException 4007 when there is no such record).
     */
    public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
        return APIFrameworkUtil.getHandler(Entity.getByName(entityName)).getPartialData(id);
    }

    /** The value a field's JSON value stands for: a record's id, JSON null as null. */
    public static Object idOf(Object value) {
        return value instanceof JSONObject ? ((JSONObject) value).opt("id") : JSONObject.NULL.equals(value) ? null : value;
    }

    /** The fields of current (other than id) whose values differ from old's, by field name. */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject old, EntityBeanObject current) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        for (String key : current.keySet()) {
            if (!"id".equals(key) && !String.valueOf(idOf(old.opt(key))).equals(String.valueOf(idOf(current.get(key))))) {
                diff.put(key, new FieldDiff(key, old.opt(key), current.get(key)));
            }
        }
        return diff;
    }
}
