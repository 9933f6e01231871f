/*
 * Defines the contract through which the integration code reaches the host application:
 * persistence queries and data objects, scheduled tasks, users and mail, resource bundles, audit
 * logs, helpdesk context and OAuth credentials. Callers do not construct an implementation
 * themselves. They obtain one shared instance from getZRMEFrameWorkIMPL, which loads a fixed
 * implementation class by reflection on first use and caches it in a static field. Every other
 * method is abstract, so all behaviour, including what is thrown, comes from that loaded class.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public abstract class ZRMEFrameWorkHandler {


	/**
	 * Cached implementation shared by all callers; it stays null until the first successful call
	 * to getZRMEFrameWorkIMPL and nothing in this class resets it.
	 */
	private static ZRMEFrameWorkHandler handler = null;
	

	/**
	 * The first call loads ZRSDPFrameWorkImpl by name and instantiates it through its no-argument
	 * constructor; later calls return the cached object. Loading failures surface as the declared
	 * checked exceptions, and a class that is not a ZRMEFrameWorkHandler fails the cast with
	 * ClassCastException. In either case the field stays null, so the next call tries again.
	 */
	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		if(handler == null){
			// Because the implementation is named by a string, this class compiles without it on
			// the classpath, and a missing class only shows up at run time as
			// ClassNotFoundException; Class.newInstance also needs an accessible nullary
			// constructor.
			handler = (ZRMEFrameWorkHandler) Class.forName("com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl").newInstance();
		}
		return handler;
	}


	public abstract boolean  isScheduleEnabled(String taskName) throws Exception;
	
	public abstract HashMap getApiBasedModulesList() throws Exception;
	
	public abstract Map getFieldDetails(Long fieldId) throws Exception;
	
	public abstract String getApiModuleName(String apiName);
	
	public abstract String removeUnsupportedChars(String colHeader);
	
	public abstract SelectQuery getSelectQueryforApiBased(String moduleName, JSONObject params, String apiName) throws Exception;
	
	public abstract int getDBVersion() throws Exception;
	
	public abstract String getColumnNameByEntity(String apiName, String apiFieldName);
	
	public abstract Long getEntityId(Long fieldId)throws Exception;
	
	/**
	 * Overloaded with getEntityId(Long): the entity is reachable by the id of one of its fields or
	 * by its API name.
	 */
	public abstract Long getEntityId(String apiName) throws Exception;
	
	public abstract String getDisplayName(String apiName, String moduleApiName) throws Exception;
	
	public abstract String getApiName(Long entityID);
	
	public abstract JSONObject getMetaInfo(String apiName) throws Exception;
	
	public abstract void resetCurrentHelpdeskMetainfo();
	
	public abstract void suspendTask(String name) throws Exception;
	
	public abstract String getColumnName(String columnAlias, String tableName) throws Exception;
	
	public abstract JSONObject getColumnDetails(Object fieldID) throws Exception;
	
	public abstract JSONObject getFieldJson(Long fieldId) throws Exception;
	
	public abstract com.adventnet.taskengine.Scheduler getWorkEngine(String taskname) throws Exception;
	
	/**
	 * Unlike suspendTask, which takes only a name, resuming takes the task template name together
	 * with a start date passed as a string and a repeat period expressed in the given unit.
	 */
	public abstract void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception;
	
	public abstract String getNextScheduleTime(String taskName) throws Exception;
	
	public abstract Long getLastExecutionTimeOfTask(String taskName) throws Exception;
	
	public abstract DataObject getDataObject(SelectQuery query) throws Exception;
	
	public abstract void addDataObject(DataObject data) throws Exception;
	
	public abstract void updateDataObject(DataObject dataObject) throws Exception;
	
	/**
	 * deleteData is overloaded: one form takes a complete DeleteQuery, the other only a Criteria
	 * with no table named in the signature.
	 */
	public abstract void deleteData(DeleteQuery deleteQuery) throws Exception;
	
	public abstract void deleteData(Criteria criteria) throws Exception;
	
	public abstract DataObject constructDataObject() throws Exception;
	
	public abstract Connection getDBConnection() throws Exception;
	
	public abstract String getSelectQuery(SelectQuery query) throws Exception;
	
	public abstract TransactionManager getDBUserTransaction() throws Exception;
	
	public abstract HashMap getUserIDforEmailIDList(Set emailIDs) throws Exception;
	
	/**
	 * The two-argument form adds the isCaseSensitive flag; the one-argument form leaves the choice
	 * to the implementation.
	 */
	public abstract HashMap getUserIDforEmailIDList(Set emailIDs, boolean isCaseSensitive) throws Exception;
	
	public abstract String getUserTimeZone(Long userID) throws Exception;
	
	public abstract String getUserPersonalizedTimeFormat(long accountID) throws Exception;
	
	public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;
	
	public abstract Long getUserId() throws Exception;
	
	public abstract String getEmailIDforUserID(String userId) throws Exception;
	
	public abstract String sendMailNotification(String email, String subject, String message, boolean isMailNotify) throws Exception;
	
	public abstract String getResourceBuldleString(String key) throws Exception;
	
	/**
	 * Each bundle lookup has a key-only form and a form that also passes an Object[] of
	 * parameters, and the getRequestSDBundle forms additionally take the current
	 * HttpServletRequest.
	 */
	public abstract String getResourceBuldleString(String key, Object[] param) throws Exception;
	
	public abstract String getUSResourceBuldleString(String key) throws Exception;
	
	public abstract String getRequestSDBundle(HttpServletRequest request, String key) throws Exception;
	
	public abstract String getRequestSDBundle(HttpServletRequest request, String key, Object[] param) throws Exception;
	
	public abstract HashMap getProxyDetails() throws Exception;
	
	public abstract String getActiveDatabase() throws Exception;
	
	public abstract String getMETrackerID() throws Exception;
	
	public abstract void populateAuditLog(String module, String message, String cause, int type, int action) throws Exception;
	
	public abstract void populateUserAuditLog(String module, String message, String cause, int type, int action) throws Exception;
	
	public abstract String getRootDir() throws Exception;
	
	public abstract String getBuildNo() throws Exception;
	
	public abstract HashSet getIgnoreTableList() throws Exception;
	
	public abstract Boolean isModuleEnabled(String moduleName) throws Exception;
	
	public abstract void populateModuleAdditionalFields(String moduleName) throws Exception;
	
	public abstract void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception;
	
	/**
	 * Of the helpdesk-scoped members from here to getHelpDeskIDForTask, only getHelpDeskIDForTask
	 * declares a checked exception; it derives the helpdesk id from a task's DataObject rather
	 * than from the current context.
	 */
	public abstract Long getCurrentHelpdeskID();
	
	public abstract String getESMDir(String prefix, String suffix);
	
	public abstract String getHelpDeskName(Long helpdeskID);
	
	public abstract void loadMDHDetails(Long helpDeskId);
	
	public abstract String getMDHDynamicTableName(String tableName);
	
	public abstract Long getHelpDeskIDForTask(DataObject workobject) throws Exception;
	
	/**
	 * The get, update and delete OAuth methods identify credentials by an untyped credID, so the
	 * implementation decides its concrete type.
	 */
	public abstract JSONObject getZROauthCredentials(Object credID, boolean includeRefreshToken) throws Exception;
	
	public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm oauthDetails) throws Exception;
	
	public abstract Object updateZROauthCredentials(ZRConfigurationDefForm oauthDetails, OauthTokens oauthToken, Object credID, boolean isQuickSetup)  throws Exception;
	
	public abstract void deleteOauthCredentials(Object credID) throws Exception;
	
	public abstract boolean isCustomConfiguration(Long entityId) throws Exception;
	
	public abstract String decryptPassword(String password) throws Exception;
	
	public abstract String removeURLCharacters(String str);
	
	public abstract String removeOSCommandInjectionChars(String str) throws Exception;

	public abstract String getSDWebURL() throws Exception;
	
	public abstract String getLoginNameFor(Long userId) throws Exception;
	
	public abstract void logRemoteCommand(String cmd) throws Exception;
	
	public abstract Object getResponseObject(HashMap requestObj) throws Exception;

	public abstract String getBaseTable(String apiName);
	
}
