package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;

import org.json.JSONArray;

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

    /** The cached records whose field holds one of the values, each as its JSON. */
    public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
        Field field = entity.getFieldByName(fieldName);
        DataObject rows = getFromCache();
        JSONArray records = new JSONArray();
        for (Iterator<Row> it = rows.getRows(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), values,
                QueryConstants.IN)); it.hasNext();) {
            records.put(entity.getTransformer().transformEntityJSON(entity.getNewBeanObject(), rows.getDataObject(entity.getAllTablesForListView(), it.next()),
                    null, null));
        }
        return records;
    }
}
