package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** The REST API framework's data access. */
public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Gives the rows pending insert their generated ids, in place, before they are written. */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }
}
