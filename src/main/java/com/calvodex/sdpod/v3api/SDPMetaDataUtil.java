package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The REST API's reading of the table metadata. */
public class SDPMetaDataUtil {
    private SDPMetaDataUtil() {
    }

    /** Removes every select column of the query; the same query is returned. */
    public static SelectQuery removeSelectColumns(SelectQuery query) {
        query.getSelectColumns().forEach(query::removeSelectColumn);
        return query;
    }

    /** The column of childTable that refers to tableName (the table of entity), by foreign key; null when none does. */
    public static String getReferringColumnName(String tableName, String childTable, Entity entity) throws DataAccessException {
        ForeignKeyDefinition key = QueryConstructor.getSuitableFK(tableName, childTable);
        return key == null ? null : key.getFkColumns().get(0);
    }
}
