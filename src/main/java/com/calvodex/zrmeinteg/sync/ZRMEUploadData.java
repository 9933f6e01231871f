/*
 * Exports report data from the local database as CSV files and pushes them to a remote analytics
 * workspace through ReportClient, then records the outcome. uploadDataToAdvancedAnalytics walks
 * the Query elements of an XML file, counts each table's rows, splits them into batches of
 * CSV_PUSH_LIMIT, writes each batch with constructCSVAndGetMaxPk and imports it; apiModulesPush
 * does the same for prebuilt SelectQuery objects, one file per module. The instance flag
 * tableWithoutData and the static failedTables and failedTablesCause maps carry state between the
 * CSV writer, the upload loops and checkAndUpdateUploadStatus, which either stops the upload or
 * marks the sync successful. getInstance must run first, since it sets the static helpers that the
 * other methods use.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

public class ZRMEUploadData
{
    /**
     * Created on the first getInstance call together with the four static helpers below, and
     * returned unchanged afterwards.
     */
    private static ZRMEUploadData zrUploadData = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static IntegCommonUtil commonUtil = null;
    private static ConfigurationInterface configInterface = null;
    private static DataSyncer dataSyncer = null;
    /**
     * Set to false by constructCSVAndGetMaxPk as soon as one row is read, and put back to true
     * after each upload attempt, so a CSV holding only the header row is not sent to ReportClient
     * and is counted as a success instead.
     */
    private boolean tableWithoutData = true;
    private String uploadType = null;
    /**
     * Keyed by table name and holding the server's error code from ServerException;
     * failedTablesCause holds its message under the same key. apiModulesPush replaces both with
     * new maps, and checkAndUpdateUploadStatus reads them to choose how the run ends.
     */
    private static HashMap<String,Integer> failedTables = null;
    private static HashMap<String,String> failedTablesCause = null;
    
    /**
     * Builds the instance and looks up the framework handler, configuration, syncer and utility
     * singletons only while zrUploadData is null; later calls return the same object and leave the
     * helpers as they are.
     */
    public static ZRMEUploadData getInstance() throws Exception {
        if(zrUploadData == null){
            zrUploadData = new ZRMEUploadData();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            configInterface = ConfigurationInterface.getInstance();
            dataSyncer = DataSyncer.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
        }
        return zrUploadData;
    }

    public void uploadDataToAdvancedAnalytics() throws Exception{
	
		// Every file already in the temp folder is deleted first, so CSV files from an earlier run
		// cannot mix with this run's batches; a file that cannot be deleted is only logged and the
		// run goes on. Files.list is not recursive, so only direct entries are touched.
		String tempDir = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
		File tempDirFile = new File(tempDir);
		if(tempDirFile.exists()){
			try (java.util.stream.Stream<java.nio.file.Path> leftovers = Files.list(Paths.get(tempDir))) {
			leftovers
			.forEach(p-> {
			   try {
					Files.delete(p);
				} catch (IOException e) {
					ZRLogger.log(Level.INFO,"Failed to delete file: " + p);
					e.printStackTrace();
				}
			});
			}
		}
		ZRLogger.log(Level.INFO,"All files deleted successfully.");
		
		// Set per query element below: true for TRUNCATEADD. It decides both the paging style in
		// getSelectqueryWithlimit and whether pending records are deleted after an upload.
		boolean isFullSync                  = false;
        String databaseServerName           = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getActiveDatabase();
        // uploadType is only a label: the initial-sync text unless the syncer reports a Regular
        // upload, in which case the scheduled-sync text. checkAndUpdateUploadStatus writes it into
        // the audit log.
        uploadType          = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        if(dataSyncer.getUploadType()!=null){
            if(dataSyncer.getUploadType().equalsIgnoreCase("Regular"))
            	uploadType	= zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
        }
	    zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,
                            ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
	    NodeList impConfigNodes = null;
	    Properties impParams = new Properties();
	    // The common parameter file is optional, but LINES_TO_SEND and CSV_PUSH_LIMIT are parsed
	    // with Integer.parseInt further down, so they must be present as integers or the run
	    // throws.
	    if (new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
	        InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
	        impParams.load(inStream);
	        inStream.close();
	    }
	    Criteria deleteCriteria = null;
        Connection conn = null;
		Statement stmt = null;
        String successTables = null;
	    try
	    {
	        // Each Query element of the SQL queries XML describes one table upload; a parse
	        // failure stops the run before any database work starts.
	        Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH));
	        Element rootEl = doc.getDocumentElement();
	        impConfigNodes = rootEl.getElementsByTagName("Query");
	    }
	    catch(Exception e)
	    {
	        ZRLogger.log(Level.INFO, "Exception occured while parsing the import options XML.",e);
	        throw new RuntimeException("Exception occured while parsing the import options XML.",e);
	    }

	    // configData supplies the account e-mail used to build each table URI and the FromDate
	    // lower bound used in full-sync counts.
	    HashMap configData = configInterface.getConfiguredValues();
        String zUserEmailId              = (String) configData.get("EmailID");
        int linesToSend = Integer.parseInt((String)impParams.get("LINES_TO_SEND"));
        JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String)impParams.get("INTEGRATED_ZA")) : null;
        JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String)impParams.get("INTEGRATED_AP")) : null;
        String sleepTime = (String)impParams.get("SLEEP_TIME_PER_API");
        // SLEEP_TIME_PER_API defaults to 1.0 second when absent; getSleepTimeBetweenAPIs turns it
        // into milliseconds once for the whole run.
        double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1.0;
        long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA, integrated_AP, sleepTimePerAPI, zUserEmailId);
        try{
	        // One connection serves every query element; a fresh Statement is made per element,
	        // and both are closed in the finally block.
	        conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
        	for(int i=0;i<impConfigNodes.getLength();i++)
	        {
				// The previous query's statement is closed before the next one is made.
				DBUtilities.closeQuietly(stmt);
				stmt = conn.createStatement();
	            Node node = impConfigNodes.item(i);
	            Element impConfigEl = (Element) node;
	            Node queryNode = impConfigEl.getFirstChild();
	            // The SQL text is the first child node of the Query element, trimmed; the
	            // element's attributes decide where its output goes.
	            String query = queryNode.getNodeValue().trim();
	            String dbNameFromXML = impConfigEl.getAttribute("workspacename");
	            String tableNameFromXML = impConfigEl.getAttribute("tablename");
	            // The workspace name falls back through two further attributes when workspacename
	            // is empty, and the table name falls back once; the table name then keys the
	            // module metadata, the column list and the clear list.
	            String dbName = (dbNameFromXML !=null && !dbNameFromXML.equalsIgnoreCase(""))?dbNameFromXML:impConfigEl.getAttribute("zohoreports_workspace");
	            if(dbName == null || dbName.isEmpty()){
	                dbName = impConfigEl.getAttribute("dbname");
	            }
	            String tableName = (tableNameFromXML !=null && !tableNameFromXML.equalsIgnoreCase(""))?tableNameFromXML:impConfigEl.getAttribute("zohoreports_tablename");

	            ModuleDetails module = AQBManager.getInstance().getModuleDetails(tableName);
	            TableDetails baseTable = module.tableDetails.get(module.baseTable);
	            Map tableDetails = baseTable.otherDetails;
	            // pkAlias is the module's primary key alias used for counting and matching, while
	            // pkColumnName is the first primary-key column in the base table's schema, used to
	            // order paged queries.
	            String pkAlias = (String) tableDetails.get("pkColumn");
	            int csvPushLimit = Integer.parseInt((String)impParams.get("CSV_PUSH_LIMIT"));
	            String pkColumnName = MetaDataUtil.getTableDefinitionByName(module.baseTable).getPrimaryKey().getColumnList().get(0);
	            String importType = impConfigEl.getAttribute("importtype");
	            long dataCount = 0;
	            // Full sync counts the module's rows through QueryGenerator, limited to rows
	            // created on or after FromDate when the module has a created-time column.
	            if(importType.equals("TRUNCATEADD")){
	            	isFullSync = true;
	            	QueryGenerator queryGenerator = new QueryGenerator(tableName);
					List<AggregateColumn> aggregateColumns = new ArrayList<>();
			        aggregateColumns.add(new AggregateColumn(pkAlias, "COUNT"));
			        queryGenerator.addAggregateFields(aggregateColumns);

			        queryGenerator.addFields(new String[]{pkAlias});
			        SelectQuery countSq = null;
			        if(tableDetails.get("createdTime")!=null){
			        	Compare criteria = new Compare((String) tableDetails.get("createdTime"), configData.get("FromDate"), QueryConstants.GREATER_EQUAL);
                        queryGenerator.addCriteria(criteria);
			        	countSq = queryGenerator.getSelectQuery();
			        }else{
			        	countSq = queryGenerator.getSelectQuery();
			        }
			        dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq,1);
	            }else{
	            	// A regular query after a full one in the same run is no full sync.
	            	isFullSync = false;
	            	// Regular sync counts pending-record rows instead, from the unique-PK table or
	            	// the general one depending on the base table, under the criteria of the
	            	// module's REGULARSYNCQUERY. That criteria is kept in deleteCriteria to remove
	            	// the same records after upload.
	            	SelectQuery countSq = new SelectQueryImpl(new Table( baseTable.isUniquePK ? "PendingUniquePKModuleRecords":"PendingUploadRecords"));
		            countSq.addSelectColumn(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords":"PendingUploadRecords", "RECORDID").count());
		            SelectQuery selectQuery = (SelectQuery) ((Map)dataSyncer.getClearList().get(tableName)).get("REGULARSYNCQUERY");
		    		deleteCriteria = selectQuery.getCriteria();
		    		countSq.setCriteria(deleteCriteria);
		    		dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq,1);
	            }
	            
	            // Rounds the row count up to whole batches: 2500 rows with a limit of 1000 give 2
	            // + 1 = 3 batches, 2000 rows give exactly 2, and 0 rows give 0, so the loop is
	            // skipped.
	            int iterateCount =(int) (Math.floorDiv(dataCount, csvPushLimit) + (dataCount % csvPushLimit == 0 ? 0 : 1));
	            int itr = 1;
	            while(itr<=iterateCount){
	            
		            String matchCols = impConfigEl.getAttribute("matchingcols");
		            String htmlfields = impConfigEl.getAttribute("htmlField");
		            Pattern HTMLTagPattern = Pattern.compile("<.*?>");
		            String skipTop = impConfigEl.getAttribute("skiptop");
		            String selCols = impConfigEl.getAttribute("selectcols");
		            impConfigEl.getAttribute("batchimport");
		            // These values overwrite entries in the shared impParams, so a
		            // matching-columns value set for one query element stays in place for later
		            // elements that leave it empty.
		            if(matchCols != null && !matchCols.equals("")){
		                impParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
		            }
		            if(selCols != null){
		                impParams.put("ZOHO_SELECTED_COLUMNS", selCols);
		            }
		            if(skipTop != null){
		                impParams.put("ZOHO_SKIPTOP", skipTop);
		            }
		            impParams.put("ZOHO_AUTO_IDENTIFY", "false");
		            // Delimiter and quote defaults are stored as Integer objects, and only when
		            // the parameter file has not set them.
		            if(impParams.get("ZOHO_DELIMITER") == null){
		                impParams.put("ZOHO_DELIMITER", 0);
		            }
		            if(impParams.get("ZOHO_QUOTED") == null){
		                impParams.put("ZOHO_QUOTED", 2);
		            }
		            
		            impParams.put("ZOHO_UPLOADTOOL", "true");
		            // The comment character is the NUL character, matching the comment marker the
		            // CSV writer is given.
		            impParams.put("ZOHO_COMMENTCHAR",String.valueOf('\0'));
		            // One file per table per batch: batch 2 of table T is written to T_2.csv in
		            // the temp folder. createFileIfNotPresent only makes the parent folder; the
		            // stream below creates the file.
		            String fileName = tempDir+"/"+ tableName+"_"+itr +".csv";
		            createFileIfNotPresent(fileName);
		            File file = new File(fileName);
		            // This writer is closed inside constructCSVAndGetMaxPk, in its finally block,
		            // so it cannot be written to after that call.
		            Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					// For full sync only the first batch keeps TRUNCATEADD; batches 2 and later
					// append, otherwise each batch would empty the table the previous batch
					// filled.
					if(isFullSync && itr!=1){
						importType = "APPEND";
					}
					String tmpQuery = query;

					// A single batch runs the query as it stands; more than one batch adds
					// ordering and a row limit for this batch number.
					if(iterateCount!=1){
						tmpQuery = getSelectqueryWithlimit(tmpQuery,csvPushLimit,pkColumnName,databaseServerName,isFullSync,module,itr);
					}
					
					// The pk column for maxNo is the matchingcols attribute when the module has no
					// uniqueColumns detail, otherwise pkAlias; its name must equal a result column
					// label for maxNo to rise above 0.
					long maxNo = constructCSVAndGetMaxPk(stmt, tmpQuery, fw, htmlfields, HTMLTagPattern,dataSyncer.getModuleColumns(tableName),((tableDetails.get("uniqueColumns")==null)?matchCols:pkAlias));
					ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();	

		            String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName);
		            
					// params starts as a copy of impParams and keeps only keys listed in
					// WANTED_PARAMS_FOR_API, so local settings outside that set are not sent with
					// the request.
					HashMap params = new HashMap(impParams);
		            Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
		            for (Object key : impParams.keySet()) {
		                if (!wantedParams.contains(key)) {
		                    params.remove(key);
		                }
		            }
		            // With ZROP configured, the import time zone is dropped from the request even
		            // when the wanted set allows it.
		            if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")){
		                params.remove("ZOHO_IMPORT_TIMEZONE");
		            }
		            if(!tableWithoutData){
		                try{
							// linesToSend and sleepTimeBetweenAPIs are passed through to
							// importDataInBatches, which uses them to split and pace the upload.
							reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params,linesToSend, sleepTimeBetweenAPIs);
							// The table is listed as succeeded only after its last batch uploads.
							if(iterateCount == itr){
								successTables = successTables!=null?successTables+","+tableName:tableName;
							}
							if(!isFullSync){
								// After a regular-sync batch, pending records under the same
								// criteria whose PKCOLUMNVALUE is at most this batch's maxNo are
								// deleted; a maxNo of 42 removes records 42 and below.
								Criteria cri = deleteCriteria.and(new Criteria(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords":"PendingUploadRecords", "PKCOLUMNVALUE"), Long.valueOf(maxNo), QueryConstants.LESS_EQUAL));
								ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().deleteData(cri);
							} 
		                }catch(ServerException se){
		                        // A server error records the code and message, resets the flag and
		                        // leaves this table's batch loop; the remaining query elements
		                        // still run, and this table is not added to successTables.
		                        failedTables.put(tableName, se.getErrorCode());
		                        failedTablesCause.put(tableName, se.getMessage());
		                        tableWithoutData = true;
		                        break;
		                }
		            }else{
		            	// A batch file with no rows is not uploaded but still counts, so a table
		            	// whose last batch is empty is listed as succeeded.
		            	if(iterateCount == itr){
		            		successTables = successTables!=null?successTables+","+tableName:tableName;
		            	}
		            } 
		            // Reset here so the next batch or table starts out empty until rows are read.
		            tableWithoutData = true;
					itr += 1;
		          
	            }
			
				// A table with no rows to send never enters the loop and is recorded as succeeded
				// with nothing uploaded.
				if(iterateCount == 0){
					successTables = successTables!=null?successTables+","+tableName:tableName;
					tableWithoutData = true;
				}
	        }
		}catch(Exception ex){
			// Any other exception ends the whole run after logging; the status check below then
			// does not run, while the finally block still closes the statement and connection.
			ZRLogger.log(Level.INFO,"Exception occured while advanced analytics data upload",ex);
			throw ex;
		}finally{
			DBUtilities.closeQuietly(stmt);
		    DBUtilities.closeQuietly(conn);
		}
        // Reached only when every query element was handled; failures recorded in failedTables are
        // acted on inside checkAndUpdateUploadStatus.
        logImportSucceededTables(successTables);
        checkAndUpdateUploadStatus();
	}

    /**
     * Chooses how the run ends from failedTables: any entry stops the upload with a message picked
     * by error code; otherwise the sync is marked successful and the schedules and plan details
     * are refreshed.
     */
    private void checkAndUpdateUploadStatus() throws Exception {
        HashMap clearList       = dataSyncer.getClearList();
        // A null clear list marks the initial data upload; otherwise the run was a regular sync,
        // and its processed records are cleared on success.
        boolean isInitialDataUpload = clearList != null ? Boolean.FALSE : Boolean.TRUE;
        if(failedTables!=null && failedTables.size() >0){
            logFailedTablesWithReason();
            String keymessage = null;
            String errorMessage = null;
            String errorCode = null;
            String errorCase = null;
            String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild()?"sdp.common.assetexplorer":"sdp.common.servicedesk");
            // stopUploadActivities is called once per failed table, each time with that table's
            // code and message.
            for(Map.Entry<String,Integer> entry:failedTables.entrySet()){
                errorCode = String.valueOf(entry.getValue());
                errorCase     = failedTablesCause.get(entry.getKey());
                // For code 100001 the thread first sleeps ReAttempt_Minutes minutes before
                // stopping, so 5 gives 5*60*1000 = 300000 ms; the message names a network failure.
                if("100001".equalsIgnoreCase(errorCode)){
                    int time = Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
                    Thread.sleep(time*60*1000);
                    keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name,productName});
                    errorMessage = "The data has not been completely synced in Zoho Analytics as network connection might has failed.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                }else if("6001".equalsIgnoreCase(errorCode)){
                    keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                    errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                }else{
                    keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                    errorMessage = "Data Synchronization is failed, data have not been completely synced in Zoho Analytics due to an unknown error.";
                    dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                }
            }
        }else{
            dataSyncer.updateLastSuccSynctime(commonUtil.getCurrentTime());
			// The upload schedule for the current helpdesk is set up again only if it is not
			// already enabled.
			if(!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID())){
				dataSyncer.reInitiateSyncSchedule();
			}
			
            if(!isInitialDataUpload){
                dataSyncer.clearProcessedRecords(clearList);
            }else{
                //** Initial Sync Status Updation ***//
                dataSyncer.updateInitialSyncStatus("true");
                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
                String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
                if(configInterface.isZROP()){
                    title = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
                    description = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
                }
                IntegCommonUtil.getInstance().sendZRMailNotification(title, description);
            }
            // The sync status, running status and audit entry are written only on the success
            // path.
            dataSyncer.updateSyncStatus("Success");
			dataSyncer.setZRToolRunningStatus("Success");
            zrHandler.populateAuditLog("ZAnalytics","ZAnalytics_Integ", uploadType+" data sync is Completed", 2, 4);
            // Fetching plan details is best effort: server, host and other errors are logged and
            // do not undo the success state already written.
            try {
				ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
			} catch (ServerException se) {
				ZRLogger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials", se);
			}catch(UnknownHostException uhe){
				ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.", uhe);
			}catch (Exception e) {
				ZRLogger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection", e);
			}
            // The retention schedule is created only when the cleanup schedule for this helpdesk
            // is not enabled.
            if(!zrHandler.isScheduleEnabled("ZRCleanUpSchedule_"+zrHandler.getCurrentHelpdeskID())){
				configInterface.scheduleTheRetentionPolicy(null);
			}
        }
        
    }

	// Writes the query result as CSV and returns the highest value found in the pk column.
	private long constructCSVAndGetMaxPk(Statement stmt, String query, Writer fw,String htmlField, Pattern htmlPattern, List<String> columns, String pkColumn) throws Exception
    {
        // htmlField lists column labels separated by two single quotes, a comma and two single
        // quotes; values in those columns get their HTML stripped below.
        List htmlFields = null;
        if(htmlField != null){
            htmlFields = Arrays.asList(htmlField.split("\'\',\'\'"));
        }
        long maxNo = 0;
        ResultSet rs = null;
        // Comma delimiter, double-quote encapsulator and a NUL comment character.
        CSVPrinter writer=new CSVPrinter(fw);
        CSVStrategy strategy=new CSVStrategy(',','"',(char)0);
        writer.setStrategy(strategy);
        String emptyForNull = "";
        boolean convertNewLineToSpace = true;
        try{
        	rs = stmt.executeQuery(query);
        	ZRLogger.log(Level.INFO,"\n"+new Timestamp(System.currentTimeMillis()).toString()+" :: "+"Query Executed... Generating CSV File...\n");
        	ZRLogger.log(Level.INFO, "Generating CSV File...");
        	
        	ResultSetMetaData metaData=rs.getMetaData();
            int colCount = metaData.getColumnCount();
		    // colTypes is indexed from 1 like JDBC columns, so slot 0 stays unused.
		    Integer[] colTypes = new Integer[colCount+1];
            for (int c = 1; c <=colCount; c++)
            {
                String colName = metaData.getColumnLabel(c);
                colTypes[c]  =  metaData.getColumnType(c);
                // The header uses the given names, not the result labels, so columns must hold at
                // least as many entries as the query returns, in the same order; fewer entries
                // make get throw.
                colName = columns.get(c-1);
                writer.print(colName);
            }
            writer.println();

		    // Timestamps and dates are written as day/month/year with 24-hour time; a null gives
		    // an empty field.
		    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		    while (rs.next())
		    {
				// Any row read marks the file as having data, which lets the caller upload it.
				tableWithoutData = false;
		        for(int i = 1; i <= colCount; ++i)
		        {
		            int type = colTypes[i];
		            // The column type decides the conversion; types other than VARCHAR, TIMESTAMP,
		            // DATE and CLOB fall to the generic branch, which is also the only place maxNo
		            // is tracked.
		            if (type == Types.VARCHAR)
		            {
		                String s = rs.getString(i);
		                if(s == null)
		                {
		                    s = emptyForNull;
		                }
		                if(convertNewLineToSpace){
		                    // Carriage returns and line feeds become spaces, so each record stays
		                    // on one CSV line.
		                    s = s.replaceAll("\r", " ").replaceAll("\n", " ");
		                }
		                writer.print(s);
		            }
		            else if (type == Types.TIMESTAMP) {
		                Timestamp t = rs.getTimestamp(i);
		                String formattedDate = t==null ? "" : df.format(t);
		                writer.print(formattedDate);
		            }
		            else if (type == Types.DATE) {
		                Date t = rs.getDate(i);
		                String formattedDate = t==null ? "" : df.format(t);
		                writer.print(formattedDate);
		            }
                    else if (type == Types.CLOB) {
						Clob clob = rs.getClob(i);
                        if(clob == null) {
                            writer.print(emptyForNull);
                        }else{
                            BufferedReader br = null;
                            try
                            {
                                Reader read =  clob.getCharacterStream();
                                br = new BufferedReader(read);
                                String line = null;
                                StringBuilder sb = new StringBuilder();
                                // readLine drops line terminators and the lines are joined with a
                                // space, as for VARCHAR, so "ab\ncd" is written as "ab cd".
                                String separator = "";
                                while ((line = br.readLine()) != null)
                                {
                                    if(convertNewLineToSpace)
                                    {
                                        line = line.replaceAll("\r", " ").replaceAll("\n", " ");
                                    }
                                    sb.append(separator).append(line);
                                    separator = convertNewLineToSpace ? " " : "\n";
                                }
                                writer.print(sb.toString());
                            }
                            finally
                            {
                                if (br != null) {
                                    br.close();
                                }
                            }
                        }
                    }else{
		            	Object value = rs.getObject(i);
						// For the pk column the value is cast to Long and kept if larger: values
						// 17, 42 and 30 leave maxNo at 42; with no rows the method returns 0.
						if(pkColumn.equals(metaData.getColumnLabel(i)) && maxNo < (Long)value){
							maxNo = (Long)value;
						}
		                String valueAsStr = value == null ? emptyForNull : value.toString() ;
		                if(convertNewLineToSpace){
		                    valueAsStr = valueAsStr.replaceAll("\r", " ").replaceAll("\n", " ");
		                }
		                if(htmlFields != null && htmlFields.contains(metaData.getColumnLabel(i))){
		                    // Order matters: line breaks were already turned into spaces, so the
		                    // newlines added for br tags are the only ones left. Then all tags are
		                    // removed and entities decoded, so "a<br/>b &amp; <i>c</i>" becomes
		                    // "a", a newline, then "b & c".
		                    valueAsStr = valueAsStr.replaceAll("<br.*?>", "\n");
		                    valueAsStr= StringEscapeUtils.unescapeHtml(htmlPattern.matcher(valueAsStr).replaceAll("").trim());
		                }
		                writer.print(valueAsStr);
		            }
		        }
		        writer.println();
		    }
        }
        catch (Exception e)
        {
            // Any error while reading is logged and rethrown, so the file is not uploaded as if
            // it were complete.
            ZRLogger.log(Level.INFO, "Exception in fetching data from db server\n");
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
                // The writer passed in is closed here whether or not the query succeeded; errors
                // while closing are ignored.
                fw.close();
            }catch(Exception e){}
        }
        return maxNo;
    }

    /**
     * Appends ordering by the base table's primary key and a row limit. Only postgres and mssql
     * are handled; any other server name leaves the query unchanged.
     */
    public String getSelectqueryWithlimit(String query, long csvPushLimit, String pkColumnName, String databaseServerName, boolean isFullSync,ModuleDetails module,int count){
		if(isFullSync){
			
			if(databaseServerName.equals("postgres")){
				// Full sync pages by offset: with a limit of 1000, batch 3 gets LIMIT 1000 OFFSET
				// 2000 on postgres, or OFFSET 2000 ROWS FETCH NEXT 1000 ROWS ONLY on mssql.
				query += " order by "+ module.baseTable +"." + pkColumnName + " LIMIT "+ csvPushLimit+" OFFSET "+(count-1)*csvPushLimit;
			}else if(databaseServerName.equals("mssql")){
				query += " order by "+ module.baseTable +"." + pkColumnName + " OFFSET "+csvPushLimit*(count-1)+" ROWS FETCH NEXT "+csvPushLimit+" ROWS ONLY";
			}

		}else{

			// Regular sync takes the first csvPushLimit rows for every batch, with no offset; the
			// caller deletes each uploaded batch's pending records before the next batch runs.
			if(databaseServerName.equals("postgres")){
				query += " order by "+ module.baseTable +"." + pkColumnName + " LIMIT "+ csvPushLimit;
			}else if(databaseServerName.equals("mssql")){
				query += " order by "+ module.baseTable +"." + pkColumnName ;
				// On mssql the limit goes in as TOP after the first SELECT, matched
				// case-insensitively: "select a from t" becomes "SELECT TOP 1000 a from t" plus
				// the order by.
				query = query.replaceFirst("(?i)SELECT", "SELECT TOP "+csvPushLimit);
			}
		}
		return query;
	}

	/**
	 * Returns milliseconds to wait between API calls: the per-call seconds times the number of
	 * entries listed for this user, checked in the first JSON map and then the second, so 1.5 s
	 * and 4 entries give 6000 ms. An unlisted user or any parse error gives the plain per-call
	 * time, 1.5 s giving 1500 ms.
	 */
	private static long getSleepTimeBetweenAPIs(JSONObject integrated_ZA, JSONObject integrated_AP, double sleepTime, String userName) {
	    try {
	        if (integrated_ZA != null) {
	            if (integrated_ZA.has(userName)) {
	                JSONArray user = new JSONArray(integrated_ZA.get(userName).toString());
	                return (long)((user.length() * sleepTime) * 1000d);
	            }
	        }
	        if (integrated_AP != null) {
	            if (integrated_AP.has(userName)) {
	                JSONArray user = new JSONArray(integrated_AP.get(userName).toString());
	                return (long)((user.length() * sleepTime) * 1000d);
	            }
	        }
	    }catch(Exception e){
	        ZRLogger.log(Level.INFO,"Exception in setting sleep time.Error is :: {0}", e.getMessage());
	    }
	    return (long)(sleepTime * 1000d);
	}

	/**
	 * Only the parent folder is created; the file itself comes into being when the caller opens a
	 * FileOutputStream on it.
	 */
	private static void createFileIfNotPresent(String fileName) throws Exception{
	    File f = new File (fileName);
	    if(!f.getParentFile().exists()){
	        f.getParentFile().mkdirs();
	    }
	}

    /**
     * successTables is a comma-joined list of table names, or null when no table succeeded.
     */
    private void logImportSucceededTables(String successTables){
        ZRLogger.log(Level.INFO, "\n***********************DATA UPLOAD SUCCEEDED TABLES*************************");
        ZRLogger.log(Level.INFO, successTables);
        ZRLogger.log(Level.INFO, "\n****************************************************************************");
    }

    /**
     * Reads failedTables directly, so it must only run once that map exists; each entry is logged
     * with its code and the message from failedTablesCause.
     */
    private static void logFailedTablesWithReason() throws Exception{
        ZRLogger.log(Level.INFO, "\n***********************DATA UPLOAD FAILED TABLES*************************");
        for(Map.Entry<String,Integer> entry:failedTables.entrySet()){
            ZRLogger.log(Level.INFO, new StringBuilder("\n\nTable Name : ").append(String.valueOf(entry.getKey())).append("\nErrorCode : ").append(String.valueOf(entry.getValue())).append("\nReason : ").append(failedTablesCause.get(entry.getKey())).toString());
        }
        ZRLogger.log(Level.INFO, "\n*************************************************************************");
    }

	/**
	 * Uploads each named module's whole result as one CSV file, with no batching, using the
	 * caller's import type for every module. Failures are recorded and the loop moves on, and no
	 * sync status is updated here.
	 */
	public void apiModulesPush(ArrayList<String> apiModules,String importType,HashMap apiModulesQuery,HashMap pkColumns) throws Exception{
        // Fresh failure maps for this run; entries left from any earlier run are dropped.
        failedTables = new HashMap<>();
        failedTablesCause = new HashMap<>();
        uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        if(dataSyncer.getUploadType()!=null){
            if(dataSyncer.getUploadType().equalsIgnoreCase("Regular"))
                uploadType	= zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
        }
		String tempDir = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
	    Properties impParams = new Properties();
	    if (new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
	        InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
	        impParams.load(inStream);
	        inStream.close();
	    }
        Connection conn = null;
		Statement stmt = null;
        String successTables = null;
		HashMap configData = configInterface.getConfiguredValues();
        String zUserEmailId              = (String) configData.get("EmailID");
		int linesToSend = Integer.parseInt((String)impParams.get("LINES_TO_SEND"));
		JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String)impParams.get("INTEGRATED_ZA")) : null;
		JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String)impParams.get("INTEGRATED_AP")) : null;
		String sleepTime = (String)impParams.get("SLEEP_TIME_PER_API");
		double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1.0;
		long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA, integrated_AP, sleepTimePerAPI, zUserEmailId);
		try{
			conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
			for(int i =0;i<apiModules.size();i++){
				DBUtilities.closeQuietly(stmt);
				stmt = conn.createStatement();
	            String tableName = apiModules.get(i);
                // The workspace comes from configuration, and pkColumns gives the matching columns
                // per module, which also serve as the pk column label for constructCSVAndGetMaxPk.
                String dbName = (String) configData.get("ZRDatabaseName");
				String matchCols = (String)pkColumns.get(tableName);
                // skipTop and selCols are empty strings, so the null checks below pass and empty
                // values are put into impParams.
                String skipTop = "";
                String selCols = "";
				if(matchCols != null && !matchCols.equals("")){
		                impParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
		            }
		            if(selCols != null){
		                impParams.put("ZOHO_SELECTED_COLUMNS", selCols);
		            }
		            if(skipTop != null){
		                impParams.put("ZOHO_SKIPTOP", skipTop);
		            }
		            impParams.put("ZOHO_AUTO_IDENTIFY", "false");
		            if(impParams.get("ZOHO_DELIMITER") == null){
		                impParams.put("ZOHO_DELIMITER", 0);
		            }
		            if(impParams.get("ZOHO_QUOTED") == null){
		                impParams.put("ZOHO_QUOTED", 2);
		            }
		            impParams.put("ZOHO_UPLOADTOOL", "true");
		            // Files are named by list position, so the third module writes
		            // custom_queryOutput_2.csv.
		            String fileName = tempDir+"/custom_queryOutput_"+ i+".csv";
		            createFileIfNotPresent(fileName);
		            File file = new File(fileName);
		            Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					ZRLogger.log(Level.INFO,"-------------------------**********API INTERNAL CALL START**********-----------------------");
					SelectQuery query = (SelectQuery)apiModulesQuery.get(tableName);
					List<String> columns = new ArrayList<>();
					// The CSV header is built from the select column aliases in the query's column
					// order, and the SQL text comes from RelationalAPI for the same query, so the
					// two line up.
					for (Column col : query.getSelectColumns()) {
					    columns.add(col.getColumnAlias());
					}
					ZRLogger.log(Level.INFO,"-------------------------**********API INTERNAL CALL END**********-----------------------");
					
					// The returned max pk is not used here, since no pending records are deleted
					// in this path.
					constructCSVAndGetMaxPk(stmt, RelationalAPI.getInstance().getSelectSQL(query), fw, null, null,columns,matchCols);
                    ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		            String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName);
		            
		            HashMap params = new HashMap(impParams);
		            Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
		            for (Object key : impParams.keySet()) {
		                if (!wantedParams.contains(key)) {
		                    params.remove(key);
		                }
		            }
		            if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")){
		                params.remove("ZOHO_IMPORT_TIMEZONE");
		            }
		            if(!tableWithoutData){
		                try{
							reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params,linesToSend, sleepTimeBetweenAPIs);
							successTables = successTables!=null?successTables+","+tableName:tableName;
		                }catch(ServerException se){
		                        // A server error is recorded but does not stop the loop; later
		                        // modules are still uploaded.
		                        failedTables.put(tableName, se.getErrorCode());
		                        failedTablesCause.put(tableName, se.getMessage());
		                }
		            }else{
		            	successTables = successTables!=null?successTables+","+tableName:tableName;
		            }
		            // Reset after each module so the next one starts out empty until rows are
		            // read.
		            tableWithoutData = true;	
			}		
	           
    	}catch(Exception ex){
			ZRLogger.log(Level.INFO,"Exception occured while advanced analytics data upload",ex);
			throw ex;
		}finally{
			DBUtilities.closeQuietly(stmt);
        	DBUtilities.closeQuietly(conn);
		}
        logImportSucceededTables(successTables);
	}
}
