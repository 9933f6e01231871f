package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataAccessTransactionManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

/** Shared resources of the product: its data access, task engine and i18n texts. */
public class ResourcesUtil {
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();
    private ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /** Deletes from the table of the criteria's column. */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The engine that runs the pool's tasks; one engine serves every pool. */
    public Scheduler getTaskEngine(String poolName) {
        return Scheduler.getInstance();
    }

    /** The task class bound to the template in TaskEngine_Task, or null. */
    public String getTaskClassName(String templateName) throws DataAccessException {
        Criteria byName = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL);
        return (String) get("TaskEngine_Task", byName).getFirstValue("TaskEngine_Task", "CLASS_NAME");
    }

    /** The i18n texts (ApplicationResources.properties) in the locale of the request. */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }

    /** The user's time zone id: the preference TimeZone, else the server's. */
    public String getUserTimeZone(Long userId) throws Exception {
        String timeZone = userId == null ? null : ServiceDeskUtil.getInstance().getUserPreference(userId, "TimeZone");
        return timeZone != null ? timeZone : TimeZone.getDefault().getID();
    }

    /** The transactions of the data access: active while the thread is inside a DataAccess write. */
    public TransactionManager getUserTransaction() {
        return DataAccessTransactionManager.getInstance();
    }
}
