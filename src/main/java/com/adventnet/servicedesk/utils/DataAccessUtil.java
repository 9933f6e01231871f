package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The product's data access entry. The methods are static; the first-commit code reaches them through
 * getInstance() as well.
 */
public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** The whole table when criteria is null. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Writes the pending inserts and updates. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes from the table of the criteria's column. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public static DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        DataAccess.createTable(moduleName, tableDefinition);
    }
}
