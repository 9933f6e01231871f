/*
 * Turns updates and deletes seen in persistence DataObjects into queued rows in
 * PendingUploadRecords, PendingUniquePKModuleRecords and PendingStaticDataRecords, which a later
 * sync reads to refresh report data. recordModifiedZRData is the gate: for an active transaction
 * it sends updates to addToNotificationRecord and deletions to recordDeletedRecords, once per
 * helpdesk. A change to a module's base table queues that record's key. A rename in a
 * configuration or picklist table is stored as an old/new value pair, which
 * updateModifiedConfigRecords later replays as remote updates and then deletes. Table lists and
 * alias chains come from XML files and are cached per helpdesk id, and getInstance must run first
 * because it fills the static handler, query-builder manager and ignore list that most methods
 * rely on.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DataRecorder {
	
	/**
	 * Values written to OPERATIONID on queued rows; recordModifiedZRData compares incoming
	 * operations against the ZRMEHandlerConstant values instead.
	 */
	private static final Long OPERATION_UPDATE= 2L;
	private static final Long OPERATION_DELETE= 3L;
	
	/**
	 * Single shared instance, built lazily by getInstance; the static collaborators below are
	 * filled in the same step.
	 */
	private static DataRecorder zrDataRecorder = null;
	
	private static AQBManager aqb = null;
	
	private static ZRMEFrameWorkHandler zrHandler = null;
	
	/**
	 * Lower-case table names whose changes are ignored; checkTableToIgnoreZR lowercases each name
	 * before looking it up.
	 */
	private static HashSet inValidTables=null;
	
	/**
	 * Per-helpdesk cache mapping a column alias to the alias it relates to, loaded by
	 * getRelationshipHierarchy.
	 */
	private static Map<Long,HashMap> columnDetails = new HashMap<Long,HashMap>(); 
	
	/**
	 * Per-helpdesk cache of configuration table names from the same XML file, loaded by
	 * getConfigurationTables and edited in place by resetObjectOfConfigList.
	 */
	private static Map<Long,List> configList = new HashMap<Long,List>();
	
	/**
	 * Per-helpdesk map holding "configTable" (table name to entity names) and "recordTable" (table
	 * names), filled by getCustomConfigurationTables; unlike the two maps above it belongs to the
	 * instance.
	 */
	private Map<Long, HashMap> customTable = new HashMap<Long, HashMap>();
	
	private TableModeler tableModeler = null;
	
	/**
	 * Per-helpdesk map from a UDF configuration table to the column that identifies the field,
	 * filled by getPickListDetails.
	 */
	private Map<Long, Map> pickListMap = new HashMap<Long, Map>();
	
	/**
	 * Message fragments: a SQLException carrying either one is treated as a transaction or
	 * connection problem and is only logged, while other SQLExceptions halt uploads or are
	 * rethrown.
	 */
	private static final String ROLLBACK_ISSUE = "cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK Exception occurred during get connection from datasource";
	private static final String CONNECTION_CLOSED = "The connection is closed";

	private APIBasedModuleManager apiManager = null;
	/**
	 * Only the collaborators held per instance are fetched here; the static handler and query
	 * manager are left to getInstance.
	 */
	public DataRecorder() throws Exception{
		tableModeler = TableModeler.getInstance();
		apiManager=APIBasedModuleManager.getInstance();
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance and set the static
	 * collaborators once; later calls do not refresh them, so the ignore list is read only at that
	 * time.
	 */
	public static synchronized DataRecorder getInstance() throws Exception{
		if(zrDataRecorder == null){
			zrDataRecorder = new DataRecorder();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			aqb= AQBManager.getInstance();
			inValidTables=zrHandler.getIgnoreTableList();
		}
		return zrDataRecorder;
	}
	
	/**
	 * For each table in the DataObject, it first handles renames in API-based configuration
	 * tables. Then, for every enabled module whose query definition uses the table, it queues the
	 * changed base-table keys, records a configuration value rename, or queues the module keys
	 * reached through a joined table. Every exception is caught. An ordinary SQLException stops
	 * upload activities unless uploads are already Failed, and everything else is logged, so
	 * callers never see an error from here.
	 */
	public void addToNotificationRecord(DataObject addedObj){
		try {
			// Loaded once per helpdesk and shared; "configTable" maps a table name to the entity
			// names it holds options for.
			HashMap customConfigTable=this.getCustomConfigurationTables();
			Map configTable=(Map)customConfigTable.get("configTable");
		List<String>tableList=addedObj.getTableNames();
		List configTableList=getConfigurationTables();
		for(int t=0;t<tableList.size();t++){
            // A custom module row passes on only when its entity is a custom configuration whose
            // primary field is TITLE and TITLE changed from a non-null value; otherwise the table
            // is skipped entirely, including the module loop below.
            if(tableList.get(t).equals("CustomModuleInstance")){
                Row row=addedObj.getRow(tableList.get(t));
                boolean isCustomConfiguration=zrHandler.isCustomConfiguration(row.getLong("ENTITY_ID"));
                if(!isCustomConfiguration){
                	continue;
                }
                String primaryFieldColumn= zrHandler.getColumnNameByEntity(zrHandler.getApiName(row.getLong("ENTITY_ID")), "name");
                if(!"TITLE".equals(primaryFieldColumn) || row.get("TITLE").equals(row.getOriginalValue("TITLE")) || row.getOriginalValue("TITLE") == null){
                	continue;
                }
            }
			// Only the first operation's type is checked, and rename handling runs only for tables
			// listed in the API-based configuration map.
			if ((addedObj.getOperations().get(0).getOperation()==OPERATION_UPDATE) && (configTable.containsKey(tableList.get(t)))) {
				Row row=addedObj.getRow(tableList.get(t));
				String tableName=null;
				String fieldName=null;
				String displayName=null;
				Long picklistId=null;
				List entityNames=(List)configTable.get(tableList.get(t));
				// "cm_option" rows are option values of custom fields: FIELD_ID names the field
				// and VALUE holds the text, so a changed VALUE is a rename of one option.
				if(entityNames.contains("cm_option")){
					if(row.get("FIELD_ID") != null){
						String value =row.getString("VALUE");
						if(!value.equals(row.getOriginalValue("VALUE"))){
							long fieldId=row.getLong("FIELD_ID");
							tableName=row.getString("TABLENAME");
							fieldName=row.getString("COLUMNNAME");
							picklistId=row.getLong("PickListID");
							Long entityId=zrHandler.getEntityId(fieldId);
							displayName=apiManager.getModuleName(entityId);
							if(displayName != null){
								String apiName=zrHandler.getApiName(entityId);
								// The module id is looked up by display name first, then by the
								// API module name, since either may be the key in the integration
								// module map; a null moduleId may still be passed on.
								Long moduleId=(Long)DataModeler.getIntegModules().get(displayName);
								if(moduleId==null){
									displayName=zrHandler.getApiModuleName(apiName);
									moduleId=(Long)DataModeler.getIntegModules().get(displayName);
								}
								JSONObject fieldJson=zrHandler.getFieldJson(fieldId);
								String displayType=fieldJson.getString("display_type");
								// For Pick List and Radio fields only the old/new text pair is
								// recorded; other display types are handled by re-queuing every
								// base record that points at this picklist id.
								if(displayType.equals("Pick List") || displayType.equals("Radio")){
									pendingConfigDataRecords(moduleId,fieldJson.getString("display_name"), (String)row.getOriginalValue("VALUE"), value,null,null);
								}else{
									updateCustomConfigRecord(displayName,moduleId,tableName,fieldName,picklistId,apiName);
								}
							}
						}
					}
				}else{
					// Any other configuration table is a lookup entity: its first primary key
					// column gives the picklist id, and the entity's "name" column gives the
					// display text.
					Map<String, Long> apiModulesWithId=tableModeler.getApiModulesWithId();
					Iterator apiModulesItr=apiModulesWithId.keySet().iterator();
					picklistId=row.getLong(MetaDataUtil.getTableDefinitionByName(tableList.get(t)).getPrimaryKey().getColumnList().get(0));
					String pickColumnName=zrHandler.getColumnNameByEntity((String)entityNames.get(0),"name");
					// Only a change of the display text matters; each API-based module is then
					// searched for fields that look up this entity.
					if(!row.get(pickColumnName).equals(row.getOriginalValue(pickColumnName))){
						while(apiModulesItr.hasNext()){
							displayName=(String)apiModulesItr.next();
							Long moduleId=apiModulesWithId.get(displayName);
							// When the API manager does not know the display name, the name the
							// table modeler stores for the module id is tried instead.
							String apiName=apiManager.getApiNameInJson(displayName);
							if(apiName==null){
								displayName=tableModeler.getModuleName(moduleId);
								apiName=apiManager.getApiName(displayName);
							}
							if(apiName!= null && zrHandler.getApiModuleName(apiName) != null){
								JSONObject metaInfo=zrHandler.getMetaInfo(apiName);
								JSONObject fields=metaInfo.getJSONObject("fields");
								Iterator fieldItr=fields.keys();
								// The field named by the module's "parentObject" parameter is a
								// container whose own "fields" hold user-defined fields, so those
								// are walked one level down; other entries are used directly
								// unless they are containers themselves.
								String additionalFieldKey=apiManager.getParamValueForApiBased(displayName, "parentObject");
								while(fieldItr.hasNext()){
									String fieldKey=(String)fieldItr.next();
									if(fieldKey.equals(additionalFieldKey)){
										JSONObject udfFields=fields.getJSONObject(additionalFieldKey).getJSONObject("fields");
										Iterator apiNames=udfFields.keys();
										while(apiNames.hasNext()){
											String fieldApiName=(String)apiNames.next();
											JSONObject fieldJson=udfFields.getJSONObject(fieldApiName);
											apiConfigRecord(fieldJson, row, displayName, moduleId, entityNames, picklistId, tableList.get(t), fieldApiName, apiName);
										}
									}else{
										JSONObject fieldJson=fields.getJSONObject(fieldKey);
										if(!fieldJson.has("fields")){
											apiConfigRecord(fieldJson, row, displayName, moduleId, entityNames, picklistId, tableList.get(t), fieldKey, apiName);
										}
									}
								}
							}
						}
					}
				}
			}
			// This part runs for every table, whether or not the rename handling above matched it.
			String tableName=tableList.get(t);
		    HashMap moduleMap =  DataModeler.getIntegModules();
		    Iterator moduleIterator=moduleMap.entrySet().iterator();
		    while(moduleIterator.hasNext()){
		         Map.Entry moduleEntry=(Map.Entry)moduleIterator.next();
		         String moduleName=(String)moduleEntry.getKey();
		         long moduleid=(Long)moduleEntry.getValue();
		         ModuleDetails moduleObj=aqb.getModuleDetails(moduleName);
		         // Disabled modules are skipped before any table check, and modules without
		         // query-builder details are skipped by the null test.
		         if(!DataModeler.isModuleEnabled(moduleName)){
		        	 continue;
		         }
		         if(moduleObj != null){ 
			         if(aqb.isValidTableList(moduleObj,tableName)){
				         Map<String,TableDetails> tableDetails=moduleObj.tableDetails;
					     // A change to the module's base table queues each changed row's key as an
					     // update.
					     if(moduleObj.baseTable.equalsIgnoreCase(tableName)){
					    	   updatePendingModifiedRecord(moduleName,tableName, addedObj,false);
					   }else if(configTableList.contains(tableName)){
						   if(aqb.isValidColumn(moduleObj,tableName, addedObj)) {
							   String tableAlias=tableName;
						       List tableAliasList=aqb.getTableNameAliasName(moduleObj,tableName);
						       // A table may appear under several aliases in one module, and each
						       // alias is handled, unless a picklist table ends the loop after its
						       // first alias.
						       for(int i=0;i<tableAliasList.size();i++){
							  boolean isPickListValues=false;
					          boolean isTableCheck=true;
						       tableAlias=(String)tableAliasList.get(i);
						       Map map=tableDetails.get(tableAlias).otherDetails;
						       Row tmpRow=addedObj.getRow(tableName);
						       
						       HashMap columnMap= aqb.getColumnList(moduleObj,tableAlias);
	                           Iterator it = columnMap.entrySet().iterator();
	                           while (it.hasNext()){
	                        	    Map.Entry pair = (Map.Entry)it.next();
	                                String columnName=(String)pair.getKey();
	                                String columnAlias=(String)pair.getValue();
	                                String baseTable= moduleObj.baseTable;
	                                TableDetails baseTabledetails = moduleObj.tableDetails.get(baseTable);
	                                // Aliases in the relationship hierarchy are qualified by a
	                                // related alias, so the same text under different parents can
	                                // be told apart. For example, if alias A relates to B, the
	                                // pair records A's old and new text with B's value for this
	                                // row; if B relates further to C, C's value is added as a
	                                // second pair.
	                                if(getRelationshipHierarchy().get(columnAlias)!=null) {
	                                	if(!java.util.Objects.equals(tmpRow.getOriginalValue(columnName), tmpRow.get(columnName))){
										   TableDefinition tableObj=MetaDataUtil.getTableDefinitionByName(tableName);
										   String pkColumnName=tableObj.getPrimaryKey().getColumnList().get(0);
										   String oldValue=(String)tmpRow.getOriginalValue(columnName);
										   String newValue=(String)tmpRow.get(columnName);
										   long pkID=(long)tmpRow.get(pkColumnName);
										   String refertoalias=(String)getRelationshipHierarchy().get(columnAlias);
										   // A change to or from null is not recorded as a rename.
										   if(oldValue !=null && newValue !=null){
											   if(getRelationshipHierarchy().get(refertoalias) !=null){
												   String refertoaliasColumn2 = (String)getRelationshipHierarchy().get(refertoalias);
												   // Both related values are read back through the
												   // module query for this row's primary key; values
												   // that are missing arrive as nulls in the map.
												   HashMap refer = getRefertoAliasValue2(moduleName,tableName,pkColumnName,pkID,columnAlias,refertoalias,refertoaliasColumn2);
												   pendingConfigDataRecords(moduleid,columnAlias,oldValue,newValue,refertoalias,(String)refer.get("refertoalias"),refertoaliasColumn2,(String)refer.get("refertoalias2"));
												   continue;
											   }
											   String referValue = getRefertoAliasValue1(moduleName,tableName,pkColumnName,pkID,columnAlias,refertoalias);
											   boolean toAddDO =true;
											   // Under an MSP license the MSP utility decides
											   // whether the pair is recorded at all.
											   if( ServiceDeskUtil.getInstance().isMSPLicense() ){
												   toAddDO= MSPFactory.getMSPDeskUtil().checkZRStaticDO(moduleid,columnAlias,oldValue,newValue,refertoalias,referValue,pkID);
											   }
											   if(toAddDO) pendingConfigDataRecords(moduleid,columnAlias,oldValue,newValue,refertoalias,referValue);
										   }
									   }
									    // Hierarchy aliases are fully handled above, so the
									    // picklist and plain-column steps below are never reached
									    // for them.
									    continue;
	                                }
	                                // A UDF configuration table row identifies its field through
	                                // the configured column. The field's details supply the real
	                                // column alias and, for multi-select base tables, the column
	                                // name as well.
	                                if(getPickListDetails().containsKey(tableName)) {
	                                	JSONObject colDetails =zrHandler.getColumnDetails(tmpRow.get( ((String) getPickListDetails().get(tableName))));
	                                	if(baseTabledetails.isMultiSelectTable) {
	                                		columnName=colDetails.getString("columnName");
		                                }
		                                columnAlias=colDetails.getString("columnAlias");
		                                isPickListValues=true;
		                                // When the field belongs to a table other than the
		                                // module's base table, nothing is recorded for it in this
		                                // module.
		                                if(!colDetails.getString("tableName").equals(moduleObj.baseTable)) {
		                                	isTableCheck=false;
	                                	}
	                                }
	                                // A multi-select base table stores child rows of a parent
	                                // module. So the parents whose child column holds this row's
	                                // key, and that were created on or after the FromDate setting,
	                                // are queued under the parent base table instead.
	                                if(baseTabledetails.isMultiSelectTable && ( baseTabledetails.otherDetails.get("parentModule") != null) && isTableCheck) {
	                                	
	                                	if(!isPickListValues) {
	                                		columnName=zrHandler.getColumnName(columnAlias,baseTable);
	                                	}
	                                	ModuleDetails parentModule=aqb.getModuleDetails(baseTabledetails.otherDetails.get("parentModule"));
	                                	String parentTableName=parentModule.baseTable;
	                                	String createdTimeAlias=parentModule.tableDetails.get(parentTableName).createdTime;
	                                	Map columns=parentModule.tableDetails.get(parentTableName).columns;
	                                	ColumnDetails col = (ColumnDetails)columns.get(createdTimeAlias);
	                                	String createdTimeName=col.name;
	                                	String pk=MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
	                                	SelectQuery sq = new SelectQueryImpl(new Table(parentTableName));
	                                	sq.addSelectColumn(new Column(parentTableName,pk));
	                                	sq.addJoin(new Join(parentTableName,baseTable,new String[] {pk},new String[] {pk},Join.LEFT_JOIN));
	                                	Criteria c =new Criteria(new Column(baseTable,columnName),tmpRow.get(tmpRow.getPKColumns().get(0)),QueryConstants.EQUAL);
	                                	c=c.and(new Criteria(new Column(parentTableName,createdTimeName),Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")),QueryConstants.GREATER_EQUAL));
	                                	
	                                	sq.setCriteria(c);
	                                	DataObject daob=zrHandler.getDataObject(sq);
	                                	if(!daob.isEmpty()) {
	                                		updatePendingModifiedRecord(moduleName, parentTableName, daob, false);
	                            		}
	                                }else if( !java.util.Objects.equals(tmpRow.getOriginalValue(columnName), tmpRow.get(columnName)) && isTableCheck) {
	                                   
										 // A plain changed column records a value pair with no
										 // qualifying alias; as above, a null on either side is
										 // not recorded.
										 String oldValue=(String)tmpRow.getOriginalValue(columnName);
 										 String newValue=(String)tmpRow.get(columnName);
	                                   
										 if(oldValue !=null && newValue !=null){
										    pendingConfigDataRecords(moduleid,columnAlias,oldValue,newValue,null,null);
										 } 
									}
	                                
	                                
							}
	                                // A picklist row maps to one field, so the remaining aliases
	                                // are not processed.
	                                if(isPickListValues) {break;};
						}
					 }
			      } else if(!aqb.isUniquePKModule(moduleName) && aqb.isValidColumn(moduleObj,tableName, addedObj)) {
		          	 // Other tables used by a module without unique keys are resolved to module
		          	 // records. A module query selects the base key and the first mapped column,
		          	 // filtered on this table's key, and each key it finds is queued.
		          	 String tableAlias=tableName;
			         List tableAliasList=aqb.getTableNameAliasName(moduleObj,tableName);
			         for(int i=0;i<tableAliasList.size();i++){
				          tableAlias=(String)tableAliasList.get(i);
				          HashMap columnMap= aqb.getColumnList(moduleObj,tableAlias);
				          if(columnMap.size()!=0){
					           Iterator it = columnMap.entrySet().iterator();
					           // Only the first entry's alias is used, to give the query one
					           // column from this table alongside the base key.
					           String tableColumnAliasName=null;
					           if (it.hasNext()){
					               Map.Entry pair = (Map.Entry)it.next();
					               tableColumnAliasName = (String)pair.getValue();
					            }
					           Row tmpRow=addedObj.getRow(tableName);
					           if(tmpRow !=null){
						            String tmpPKColumnName= tmpRow.getPKColumns().get(0);
						            Criteria tmpCriteria = new Criteria(Column.getColumn(tableAlias, tmpPKColumnName),tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);
						            if ( tmpCriteria != null ) { 
						                    QueryGenerator q  = new QueryGenerator(moduleName);
						                    Map mapPKColumn= tableDetails.get(moduleObj.baseTable).otherDetails;
						                    String pkColumn = (String)mapPKColumn.get("pkColumn");
						                    String fieldNames[] = new String[] { pkColumn,tableColumnAliasName };
						                    q.addFields( fieldNames);
						                    SelectQuery query = q.getSelectQuery();
						                    query.setCriteria(tmpCriteria);
						                    if(query!= null) updatePendingModifiedRecord(moduleName,pkColumn, query);
						             }
					             }
				                }
				           }
		        		   }
	        		}
	         } 
	   }
		}
		} catch (Exception exp) {
			 // The error notification is sent only when uploads are not already marked Failed, so
			 // repeated failures do not repeat it.
			 try{
				String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
				if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
					String errorTrace = exp.getMessage();
					ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage ",errorTrace);
					// A SQLException with no message, or whose message lacks both fragments, stops
					// uploads; rollback and closed-connection messages are only logged.
					if ( (exp instanceof SQLException) && (errorTrace == null || (!errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)))){
						SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage, errorMessage);
					}else{
						ZRLogger.log(Level.INFO,"Exception in recording, Transaction STATUS_MARKED_ROLLBACK ...");
					}
		        }
			 }catch(Exception e){
		        ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user",e);
			 }
			ZRLogger.log(Level.INFO,"Exception in recording modified records ", exp);
		}
	}
	
	/**
	 * Acts only on fields whose lookup entity is one of the changed table's entities. Pick List
	 * and Radio fields, except on AaaUser, record the old and new text of the lookup column under
	 * the field's display name; user-defined fields (those with an "id") are skipped when no
	 * column is mapped for them. Other lookups re-queue the referring records: user-defined fields
	 * through their own table and column, and system fields through the module's base table.
	 */
	private void apiConfigRecord(JSONObject fieldJson, Row row, String displayName, Long moduleId, List entityNames, long picklistId, String tableName, String apiKeyName, String moduleApiName) throws Exception {
		if((fieldJson.has("lookup_entity") && entityNames.contains(fieldJson.getString("lookup_entity")))){
			String displayType=fieldJson.optString("display_type",null);
			if( displayType != null && (displayType.equals("Pick List") || displayType.equals("Radio")) && !tableName.equals("AaaUser") ){
				String columnName=zrHandler.getColumnNameByEntity(fieldJson.getString("lookup_entity"),fieldJson.getString("lookup_field"));
				if(fieldJson.has("id")){
					String colName=zrHandler.getColumnNameByEntity(moduleApiName, apiKeyName);
					if(colName == null) return;
				}
				String fieldName=fieldJson.getString("display_name");
				if(fieldJson.has("id")){
					// User-defined fields take their label from the stored field metadata rather
					// than from the API entry.
					fieldName=zrHandler.getFieldJson(fieldJson.getLong("id")).getString("display_name");
				}
				pendingConfigDataRecords(moduleId,fieldName,row.getOriginalValue(columnName).toString(), row.getString(columnName),null,null);
			}else{
				if(fieldJson.has("id")){
					if(zrHandler.getColumnNameByEntity(moduleApiName, apiKeyName) != null){
						Map fieldDetails=zrHandler.getFieldDetails(fieldJson.getLong("id"));
						updateCustomConfigRecord(displayName,moduleId,(String)fieldDetails.get("table_name"),(String)fieldDetails.get("column_name"),picklistId,moduleApiName);
					}
				}else{
					String baseTable=apiManager.getParamValueForApiBased(displayName, "baseTable");
					String columnName=zrHandler.getColumnNameByEntity(moduleApiName, apiKeyName);
					updateCustomConfigRecord(displayName,moduleId,baseTable,columnName,picklistId,moduleApiName);
				}
			}
		}
	}

	/**
	 * Queues every record of the module that points at the given picklist id, limited to records
	 * whose creation time, read from the column named by the "criteriaCreatedTime" parameter, is
	 * at or after the FromDate setting. For example, picklist id 7 on a custom-module field queues
	 * each base row whose field holds 7, whose ENTITY_ID is this module's, and which was created
	 * since FromDate.
	 */
	private void updateCustomConfigRecord(String displayName, Long moduleId, String tableName, String fieldName, Long picklistId, String apiName) throws Exception {
		String baseTable=apiManager.getParamValueForApiBased(displayName, "baseTable");
		SelectQuery query=new SelectQueryImpl(new Table(baseTable));
		TableDefinition baseTableObj=MetaDataUtil.getTableDefinitionByName(baseTable);
		String basePkColumnName=baseTableObj.getPrimaryKey().getColumnList().get(0);
		query.addSelectColumn(new Column(baseTable, basePkColumnName));
		Criteria c =new Criteria(new Column(tableName,fieldName),picklistId,QueryConstants.EQUAL);
    	c=c.and(new Criteria(new Column(baseTable,zrHandler.getColumnNameByEntity(apiName, apiManager.getParamValueForApiBased(displayName, "criteriaCreatedTime"))),Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")),QueryConstants.GREATER_EQUAL));
    	// Custom modules share one base table, so ENTITY_ID limits the rows to this module.
    	if(apiManager.isCustomModule(displayName)){
    		c=c.and(new Criteria(new Column(baseTable,"ENTITY_ID"),zrHandler.getEntityId(apiName),QueryConstants.EQUAL));
    	}
    	query.setCriteria(c);
    	
    	// When the field lives in another table, that table is joined through the foreign key
    	// QueryConstructor finds, so the criteria on it can apply; the rows are still queued from
    	// the base table.
    	if(!baseTable.equals(tableName)) {
			TableDefinition tableObj=MetaDataUtil.getTableDefinitionByName(tableName);
			String pkColumnName=tableObj.getPrimaryKey().getColumnList().get(0);
			query.addSelectColumn(new Column(tableName, pkColumnName));
    		QueryConstructor.addJoin(query, tableName, QueryConstructor.getSuitableFK(baseTable, tableName), true);
    		DataObject dataObject=zrHandler.getDataObject(query);
    		updatePendingModifiedRecord(displayName,moduleId,baseTable,dataObject,false);
		}else {
			DataObject dataObject=zrHandler.getDataObject(query);
    		updatePendingModifiedRecord(displayName,moduleId,tableName,dataObject,false);
		}  
	}

	/**
	 * Runs the module query for one record, found by its primary key in the given table, and
	 * returns the related alias's text from the first result row. It returns null when no row
	 * matches, or when any error occurs, which is logged. The result set, statement and connection
	 * are closed in every case.
	 */
	String getRefertoAliasValue1(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String referToAlias)throws Exception {
		String referToAliasValue = null;
		QueryGenerator q  = new QueryGenerator(moduleName);
        String fieldNames[] = new String[] {columnAlias,referToAlias};
        q.addFields( fieldNames);
        SelectQuery query = q.getSelectQuery();
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName),pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        // The query is rendered to SQL text and run on a plain JDBC connection from the handler,
        // and its result columns are read by their alias names.
        String queryString = zrHandler.getSelectQuery(query);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

	    try {
	            conn = zrHandler.getDBConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(queryString);
	          	if(rs.next()){
	          		referToAliasValue = rs.getString(referToAlias);
	          	}
	     }
	     catch (Exception e) {
	    		ZRLogger.log(Level.INFO,"Exception in processing admin config values eg : changing the gorup name for the site. ",e);
	    	 return referToAliasValue;
	     }
	     finally {
	    		DBUtilities.closeQuietly(rs);
	    		DBUtilities.closeQuietly(stmt);
	    		DBUtilities.closeQuietly(conn);
	    }
		return referToAliasValue;
	}

	/**
	 * Same lookup as getRefertoAliasValue1 but for two related aliases, returned under the keys
	 * "refertoalias" and "refertoalias2". The map is empty when no row matches or when an error
	 * occurs.
	 */
	HashMap getRefertoAliasValue2(String moduleName,  String tableName, String pkColumnName, Long pkID, String columnAlias, String refertoalias, String refertoalias2)throws Exception {
		HashMap lookupValue =new HashMap();
		QueryGenerator q  = new QueryGenerator(moduleName);
        String fieldNames[] = new String[] {columnAlias,refertoalias,refertoalias2};
        q.addFields( fieldNames);
        SelectQuery query = q.getSelectQuery();
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName),pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        String queryString = zrHandler.getSelectQuery(query);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

	    try {
	            conn = zrHandler.getDBConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(queryString);
	          	if(rs.next()){
	          		lookupValue.put("refertoalias", rs.getString(refertoalias));
	          		lookupValue.put("refertoalias2", rs.getString(refertoalias2));
	          	}
	     }
	     catch (Exception e) {
	    		ZRLogger.log(Level.INFO,"Exception in processing adming config records like chaning item , return category and sub category value.",e);
	    	 return lookupValue;
	     }
	     finally {
	    		DBUtilities.closeQuietly(rs);
	    		DBUtilities.closeQuietly(stmt);
	    		DBUtilities.closeQuietly(conn);
	    }
		return lookupValue;
	}
	
	/**
	 * Public entry for recording a value rename by module name. The moduleid argument is the name
	 * key of the integration module map and is converted to the numeric id. Nothing is recorded
	 * while the integration is off, and the name must be a known module, since a missing entry
	 * unboxes null and throws NullPointerException.
	 */
	public void updateforAA(String moduleid, String columnAlias, String oldValue,
			String newValue, String refertoalias1, String refertovalue1)throws Exception {
		if(ZRConfigurator.getInstance().getZRIntegrationStatus()){
			DataModeler.getInstance();
			HashMap modules = DataModeler.getIntegModules();
			long moduleID =(long)modules.get(moduleid);
			pendingConfigDataRecords(moduleID,columnAlias,oldValue,newValue,refertoalias1,refertovalue1);
		}
		
		
	}

	/**
	 * Shorthand for a rename qualified by at most one related alias.
	 */
	void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,
			String refertovalue1)throws Exception {
		pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1, null, null);
	}
	/**
	 * Writes one PendingStaticDataRecords row holding the module id, alias, old and new text, up
	 * to two qualifying alias/value pairs and the current time. The second pair is set only when
	 * its alias is non-null. Failures are logged and swallowed, so the caller's processing goes on
	 * without the row.
	 */
	void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1,
			String refertovalue1, String refertoalias2, String refertovalue2)throws Exception {
		try{
			DataObject dObj= zrHandler.constructDataObject();
			Row prow = new Row("PendingStaticDataRecords");
			prow.set("IMPACTMODULEID",moduleid);
			prow.set("ALIAS_NAME",columnAlias);
			prow.set("PRE_VALUE", oldValue);
			prow.set("NEW_VALUE", newValue);
			prow.set("REFERTOALIAS1", refertoalias1);
			prow.set("REFERTOVALUE1", refertovalue1);
			if( refertoalias2 !=null ) {
				prow.set("REFERTOALIAS2", refertoalias2);
				prow.set("REFERTOVALUE2", refertovalue2);
			}
			prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			dObj.addRow(prow);
			zrHandler.addDataObject(dObj);
		}catch(Exception ex){
			ZRLogger.log(Level.INFO,"Exception in recoding admin static records. ",ex);
		}
		
		
		
	}

	/**
	 * Shorthand that leaves the module id to be resolved from the module name.
	 */
	void updatePendingModifiedRecord(String moduleName, String baseTable, DataObject addedObj,boolean isAddOperation)
			throws Exception {
		updatePendingModifiedRecord(moduleName, null, baseTable, addedObj, isAddOperation);
	}
	 /**
	  * Queues every row of baseTable in the DataObject as an update of its record key, at most
	  * once per key in this call and only when no matching row is already pending. For example,
	  * rows with keys 5, 5 and 9 produce at most two queued rows. An ordinary SQLException is
	  * rethrown so the caller can stop uploads; rollback, closed-connection and non-SQL errors are
	  * logged and dropped.
	  */
	 void updatePendingModifiedRecord(String moduleName, Long moduleid, String baseTable, DataObject addedObj,boolean isAddOperation)
			throws Exception {
		 List blockDuplicatePk=new ArrayList();
		try{
			HashMap modules = DataModeler.getIntegModules();
			if(moduleid==null){
				moduleid=(Long)modules.get(moduleName);
			}
			TableDefinition baseTableObj=MetaDataUtil.getTableDefinitionByName(baseTable);
			String pkColumnName=baseTableObj.getPrimaryKey().getColumnList().get(0);
			
			if(aqb.getModuleDetails(moduleName) != null){
				TableDetails baseTableDetails =aqb.getModuleDetails(moduleName).tableDetails.get(baseTable);
				// Multi-select tables hold child rows of a parent module, so the key read from
				// each row is the parent base table's primary key rather than this table's own
				// key.
				if(baseTableDetails.isMultiSelectTable){
					ModuleDetails parentModule=aqb.getModuleDetails(baseTableDetails.otherDetails.get("parentModule"));
                	String parentTableName=parentModule.baseTable;
                	pkColumnName=MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
				}
			}
			Row row=null;
			DataObject dObj= zrHandler.constructDataObject();
			Iterator it=addedObj.getRows(baseTable);
		    while (it.hasNext()){
		    	row = (Row) it.next();
		    	// The key column must hold a non-null number in every row, since the value is
		    	// unboxed to long.
		    	long pkColumnValue = (long) row.get(pkColumnName);
		    	if(!blockDuplicatePk.contains(pkColumnValue)){
		    		Row prow=null;
		    		if(aqb.isUniquePKModule(moduleName)){
		    			prow= new Row("PendingUniquePKModuleRecords");
		    		} else {
		                 prow= new Row("PendingUploadRecords");
		    		}
		    		prow.set("MODULEID",moduleid);
		    		prow.set("PKCOLUMNVALUE",pkColumnValue);
		    		prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
		    		prow.set("OPERATIONID",OPERATION_UPDATE);
		    		// A key joins the block list only once its row is queued, so a duplicate that
		    		// is already pending in the database is checked again each time it repeats.
		    		if(!isPKvalueAlreadyExists(moduleid,pkColumnValue,moduleName)){
		    			dObj.addRow(prow);
		    			blockDuplicatePk.add(pkColumnValue);
		    		}
		    	}
		    }
		    // All queued rows are written in one addDataObject call after the loop.
		    zrHandler.addDataObject(dObj);
		}catch(Exception ex){
			String errorMessage = ex.getMessage();
			ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage ",errorMessage);
			if ( (ex instanceof SQLException) && (errorMessage == null || (!errorMessage.contains(ROLLBACK_ISSUE) && !errorMessage.contains(CONNECTION_CLOSED)))){
				throw ex;
			}
			
		}
	}

	 
	 /**
	  * Unique-key modules always answer false, so every change for them is queued. Otherwise it
	  * looks for a PendingUploadRecords row with the same module and key. While an upload is
	  * Running and the syncer holds a clear time for this module that is not in the future, only
	  * rows stamped at or after that time count. This matches getAddedAndModifiedRecords, whose
	  * batch takes rows stamped before its ClearListTime.
	  */
	 boolean isPKvalueAlreadyExists(long moduleID, long pkValue, String moduleName)throws Exception {
		if(aqb.isUniquePKModule(moduleName)) return false;
		Criteria c=new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"),moduleID, QueryConstants.EQUAL);
		c=c.and(new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"),pkValue, QueryConstants.EQUAL));
		if(SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Running")){
			HashMap clearList=DataSyncer.getInstance().getClearList();
			if(clearList != null){
				HashMap clearListDetails=(HashMap)clearList.get(moduleName);
				if(clearListDetails != null){
					Long clearListTime=(Long)clearListDetails.get("ClearListTime");
					if(clearListTime<=new Long(System.currentTimeMillis())){
						c=c.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"),clearListTime, QueryConstants.GREATER_EQUAL));
					}
				}
			}
		}
		if(DBUtilities.getInstance().getResultObject("PendingUploadRecords", c, "PKCOLUMNVALUE") != null)return true;
		return false;
	}
	 
	 /**
	  * True when a static value record for the module already carries this key as its first
	  * related value; recordDeletedRecords uses it to skip deletions of parent records already
	  * represented there.
	  */
	 boolean isPKvalueAlreadyExistsInStaticRecords(long moduleID, long pkValue)throws Exception {
			Criteria c=new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"),moduleID, QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("PendingStaticDataRecords", "REFERTOVALUE1"),pkValue, QueryConstants.EQUAL));
			if(DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", c, "ID") != null)return true;
			return false;
		}

	/**
	 * Runs the given module query as SQL text and queues an update for each distinct value of the
	 * pkcolumn result column, skipping keys already pending. SQL NULL keys read as 0, which is the
	 * JDBC default for getLong. SQLExceptions are rethrown after logging, other errors are only
	 * logged, and the JDBC resources are always closed.
	 */
	void updatePendingModifiedRecord(String moduleName, String pkcolumn, SelectQuery query)throws Exception {
		HashMap modules = DataModeler.getIntegModules();
		long moduleid=(long)modules.get(moduleName);
		String queryString = zrHandler.getSelectQuery(query);
		ArrayList blockDuplicatePk=new ArrayList();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{	
					conn = zrHandler.getDBConnection();
					stmt = conn.createStatement();
					DataObject dObj = zrHandler.constructDataObject();
					rs = stmt.executeQuery(queryString);	
					while(rs.next()){	
						long pkColumnValue =Long.valueOf(rs.getLong(pkcolumn));
						if(!blockDuplicatePk.contains(pkColumnValue)){
							Row prow=null;
							if(aqb.isUniquePKModule(moduleName)){
				    			prow= new Row("PendingUniquePKModuleRecords");
				    		} else {
				                 prow= new Row("PendingUploadRecords");
				    		}
				    		prow.set("MODULEID",moduleid);
				    		prow.set("PKCOLUMNVALUE", pkColumnValue);
				    		prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
				    		prow.set("OPERATIONID",OPERATION_UPDATE);
				    		if(!isPKvalueAlreadyExists(moduleid,pkColumnValue,moduleName)){
				    			dObj.addRow(prow);
				    			 blockDuplicatePk.add(pkColumnValue);
				    		}
					    }
					}
					zrHandler.addDataObject(dObj);
		 }catch (Exception e){
			 ZRLogger.log(Level.INFO,"Exception in updating modified records.",e);
			 if(e instanceof SQLException){
				 throw e;
			 }
		 }
		finally{
			DBUtilities.closeQuietly(rs);
    		DBUtilities.closeQuietly(stmt);
    		DBUtilities.closeQuietly(conn);
		}
		
	}
	
	
	/**
	 * For a removed row, visits each integration module that has query-builder details and queues
	 * a delete for modules whose base table the row came from. Multi-select base tables are
	 * re-queued as updates of the parent record instead of deletes. Modules with "uniqueColumns"
	 * use the first two listed column aliases as a composite key. Errors are handled as in
	 * addToNotificationRecord, and nothing is rethrown.
	 */
	public void recordDeletedRecords(Row removedRow,DataObject dob)throws Exception{
		try{
		String tableName=removedRow.getOriginalTableName();
		HashMap modules = DataModeler.getIntegModules();
		Set entrySet = modules.entrySet();
		Iterator moduleIterator=entrySet.iterator();
		while(moduleIterator.hasNext()){
			Map.Entry entry=(Map.Entry)moduleIterator.next();
			String moduleName=(String)entry.getKey();
			if(aqb.getModuleDetails(moduleName) != null){
			String baseTable=aqb.getModuleDetails(moduleName).baseTable;
			ModuleDetails moduleObj=aqb.getModuleDetails(moduleName);
			Map<String,TableDetails> tableDetails=moduleObj.tableDetails;
			Map mapPKColumn= tableDetails.get(moduleObj.baseTable).otherDetails;
			String parentModule=(String)mapPKColumn.get("parentModule");
			// When the module is a child of a parent module, and the removed row is a parent
			// base-table row already present as a related value in the static records, the method
			// returns at once and no later module is visited.
			if(parentModule !=null){
				String parentModuleBaseTable=aqb.getModuleDetails(parentModule).baseTable;
				TableDefinition baseTableObj=MetaDataUtil.getTableDefinitionByName(parentModuleBaseTable);
				String pkColumnName=baseTableObj.getPrimaryKey().getColumnList().get(0);
				if(parentModuleBaseTable !=null && removedRow.getOriginalTableName().equalsIgnoreCase(parentModuleBaseTable)){
				    Long pkColumnValue =(Long)removedRow.get(pkColumnName);
					long moduleid=(Long)modules.get(parentModule);
					if(isPKvalueAlreadyExistsInStaticRecords(moduleid,pkColumnValue)){
						return;
					}
				 }
			}
				if(baseTable.equalsIgnoreCase(tableName)){
					TableDefinition baseTableObj=MetaDataUtil.getTableDefinitionByName(baseTable);
					String pkColumnName=baseTableObj.getPrimaryKey().getColumnList().get(0);
					//Deleting record from multi select table (related to multi-select UDF)
					if(tableDetails.get(moduleObj.baseTable).isMultiSelectTable) {
						DataObject daob = zrHandler.constructDataObject();
						daob.addRow(removedRow);
						updatePendingModifiedRecord(moduleName, moduleObj.baseTable, daob, false);
					} 
					else if(mapPKColumn.get("uniqueColumns")==null)recordDeletedRecords(moduleName,(Long)removedRow.get(pkColumnName),null);
					else {
					
					// uniqueColumns is a comma-separated list of column aliases: for "A,B", the
					// row's values in the columns behind A and B become PKCOLUMNVALUE and
					// PKCOLUMNVALUE2, and any further entries are not used.
					String pkColumns[]=mapPKColumn.get("uniqueColumns").toString().split(",");
					Map columns=tableDetails.get(moduleObj.baseTable).columns;
					recordDeletedRecords(moduleName,(Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[0])).name),(Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[1])).name));
					}
				  }
		        }
		         }
		}catch(Exception e){
			try{
				String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
				if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
					String errorTrace = e.getMessage();
					ZRLogger.log(Level.INFO," Debug ::::: ex.getMessage ",errorTrace);
					if ( (e instanceof SQLException) && (errorTrace == null || (!errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)))){
						SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage, errorMessage);
					}else{
						ZRLogger.log(Level.INFO,"Exception in recording Trasaction STATUS_MARKED_ROLLBACK.");
					}
				}
			}catch(Exception ex){
		        ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user",ex);
			}
			ZRLogger.log(Level.INFO,"Exception in recording deleted reocords.",e);
		}
	}
	/**
	 * Keeps the current helpdesk's cached lists in step after a configuration table or entity is
	 * added or removed; only the in-memory caches change, not the XML files. When isConfigChanges
	 * is true, the table is also added to or removed from the configuration table list.
	 */
	public void resetObjectOfConfigList(boolean isConfigChanges,String tableName,String entityName,boolean isAdd) throws Exception{
		 if(isConfigChanges){
		    if(isAdd){
		     this.getConfigurationTables().add(tableName);
		    }
		    else{
		     this.getConfigurationTables().remove(tableName);
		    }
		   }
		  		  Map configMap=(Map)this.getCustomConfigurationTables().get("configTable");
		   // On add, the entity is first removed from every table's list so that it ends up listed
		   // under one table only; lists it leaves behind stay in the map even when empty.
		   if(isAdd){
		    Iterator itr=configMap.keySet().iterator();
		    
		    while(itr.hasNext()){
		     String tabName=(String)itr.next();
		     List entities= (List)configMap.get(tabName);
		     if(entities!=null && entities.contains(entityName)){
		      entities.remove(entityName);
		     }
		    }
		    List entityNames= (List)configMap.get(tableName);
		    if(entityNames==null){
		     entityNames= new ArrayList();
		    }
		    entityNames.add(entityName);
		    configMap.put(tableName,entityNames);
		   }else{
		    // On removal, a table whose entity list becomes empty is dropped from the map.
		    List entityNames= (List)configMap.get(tableName);
		    if(entityNames!=null){
		     entityNames.remove(entityName);
		     if(entityNames.size()==0){
		      configMap.remove(tableName);
		     }
		    }
		   }
		 }
	/**
	 * Writes one delete row for the record key, only when the module is enabled; the second key
	 * value is set only for composite keys. The module must be present in the integration module
	 * map. Errors are logged and not rethrown.
	 */
	public void recordDeletedRecords(String moduleName,Long pkColumnValue,Long pkColumnValue2)throws Exception{
		if( DataModeler.isModuleEnabled(moduleName) ){
		try{
			ZRMEFrameWorkHandler handler =zrHandler;
			HashMap modules =DataModeler.getIntegModules();
			long moduleid=(long)modules.get(moduleName);
			DataObject dObj=handler.constructDataObject();
			Row row=null;	
			if(aqb.isUniquePKModule(moduleName)){
				row= new Row("PendingUniquePKModuleRecords");
			} else {
				row = new Row("PendingUploadRecords");
			}
			row.set("MODULEID", moduleid);	
			row.set("PKCOLUMNVALUE",pkColumnValue);
			row.set("OPERATIONID",OPERATION_DELETE);
			row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			
			if(pkColumnValue2 !=null){  //uniqueColumns 
				row.set("PKCOLUMNVALUE2",pkColumnValue2);
			}
			dObj.addRow(row);
			handler.addDataObject(dObj);
		}catch(Exception exp){
			ZRLogger.log(Level.INFO,"Exception in recording deleted records ::: " ,exp);
		 }
	   }
	}
	
   /**
    * Queues a delete for each given id while the module is enabled and either an upload is Running
    * or regular sync is on. When the thread has no helpdesk, the helpdesk that owns each id as a
    * WorkOrder is loaded before its row is written. The thread's original helpdesk, possibly null,
    * is loaded again at the end, and a failed insert for one id is logged while the loop goes on.
    */
   public void recordingDeletedEntity(Long[] pkColumnValue, String moduleName )throws Exception {
	   Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
	   boolean isLoadHelpDeskDetails = false;
	   if (currentHelpDeskID == null) {
		   isLoadHelpDeskDetails = true;
	   }
	   for(int i=0;i<pkColumnValue.length;i++){
		   Long woID=pkColumnValue[i];
		   if(isLoadHelpDeskDetails) {
			   zrHandler.loadMDHDetails(MDHSettings.getInstance().getHelpdeskId("WorkOrder", woID));
		   }
		   
	 	  if(DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())){
	  		try {
	  			HashMap modules = DataModeler.getIntegModules();
	  			long moduleid=(long)modules.get(moduleName);
	  		    DataObject deleteIndexDO=DataAccessUtil.getInstance().constructDataObject();
	  		    Row row=null;
	  		    if(aqb.isUniquePKModule(moduleName)){
	  		    	row=new Row("PendingUniquePKModuleRecords");
	  		    }else{
	  		    	row=new Row("PendingUploadRecords");
	  		    }	
	  		    row.set("MODULEID",moduleid);
	  		    row.set("PKCOLUMNVALUE",woID);
	  			row.set("OPERATIONID",OPERATION_DELETE);
	  			row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
	  		    deleteIndexDO.addRow(row);
	  		    zrHandler.addDataObject(deleteIndexDO);
	  		   }catch(Exception ex)	{    			   
	  		    	ZRLogger.log(Level.INFO,"Unable to add delete operation id {0}",ex);
	  		   } 
	 	 }
	   }
	   	zrHandler.loadMDHDetails(currentHelpDeskID);
	 }  
   
   /**
    * Queues an update for the value of columnName in each row of tableName, under the same enabled
    * and sync-state checks as recordingDeletedEntity. Keys already pending in the stored table are
    * skipped, and all new rows are written in one call.
    */
   public void recordModifiedEntity(DataObject modifiedWO, String moduleName, String tableName, String columnName) throws Exception{
          	ZRLogger.log(Level.INFO,"inside updating modified entity in pending upload reocords table for module Name : "+moduleName);
          	if(DataModeler.isModuleEnabled(moduleName) && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())){
          		 HashMap modules = DataModeler.getIntegModules();
          		 long moduleid =(long)modules.get(moduleName);
          		 Row modifiedRow =null;
      			DataObject modifiedObj=DataAccessUtil.getInstance().constructDataObject();
          		 Iterator it=modifiedWO.getRows(tableName);
      		      while(it.hasNext()){
      		    	  modifiedRow=(Row)it.next();
      		    	  long WorkorderId =(long)modifiedRow.get(columnName);
      		    	 Row row = null;
      		    	 if(aqb.isUniquePKModule(moduleName)){
      		    	 	row = new Row("PendingUniquePKModuleRecords");	 	
      		    	 }else {
      		    	 	 row = new Row("PendingUploadRecords");	
      		    	 }
      		    	 row.set("MODULEID",moduleid);
  	   	      		 row.set("PKCOLUMNVALUE",WorkorderId);
  	   	      		 row.set("OPERATIONID",OPERATION_UPDATE);
  	   	      		 row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
  		    	 	  if(!isPKvalueAlreadyExists(moduleid,WorkorderId,moduleName)){
  		    		   	  modifiedObj.addRow(row);
  		    		  }
                 }     
      		    zrHandler.addDataObject(modifiedObj);
          	}      	 
      
   }
   /**
    * Loads, once per helpdesk, the "alias" to "relateTo" pair of each column element in the
    * configuration records XML; addToNotificationRecord follows this chain up to two steps from a
    * changed alias. The cache is never reloaded, so a changed file takes effect only for helpdesks
    * not yet cached.
    */
   HashMap getRelationshipHierarchy() throws Exception {
	   	HashMap configColumnDetails= columnDetails.get(zrHandler.getCurrentHelpdeskID());
		if(configColumnDetails==null){
			configColumnDetails = new HashMap();
			ZRLogger.log(Level.INFO,"getting relationship hierarchy mappings");
		    Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
		    NodeList column=docTable.getElementsByTagName("column");
		    for(int i=0;i<column.getLength();i++){
		    	String alias=column.item(i).getAttributes().getNamedItem("alias").getNodeValue();
		    	String relateTo=column.item(i).getAttributes().getNamedItem("relateTo").getNodeValue();
		    	configColumnDetails.put(alias,relateTo);
		    }
		    columnDetails.put(zrHandler.getCurrentHelpdeskID(), configColumnDetails);
        }
	   return configColumnDetails;
	}
   
   	/**
   	 * Loads, once per helpdesk, the name of each table element from the same XML file. The cached
   	 * list itself is returned, so resetObjectOfConfigList's changes are seen by every later caller
   	 * for that helpdesk.
   	 */
   	List getConfigurationTables()throws Exception{
		List configTableList = configList.get(zrHandler.getCurrentHelpdeskID());
		if(configTableList==null){
			configTableList = new ArrayList();
			ZRLogger.log(Level.INFO,"inside loading configuration table list");
		    Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));
		    NodeList column=docTable.getElementsByTagName("table");
		    for(int i=0;i<column.getLength();i++){
		    	String name=column.item(i).getAttributes().getNamedItem("name").getNodeValue();
		    	configTableList.add(name);
		    }
		    configList.put(zrHandler.getCurrentHelpdeskID(), configTableList);
		}
		return configTableList;
	}
   	/**
   	 * Loads, once per helpdesk, APIBasedModulesRecordTable.xml: configTable elements are grouped
   	 * by name into lists of entityName values, and recordTable names are kept in document order.
   	 * Both are returned by reference under the keys "configTable" and "recordTable".
   	 */
   	private HashMap getCustomConfigurationTables() throws Exception{
		HashMap configCustomTable=customTable.get(zrHandler.getCurrentHelpdeskID());
		if(configCustomTable==null){
			configCustomTable=new HashMap();
			ZRLogger.log(Level.INFO,"inside loading configuration table list");
			Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,
					File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"));
			Map configTableMap=new HashMap();
		    NodeList column=docTable.getElementsByTagName("configTable");
		    for(int i=0;i<column.getLength();i++){
		    	String name=column.item(i).getAttributes().getNamedItem("name").getNodeValue();
		    	String entityName=column.item(i).getAttributes().getNamedItem("entityName").getNodeValue();
		    	List entityNames=(List)configTableMap.get(name);
		    	if(entityNames==null){
		    		entityNames=new ArrayList();
		    	}
		    	entityNames.add(entityName);
		    	configTableMap.put(name, entityNames);
		    }
		    NodeList recordColumn=docTable.getElementsByTagName("recordTable");
		    List recordTableList=new ArrayList();
		    for(int i=0;i<recordColumn.getLength();i++){
		    	String name=recordColumn.item(i).getAttributes().getNamedItem("name").getNodeValue();
		    	recordTableList.add(name);
		    }
		    configCustomTable.put("configTable", configTableMap);
		    configCustomTable.put("recordTable", recordTableList);
		    customTable.put(zrHandler.getCurrentHelpdeskID(), configCustomTable);
		}
		return configCustomTable;
	}
		
	/**
	 * Builds, without running it, the query for the keys of added or updated records of one module
	 * queued before now, using the unique-key table when the module has one. The same cut-off is
	 * returned as "ClearListTime", so rows that arrive during the upload can be told apart from
	 * this batch, as isPKvalueAlreadyExists does.
	 */
	public HashMap getAddedAndModifiedRecords(long moduleid,String moduleName)throws Exception {
		HashMap moduleValues= new HashMap();
	    Long clearListTime=System.currentTimeMillis();
	    String tableName=null;
	    if(aqb.isUniquePKModule(moduleName)){
	    	tableName="PendingUniquePKModuleRecords";
	   } else   {
         tableName="PendingUploadRecords";
	   } 
	   SelectQuery sq = new SelectQueryImpl(new Table(tableName));
	   sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE"));
	   Criteria criteria =new Criteria(Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_ADD, QueryConstants.EQUAL);
	   criteria=criteria.or(new Criteria(Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_UPDATE, QueryConstants.EQUAL));
	   criteria=criteria.and(new Criteria(Column.getColumn(tableName, "MODULEID"), moduleid, QueryConstants.EQUAL));
	   criteria=criteria.and(new Criteria(Column.getColumn(tableName, "OPERATIONTIME"), clearListTime, QueryConstants.LESS_THAN));
	   sq.setCriteria(criteria);
	   moduleValues.put("REGULARSYNCQUERY", sq);
	   moduleValues.put("ClearListTime", clearListTime);
	   return moduleValues;
				
   } 
   /**
    * Replays each pending static value record as a remote update of the module's rows whose column
    * equals the old value and whose related aliases match, then deletes the records it handled.
    * Records of disabled modules stay pending, and records with an empty new value are deleted
    * without any update.
    */
   public void updateModifiedConfigRecords() throws Exception {
	    HashMap modules =TableModeler.getInstance().getZRIntegModulesKeyWithModuleID();
		SelectQuery sq= new SelectQueryImpl(new Table("PendingStaticDataRecords"));
		sq.addSelectColumn(new Column("PendingStaticDataRecords", "*"));
		// The sort on OPERATIONTIME matters when one value is renamed twice, such as A to B then B
		// to C, since the second update only matches after the first has been applied.
		SortColumn sortCln = new SortColumn(Column.getColumn("PendingStaticDataRecords", "OPERATIONTIME"),true);
		sq.addSortColumn(sortCln);
		DataObject daob =  zrHandler.getDataObject(sq);
		Iterator rows=daob.getRows("PendingStaticDataRecords");
		List deletedList= new ArrayList();
		try{
		while(rows.hasNext()) {
			 Row row= (Row) rows.next();
			 long moduleid=(long)row.get("IMPACTMODULEID");
			 String oldValue =(String)row.get("PRE_VALUE");
			 // Boolean values stored as "true" or "false" are matched and written as "Yes" and
			 // "No", so both sides are mapped before building the update.
			 if("false".equalsIgnoreCase(oldValue)) {
				 oldValue ="No";
			 }else if("true".equalsIgnoreCase(oldValue)) {
				 oldValue="Yes";
			 }
			 String newValue =(String)row.get("NEW_VALUE");
			if("false".equalsIgnoreCase(newValue)) {
				 newValue ="No";
			 } else 	if("true".equalsIgnoreCase(newValue)) {
				 newValue="Yes";
			 } 
			 String columnName =(String)row.get("ALIAS_NAME");
			 String moduleName=(String) modules.get(moduleid);
			 if(DataModeler.isModuleEnabled(moduleName)){
				 HashMap columnValues = new HashMap();
				 columnValues.put(columnName,newValue);
				 // For example, alias Status renamed from Open to Closed, with REFERTOALIAS1 Site
				 // and REFERTOVALUE1 HQ, gives the criteria "Status"='Open' and "Site"='HQ' with
				 // the new value Status=Closed.
				 String criteria = quoteIdentifier(columnName)+"="+quoteLiteral(oldValue);
				 if(row.get("REFERTOALIAS1") != null){
					 String lookupColumn  =(String)row.get("REFERTOALIAS1");
					 String lookupValue  =(String)row.get("REFERTOVALUE1");
					 criteria = criteria+" and "+quoteIdentifier(lookupColumn)+"="+quoteLiteral(lookupValue);
				 }
				 if(row.get("REFERTOALIAS2") != null){
					 String lookupColumn2  =(String)row.get("REFERTOALIAS2");
					 String lookupValue2  =(String)row.get("REFERTOVALUE2");
					 criteria = criteria+" and "+quoteIdentifier(lookupColumn2)+"="+quoteLiteral(lookupValue2);
				 } 
				 if(!"".equals(newValue)){
					DataSyncer.updateData(moduleName,columnValues,criteria); 
				 }
				 deletedList.add(row.get("ID"));
				 
			  }
		   }
		}catch(ServerException se){
			// Remote server errors become IntegrationException 6006 and unknown hosts become 6002;
			// anything else is rethrown as a plain Exception with a fixed message. In every case
			// the finally block deletes the records already handled, so they are not replayed.
			IntegrationException integrationException= new IntegrationException(6006);
			ZRLogger.log(Level.INFO,"Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details",se);
			throw integrationException;
		}catch(UnknownHostException uhe){
		    IntegrationException integrationException= new IntegrationException(6002);
			ZRLogger.log(Level.INFO,"No network connection found. An Internet connection is required for this application to work",uhe);
			throw integrationException;
		}catch(Exception e){
			ZRLogger.log(Level.INFO,"Error in updating modified admin records at Zoho Analytics",e);
			throw new  Exception("Error in updating modified admin records at Zoho Analytics");
		}finally{
      	    if(deletedList.size()!=0){
		    deleteConfigRecords(deletedList);
		}
	  }
  }
	/**
	 * Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b"; a null
	 * name becomes "null".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Wraps a value in single quotes and doubles any quote inside, so O'Brien becomes 'O''Brien';
	 * a null value becomes 'null'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

/**
 * Removes the static value records whose ID is in the list, using one IN criteria passed to the
 * handler.
 */
void deleteConfigRecords(List deletedList)throws Exception {
	 Criteria criteria=new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"),deletedList.toArray(),QueryConstants.IN);
	 zrHandler.deleteData(criteria);
	}
	/**
	 * Loads, once per helpdesk, DynamicModuleList.xml. Each UDF_config_table element maps its name
	 * to its column_name, the column whose value addToNotificationRecord uses to identify the
	 * field.
	 */
	Map getPickListDetails()throws Exception {
		Map pickListTable = pickListMap.get(zrHandler.getCurrentHelpdeskID());
		if(pickListTable==null){
			pickListTable= new HashMap();
			ZRLogger.log(Level.INFO,"inside loading picklist table list");
		    Document docTable=IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,
		    		File.separator+"sdp"+File.separator+"DynamicModuleList.xml"));
		    NodeList column=docTable.getElementsByTagName("UDF_config_table");
		    for(int i=0;i<column.getLength();i++){
		    	String name=column.item(i).getAttributes().getNamedItem("name").getNodeValue();
		    	String fieldName=column.item(i).getAttributes().getNamedItem("column_name").getNodeValue();
		    	pickListTable.put(name,fieldName);
		    }
		    pickListMap.put(zrHandler.getCurrentHelpdeskID(), pickListTable);
		}
		return pickListTable;
	}
	
	/**
	 * Returns true only when every table in the DataObject is on the ignore list, comparing
	 * lowercased names; a DataObject with no tables also gives true. A null table name is not
	 * counted, so its presence gives false, and any exception is logged and gives false.
	 */
	public Boolean checkTableToIgnoreZR(DataObject addedObj)
	{
		//This method is to ignore the Recording of the Record involved Data Objects for ZR
		
		int invalidTableCount=0;  //Counts the tables to be skipped from Recording
		
		try
		{
			List<String> tableList=addedObj.getTableNames();
			for(int t=0;t<tableList.size();t++)
			{
				String tableName=tableList.get(t);
				//Checking if the table is to be skipped for Recording
				if(tableName != null && inValidTables.contains(tableName.toLowerCase()))
				{
					invalidTableCount++;
				}
			}
			return (tableList.size()==invalidTableCount);
		}
		catch(Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception while checking ZRIgnoreTables ",e);
		}
		return false;
	}
	/**
	 * Entry point for recording one change. It does nothing while a helpdesk is being created or
	 * deleted, or when the user transaction is not active. Updates go to addToNotificationRecord
	 * and deletes to recordDeletedRecords; any other operation value records nothing.
	 */
	public void recordModifiedZRData(DataObject dObj,Row involvedRow,Long operation) throws Exception{
//		Record Modified Data only if the HelpDesk Creation/Deletion is not in Process
//		Invoking this for recording helpDeskID as null also 
		if(!MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskDeletionInProcess()){
			Long helpDeskID = MDHThreadLocal.getHelpdesk();
		    if(zrHandler.getDBUserTransaction().getStatus()==javax.transaction.Status.STATUS_ACTIVE){
//		    	Record Modified Records only for Active Transactions
			    if(helpDeskID == null && !checkTableToIgnoreZR(dObj)){
		    		// Reached with no helpdesk on the thread and at least one table not ignored.
		    		// The DataObject is only logged, and nothing is recorded for a null helpdesk
		    		// in either case.
		    		ZRLogger.log(Level.INFO, "ZR While Recording for tables MDHTHREADLOCAL IS NULL "+dObj.toString());
			    }else if(helpDeskID != null){
			    	// A negative helpdesk id runs the recording once for each configured helpdesk,
			    	// setting each on the thread with user validation skipped. The finally block
			    	// restores the original id and turns the skip off even when recording throws.
			    	if(helpDeskID < 0){
			    		try{
							MDHThreadLocal.setUserSkipValidation(true);
							Set entrySet = MDHSettings.getInstance().getHelpdeskDetails().keySet();
							Iterator helpDeskDetails =  entrySet.iterator();
							while(helpDeskDetails.hasNext()){
								MDHThreadLocal.setHelpdeskId((Long)helpDeskDetails.next());
			    				// The sync state is read again after each helpdesk switch before
			    				// anything is recorded.
			    				if(("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()))
			    				{
			    					if(ZRMEHandlerConstant.OPERATION_UPDATE == operation){
			    						addToNotificationRecord(dObj);
			    					}else if(ZRMEHandlerConstant.OPERATION_DELETE == operation){
			    						recordDeletedRecords(involvedRow,dObj);
			    					}
			    				}
			    			}
			    		}catch (Exception e){
			    			ZRLogger.log(Level.INFO, "Exception while recording ZR Module Data Change under ESM Directory ", e);
			    			throw e;
			    		}finally{
						MDHThreadLocal.setHelpdeskId(helpDeskID);
						MDHThreadLocal.setUserSkipValidation(false);
							}
			    	  }else{
			    		// For a single helpdesk, recording also requires that no IGNORE_ASSET_DATA
			    		// value is set on the thread.
			    		if( ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) && MDHThreadLocal.getAdditionalInfo("IGNORE_ASSET_DATA") == null){
			    		if(ZRMEHandlerConstant.OPERATION_UPDATE == operation){
			    			addToNotificationRecord(dObj);
			    		  }else if(ZRMEHandlerConstant.OPERATION_DELETE == operation){
		    				recordDeletedRecords(involvedRow,dObj);
		    			}
			    	}
			    		
			    }
			}
		}
	}
}
}
