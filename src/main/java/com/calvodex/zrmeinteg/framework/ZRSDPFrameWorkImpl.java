/*
 * Adapts the integration framework to the service desk platform by implementing each abstract hook
 * of ZRMEFrameWorkHandler with platform calls. The calls cover schedules, data access, audit logs,
 * mail, resource bundles, per-helpdesk context, OAuth credential storage and report metadata. Most
 * methods hand their arguments straight to a platform utility. The substantial path is
 * getSelectQueryforApiBased: it builds a list query through the API entity handler, then rewrites
 * it with parseExportSelectQuery and modifyQueryForExport. The only instance state is a
 * per-helpdesk cache of report metadata, which getMetaInfo fills and resetCurrentHelpdeskMetainfo
 * clears.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Concrete framework handler. Apart from apiMetaMap, every method works only on its arguments, the
 * platform singletons and the current helpdesk held in MDHThreadLocal.
 */
public class ZRSDPFrameWorkImpl extends ZRMEFrameWorkHandler{
	/**
	 * Cache of report metadata keyed first by helpdesk id and then by API name. It is created
	 * lazily by getMetaInfo or resetCurrentHelpdeskMetainfo, and a helpdesk entry may be set to
	 * null to force a reload.
	 */
	private HashMap<Long, HashMap<String, JSONObject>> apiMetaMap =null;
	
	
	public void resumeTask (String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception{
		AdminUtil.getInstance().resumeTask(taskTemplateName,startDateStr,timePeriod,unit);
	}
	public boolean isScheduleEnabled(String scheduleName) throws Exception{
		return AdminUtil.getInstance().isScheduleEnabled_ScheduleTable(scheduleName);
	}
	public void suspendTask (String taskTemplateName) throws Exception{
		// A ServiceDeskException raised while suspending is caught and discarded, so callers see
		// no failure for it; any other exception still propagates.
		try {
			AdminUtil.getInstance().suspendTask(taskTemplateName);
        }
        catch (ServiceDeskException ex) {
        }
	}
	public DataObject getDataObject(SelectQuery sql) throws Exception{
		return DataAccessUtil.getInstance().get(sql);
	}
	public void deleteData(Criteria cri) throws Exception{
		DataAccessUtil.getInstance().delete(cri);
	}
	public void deleteData(DeleteQuery query) throws Exception{
		DeleteUtil.executeDelete(query);
	}
	public String getUserTimeZone(Long userID) throws Exception{
		return ResourcesUtil.getInstance().getUserTimeZone(userID);
	}
	public Scheduler getWorkEngine(String moduleName) throws Exception{
		return ResourcesUtil.getInstance().getTaskEngine(moduleName);
	}
	public void populateAuditLog(String module, String message, String cause, int type,
			int action) throws Exception{
			ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
		}
	public void populateUserAuditLog(String module, String message, String cause, int type,
			int action) throws Exception{
		// Uses the overload that records the acting user when there is one, and falls back to the
		// plain system-log call when no user id is available, for example outside a user session.
		Long userId = getUserId();
		if(userId==null){
			ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
		}else{
			ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action,userId);
		}
			}
	public Long getUserId() throws Exception{
		return ServiceDeskUtil.getInstance().getUserId();
	}
	public String sendMailNotification(String toAddress, String title, String description, boolean isMailNotify) throws Exception{
		// Does nothing and returns null unless outgoing mail is configured. When it is, the
		// system-error notification is always raised and the mail itself is sent only when
		// isMailNotify is true.
		if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
		{
			// The bridge implementation is loaded by class name at run time and instantiated on
			// each call.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.notifySystemError(title, description);
			if(isMailNotify){
			    // Only this branch returns a value, namely whatever the notification factory
			    // returns for the sent mail.
			    return NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
			}
			return null;
		}
		return null;
	}
	public String getEmailIDforUserID(String userID) throws Exception{
		return ServiceDeskUtil.getInstance().getUserEMailID(Long.parseLong(userID));
	}
	public String getRootDir() throws Exception{
		return SDDataManager.getInstance().getRootDir();
	}
	public String getBuildNo() throws Exception{
		return SDDataManager.getInstance().getBuildNumber();
	}
	/**
	 * HashSet lookups are case-sensitive. All names here are lower case, so callers look them up
	 * lower-cased.
	 */
	public HashSet getIgnoreTableList() throws Exception{
		HashSet inValidTables = new HashSet();
		inValidTables.add("task_input");
		inValidTables.add("pendingindexrecords");
		inValidTables.add("pendinguploadrecords");
		inValidTables.add("pendinguniquepkmodulerecords");
		inValidTables.add("actablecolumns");
		inValidTables.add("dynamictables");
		inValidTables.add("servicemetatable");
		inValidTables.add("itservice");
		inValidTables.add("baseelement");
		inValidTables.add("errorlog");
		inValidTables.add("periodic");
		inValidTables.add("applicationstatus");
		inValidTables.add("globalconfig");
		inValidTables.add("aaaaccsession");
		inValidTables.add("scheduled_task");
		inValidTables.add("samlsp");
		inValidTables.add("connectivity_status");
		inValidTables.add("browserlogincount");
		inValidTables.add("calendar");
		inValidTables.add("ai_trainingjob");
		inValidTables.add("eventnotification");
		inValidTables.add("eventnotification_persview");
		inValidTables.add("agentsettings");
		inValidTables.add("backupschedule");
		inValidTables.add("lucenesettings");
		return inValidTables;
	}
	public  void populateModuleAdditionalFields(String moduleName) throws Exception{
		ZRUDFHandler.getInstance().populateModuleAdditionalFields(moduleName);
	}
	public String getResourceBuldleString(String key) throws Exception{
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
	}
	public String getResourceBuldleString(String key, Object[] param) throws Exception{
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key, param);
	}
	public String getUSResourceBuldleString(String key) throws Exception{
		return SDResourceBundle.getDefaultUSLocaleResourceBundle().getString(key);
	}
	public HashMap getProxyDetails() throws Exception{
		HashMap proxyDetails = new HashMap();
		ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
		// An empty proxy form yields null rather than an empty map, so callers must null-check
		// before reading the HOST, PORT, USERNAME and PASSWORD keys.
		if(form.isEmpty()){
			return null;
		}
		else{
			proxyDetails.put("HOST", form.getProxyHost());
			proxyDetails.put("PORT", form.getProxyPort());
			proxyDetails.put("USERNAME", form.getProxyUserName());
			proxyDetails.put("PASSWORD", form.getProxyPassword());
			return proxyDetails;
		}
	}
	public HashMap getUserIDforEmailIDList(Set userList) throws Exception{
		// This single-argument form always asks for case-sensitive matching of the email ids.
		return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(userList, true);
	}

	public HashMap getUserIDforEmailIDList(Set userList, boolean isCaseSensitive) throws Exception{
		return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(userList, isCaseSensitive);
	}
	public String getUserPersonalizedTimeFormat(long accountID) throws Exception{
		return ServiceDeskUtil.getTimeFormatForUser(accountID);
	}
	public String getActiveDatabase() throws Exception{
		return ConnectionUtil.getActiveDBServer();
	}
	public String getRequestSDBundle(HttpServletRequest req, String  key) throws Exception{
		return new SDResourceBundle(req).getString(key);
	}

	public String getRequestSDBundle(HttpServletRequest req, String  key, Object[] param) throws Exception{
		return new SDResourceBundle(req).getString(key, param);
	}
	public String getMETrackerID() throws Exception{
		return ServiceDeskUtil.getInstance().getMETrackerID();
	}
	public boolean reloadCredentials(HttpServletRequest request) throws Exception{
		return ServiceDeskUtil.getInstance().reloadCredentials(request);
	}
	public Connection getDBConnection() throws Exception{
		return DBUtilities.getInstance().getConnection();
	}
	public String getSelectQuery(SelectQuery query) throws Exception{
		return RelationalAPI.getInstance().getSelectSQL(query);
	}
	public DataObject constructDataObject() throws Exception{
		return DataAccessUtil.getInstance().constructDataObject();
	}
	public void addDataObject(DataObject obj) throws Exception{
		ResourcesUtil.getInstance().add(obj);
	}
	public void updateDataObject(DataObject obj) throws Exception{
		ResourcesUtil.getInstance().update(obj);
	}
	public String getNextScheduleTime(String scheduleName) throws Exception{
		// Joins Schedule to Task_Input on SCHEDULE_ID and filters by schedule name, so a match
		// returns both rows for that schedule.
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL));
		DataObject taskDO = DataAccessUtil.getInstance().get(sqlImpl);
		// An unknown schedule name gives an empty DataObject and the method returns null.
		if(!taskDO.isEmpty()){
			Row taskRow = taskDO.getRow("Task_Input");
			Date fetchedDate = (Date)taskRow.get("SCHEDULE_TIME");
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			cal.setTime(fetchedDate);
			// Renders the stored SCHEDULE_TIME in the current user's personalised time format,
			// which needs getUserId to resolve in the calling context.
			String nextScheduleTime = DateTime.longdateToString(cal.getTimeInMillis(),getUserPersonalizedTimeFormat(getUserId()));
			return nextScheduleTime;
		}
		return null;
	}
	@Override
	public HashMap getApiBasedModulesList() {
		// Builds a map from each qualifying module's name to its plural display name, after
		// removeUnsupportedChars has replaced path, quote and query characters.
		HashMap customModules = new HashMap();
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
        List<SDModuleDetail> moduleDetails = moduleTree.getModuleDetails();
        for (SDModuleDetail moduleDetail : moduleDetails) {
            // A module is kept only if it is a custom module of entity type "web_tab", has a
            // permission set and supports reports; every other module is left out.
            if (moduleDetail.isCustomModule() && moduleDetail.getEntityType().equals("web_tab") && moduleDetail.getModulePermission() != null && ModuleConfigurationUtil.isReportSupported(moduleDetail.getId())) {
            	customModules.put(moduleDetail.getName(),removeUnsupportedChars(moduleDetail.getDisplayPluralName()));
            }
        }
        return  customModules;		
	}
	@Override
	public int getDBVersion() throws Exception {
		return DBUtilities.getInstance().getDatabaseMajorVersion();
	}
	@Override
	public Long getEntityId(String apiName) throws Exception{
		return CustomModuleUtil.getModuleDetails(apiName).getId();
	}
	@Override
	public String getBaseTable(String apiName) {
		return Entity.getByName(apiName).getIdentifierField().getTableName();
	}
	@Override
	public String getApiModuleName(String apiName) {
		// Returns null for an API name with no module details, so callers can tell that no module
		// exists under that name.
		if (CustomModuleUtil.getModuleDetails(apiName)!=null) {
			return removeUnsupportedChars(CustomModuleUtil.getModuleDetails(apiName).getDisplayPluralName());
		}
		return null;
		
	}
	@Override
	public String removeUnsupportedChars(String name) {
		// Backslash, slash, percent, plus and semicolon each become "-", and double quotes become
		// single quotes. For example, Sales/Ops+"X" becomes Sales-Ops-'X'. Null input stays null
		// because the commons-lang replace helpers return null for null.
		name = StringUtils.replace(name, "\\", "-");
		name = RegExUtils.replaceAll(name, "[/%+;]", "-");
		return StringUtils.replace(name, "\"", "'");
	}
	@Override
	public Long getEntityId(Long fieldId) throws Exception {
		// A field can belong to several entities; only the first entity in the returned list is
		// used.
		return CustomModuleUtil.getEntitiesForField(fieldId).get(0);
	}
	@Override
	public JSONObject getMetaInfo(String apiName) throws Exception {
		// The outer map is created on first use. The inner map for the current helpdesk is created
		// on demand, so each helpdesk's metadata stays separate.
		if (apiMetaMap ==null) {
			apiMetaMap =new HashMap<Long, HashMap<String, JSONObject>>();
		}
		HashMap<String, JSONObject> currentHelpdeskMetaInfos = apiMetaMap.get(getCurrentHelpdeskID());
		if (currentHelpdeskMetaInfos ==null) {
			currentHelpdeskMetaInfos =new HashMap<String, JSONObject>();
			apiMetaMap.put(getCurrentHelpdeskID(), currentHelpdeskMetaInfos);
		}
		// Metadata for an API name is fetched from APIReportConfig only on the first request per
		// helpdesk; later calls return the cached JSON. A null result is fetched again on the next
		// call.
		if (currentHelpdeskMetaInfos.get(apiName)==null) {
			currentHelpdeskMetaInfos.put(apiName, APIReportConfig.getInstance().getMetaInfo(apiName));
		}
		return currentHelpdeskMetaInfos.get(apiName);
		
	}
	@Override
	public void resetCurrentHelpdeskMetainfo() {
		if (apiMetaMap ==null) {
			apiMetaMap =new HashMap<Long, HashMap<String, JSONObject>>();
		}
		// Setting the helpdesk's entry to null, rather than removing it, makes the next
		// getMetaInfo call build a new inner map and reload every API name for that helpdesk.
		apiMetaMap.put(getCurrentHelpdeskID(), null);
		
	}
	@Override
	public String getColumnNameByEntity(String apiName, String apiFieldName) {
		// Returns null when the entity has no field with that API name.
		Field field = EntityFields.getFieldByName(Entity.getByName(apiName), apiFieldName);
		if (field!=null) {
			return field.getColumnName();
		}
		return null;
	}
	@Override
	public String getDisplayName(String apiName,String moduleApiName) throws Exception {
		Entity entity = Entity.getByName(moduleApiName);
		Field field = EntityFields.getFieldByName(entity, apiName);
		return field.getDisplayValue();
	}
	@Override
	public Map getFieldDetails(Long fieldId) throws Exception {
		// Reads the table and column of a UDF field from its temporary "udf_field" bean, returned
		// under the keys table_name and column_name.
		EntityBeanObject udfBean = EntityBeanUtil.getTempObject("udf_field",fieldId);
		Map fieldDetails = new HashMap() ;
		fieldDetails.put("table_name", udfBean.get("table_name")); 
		fieldDetails.put("column_name", udfBean.get("column_name"));
		return fieldDetails;
	}
	@Override
	public JSONObject getFieldJson(Long fieldId) throws Exception {
		JSONObject fieldDetails = new JSONObject();
		EntityBeanObject udfBean = EntityBeanUtil.getTempObject("udf_field",fieldId);
		fieldDetails.put("display_type", udfBean.get("field_type"));
		fieldDetails.put("display_name", udfBean.get("display_name"));
		return fieldDetails;
	}
	@Override
	public	 String getApiName(Long entityId) {
		return CustomModuleUtil.getModuleDetails(entityId).getName();
	}
	@Override
	public SelectQuery getSelectQueryforApiBased(String moduleName,JSONObject list_info,String apiName ) throws Exception  {
		// Builds a GET list request from list_info for the named entity, asks the entity's handler
		// for its list query, and then rewrites that query for export.
		Entity entity=Entity.getByName(apiName);
		InputData inputData = InputData.getInputDataForCustomOperation(list_info,entity,null);
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(entity.getPath());
		APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.GET, false, false, null);
		SelectQuery query = null;
		try {
			// The API request must be placed in APIContext before the handler runs, because the
			// handler reads it from there. The finally block below removes it so that it does not
			// remain on the thread after the call.
			APIContext.setAPIrequest(apiRequest);
			DefaultEntityHandler handler = (DefaultEntityHandler) apiRequest.entity.getHandlerInstance();
			query = handler.getSelectQueryForList(apiRequest.inputData.listInfoObj, apiRequest, navInfo);
			// Order matters: parseExportSelectQuery first rewrites the handler's plain select
			// columns, and only then does modifyQueryForExport add the aggregated sub-query
			// columns for collection fields.
			parseExportSelectQuery(entity,query);
			modifyQueryForExport(query,inputData.listInfoObj.getRequiredFields(),entity,handler);
		} catch (Exception e) {
			// Logs that query building failed and rethrows the same exception unchanged.
			ZRLogger.log(Level.INFO,"api based modules query formation exception in api side");
			throw e;
		} finally {
			APIContext.removeAPIRequest();
		}
		return query;
	}
	
	/**
	 * Rewrites the select list of a list query for export. Each original column is re-added under
	 * its field's display name. Reference fields whose entity data is cached are replaced by the
	 * referenced entity's "name" column, reached through left joins. Unresolvable fields and
	 * colour fields are dropped.
	 */
	void parseExportSelectQuery(Entity entity,SelectQuery modifiedQuery) throws Exception
	{
		// The original select columns and their count are captured before removeSelectColumns
		// clears them, so the loop below can rebuild the list from that snapshot.
		List<Column> selectColumns = modifiedQuery.getSelectColumns();
		int colSize = selectColumns.size();
		modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
		modifiedQuery.getTableList();
		List<String> refEntList = new ArrayList();
		for (int index = 0; index < colSize; index++) 
		{
			Column selectCol = selectColumns.get(index);
			String oldColName = selectCol.getColumnAlias();
			String fieldName = oldColName;
			Field currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
			// An alias such as "site#name" names a sub-attribute of the reference field "site".
			// Only the "name" attribute is kept, and only once per field. Any other attribute,
			// such as "site#id", or a repeated "site#name" is skipped.
			if(oldColName.contains("#"))
			{
				String[] fieldNames = oldColName.split("#");
				fieldName = fieldNames[0];
				String refEntityFieldName = fieldNames[1];
				if(refEntList.contains(fieldName) || !refEntityFieldName.equals("name"))
				{
					continue;
				}
				refEntList.add(fieldName);
				currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
			}
			// A column whose field cannot be resolved gets no reference entity and is later
			// dropped by the null check at the add step.
			Entity refEntity = currentField!= null ? currentField.getRefEntity() : null;
			String tableName = selectCol.getTableAlias();
			String colName = selectCol.getColumnName();
					// The column is redirected only when the referenced entity's data is cached
					// and its "name" field is a real database column. Otherwise the original table
					// alias and column name are kept.
					if(refEntity!=null && SDPAPIUtil.isEntityDataCached(refEntity))
					{
						Field nameField = refEntity.getFieldByName("name");
						if(nameField != null && !nameField.isDummyColumn())
						{
							tableName = nameField.getTableName();
							colName = nameField.getColumnName();
							Field idField = refEntity.getIdentifierField();
							String idTable = idField.getTableName();
							// Left-joins the field's column to the referenced entity's identifier
							// table under the alias <field name>_<identifier table>, so several
							// fields that refer to the same entity each get their own join.
							Join j = new Join(currentField.getTableName(), idTable, new String[]{currentField.getColumnName()},
									new String[]{idField.getColumnName()}, currentField.getTableName(),
									currentField.getName()+"_"+idTable, Join.LEFT_JOIN);
							modifiedQuery.addJoin(j);
							// When the name column lives in a table other than the identifier
							// table, the join between those two tables is looked up from the
							// schema and re-added between the field-specific aliases. If no such
							// join is found, no second join is added.
							if(!idTable.equals(tableName))
							{
								List<Join> joins = QueryConstructor.getJoins(Arrays.asList(new String[]{idTable, tableName}));
								if(joins != null && !joins.isEmpty())
								{
									Join newJoin = joins.get(0);
									j = new Join(newJoin.getBaseTableName(), newJoin.getReferencedTableName(), newJoin.getBaseTableColumns(), newJoin.getReferencedTableColumns(),
											currentField.getName()+"_"+idTable, currentField.getName()+"_"+tableName, Join.LEFT_JOIN);
									modifiedQuery.addJoin(j);
								}
							}
							// The selected column is then read from the alias <field name>_<name
							// table>. For a field "site" with identifier table T1 and name table
							// T2, the column becomes site_T2.<name column>, joined via site_T1.
							tableName = currentField.getName()+"_"+tableName;
						}

					}
					// Colour fields and unresolved fields are never re-added to the select list.
					if(currentField!=null && currentField.getFieldType() != FieldType.COLOR)
					{
						String displayName = currentField.getDisplayValue();
						Column col = Column.getColumn(tableName, colName, displayName);
						modifiedQuery.addSelectColumn(col);
					}
				}
		}

	@SuppressWarnings("unchecked")
	public void modifyQueryForExport(SelectQuery query,List<String> requiredFields,Entity entity,DefaultEntityHandler handler)throws Exception{
		HashMap<String, HashMap<String, ArrayList<Field>>> refEntityVsFieldsMap = new HashMap<String, HashMap<String, ArrayList<Field>>>();	
		for (String name : requiredFields) {
			 ArrayList<Field> fields=new ArrayList<>();
			 // The path field is resolved from the whole name. Only names containing a dot are
			 // processed; a plain name adds nothing here.
			 Field pathField=SDPAPIUtil.getFieldForXPath(entity, name);
			 boolean isValidField=true;
			 if(name.contains(".")) {
				 fields =(ArrayList<Field>) SDPAPIUtil.parseFieldsFromXPath(entity, name);
				 fields.removeIf(field -> field==null);
				 int dotCount = StringUtils.countMatches(name, ".");
				 // A path with one dot must resolve to exactly two non-null fields, and a path
				 // with two dots to exactly three. Paths that fail this check are ignored.
				 if( (dotCount==1 && fields.size() !=2 ) || (dotCount==2  && fields.size() !=3 ) ) {
					 continue;
				 }
				 Field entityField = null;
				 if(isValidField) {
					 entityField=fields.get(fields.size()-2);
					 Field primitiveField=fields.get(fields.size()-1);
					 // The path qualifies only if its last field is a STRING and the field before
					 // it is a non-standalone collection that references another entity. It is
					 // also skipped when the path field's addRefEntity is "after".
					 if(!FieldType.STRING.equals(primitiveField.getFieldType()) || entityField.getRefEntity() == null || !entityField.isCollection() || entityField.isStandaloneCRUD() || "after".equals(pathField.getAddRefEntity())) {
						continue;
					 }
				 }
				 if(!isValidField) {
					 continue;
				 }
				 String fieldName=name.split("\\.")[0];
				 // Dynamic fields are grouped under "refer_field" when the entity of the path's
				 // second field is not a descendant of "option", and under "udf_field" when it is.
				 // Other paths are grouped by their first segment, so "a.b" and "a.c" share the
				 // group "a".
				 if(entityField.isDynamicField()) {
					 if (!fields.get(1).getEntity().isDescendantOf(Entity.getByName("option"))) {
						 if (!refEntityVsFieldsMap.containsKey("refer_field")) {
								refEntityVsFieldsMap.put("refer_field", new HashMap<String, ArrayList<Field>>());
							}
						 HashMap<String,ArrayList<Field>> columnsMap = refEntityVsFieldsMap.get("refer_field");
						 columnsMap.put(name,fields);
					 }
					 else {						 
						 if (!refEntityVsFieldsMap.containsKey("udf_field")) {
								refEntityVsFieldsMap.put("udf_field", new HashMap<String, ArrayList<Field>>());
							}
						 HashMap<String,ArrayList<Field>> columnsMap = refEntityVsFieldsMap.get("udf_field");
						 columnsMap.put(name,fields);
					 }
				 }
				 else {
					 if (!refEntityVsFieldsMap.containsKey(fieldName)) {
							refEntityVsFieldsMap.put(fieldName, new HashMap<String, ArrayList<Field>>());
						}
					 HashMap<String,ArrayList<Field>> columnsMap = refEntityVsFieldsMap.get(fieldName);
					 columnsMap.put(name,fields);
				 }				 
			 }
		}
		Entity optionEntity=null;
		String optionEntityTable;
		// The picklist value table comes from the module category's configured option entity. It
		// is "UDF_PickListValues" when no module details exist for the entity.
		SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
		if(sdModuleDetail == null)
		{
			optionEntityTable = "UDF_PickListValues";
		}
		else
		{			
			String category = sdModuleDetail.getCategoryName();
			optionEntity = Entity.getByName((String) AdditionalFieldUtil.getConfig(category, "option_entity"));
			optionEntityTable = optionEntity.getIdentifierField().getTableName();
		}
		Field identifierField=entity.getIdentifierField();
		Column identifierColumn=new Column(identifierField.getTableName(),identifierField.getColumnName());
		// Each group becomes one sub-query on the entity's base table. The sub-query selects the
		// identifier column plus one aggregated column per path and is grouped by the identifier,
		// so it yields one row per record.
		for (Map.Entry<String, HashMap<String, ArrayList<Field>>> mainEntry : refEntityVsFieldsMap.entrySet()) {
			HashMap<String, ArrayList<Field>> columnsMap = mainEntry.getValue();
			ArrayList<Column> columns= new ArrayList<>();
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(identifierField.getTableName()));
			columns.add(identifierColumn);
			// The derived table alias is "sub_" plus the group key, for example "sub_udf_field".
			// The outer query reads each aggregated value from that alias.
			String subQueryColumnAliasesName="sub_"+mainEntry.getKey();
			 Field joinField=null;
			 Field columnField = null;
			 	ArrayList<Criteria> udfCriteriaList = new ArrayList<Criteria>();
				for (Map.Entry<String, ArrayList<Field>> entry : columnsMap.entrySet()) {
					 ArrayList<Field> fields=entry.getValue();
					 joinField=fields.get(fields.size()-2);
					 columnField = fields.get(fields.size()-1);
					 String selectColumnName=columnField.getColumnName();
					 String tableAliasName=joinField.getName()+"_"+columnField.getTableName();
					 String columnAliasName=joinField.getDisplayValue();
					 // Dynamic fields that refer to "option" or to one of its descendants are
					 // resolved through the picklist table. The chosen value is selected by a CASE
					 // whose condition matches the field's column to the option table's
					 // PickListID.
					 if(joinField.isDynamicField() && (joinField.getRefEntity().equals(Entity.getByName("option")) || joinField.getRefEntity().isDescendantOf(Entity.getByName("option")))){
						 Join udfJoin = UDFValueHandler.getJoinForDynamicField((DynamicField) joinField);
						 if(!selectQuery.getJoins().contains(udfJoin)) {
							 selectQuery.addJoin(udfJoin);
						 }
						// Each matching condition is also collected so that the picklist table can
						// be joined once for the whole group after this loop.
						Criteria criteriaForUdf = new Criteria(Column.getColumn(joinField.getTableName(),joinField.getColumnName()),Column.getColumn(optionEntityTable,"PickListID"),QueryConstants.EQUAL);
				    	udfCriteriaList.add(criteriaForUdf);
				    	CaseExpression caseExpression = new CaseExpression("");
				    	// The CASE result is fed to string_agg with ";" as the separator, so
				    	// several picklist values of one record come out as one string.
				    	Function functionColumn = Column.createFunction("string_agg", new Object[]{caseExpression,";"});
				    	caseExpression.addWhen(criteriaForUdf,Column.getColumn(columnField.getTableName(),columnField.getColumnName()));
			    		functionColumn.setColumnAlias(columnAliasName);
				    	functionColumn.setType(1);
				    	columns.add(functionColumn);
					 }
					 else {
						 // Other collection fields are joined either through the UDF join or
						 // through the handler's own join. The join is added only if the sub-query
						 // does not already hold an equal one.
						 if(joinField.isDynamicField()) {
							 Join udfJoin = UDFValueHandler.getJoinForDynamicField((DynamicField) joinField);
							 if(!selectQuery.getJoins().contains(udfJoin)) {
								 selectQuery.addJoin(udfJoin);
							 }
						 }
						 else{
							 handler.addJoinToQuery(selectQuery, joinField);
						 }
						 handler.addPartialDataColumnsForRefEntity(selectQuery, joinField.getRefEntity(),joinField);
						 // addPartialDataColumnsForRefEntity is called for the joins it adds to
						 // the sub-query; the select columns it also adds are removed here,
						 // because the sub-query's columns are set from the columns list.
						 for (Column column : selectQuery.getSelectColumns()) {
							 selectQuery.removeSelectColumn(column);
						}
						 // Aggregates the target column read from the alias <join field
						 // name>_<column table>, the same alias pattern parseExportSelectQuery
						 // uses for its reference joins.
						 Function stringAggColumn = Function.createFunction("STRING_AGG",new Object[] {Column.getColumn(tableAliasName,selectColumnName),";"});
						 stringAggColumn.setColumnAlias(columnAliasName);
						 columns.add(stringAggColumn);
					 }
					 // The outer query selects the aggregated value from the derived table by its
					 // alias, which is the join field's display value.
					 query.addSelectColumn(new Column(subQueryColumnAliasesName, columnAliasName));
				}
				//to get pick-list values ids
				if (!udfCriteriaList.isEmpty()) {
					// The collected picklist conditions are folded into one criteria with
					// SDPAPIUtil.mergeCriteria. The resulting join uses the table of the last join
					// field handled in the loop.
					Criteria joinCriteria = null;
					for (int i = 0; i < udfCriteriaList.size(); i++) {
						joinCriteria = SDPAPIUtil.mergeCriteria(joinCriteria, udfCriteriaList.get(i), false);
					}
					Join pickListJoin = new Join(new Table(joinField.getTableName()),new Table(optionEntityTable), joinCriteria,Join.LEFT_JOIN);
					selectQuery.addJoin(pickListJoin);
				}
				// Columns are added only after the loop because the else branch above clears the
				// sub-query's select list on every pass.
				selectQuery.addSelectColumns(columns);
				selectQuery.addGroupByColumns(Arrays.asList(new Column[]{identifierColumn}));
				DerivedTable derivedTable = new DerivedTable(subQueryColumnAliasesName,selectQuery);
				// The derived table is left-joined on the identifier, so records without
				// collection values still appear, with null aggregates.
				Criteria criteriaForJoin = new Criteria(identifierColumn,Column.getColumn(subQueryColumnAliasesName,identifierField.getColumnName()),QueryConstants.EQUAL);
				Join join = new Join(Table.getTable(identifierField.getTableName()), derivedTable,criteriaForJoin,Join.LEFT_JOIN);
				query.addJoin(join);
		}
	}

	@Override
	public boolean isCustomConfiguration(Long entityId) throws Exception {
		// Non-custom modules are never treated as configurations; custom modules are when their
		// custom entity type is CONFIGURATION.
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);
		if(moduleDetail.isCustomModule()) {
			return moduleDetail.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION);
		}
			return false;
	}
	@Override
	public String getColumnName(String columnAlias, String tableName) throws Exception {
		// Finds the real column name for a column alias within one table of the ColumnAliases
		// mapping, using the first matching row.
		Criteria c=new Criteria(new Column("ColumnAliases","TABLENAME"),tableName,QueryConstants.EQUAL);
		c=c.and(new Criteria(new Column("ColumnAliases","ALIASNAME"),columnAlias,QueryConstants.EQUAL));	
		SelectQuery query= new SelectQueryImpl(new Table("ColumnAliases"));
		query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
		query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
		query.setCriteria(c);
		DataObject daob = getDataObject(query);
		Row row=daob.getFirstRow("ColumnAliases");
		return row.getString("COLUMNNAME");
		}
	@Override
	public JSONObject getColumnDetails(Object fieldID) throws Exception {
		JSONObject columnDetails= new JSONObject();
		SelectQuery query= new SelectQueryImpl(new Table("ColumnAliases"));
		query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
		query.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
		query.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
		query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
		Criteria c=new Criteria(new Column("ColumnAliases","COLUMNALIASESID"),fieldID,QueryConstants.EQUAL);
		query.setCriteria(c);
		DataObject daob = getDataObject(query);
		Row row=daob.getFirstRow("ColumnAliases");
		columnDetails.put("columnName", row.getString("COLUMNNAME"));
		columnDetails.put("columnAlias", row.getString("ALIASNAME"));
		columnDetails.put("tableName", row.getString("TABLENAME"));
		return columnDetails;
	}
	@Override
	public Long getLastExecutionTimeOfTask(String scheduleName) throws Exception {
		// Uses the same Schedule to Task_Input join as getNextScheduleTime, but reads
		// EXECUTION_START_TIME as epoch milliseconds.
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL));
		DataObject taskDO = getDataObject(sqlImpl);
		if(!taskDO.isEmpty()){
			Row taskRow = taskDO.getRow("Task_Input");
			Date fetchedDate = (Date)taskRow.get("EXECUTION_START_TIME");
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			cal.setTime(fetchedDate);
			return cal.getTimeInMillis();
		}
		// An unknown schedule yields 0 rather than null, so callers can compare the result as a
		// time value.
		return 0L;
	}
	@Override
	public TransactionManager getDBUserTransaction() throws Exception {
		return ResourcesUtil.getInstance().getUserTransaction();
	}
	@Override
	public Boolean isModuleEnabled(String moduleName) throws Exception {
		// Maps integration module names, ignoring case, to the platform's own module keys. For
		// example, "Request" is checked as "Requests" and "Request Asset Map" as "Assets".
		if("Change".equalsIgnoreCase(moduleName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
		}else if("Request".equalsIgnoreCase(moduleName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
		}else if("Assets".equalsIgnoreCase(moduleName) || "Request Asset Map".equalsIgnoreCase(moduleName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
		}else if("Project".equalsIgnoreCase(moduleName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		}else if("Solutions".equalsIgnoreCase(moduleName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("Solutions");
		}
		// Any module name not listed above is reported as enabled.
		return Boolean.TRUE;
	}
	@Override
	public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,
			String refertovalue1) throws Exception {
		DataRecorder.getInstance().updateforAA(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
		
	}
	@Override
	public Long getCurrentHelpdeskID() {
		return MDHThreadLocal.getHelpdesk();
	}
	@Override
	public String getESMDir(String prefix, String suffix) {
		// Builds a per-helpdesk path. For prefix "data", helpdesk 5 and suffix "/x", the result is
		// "data" + separator + "5" + "/x".
		return prefix+File.separator+MDHThreadLocal.getHelpdesk()+suffix;
	}
	@Override
	public String getHelpDeskName(Long helpDeskID) {
		return MDHSettings.getInstance().getHelpdeskName(helpDeskID);
	}
	@Override
	public void loadMDHDetails(Long helpDeskId) {
		// Sets the helpdesk for the current thread; later calls such as getCurrentHelpdeskID,
		// getESMDir and getMetaInfo on this thread read it.
		MDHThreadLocal.setHelpdeskId(helpDeskId);
		
	}
	@Override
	public Long getHelpDeskIDForTask(DataObject taskDO) throws Exception {
		Long taskID=null;
		// The task's INSTANCE_ID from Task_Input is the key into ZRScheduleInfo, whose first
		// matching row gives the helpdesk that owns the schedule.
		if(taskDO.containsTable("Task_Input")){
			taskID=(Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
			Criteria criteria = new Criteria(new Column("ZRScheduleInfo", "INSTANCEID"), taskID, QueryConstants.EQUAL);
			DataObject zrScheduleInfoDO =DataAccessUtil.getInstance().get("ZRScheduleInfo", criteria);
			Long helpDeskID=(Long) zrScheduleInfoDO.getFirstRow("ZRScheduleInfo").get("HELPDESKID");
			return helpDeskID;
		}
		// A task DataObject without a Task_Input table cannot be resolved, so the method throws
		// with the DataObject's contents in the message.
		throw new Exception("Unable to find Helpdesk id From ZRScheduleInfo table\nTask DO ==>"+taskDO.toString());
	}
	@Override
	public String getMDHDynamicTableName(String tableName) {
		return MDHSettings.getInstance().getDynamicTableName(tableName);
	}
	@Override
	public JSONObject getZROauthCredentials(Object credID,boolean includeRefreshToken) throws Exception {
		JSONObject oauthJson = null;
		// A null credential id returns null without any lookup.
		if(credID != null) {
			OauthUtil oauthUtil = OauthUtil.getInstance();
			oauthJson = oauthUtil.getOauthClientJson(credID);
			if(includeRefreshToken) {
				// The refresh token is added under "refreshtoken" only on request, so the plain
				// client JSON is returned otherwise.
				oauthJson.put("refreshtoken", oauthUtil.getRefreshToken(oauthJson).getValue());
			}
		}
		return oauthJson;
	}
	@Override
	public JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception {
		// Builds the OAuth client JSON from the form. The auth and token URLs are the form's
		// accounts URL followed by the configured path, or by the built-in path when no path is
		// configured.
		JSONObject oauthJSON = new JSONObject();
		oauthJSON.put("clientid",zrConfigForm.getClientID());
		oauthJSON.put("clientsecret",zrConfigForm.getClientSecret());
		String oauthURL=ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_AUTH_URL");
		if(oauthURL!=null) {
		oauthJSON.put("authurl",zrConfigForm.getAccountsURL()+oauthURL);
		}
		else {
		oauthJSON.put("authurl",zrConfigForm.getAccountsURL()+"/oauth/v2/auth");
		}
		String oauthTokenURL=ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_TOKEN_URL");
		if(oauthTokenURL!=null) {
		oauthJSON.put("tokenurl",zrConfigForm.getAccountsURL()+oauthTokenURL);
		}
		else {
		oauthJSON.put("tokenurl",zrConfigForm.getAccountsURL()+"/oauth/v2/token");
		}
		String oauthScope="";
		String analyticsUrl = zrConfigForm.getURL();
		// True when the form's URL is non-empty and starts with either of the two analytics API
		// prefixes; this flag, together with the integration flag below, chooses the scope.
		boolean isExistingZohoSync = (analyticsUrl != null && (!analyticsUrl.equals("")) && (analyticsUrl.startsWith("https://analyticsapi.zoho") || analyticsUrl.startsWith("https://analytics.zoho"))) ? true : false;
		boolean enableZAInteg = ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION")!=null && ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION").equals("true") ? true : false;
		// Scope precedence: APLUSCLOUD_OAUTH_SCOPE by default, replaced by OAUTH_SCOPE for
		// analytics URLs or when ENABLE_ZA_INTERGRATION is "true", or by a separate property
		// lookup when the form is ZROP.
		oauthScope=ConfigurationInterface.getInstance().getToolParamsProperty("APLUSCLOUD_OAUTH_SCOPE");
		if (isExistingZohoSync || enableZAInteg) {
			oauthScope=ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_SCOPE");
		} else if(zrConfigForm.isZROP()) {
			oauthScope=ConfigurationInterface.getInstance().getToolParamsProperty("ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
		}
		// When the chosen property is missing or empty, a built-in scope is used, picked by the
		// same conditions in the same order.
		if(oauthScope!=null && !oauthScope.equals("")) {
			oauthJSON.put("scope",oauthScope);
		}else {
			oauthJSON.put("scope",isExistingZohoSync || enableZAInteg ? "ZohoAnalytics.fullaccess.all" : zrConfigForm.isZROP() ?"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all" : "MEAplus.fullaccess.all");
		}
		
		return oauthJSON;
	}
	@Override
	public Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens tokens,Object credID,boolean isQuickSetup) throws Exception {
		OauthUtil oauthUtil = OauthUtil.getInstance();
		JSONObject oauthJSON=generateOAUTHJson(zrConfigForm);
		// The returned id replaces the one passed in, so a null credID on first setup becomes the
		// id of the newly created credentials.
		credID=oauthUtil.addOrUpdateOauthCredentials(oauthJSON,credID);
		oauthJSON.put("credentialid",credID);
		// Tokens are stored only outside quick setup; quick setup saves the client credentials
		// alone.
		if(!isQuickSetup) {
			oauthUtil.storeTokens(oauthJSON,tokens,true);
		}
		return credID;
	}
	@Override
	public void deleteOauthCredentials(Object credID) throws Exception {
		// A null credential id is ignored. Otherwise the client credentials and then the stored
		// tokens are deleted.
		if(credID != null) {
			OauthUtil oauthUtil = OauthUtil.getInstance();
			oauthUtil.deleteOAuthCredentials(credID); //remove oauth details
			oauthUtil.deleteOAuthTokens(credID);  //remove token in db
		}
	}
	@Override
	public String decryptPassword(String password) throws Exception {
			return SecurityUtil.getInstance().decryptDataWithRSA(password);
	}
	@Override
	public String getSDWebURL() throws Exception {
		return ServiceDeskUtil.getInstance().getSDWebUrl();
	}
	@Override
	public String removeURLCharacters(String hostName) {
		// Strips "#", "&", "/" and "?" wherever they occur. For example, host/a?b#c&d becomes
		// hostabcd. Null is returned unchanged.
		if(hostName != null) {			
			hostName = hostName.replace("#", "");
			hostName = hostName.replace("&", "");
			hostName = hostName.replace("/", "");
			hostName = hostName.replace("?", "");
		}
		return hostName;
	}
	@Override
	public String removeOSCommandInjectionChars(String actualValue) throws Exception {
		return SecurityUtil.getInstance().removeOSCommandInjectionChars (actualValue);
	}
	@Override
	public String getLoginNameFor(Long userID) throws Exception {
		return ServiceDeskUtil.getInstance().getLoginNameFor(userID);
	}
	@Override
	public Object getResponseObject(HashMap requestObj) throws Exception{
		return IntegCommonUtil.getInstance().getResponseObject(requestObj);
		
	}
	@Override
	public void logRemoteCommand(String command) throws Exception {
		// Logs the command under the fixed category "AAIntegration".
		SecurityUtil.logRemoteCommand("AAIntegration", command);
		
	}


}
