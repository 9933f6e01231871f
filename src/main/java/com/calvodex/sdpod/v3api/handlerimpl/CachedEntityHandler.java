package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The handler of an entity whose records are few and read often: they are kept in the cache. */
public class CachedEntityHandler extends DefaultEntityHandler {

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /** Every record's rows (the entity's list-view tables, joined), read again after the tables change. */
    public DataObject getFromCache() throws Exception {
        String key = "CACHED_ENTITY_" + entity.getName();
        DataObject rows = (DataObject) CacheUtil.getFromCache(key);
        if (rows == null) {
            rows = DataAccessUtil.getInstance().get(entity.getAllTablesForListView(), null);
            CacheUtil.addToCache(key, rows, entity.getAllTablesForListView());
        }
        return rows;
    }
}
