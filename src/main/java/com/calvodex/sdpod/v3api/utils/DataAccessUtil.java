package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.List;

/** The REST API framework's data access. */
public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** The whole table when criteria is null. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /** The rows of the tables, joined by their foreign keys, that match. */
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Writes the pending inserts and updates. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes from the table of the criteria's column. */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    /** Gives the rows pending insert their generated ids, in place, before they are written. */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    /** Creates the table; the module (e.g. HelpDeskDynamic) is the group it is recorded under by the caller. */
    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        DataAccess.createTable(moduleName, tableDefinition);
    }

    public void alterTable(AlterTableQuery query) throws DataAccessException {
        DataAccess.alterTable(query);
    }

    public void dropTable(String tableName) throws DataAccessException {
        DataAccess.dropTable(tableName);
    }
}
