/*
 * Synchronizes helpdesk data into a Zoho Analytics reporting database. It schedules uploads
 * through the task engine and chooses between a full truncate-and-add sync and a regular
 * incremental sync. It rewrites the per-module SQL queries in an XML file, pushes deletions to the
 * report server, and then hands the upload itself to ZRMEUploadData. Runtime state is kept per
 * helpdesk in maps keyed by zrHandler.getCurrentHelpdeskID(), so every call depends on the current
 * helpdesk context. Progress values such as the last push time, the sync status and the last
 * successful sync live in the ZRDynamicValuesInfo table, and getInstance must run first because it
 * sets the static collaborators every other method uses.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.client.form.ZRInstantSyncForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Initial Upload + Schedule Upload = DataSyncer OR performance upload tool.
 * 2 sync each day by default. It initiates after the configuration.
 * Handles the modification of all modules on each initiation.
 * Populates all updated records since last initiated sync time.
 * Uploading pending records cached while event time.
 * It handles both zreports and ZROP reports.
 */
public class DataSyncer {

    /**
     * Singleton holder, created lazily by getInstance under the class lock; the other static
     * fields are filled at the same moment.
     */
    private static DataSyncer dataSyncer = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    /**
     * Per-helpdesk tool status. It is set directly to "Running", "Success" or "Failed", and
     * getUploadStatus may replace a value with "Scheduled" or "Not Scheduled".
     */
    private HashMap<Long, String> zrToolStatus = new HashMap<>();
    private static ReportClientWrapper reportClientWrapper = null;
    /**
     * Per-helpdesk map of module name to the DataRecorder result whose records are to be cleared
     * after an upload. invokeSync stores null here, and modifiedDataPopulation stores the recorded
     * lists before it uploads.
     */
    private HashMap<Long, HashMap> clearList = new HashMap<>(); //HelpdeskID, Clearlist
    /**
     * Per-helpdesk map of module name to column list. addModuleColumns fills it, and it is dropped
     * by clearModuleColumns after each upload in invokeSync and modifiedDataPopulation.
     */
    private HashMap<Long, HashMap> moduleColumns = new HashMap<>();
    private static String serverDir = null;
    /**
     * Unlike most state here, this value is a single instance field shared by all helpdesks rather
     * than keyed by helpdesk ID.
     */
    private int logCheckerMinutes = 0;
    private static AQBManager aqb = null;
    private static ConfigurationInterface configInterface = null;
    private static ZRConfigurator zrConfigurator = null;
    private APIBasedModuleManager apiBasedModuleManager = null;
    private static IntegCommonUtil commonUtil = null;
    /**
     * Per-helpdesk form that holds the log checker count, the re-attempt flag, the upload type and
     * the instant-sync count and day. The map is created in getInstance, so getInstantSyncForm
     * fails if getInstance has not run.
     */
    private static HashMap<Long, ZRInstantSyncForm> zrInstantSyncDetails;
    /**
     * Cache key under which the ZRDynamicValuesInfo data object is stored and looked up by
     * getZRDynamicValuesDO.
     */
    private static final String ZRDYNAMICVALUESINFO = "ZRDYNAMICVALUESINFO";
    /**
     * Per-helpdesk flag that lets isRegualarSyncEnabled send the 96-hour failure notification only
     * once. It is reset to false when a successful sync falls back inside the window.
     */
    private static Map<Long, Boolean> isNotificationSent = new HashMap<>();

    /**
     * getInstance creates the instance first and only then assigns the static collaborators, so
     * this constructor can rely only on APIBasedModuleManager.
     */
    DataSyncer() throws Exception {
        apiBasedModuleManager = APIBasedModuleManager.getInstance();
    }

    /**
     * Because the method is synchronized, the check-and-create runs once, and the statics are
     * assigned only on the first call. Later calls just return the existing instance.
     */
    public static synchronized DataSyncer getInstance() throws Exception {
        if (dataSyncer == null) {
            dataSyncer = new DataSyncer();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            serverDir = zrHandler.getRootDir();
            commonUtil = IntegCommonUtil.getInstance();
            aqb = AQBManager.getInstance();
            configInterface = ConfigurationInterface.getInstance();
            reportClientWrapper = ReportClientWrapper.getInstance();
            zrConfigurator = ZRConfigurator.getInstance();
            zrInstantSyncDetails = new HashMap<>();
        }
        return dataSyncer;
    }

    /**
     * Initial data population from migrated time to current time
     *
     * @param fromDate Local date time as long
     * @throws Exception
     */
    void doInitialSync(long fromDate) throws Exception {
        // The sync is not run inline; it is queued as an asynchronous task that carries the start
        // date in its options.
        scheduleZRDataPopulation(fromDate);
    }

    /**
     * Scheduled Default Sync populates all records from previous schedule.
     *
     * @throws Exception
     */
    void scheduleRegularSync() throws Exception {
        // Passing 0 leaves From_Date out of the task options, so the queued run decides on its own
        // whether to do a full or a regular sync.
        scheduleZRDataPopulation(0);
        // Counts this run against today's instant-sync quota. The day of month is passed so that
        // getZRInstantSyncCount can reset the count when the day changes.
        incrementSyncCount(new GregorianCalendar(commonUtil.getZRTimeStamp()).get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Default Week daybased Schedule Setup for performance upload tool.
     *
     * @param startDateStr Date String
     * @param time_period  Long
     * @param timeUnit     Repeat Time format
     * @throws Exception
     */
    void saveScheduleUpload(String startDateStr, Long time_period, String timeUnit) throws Exception {
        // The same task template name is used by every schedule method here, so the new start
        // time, period and unit replace whatever schedule that task had.
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /**
     * Initiating schedule has to be stoped
     *
     * @throws Exception
     */
    void stopScheduleUpload() throws Exception {
        zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
    }

    /**
     * return instant sync form
     * @return instant sync form
     */
    ZRInstantSyncForm getInstantSyncForm() {
        // Creates the form on the first access for a helpdesk and stores it, so later getters and
        // setters for that helpdesk share one object.
        ZRInstantSyncForm currentInstantSyncForm = zrInstantSyncDetails.get(zrHandler.getCurrentHelpdeskID());
        if (currentInstantSyncForm == null) {
            currentInstantSyncForm = new ZRInstantSyncForm();
            zrInstantSyncDetails.put(zrHandler.getCurrentHelpdeskID(), currentInstantSyncForm);
            return currentInstantSyncForm;
        }
        return currentInstantSyncForm;
    }

    /**
     * It returns LogChecker Count. It says no of retries has to be performed on each initiation.
     *
     * @return Log Checker Count
     */
    int getLogCheckerCount() {
        return getInstantSyncForm().getZrLogCheckerCount();
    }

    /**
     * Set LogChecker count. Counts the number of retry has to be performed. Based on count log checker executes regular sync process.
     *
     * @param count Integer
     */
    void setLogCheckerCount(int count) {
        getInstantSyncForm().setZrLogCheckerCount(count);
    }

    /**
     * Resumes the upload schedule without changing its start time or interval.
     *
     * @throws Exception
     */
    void reInitiateSyncSchedule() throws Exception {
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", null, null, null);

    }

    /**
     * Enables the default upload schedule: every hour for ZROP, otherwise every 12 hours.
     *
     * @throws Exception
     */
    void enableDefaultZRScheduleDataUpload() throws Exception {
        // The period is in hours: 1 for ZROP and 12 otherwise. The matching "E:1" or "E:12" value
        // is stored under EveryDay, which getUploadStatus reads to report "Scheduled".
        Long time_period = 12l;
        if (configInterface.isZROP()) {
            time_period = 1L;
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:1");
        } else {
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:12");
        }
        // The start string is the current ZR timestamp in "yyyy-MM-dd HH:mm:ss", so the first
        // scheduled run is due immediately.
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf.format(cal.getTime());
        String timeUnit = "Hours";
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /**
     * Starts initiating sync which is manual/schedully/instantly.
     *
     * @param options HashMap
     * @throws Exception
     */
    void startUploadData(HashMap options) throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        long fromDate = 0l;
        boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        long initiatePush = System.currentTimeMillis();

        // When the integration is not yet active, the reporting database is built first. The
        // method refuses with error 6010 if the database already exists, then removes the old
        // configuration, copies templates and processes relationships. An asset build copies only
        // the allowed modules instead of the whole database.
        if (!zrConfigurator.getZRIntegrationStatus()) {
            HashMap zrConfigData = configInterface.getConfiguredValues();
            if (zrConfigurator.isDatabaseExists()) {
                throw new IntegrationException(6010);
            }
            zrConfigurator.removeConfiguration((String) zrConfigData.get("ZRDatabaseName"), zrConfigData, zrHandler.getCurrentHelpdeskID(), false);
            zrConfigurator.copyTemplateZreports();
            AQBManager.getInstance().processRelationshipConfig();
            setZRToolRunningStatus("Running");
            String dbID = null;
            if (isAssetBuild) {
                dbID = tableModeler.createBlankDatabaseAndCopyOnlyAllowedModules(zrConfigData);
            } else {
                dbID = tableModeler.copyDatabase(zrConfigData);
            }
            // The default schedule, time zone and modules XML time are set only when a database ID
            // came back; with null the flow still goes on to the sync below.
            if (dbID != null) {
                zrConfigurator.updateCopyDBIDInConfiguration(dbID);
                enableDefaultZRScheduleDataUpload();
                configInterface.updateTimeZoneCodeInUploadTool();
                tableModeler.resetZRModulesXMLLastModifiedTime(0l);
            }
        }

        // Set again here because the setup block above runs only when the integration was
        // inactive.
        setZRToolRunningStatus("Running");
        zrHandler.resetCurrentHelpdeskMetainfo();
        // The previous run's upload status file is deleted so that it is not read as the result of
        // this run. A failed delete aborts the whole upload with an exception.
        File logFile = new File(zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH));
        if (logFile.exists()) {
            if (!logFile.delete()) {
                throw new Exception("Unable to delete the uploadstatus.xml ...");
            }
        }
        // handlingUpdate applies pending new-module and migration XML files. A non-empty result
        // forces the full-sync branch below.
        List modifiedList = handlingUpdate();
        if (!isInitialModelingDone()) {
            zrHandler.populateModuleAdditionalFields("AllModules");
        }
        if (zrConfigurator.getZRIntegrationStatus()) {
            updateDatabaseNameInQueryFile(configInterface.getZRDatabaseName());
        }

        boolean isFullSync = false;
        // A full sync is chosen when the caller supplied From_Date, when initial modeling is not
        // yet done, or when new or migrated modules were found. For example, a scheduled run with
        // no From_Date, InitialSync not "false" and no new files takes the regular branch.
        if ((options != null && options.get("From_Date") != null) || (!isInitialModelingDone() || (modifiedList != null && modifiedList.size() != 0))) {  //If size is 0, regular process invoked else in the below else its added normally
            isFullSync = true;
            setUploadType("Initial");  //For Get Reports Sync option
            if ((options != null) && (options.get("From_Date") != null)) {
                fromDate = (Long) options.get("From_Date");
            }
            // lastInitiatePush is set to the chosen from date here, or to 0 when none was given,
            // before the full sync runs. invokeSync later reads it as the start of the API-module
            // window.
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(fromDate));
            if (!isInitialModelingDone() || ((modifiedList != null && modifiedList.size() != 0))) {

                tableModeler.resetZRModulesXMLLastModifiedTime(0l);
                String retentionPolicyMonth = zrConfigurator.getConfiguredRetentionPolicyMonth();
                // Without a caller date, the start is derived from the retention policy. For
                // example, a policy of "6" gives now minus 6 months minus 7 days. Without a
                // policy, the configured FromDate is parsed as epoch milliseconds, and a
                // non-numeric value throws NumberFormatException.
                if (fromDate == 0 && retentionPolicyMonth != null) {
                    int retentionpolicyMonth = Integer.parseInt(retentionPolicyMonth);
                    GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                    cal.add(Calendar.MONTH, -retentionpolicyMonth);
                    cal.add(Calendar.DAY_OF_MONTH, -7);
                    fromDate = cal.getTimeInMillis();
                } else if (fromDate == 0) {
                    fromDate = Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"));
                }
                // Marks initial modeling as done, so the next run takes the regular branch unless
                // new or migrated modules appear.
                zrConfigurator.updateInitialModeling("true");
            }

            //Update AplusQS props file once ZRIntegstatus is true
            zrConfigurator.updateAplusQSProps();

            tableModeler.startModeling(isFullSync);

            // API modules are pushed with TRUNCATEADD, which matches the full rewrite of the
            // module queries done inside invokeSync.
            invokeSync(fromDate, isFullSync, initiatePush, "TRUNCATEADD");
        } else {
            setUploadType("Regular"); //For Get Reports Sync option
            tableModeler.startModeling(isFullSync);
            // Recording-based regular sync uploads only the records captured by DataRecorder;
            // otherwise a time window since the last task execution is used.
            if (ZRConfigurator.getInstance().isRecordingBasedRegularSync()) { //No I18N
                //Whole Recording based upload
                modifiedDataPopulation(initiatePush);
            } else {
                // The task name includes the helpdesk ID, so each helpdesk measures its own window
                // from its own last run.
                long lastStartedTime = zrHandler.getLastExecutionTimeOfTask("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID());

                //Time based regular sync from the last execution of the upload task
                invokeSync(lastStartedTime, isFullSync, initiatePush, null);
            }
            DataRecorder.getInstance().updateModifiedConfigRecords();
        }
        // lastInitiatePush moves forward to this run's start only if the stored status is not
        // "Failed", so the next run's API query window still covers the period of a failed run.
        if (!getLastSyncStatus().equalsIgnoreCase("Failed")) {
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(initiatePush));
        }
    }

    /**
     * It re-initiates sync process
     * @param options Options
     * @throws Exception error
     */
    void reInitiateSync(HashMap options) throws Exception {
        // The database name is reset and read again before the upload restarts, so startUploadData
        // and the query file use the current name.
        ConfigurationInterface.getInstance().resetZRDatabasename();
        ConfigurationInterface.getInstance().getZRDatabaseName();
        // A ServerException is rethrown unchanged, and other exceptions propagate as well; nothing
        // is handled here.
        try {
            startUploadData(options);
        } catch (ServerException se) {
            throw se;
        }
    }

    /**
     * For particular helpdesk it handles tableModification
     * @return List
     * @throws Exception error
     */
    List handlingUpdate() throws Exception {    // returns newly added and migrated modules
        // New-module results are added first and migration results after them; callers only test
        // whether the combined list is empty.
        List moduleList = new ArrayList();
        TableModeler.getInstance();
        // Because handleNewModules clears its list for each file, this contributes the AppTables
        // of the last XML file it read, including a file skipped after an IntegrationException.
        List newModuleList = handleNewModules();  //handle newly added modules
        if (newModuleList != null) {
            moduleList.addAll(newModuleList);
        }
        List migList = handleMigrationXML();//handle migration files
        if (migList != null) {
            moduleList.addAll(migList);
        }

        return moduleList;
    }

    /**
     * New xml modifications for zoho analytics
     * @return newly added modules
     * @throws Exception error case
     */
    List handleNewModules() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List newModuleList = new ArrayList();

        //Code added for supporting multiple modules in uploadtool
        Boolean isCompatableBuild = Boolean.TRUE;
        File sourceDirectory = new File(zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        File[] files = sourceDirectory.listFiles();
        if (files != null && files.length != 0) {
            // Files are sorted oldest first by last-modified time, so they are applied in the
            // order they arrived.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
                }
            });
            String aplusVersion = null;
            if (configInterface.isZROP()) {
                isCompatableBuild = Boolean.FALSE;
                String url = ZRConfigurator.getInstance().getServerURL();
                aplusVersion = ZRConfigurator.getInstance().getAplusVersion(url);  // Getting Aplus version only when new module flow triggered..
                String oldAPlusVersion = ConfigurationInterface.getConfigDetails("APLUSVersion");  //Getting apluse version of older build
                // If the server version equals the stored one, or cannot be read, the files stay
                // in the folder unprocessed until a later run sees a different version.
                if (aplusVersion != null) {
                    if (oldAPlusVersion == null || !oldAPlusVersion.equalsIgnoreCase(aplusVersion)) //confirming build compatability only when old apluse version not equal new apluse Version
                    {
                        isCompatableBuild = Boolean.TRUE;// New module added xml file only added to path when build compatatable only..
                    }
                }
            }
            if (isCompatableBuild) {
                for (int f = 0; f < files.length; f++) {
                    String fileName = files[f].getName();
                    // Any name containing ".xml" qualifies. The release tag is the text before the
                    // first dot, so "r14.xml" gives "r14".
                    if ((fileName.contains(".xml"))) {
                        String releaseTag = fileName.substring(0, fileName.indexOf("."));
                        String newModuleFilePath = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);
                        HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                        newModuleList.clear();
                        newModuleList.addAll(toBeCopied.get("AppTables"));
                        try {
                            // App tables are copied with the last flag false and non-app tables
                            // with it true. Non-app tables are copied only when that list is
                            // present and non-empty.
                            tableModeler.copyTableWithViews(newModuleList, releaseTag, false);

                            if (toBeCopied.get("NonAppTables") != null && toBeCopied.get("NonAppTables").size() != 0) {
                                tableModeler.copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                            }
                        }
                        catch (IntegrationException integEx) {
                            ZRLogger.log(Level.INFO, "Inside Data Syncer :::::" + integEx.getErrorMessage());
                            continue;
                        }
                        catch (Exception e) {
                            String message = "Exception in coping new modules new modules tables in Advanced analytics plus";
                            ZRLogger.log(Level.INFO, message, e);
                            throw new Exception(message);
                        }
                        // After a successful copy, the file is merged into the working XML and
                        // moved to the processed folder, so it is not applied twice.
                        tableModeler.writeNewXMLIntoWorkingXML(newModuleFilePath);
                        String processedFilePath = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), File.separator + ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH);
                        commonUtil.moveConfigFiles(newModuleFilePath, processedFilePath);
                    }
                }

                // The stored Aplus version is updated only after the loop, and only when a version
                // was read, so that version gates the next run.
                if (configInterface.isZROP() && aplusVersion != null) {
                    //Updating changed apluse version once new module added/updated
                    ZRConfigurator.getInstance().updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", aplusVersion);
                }
            }
        }
        return newModuleList;
    }

    /**
     * Migration Instruction file to Zoho Analytics
     * @return migrated list
     * @throws Exception error case
     */
    List handleMigrationXML() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List moduleList = new ArrayList();
        File sourceDirectory = new File(zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
        File[] files = sourceDirectory.listFiles();
        if (files != null && files.length != 0) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
                }
            });
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                if ((fileName.contains(".xml"))) {
                    ReportClientWrapper.getInstance().getReportClient();
                    String migrationFile = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.ZRME_MIGRATION_PATH + File.separator + fileName);

                    // Only AppTables from each migration file reach the returned list;
                    // NonAppTables are ignored here.
                    moduleList.addAll(aqb.getModuleList(migrationFile).get("AppTables"));
                    tableModeler.writeNewXMLIntoWorkingXML(migrationFile);
                    String processedFilePath = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), File.separator + ZRMEHandlerConstant.ZRME_MIGRATION_PROCESSED_PATH);
                    commonUtil.moveConfigFiles(migrationFile, processedFilePath);
                }
            }
        }
        return moduleList;

    }

    /**
     * Invocation of sync and based on import type send request to Advanced Analytics
     * 
     * @param fromDate local datetime as long
     * @param isInitialSync Boolean
     * @param initiatePush local datetime as long
     * @param importType TRUNCATEADD/UPDATEADD/null
     * @throws Exception error case
     */
    void invokeSync(long fromDate, boolean isInitialSync, long initiatePush, String importType) throws Exception {
        // Every Query node in the XML is rewritten as TRUNCATEADD with a query built from
        // fromDate, whatever importType is passed for the API modules.
        modifyDataPopulationQuery(fromDate, isInitialSync); //updating sql queries
        // A full sync or a zero start date makes the pending-record tables obsolete, so they are
        // emptied. Otherwise, only the pending deletions are pushed.
        if (isInitialSync || fromDate == 0) {
            //Full upload: pending records are no longer needed
            removeAllPendingUploadRecords();
        } else {
            syncRegularDataUpdatedTimeBased();
        }

        // Null means no DataRecorder lists are recorded for clearing after this upload, since this
        // path does not use recorded records.
        setClearList(null);


        //query based common code for initial and regular sync
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        // Falls back to the configured FromDate when no push time has been stored. Long.valueOf
        // throws if neither value is numeric.
        if (lastPushStr == null) {
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        long lastPush = Long.valueOf(lastPushStr);
        HashMap apiModulesQuery = new HashMap();
        HashMap pkColumns = new HashMap();
        ArrayList<String> apiModules = TableModeler.getInstance().getApiModules();
        Iterator<String> itr = apiModules.iterator();
        while (itr.hasNext()) {
            String moduleName = itr.next();
            // Each API module gets a query for the window from the last push to this run's start,
            // together with its configured primary-key column.
            apiModulesQuery.put(moduleName, apiBasedModuleManager.constructAPIQuery(moduleName, lastPush, initiatePush));
            pkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
        }

        // API modules are pushed first with the given import type; null is passed through on the
        // time-based regular path.
        ZRMEUploadData.getInstance().apiModulesPush(apiModules, importType, apiModulesQuery, pkColumns);

        ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
        // Column lists gathered during the upload are dropped so the next run starts empty for
        // this helpdesk.
        clearModuleColumns();
    }

    /**
     * Updating Zoho Analytics based on moduleName and columnvalues with particular criteria
     * @param moduleName Module Name
     * @param columnValues HashMap
     * @param criteria criteria
     * @throws Exception error case
     */
    public static void updateData(String moduleName, HashMap columnValues, String criteria) throws Exception {
        // The table URI is resolved on every call, and checkApiCallsCount runs before the request
        // is sent.
        String tableURI = getTableURI(moduleName);
        HashMap config = new HashMap();
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient reportClient = reportClientWrapper.getReportClient();
        TableModeler.getInstance().checkApiCallsCount();
        try {
            reportClient.updateData(tableURI, columnValues, criteria, config);

        } catch (ServerException e) {
            // Only error 8016 is swallowed, which leaves the update unapplied without signalling
            // the caller; every other ServerException is rethrown.
            if (e.getErrorCode() != 8016)  //Table code errors
            {
                throw e;
            }
        }
    }

    /**
     * Table name based table uri
     * @param moduleName Module Name
     * @return table uri
     * @throws Exception error case
     */
    public static String getTableURI(String moduleName) throws Exception {
        configInterface.getConfiguredValues();
        String rootEmailID = getRootUserEmailID();
        String dataBaseName = configInterface.getZRDatabaseName();
        ReportClient reportClient = reportClientWrapper.getReportClient();
        // The URI is built from the configured root user email, the current reporting database
        // name and the module name used as the table name.
        String tableURI = reportClient.getURI(rootEmailID, dataBaseName, moduleName);
        return tableURI;
    }

    /**
     * Irrespective of data Recording config tables modifications and populate only deletion based on updated time of the records.
     * @throws Exception error case
     */
    void syncRegularDataUpdatedTimeBased() throws Exception {
        // The batch size defaults to 10000 when Count is missing or empty. A non-numeric Count
        // throws NumberFormatException.
        HashMap configData = configInterface.getConfiguredValues();
        int recordsRange = 10000;
        if (configData.get("Count") != null && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        ZRLogger.log(Level.FINE, "Inside modifiedDataPopulation......");
        HashMap deletedRecords = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry moduleEntry = (Map.Entry) i.next();
            String moduleName = (String) moduleEntry.getKey();
            long moduleid = (Long) moduleEntry.getValue();
            // Reads up to recordsRange pending deletions per module, keeping only modules that
            // actually have deletions.
            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);
            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
            }
        }

        if (deletedRecords.size() != 0) {
            // Null is passed for second keys, so every delete here uses the single-key IN
            // criteria. Pending rows are cleared only after the delete calls return, so a failure
            // leaves them for the next run.
            invokeDeleteOperation(deletedRecords, configData, null);
            clearProcessedRecords(clearDeletedList);
        }
    }

    /**
     * Regular sync modifies on each added/updated records. Based on moduleName and records it updates in Advanced Analytics.
     * @param initiatePush Current time as long
     * @throws Exception error case
     */
    void modifiedDataPopulation(long initiatePush) throws Exception {
        HashMap configData = configInterface.getConfiguredValues();
        int recordsRange = 10000;
        // Same batch size rule as the time-based path: 10000 unless Count is set.
        if (configData.get("Count") != null && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        ZRLogger.log(Level.FINE, "Inside modifiedDataPopulation......");
        HashMap modifiedRecords = new HashMap();
        HashMap deletedRecords = new HashMap();
        HashMap deletedPK2 = new HashMap();
        HashMap clearModifiedList = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        ArrayList apiModules = TableModeler.getInstance().getApiModules();
        HashMap apiModulesQuery = new HashMap();
        HashMap apiPkColumns = new HashMap();
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        if (lastPushStr == null) {
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        long lastPush = Long.valueOf(lastPushStr);
        while (i.hasNext()) {
            Map.Entry moduleEntry = (Map.Entry) i.next();
            String moduleName = (String) moduleEntry.getKey();
            long moduleid = (Long) moduleEntry.getValue();
            // DataRecorder supplies each module's recorded additions and changes; its
            // REGULARSYNCQUERY is the subquery of changed keys.
            HashMap modifiedList = DataRecorder.getInstance().getAddedAndModifiedRecords(moduleid, moduleName);
            // For API modules the upload query becomes the time-window query OR the base primary
            // key being IN the recorded subquery. When a deleted-time parameter is configured,
            // that column is also compared EQUAL to null.
            if (apiModules.contains(moduleName)) {
                //apiModule query also covers the recorded modified records
                SelectQuery subQuery = (SelectQuery) modifiedList.get("REGULARSYNCQUERY");
                String baseTable = apiBasedModuleManager.getParamValueForApiBased(moduleName, "baseTable");
                TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                // Only the first primary-key column of the base table is used to match the
                // recorded subquery.
                String basePkColumnName = baseTableObj.getPrimaryKey().getColumnList().get(0);
                Criteria c = new Criteria(new Column(baseTable, basePkColumnName), new DerivedColumn(basePkColumnName, subQuery), QueryConstants.IN);
                String deletedTime = apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaDeletedTime");
                if (deletedTime != null && !deletedTime.equals("")) {
                    c = c.and(new Column(baseTable, zrHandler.getColumnNameByEntity(apiBasedModuleManager.getApiName(moduleName), deletedTime)), null, QueryConstants.EQUAL);
                }
                SelectQuery query = apiBasedModuleManager.constructAPIQuery(moduleName, lastPush, initiatePush);
                Criteria criteria = query.getCriteria();
                criteria = criteria.or(c);
                query.setCriteria(criteria);
                apiModulesQuery.put(moduleName, query);
                apiPkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
            }
            // Every integ module gets an entry here, even when its query is null, so the upload
            // branch below runs whenever there is at least one module.
            modifiedRecords.put(moduleName, modifiedList.get("REGULARSYNCQUERY"));//Updating the recorded module regular query
            clearModifiedList.put(moduleName, modifiedList);
            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);
            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
                // Second-key values exist only for modules with unique columns; they go to
                // invokeDeleteOperation to build paired criteria.
                if (deletedList.get("pkValues2") != null) {
                    deletedPK2.put(moduleName, deletedList.get("pkValues2"));
                }
            }
        }
        if (deletedRecords.size() != 0) {
            // Deletions are sent before the upload, and their pending rows are cleared right after
            // the delete calls.
            invokeDeleteOperation(deletedRecords, configData, deletedPK2);
            clearProcessedRecords(clearDeletedList);
        }

        if (modifiedRecords.size() != 0) {
            updateModifiedDataPopulationQuery(modifiedRecords);
            // The recorded lists are stored so the records can be cleared after the upload
            // completes.
            setClearList(clearModifiedList);
            // Regular recording-based uploads merge with UPDATEADD instead of truncating.
            ZRMEUploadData.getInstance().apiModulesPush(apiModules, "UPDATEADD", apiModulesQuery, apiPkColumns);
            ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
            clearModuleColumns();
        } else //nothing to upload: keep the schedule running and mark the sync successful
        {
            // The schedule name includes the helpdesk ID. Writing the current time as
            // LastSuccessfullySync also restarts the 96-hour window checked by
            // isRegualarSyncEnabled.
            if(!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID())){
            	reInitiateSyncSchedule();
            }
            updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", commonUtil.getCurrentTime());
            setZRToolRunningStatus("Success");
            updateSyncStatus("Success");
        }
    }

    /**
     * Every sync process has to clear pendingRecords after uploading to the Zoho Analytics
     * @param toBeClearedValues HashMap
     * @throws Exception error case
     */
    void clearProcessedRecords(HashMap toBeClearedValues) throws Exception {
        // A null or empty map does nothing. For each module, rows are deleted by key when a
        // non-empty Values vector is present; otherwise the criteria of the module's
        // REGULARSYNCQUERY are reused.
        if ((toBeClearedValues != null) && (toBeClearedValues.size() != 0)) {
            Set s = toBeClearedValues.entrySet();
            Iterator i = s.iterator();
            while (i.hasNext()) {
                Map.Entry moduleEntry = (Map.Entry) i.next();
                String moduleName = (String) moduleEntry.getKey();
                // The module ID comes from getIntegModules, so the module name must be present
                // there.
                long moduleid = (Long) DataModeler.getIntegModules().get(moduleName);
                Criteria criteria = null;
                HashMap deletedValues = (HashMap) moduleEntry.getValue();
                Vector deletedList = (Vector) deletedValues.get("Values");
                if (deletedList != null && deletedList.size() != 0) {
                    String tableName = null;
                    //get the according pending tables
                    if (aqb.isUniquePKModule(moduleName)) {
                        tableName = "PendingUniquePKModuleRecords";
                    } else {
                        tableName = "PendingUploadRecords";
                    }

                    // Rows are matched by key values IN the list and by module ID, so equal keys
                    // belonging to other modules are kept.
                    criteria = new Criteria(Column.getColumn(tableName, "PKCOLUMNVALUE"), deletedList.toArray(), QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULEID"), Long.valueOf(moduleid), QueryConstants.EQUAL));
                } else {
                    SelectQuery deletedValuesQuery = (SelectQuery) deletedValues.get("REGULARSYNCQUERY");
                    criteria = deletedValuesQuery.getCriteria();
                }
                zrHandler.deleteData(criteria);
            }
        }
    }

    /**
     * It add the columns availabe in particular module
     * @param moduleName Module Name
     * @param columns List
     */
    void addModuleColumns(String moduleName, List columns) {
        // Creates the helpdesk's map on first use. A second call for the same module replaces the
        // earlier column list.
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns == null) {
            helpdeskModuleColumns = new HashMap();
            moduleColumns.put(zrHandler.getCurrentHelpdeskID(), helpdeskModuleColumns);
        }
        helpdeskModuleColumns.put(moduleName, columns);
    }

    /**
     * It returns the columns availabe in particular module
     * @param moduleName Module Name
     * @return moduleColumns
     */
    public List getModuleColumns(String moduleName) {
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        // Expects addModuleColumns to have run for the current helpdesk since the last
        // clearModuleColumns; a module with no stored list gives null.
        return (List) helpdeskModuleColumns.get(moduleName);
    }

    /**
     * It clears the stored module columns of the current helpdesk
     */
    public void clearModuleColumns() {
        // Removes the whole per-helpdesk map, not single modules.
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns != null) {
            moduleColumns.remove(zrHandler.getCurrentHelpdeskID());
        }
    }

    /**
     * Based on moduleName and pk Values to be deleted in Zoho Analytics 
     * @param deletedRecords HashMap
     * @param zrConfigData HashMap
     * @param deletedPK2 HashMap
     * @throws Exception error case
     */
    void invokeDeleteOperation(HashMap deletedRecords, HashMap zrConfigData, HashMap deletedPK2) throws Exception {
        Set s = deletedRecords.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry moduleEntry = (Map.Entry) i.next();
            String moduleName = moduleEntry.getKey().toString();
            Vector deletedList = (Vector) moduleEntry.getValue();
            Vector pk2Values = null;
            String[] pks = null;
            ModuleDetails module = aqb.getModuleDetails(moduleName);
            // Modules that are not enabled are skipped entirely, and nothing is deleted for them.
            if (DataModeler.isModuleEnabled(moduleName)) {
                String pkID = null;
                //Appending the id with parenthesis() for bulk deletion.
                if (module != null) {
                    Map<String, TableDetails> tableDetails = module.tableDetails;

                    // Paired deletion is used only when second keys were supplied for this module.
                    // uniqueColumns is split on commas, and only the first two names are used.
                    if (module != null && deletedPK2 != null && deletedPK2.containsKey(moduleName)) {
                        pk2Values = (Vector) deletedPK2.get(moduleName);
                        pks = module.tableDetails.get(module.baseTable).otherDetails.get("uniqueColumns").toString().split(",");
                    }

                    TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
                    String pkColumnName = baseTableObj.getPrimaryKey().getColumnList().get(0);
                    // pkID becomes the alias of the column whose name matches the first
                    // primary-key column, ignoring case. If none match, it is left as the alias of
                    // the last column iterated.
                    Iterator itr = tableDetails.get(module.baseTable).columns.values().iterator();
                    while (itr.hasNext()) {
                        ColumnDetails colObj = (ColumnDetails) itr.next();
                        String columnName = colObj.name;
                        pkID = colObj.alias;
                        if (columnName.equalsIgnoreCase(pkColumnName)) {
                            break;
                        }
                    }
                } else {
                    // A module without details uses the API-configured primary-key column when it
                    // is an API module; otherwise pkID stays null.
                    List apiModules = TableModeler.getInstance().getApiModules();
                    if (apiModules.contains(moduleName)) {
                        pkID = apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn");
                    }
                }
                String pk = null;
                pk = "(" + 0 + ")";
                ReportClient reportClient = reportClientWrapper.getReportClient();
                HashMap config = new HashMap();
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                if (deletedList.size() != 0) {
                    List clone = new ArrayList(deletedList);
                    int length = clone.size();
                    // This is ceiling division into batches of 100. For example, 250 keys give 2 +
                    // 1 = 3 batches of 100, 100 and 50.
                    int iterateCount = Math.floorDiv(length, 100) + ((length % 100) == 0 ? 0 : 1);
                    for (int itr = 0; itr < iterateCount; itr++) {
                        // Each pass takes the first 100 or fewer entries of the copy; clearing
                        // subList at the end removes them, so the next pass starts at the
                        // following entries.
                        List subList = clone.subList(0, ((clone.size() >= 100) ? (100) : (clone.size())));
                        // List.toString gives "[1, 2, 3]", which becomes "(1, 2, 3)", and the
                        // criteria becomes "alias" in (1, 2, 3).
                        pk = subList.toString();
                        pk = pk.replace("[", "");
                        pk = pk.replace("]", "");
                        pk = "(" + pk + ")";
                        String criteria = null;
                        if ((pks != null) && (pk2Values != null)) {
                            // Second keys are taken from the front of pk2Values and cleared from
                            // that same vector, so they stay aligned with the key batch taken from
                            // the copy.
                            List pk2SubList = pk2Values.subList(0, ((clone.size() >= 100) ? (100) : (clone.size())));
                            // Each deleted record is the pair of its two keys.
                            criteria = "";
                            for (int k = 0; k < pk2SubList.size(); k++) {
                                // Each pair becomes ("A" = 5 and "B" = 9), and pairs are joined
                                // with or, so only rows matching both keys are deleted.
                                criteria += (k == 0 ? "" : " or ") + "(\"" + pks[0] + "\" = " + subList.get(k) + " and \"" + pks[1] + "\" = " + pk2SubList.get(k) + ")";
                            }
                            pk2SubList.clear();
                        } else {
                            criteria = "\"" + pkID + "\" in" + " " + pk;
                        }

                        String emailID = getRootUserEmailID();
                        TableModeler.getInstance().checkApiCallsCount();
                        String tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), moduleName);
                        reportClient.deleteData(tableuri, criteria, config);
                        // Single-key deletes are repeated on the module's submodules with the same
                        // criteria; paired deletes touch only the module table.
                        if (pk2Values == null) {
                            //Delete the same records from the module's submodules
                            List moduleSubmodules = TableModeler.getInstance().getZRMEModuleAndSubModules(moduleName, pkID);
                            for (int j = 0; j < moduleSubmodules.size(); j++) {
                                String subModule = (String) moduleSubmodules.get(j);
                                TableModeler.getInstance().checkApiCallsCount();
                                tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), subModule);
                                reportClient.deleteData(tableuri, criteria, config);
                            }
                        }
                        // Clearing the view removes these entries from the copy only; the caller's
                        // Values vector is untouched, so clearProcessedRecords can still use it.
                        subList.clear();
                    }
                }
            }
        }
    }

    /**
     * To get list of deleted record from pending upload records.
     * @param moduleid Module
     * @param range Range
     * @param moduleName Module Name
     * @return DeletedList
     * @throws Exception error case
     */
    HashMap getDeletedList(long moduleid, int range, String moduleName) throws Exception {
        // Returns "Values" (first keys), "ClearListTime" (the time of the last row read, or 0 when
        // there are none) and, for modules with unique columns, "pkValues2" in the same order as
        // Values.
        String tableName = null;
        String uniqueColumns = null;
        ModuleDetails moduleDetails = aqb.getModuleDetails(moduleName);
        if (moduleDetails != null) {
            TableDetails baseTableDetails = moduleDetails.tableDetails.get(moduleDetails.baseTable);
            uniqueColumns = baseTableDetails.otherDetails.get("uniqueColumns");
        }
        Vector pk2Values = new Vector();
        //get the according pending tables
        if (aqb.isUniquePKModule(moduleName)) {
            tableName = "PendingUniquePKModuleRecords";
        } else {
            tableName = "PendingUploadRecords";
        }

        Vector pkValues = new Vector();
        HashMap moduleValues = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        // Caps the rows read at the range argument, so a backlog larger than the range is handled
        // over several runs.
        sq.setRange(new Range(0, range));
        // Sorting ascending handles the oldest deletions first and leaves ClearListTime at the
        // newest time in this batch.
        sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true));
        sq.addSelectColumn(new Column(tableName, "RECORDID"));
        sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE"));
        if (uniqueColumns != null) {
            sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE2"));
        }
        sq.addSelectColumn(new Column(tableName, "OPERATIONTIME"));
        // Only delete operations of this module are selected; added and modified rows are handled
        // by DataRecorder instead.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "OPERATIONID"), ZRMEHandlerConstant.OPERATION_DELETE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULEID"), Long.valueOf(moduleid), QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject daob = zrHandler.getDataObject(sq);
        Iterator rows = daob.getRows(tableName);
        long clearListTime = 0l;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            pkValues.add(row.get("PKCOLUMNVALUE"));
            // Second keys are added in the same loop pass as first keys, so index k in both
            // vectors belongs to the same record.
            if (uniqueColumns != null) {
                pk2Values.add(row.get("PKCOLUMNVALUE2"));
            }
            clearListTime = (Long) row.get("OPERATIONTIME");
        }
        moduleValues.put("Values", pkValues);
        moduleValues.put("ClearListTime", clearListTime);
        if (uniqueColumns != null) {
            moduleValues.put("pkValues2", pk2Values);
        }
        return moduleValues;
    }

    /**
     * To set list of records as clearlist
     * @param list HashMap
     */
    public void setClearList(HashMap list) {
        // Null is stored as well, which leaves no list for getClearList to return for this
        // helpdesk.
        clearList.put(zrHandler.getCurrentHelpdeskID(), list);

    }

    /**
     * To get List of records as clearlist
     * @return clear List
     */
    public HashMap getClearList() {

        return clearList.get(zrHandler.getCurrentHelpdeskID());
    }

    /**
     * Update Re-Attempted Status
     * @param status Boolean
     */
    void setReAttemptStatus(boolean status) {
        getInstantSyncForm().setReAttemptStatus(status);
    }

    /**
     * To get Re-Attempted Status
     * @return ReAttempt Status
     */
    Boolean getReAttemptStatus() {
        return getInstantSyncForm().getReAttemptStatus();
    }

    /**
     * Initiate LogChecker Minutes
     * @param minutes Integer
     */
    void setLogCheckerMinutes(int minutes) {
        // One value for all helpdesks, unlike the per-helpdesk log checker count held in the
        // instant-sync form.
        logCheckerMinutes = minutes;
    }

    /**
     * To get LogChecker Minutes
     * @return min
     */
    int getLogCheckerMinutes() {
        return logCheckerMinutes;
    }

    /**
     * Based on Retention policy configuration and or huge dump module limit auto cleans records from Advanced Analytics.
     * @throws Exception error case
     */
    void cleanUpRecordsInZohoReports() throws Exception {

        // Maps each module name to the name of the time column that decides which records are old
        // enough to delete.
        HashMap moduleList = TableModeler.getInstance().getSyncTimeModuleList();
        HashMap configData = configInterface.getConfiguredValues();

        Integer retentionPolicyMonth = null; // Standard Retention month
        // A missing value or "None" disables the standard retention; any other value must parse as
        // a number of months.
        if (configData.get("EveryMonth") != null && !"None".equals(configData.get("EveryMonth"))) {
            retentionPolicyMonth = Integer.parseInt((String) configData.get("EveryMonth"));
        }
        Integer CleanLimit = null; // Limit of HugeDump Retention Month

        if (configData.get("HugeDataMonthLimit") != null) {
            CleanLimit = Integer.parseInt((String) configData.get("HugeDataMonthLimit"));
        }

        String rootUserEmailID = getRootUserEmailID();
        ReportClient reportClient = reportClientWrapper.getReportClient();
        reportClient = reportClientWrapper.getReportClient();
        GregorianCalendar cal = null;
        HashMap config = new HashMap();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");

        //Clean up old records of every module in Zoho Reports
        if (retentionPolicyMonth != null || CleanLimit != null) {
            // The smaller period wins. For example, retention 3 with a limit of 6 makes huge-dump
            // modules use 3 as well.
            if (CleanLimit != null && retentionPolicyMonth != null && (retentionPolicyMonth < CleanLimit)) {
                //For HugeDump modules the retention period is used when it is less than the cleanup limit.
                CleanLimit = retentionPolicyMonth;
            }
            Iterator m = moduleList.entrySet().iterator();
            while (m.hasNext()) {
                // The calendar is rebuilt for each module because cal.add changes it in place.
                cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                String cleanUpHistoryTime = null;

                Map.Entry mod = (Map.Entry) m.next();

                String xmlModuleName = (String) mod.getKey();
                String timeField = (String) mod.getValue();
                ModuleDetails moduleDetails = aqb.getModuleDetails(xmlModuleName);
                TableDetails baseTable = null;
                if (moduleDetails != null) {
                    if (moduleDetails.baseTable != null) {
                        if (moduleDetails.tableDetails != null) {
                            baseTable = moduleDetails.tableDetails.get(moduleDetails.baseTable);
                        }
                    }
                }
                // Huge-dump modules use the cleanup limit, and other modules use the retention
                // period. With only a limit set, non-huge modules get no cutoff and are skipped.
                if (baseTable != null && ((baseTable.hugeDataDump != null) && baseTable.hugeDataDump) && (CleanLimit != null)) {
                    cal.add(Calendar.MONTH, -CleanLimit);
                    cleanUpHistoryTime = dateFormat.format(cal.getTime());
                } else if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);
                    cleanUpHistoryTime = dateFormat.format(cal.getTime());
                }
                if (cleanUpHistoryTime != null) {
                    // Deletes rows whose time column is at or before the cutoff. With retention 6,
                    // the cutoff is now minus 6 months, formatted as "yyyy-MM-dd HH:mm:ss".
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";
                    //Deleting records from table
                    TableModeler.getInstance().checkApiCallsCount();
                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), xmlModuleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
            // API modules use the display name of their created-time column and only the standard
            // retention period, never the huge-dump limit.
            ArrayList apiModules = TableModeler.getInstance().getApiModules();
            Iterator itr = apiModules.iterator();
            while (itr.hasNext()) {
                cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                String moduleName = (String) itr.next();
                String columnApiName = apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaCreatedTime");
                String timeField = zrHandler.getDisplayName(columnApiName, apiBasedModuleManager.getApiName(moduleName));
                if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);
                    String cleanUpHistoryTime = dateFormat.format(cal.getTime());
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";
                    //Deleting records from table
                    TableModeler.getInstance().checkApiCallsCount();
                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), moduleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
        }
    }

    /**
     * @return the status of  sync process
     * @throws Exception error case
     */
    String getUploadStatus() throws Exception {
        // "Failed" and "Running" are kept; any other value becomes "Scheduled" when EveryDay is
        // configured and "Not Scheduled" otherwise. For example, "Success" with EveryDay "E:12"
        // becomes "Scheduled".
        String scheduleTime = ConfigurationInterface.getConfigDetails("EveryDay");
        String currentZrToolStatus = zrToolStatus.get(zrHandler.getCurrentHelpdeskID());
        if (currentZrToolStatus != "Failed" && currentZrToolStatus != "Running" && scheduleTime != null) {
            currentZrToolStatus = "Scheduled";
        } else if (currentZrToolStatus != "Failed" && currentZrToolStatus != "Running" && scheduleTime == null) {
            currentZrToolStatus = "Not Scheduled";
        }

        // A stored "Failed" sync status overrides the result unless the tool is "Success" or
        // "Running". The computed value is then written back to the map.
        if ("Failed".equalsIgnoreCase(getLastSyncStatus()) && (currentZrToolStatus != "Success" && currentZrToolStatus != "Running")) {
            currentZrToolStatus = "Failed";
        }

        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), currentZrToolStatus);
        return currentZrToolStatus;
    }

    /**
     * Set upload tool running status
     * @param status String
     * @throws Exception error case
     */
    void setZRToolRunningStatus(String status) throws Exception {
        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), status);
    }

    /**
     * @return the date upon performance upload tool instant sync executed.
     * @throws Exception error case 
     */
    int getZRInstantSyncDate() throws Exception {
        return getInstantSyncForm().getZrUploadingDate();
    }

    /**
     * Increment sync Count
     * @param date int
     * @throws Exception error case 
     */
    void incrementSyncCount(int date) throws Exception {
        // getZRInstantSyncCount resets the count when the day has changed, so the first sync of a
        // new day stores 1.
        int count = getZRInstantSyncCount() + 1;
        getInstantSyncForm().setInstantSyncDetails(count, date);

    }

    /**
     * @return the ZRInstant Sync Count
     * @throws Exception error case
     */
    int getZRInstantSyncCount() throws Exception {
        // Only the day of month is compared. A stored day of 14 on day 15 resets the count to 0
        // with day 15.
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        int currentDate = cal.get(Calendar.DAY_OF_MONTH);
        int instantSync = getZRInstantSyncDate();
        if (currentDate != instantSync) {
            setZRInstantSyncCount(0, currentDate);
        }
        return getInstantSyncForm().getZrUploadingCount();
    }

    /**
     * Initiate ZRInstantSync Count
     * @param count int
     * @param date int
     * @throws Exception error case
     */
    void setZRInstantSyncCount(int count, int date) throws Exception {
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    /**
     * @return true while fewer than 7 instant syncs have run today
     * @throws Exception error case
     */
    boolean isInstantSyncAllowed() throws Exception {
        int count = getZRInstantSyncCount();
        // At most seven instant syncs are allowed per day of month; counts 0 through 6 allow
        // another one.
        if (count < 7) {
            return true;
        }
        return false;
    }

    /**
     * Upload Summary File's Data
     * @param category String
     * @param paramname String
     * @return dynamic value
     * @throws Exception error case
     */
    String getZReportsZRDynamicValueInfo(String category, String paramname) throws Exception {
        DataObject daob = getZRDynamicValuesDO();
        // Both values are matched with LIKE against the cached rows, and the returned value comes
        // from a matching row or is null when none matches.
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.LIKE));
        Row record = daob.getRow("ZRDynamicValuesInfo", criteria);
        if (record == null) {
            return null;
        }
        String value = (String) record.get("PARAM_VALUE");
        return value;
    }

    /**
     * Builds a map of parameter name to value from the cached table. Rows named "Time" are shown
     * in the user's personalized time format; because keys are parameter names only, equal names
     * from different categories overwrite one another.
     */
    HashMap getZRDynamicValues() throws Exception
    {
        HashMap dynamicValue = new HashMap();
        DataObject daob = getZRDynamicValuesDO();
        Iterator rows = daob.getRows("ZRDynamicValuesInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.get("PARAM_VALUE") != null && "Time".equalsIgnoreCase((String) row.get("PARAM_NAME"))) {
                long syncTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                dynamicValue.put(row.get("PARAM_NAME"), commonUtil.getLongDateToString(syncTime, zrHandler.getUserPersonalizedTimeFormat(zrHandler.getUserId())));
            } else {
                dynamicValue.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        }
        return dynamicValue;
    }

    /**
     * Add data object to cache
     * @return Data Object
     * @throws Exception error case
     */
    DataObject getZRDynamicValuesDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ZRDynamicValuesInfo");
        // Reads the cached data object and, on a miss, loads every column of the table and caches
        // it under ZRDYNAMICVALUESINFO. Writes elsewhere in this class go through
        // zrHandler.updateDataObject, not through this cache.
        DataObject daob = (DataObject) CacheManager.getCacheRepository().getFromCache(ZRDYNAMICVALUESINFO, tableNames, true);
        if (daob == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
            sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            daob = zrHandler.getDataObject(sq);
            CacheManager.getCacheRepository().addToCache(ZRDYNAMICVALUESINFO, daob, tableNames);
        }
        return daob;
    }

    /**
     * Check the Regular Sync Status for Data Recording. If no sync succeeded within 96 hours, the sync is stopped and a notification is sent once.
     * @return Boolean
     */
    boolean isRegualarSyncEnabled() {
        try {
            // No DBID means no regular sync. No recorded success yet counts as enabled.
            if (ConfigurationInterface.getConfigDetails("DBID") == null) {
                return false;
            }
            String lastSyncTime = getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time");
            if (lastSyncTime == null) {
                return true;
            }

            GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
            cal.setTimeInMillis(Long.valueOf(lastSyncTime));
            // Adds 96 hours to the last success time. For example, a success 100 hours ago falls
            // outside the window and returns false.
            cal.add(Calendar.HOUR_OF_DAY, 96);
            if (cal.getTimeInMillis() >= System.currentTimeMillis()) {
                isNotificationSent.put(zrHandler.getCurrentHelpdeskID(), Boolean.FALSE);
                return true;
            } else {
                // Outside the window, the notification is sent and all activities are stopped only
                // once; later calls just return false until a success resets the flag.
                if (isNotificationSent.get(zrHandler.getCurrentHelpdeskID()) == null ||
                        isNotificationSent.get(zrHandler.getCurrentHelpdeskID()) == false) {
                    isNotificationSent.put(zrHandler.getCurrentHelpdeskID(), Boolean.TRUE);
                    String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.syncfailed.continuously.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                    String errorMessage = "Zoho Analytics periodic data synchronization is getting failed in past 96 hours continuously, hence the whole Zoho Analytics synchronization process is suspended";
                    stopUploadActivities(Boolean.TRUE.booleanValue(), message, errorMessage);
                }
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while Fetching Regular sync status for Data Recording ", e);
        }
        return false;
    }

    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        // Delegates with no error code or case, so no code text is added to the message.
        stopUploadActivities(isStopAllProcess, message, errorMessage, null, null);
    }

    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage, String errorCode, String errorCase) throws Exception {
        // Both schedules are suspended only when isStopAllProcess is true, but the tool status
        // becomes "Failed" in both cases.
        stopSchedule(isStopAllProcess);
        setZRToolRunningStatus("Failed");
        String keyErrorCode = zrHandler.getResourceBuldleString("sdp.admin.zreports.errordescription");
        String keyErrorCase = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String errorCodewithErrorcase = null;
        String keyerrorCodewithErrorcase = null;
        // The code text is added only when both code and case are given. For example, "500" and
        // "x" give "Error Code : 500, Error Description :x".
        if (errorCode != null && errorCase != null) {
            errorCodewithErrorcase = "Error Code : " + errorCode + ", Error Description :" + errorCase;
            keyerrorCodewithErrorcase = keyErrorCode + " " + errorCode + ", " + keyErrorCase + " " + errorCase;
        }
        String uiErrorMessage = message;
        String reportFailureMsg = "sdp.admin.zreports.data.sync.failed";
        if (configInterface.isZROP()) {
            reportFailureMsg = "sdp.admin.mereports.data.sync.failed";
        }
        String msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String subject = zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync")});
        String operation = "Initial Data Sync";
        // A regular-sync failure switches the operation text and subject to the schedule-sync
        // resource strings.
        if (!isStopAllProcess) {
            operation = "Regular Data Sync";
            msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
            subject = zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync")});
        }
        // The UI error is stored before the support line is appended. The initial sync status is
        // set to "false" only when all processes stop.
        updateSyncStatus("Failed", uiErrorMessage);
        if (isStopAllProcess) {
            updateInitialSyncStatus("false");
        }
        zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", errorMessage, 1, 4);
        // The mail body is the message plus the support line, followed by the localized code and
        // case when both were given.
        message = message + "<br><br>" + zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
        if (errorCodewithErrorcase != null) {
            errorMessage = errorMessage + " " + errorCodewithErrorcase;
            keyerrorCodewithErrorcase = message + " " + keyerrorCodewithErrorcase;
        } else {
            keyerrorCodewithErrorcase = message;
        }
        commonUtil.sendZRMailNotification(subject, keyerrorCodewithErrorcase);
    }

    /**
     * Its cleanup when sync initated
     * @throws Exception error case
     */
    void removeAllPendingUploadRecords() throws Exception {
        // A NOT_EQUAL null criteria matches every row with a non-null module ID or ID, so the
        // three pending tables are emptied.
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria);
        Criteria c = new Criteria(Column.getColumn("PendingUniquePKModuleRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(c);
        Criteria criteria1 = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria1);
    }

    /**
     * Schedule has to stop on initiated sync, if Regular sync failed to sync with checker
     * And has to stop when instant sync reached limit
     * @param isStopRegularSync Boolean
     * @throws Exception error case
     */
    void stopSchedule(boolean isStopRegularSync) throws Exception {
        // With false, nothing is suspended; the caller still marks the sync failed.
        if (isStopRegularSync) {
            zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
            zrHandler.suspendTask("ZRCleanUpScheduleTemplate");
        }
    }

    /**
     * Update Sync Type of a Helpdesk ID
     * @param type String
     */
    void setUploadType(String type) {
        getInstantSyncForm().setUploadType(type);
    }

    /**
     * return Sync type of a Helpdesk ID
     * @return Upload Type
     */
    String getUploadType() {
        return getInstantSyncForm().getUploadType();
    }

    /* ****************************************************************** 
     * Methods for Initial Upload 
     * ******************************************************************
     */

    /**
     * Schedule a sync, which executes asynchronously on Perticular DateTime
     * @param fromDate Local datetime as long
     * @throws Exception error case
     */
    void scheduleZRDataPopulation(long fromDate) throws Exception {
        // From_Date is included only when non-zero, and the current helpdesk ID is always passed,
        // so the asynchronous task runs for the helpdesk that queued it.
        HashMap options = new HashMap();
        if (fromDate != 0) {
            options.put("From_Date", fromDate);
        }
        options.put("Current_Helpdesk", zrHandler.getCurrentHelpdeskID());
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        Scheduler sc = rUtil.getTaskEngine("CommonActivities");
        sc.executeAsynchronously(rUtil.getTaskClassName("ZRScheduleDataUploaderTemplate"), 10L, null, null, new Integer(-1), options, "CommonActivities");
        ZRLogger.log(Level.INFO, "ZRDataPopulation scheduled asyncronously..");
    }

    /**
     * Upload Summary File's Re-updating
     * @throws Exception error case
     */
    public void resetStateDetails() throws Exception {
        // Reads the table directly, bypassing the cache, and sets every PARAM_VALUE to null in one
        // update.
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        DataObject daob = zrHandler.getDataObject(sq);
        Iterator rows = daob.getRows("ZRDynamicValuesInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("PARAM_VALUE", null);
            daob.updateRow(row);
        }
        zrHandler.updateDataObject(daob);
    }

    /**
     * Upload Summary File's Data Set
     * @param category String
     * @param paramname String
     * @param paramvalue String
     * @throws Exception error case
     */
    public void updateZReportsDynamicValueDetails(String category, String paramname, String paramvalue) throws Exception {
        // Category is matched with LIKE and the parameter name exactly; only the first matching
        // row is updated, so the row must already exist.
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject daob = zrHandler.getDataObject(sq);
        Row record = daob.getFirstRow("ZRDynamicValuesInfo");
        // "-1" is stored as null, so callers can clear a value with it.
        if ("-1".equalsIgnoreCase(paramvalue)) {
            paramvalue = null;
        }
        record.set("PARAM_VALUE", paramvalue);
        daob.updateRow(record);
        zrHandler.updateDataObject(daob);
    }

    /**
     * Auto Sync has to be schedued for configured schedule time
     * @param type At/Everyday/Regular Hours/None
     * @param time Based on Type Hours changes time Integer 0-23/number of Hours
     * @throws Exception error case
     */
    void enableSchedule(String type, String time) throws Exception {
        Date startTime = null;
        Long time_period = 0L;
        String startDateStr = null;
        Boolean resumeTask = false;
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        String timeUnit = "Hours";
        // "Repeat" uses the time argument as a period in hours, starting now.
        if ("Repeat".equalsIgnoreCase(type) && time != null) {
            time_period = (Long.parseLong(time));
            resumeTask = true;
        } else if ("At".equalsIgnoreCase(type) && time != null) {
            int scheduleHour = Integer.parseInt(time);
            // For "At", the period is 24 hours. At 10:00 with time "14", 14 >= 10 moves the day
            // back one, giving 14:00:00 of the previous day; time "8" stays today at 08:00:00.
            if (scheduleHour >= cal.get(Calendar.HOUR_OF_DAY)) {
                cal.add(Calendar.DAY_OF_WEEK, -1);
            }
            cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            startTime = cal.getTime();
            resumeTask = true;
            time_period = 24l;
        }
        // Any other type, or a null time, suspends the upload task instead.
        if (resumeTask) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDateStr = sdf.format(cal.getTime());
            saveScheduleUpload(startDateStr, time_period, timeUnit);
        } else {
            stopScheduleUpload();
        }
    }

    /**
     * updating Zoho Report Sql Query
     * @param records HashMap
     * @throws Exception error case
     */
    public void updateModifiedDataPopulationQuery(HashMap records) throws Exception {
        // Each Query node is switched to UPDATEADD, its HTML fields are refreshed and its text
        // becomes the regular-sync query built from that module's recorded key subquery, or from
        // null when none was recorded.
        ZRLogger.log(Level.FINE, "Inside updateModifiedDataPopulationQuery......");
        String fileName = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            SelectQuery pkListQuery = null;
            if (records.get(moduleName) != null) {
                pkListQuery = (SelectQuery) records.get(moduleName);
            }
            String query = TableModeler.getInstance().getRegularSyncQuery(moduleName, pkListQuery);
            nodeList.item(i).setTextContent(query);
            ZRLogger.log(Level.FINE, "the Initial data population Modified Query is=======>>>>" + query);

        }
        commonUtil.WriteIntoXMLFile(doc, fileName);

    }

    /**
     * updating sql query based on data recording
     * @param fromDate Initial time when records added as long
     * @param isInitialSync Boolean
     * @throws Exception error case
     */
    public void modifyDataPopulationQuery(long fromDate, boolean isInitialSync) throws Exception {
        // Each Query node is reset to TRUNCATEADD, and its text becomes a sync query built from
        // fromDate and the full-sync flag.
        String fileName = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        ZRLogger.log(Level.FINE, "Inside modifyInitialDataPopulationQuery......");
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            String query = TableModeler.getInstance().getSyncQuery(moduleName, fromDate, isInitialSync);
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * updating database query with all zoho reports table based on modules
     * @param fileName String
     * @throws Exception error case
     */
    public void updateInDatabaseQueriesXML(String fileName) throws Exception {
        ZRLogger.log(Level.INFO, "PATCHING:  Inside updating the module details in database_sql_queries.xml file ");
        // The reference copy restores the file when it is missing, cannot be parsed or has no
        // Queries element, so the append below always has a parent node.
        File referenceFilename = new File(zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH));
        File databaseQueriesXMl = new File(fileName);
        if (!databaseQueriesXMl.exists()) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
        }

        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        catch (SAXParseException sax) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        Node queries = doc.getElementsByTagName("Queries").item(0);
        if (queries == null) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
            queries = doc.getElementsByTagName("Queries").item(0);
        }

        HashMap modules = DataModeler.getIntegModules();
        Iterator modulesIterator = modules.keySet().iterator();
        String databaseName = configInterface.getZRDatabaseName();
        while (modulesIterator.hasNext()) {
            String moduleName = (String) modulesIterator.next();
            Long moduleID = (Long) modules.get(moduleName);
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
            String matchcols = "";
            if(mapPKColumn.get("uniqueColumns")!=null)
            {
            	matchcols = (String) mapPKColumn.get("uniqueColumns");
            }
            else
            {
            	 matchcols = (String) mapPKColumn.get("pkColumn");
            }
            // Existing nodes are matched by tablename ignoring case, so a module is never added
            // twice under a different case.
            NodeList nodeList = doc.getElementsByTagName("Query");
            boolean isAvailable = Boolean.FALSE;
            for (int i = 0; i < nodeList.getLength(); i++) {
                String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
                if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                    isAvailable = Boolean.TRUE;
                    break;
                }
            }
            // Missing modules get a new TRUNCATEADD node whose matching columns are the unique
            // columns, falling back to the primary-key column.
            if (!isAvailable && moduleID != null) {

                Element query = doc.createElement("Query");
                query.setAttribute("dbname", databaseName);
                query.setAttribute("id", moduleID.toString());
                query.setAttribute("importtype", "TRUNCATEADD");
                query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
                query.setAttribute("matchingcols", matchcols);
                query.setAttribute("selectcols", "");
                query.setAttribute("skiptop", "");
                query.setAttribute("tablename", moduleName);
                queries.appendChild(query);
            }
            // The file is written after each module instead of once after the loop, so every
            // module's change is saved as it is made.
            commonUtil.WriteIntoXMLFile(doc, fileName);
        }
    }

    /**
     * updating Zoho Report Sql Query based on DB Name with registred module
     * @param databaseName String
     * @throws Exception error case
     */
    public void updateDatabaseNameInQueryFile(String databaseName) throws Exception {
        ZRLogger.log(Level.FINE, "Inside updating database Name in Database_sql_Queries.xml");
        String fileName = zrHandler.getESMDir((serverDir + ZRMEHandlerConstant.ZREPORTS), ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = null;
        // An unparseable file is rebuilt through updateInDatabaseQueriesXML and parsed again
        // before the names are set.
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        catch (SAXParseException sax) {
            updateInDatabaseQueriesXML(fileName);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Every Query node gets the given database name, and the file is written once after
            // the loop.
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(databaseName);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Based on current helpdesk ID returns next schedule time of that instance
     * @return next schedule time
     * @throws Exception error case
     */
    String getNextUploadTime() throws Exception {
        return zrHandler.getNextScheduleTime("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID());
    }

    /**
     * Based on current helpdesk ID set UploadSummary File's value
     * @param time last succecc time synchron
     * @throws Exception error case
     */
    void updateLastSuccSynctime(String time) throws Exception {
        updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", time);
    }

    /**
     * @return Root User Email ID
     * @throws Exception error case
     */
    static String getRootUserEmailID() throws Exception {
        // The root user's email comes from the configured EmailID value; it is used to build every
        // table URI here.
        HashMap configData = configInterface.getConfiguredValues();
        String rootUserEmailID = (String) configData.get("EmailID");
        return rootUserEmailID;
    }

    /**
     * @return false only when the InitialSync configuration is "false"
     * @throws Exception error case
     */    
    public boolean isInitialModelingDone() throws Exception {
        // Only the exact value "false", ignoring case, means not done; a missing value counts as
        // done.
        if ("false".equalsIgnoreCase(ConfigurationInterface.getConfigDetails("InitialSync"))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Updating ZReport Summary File's Sync Status
     * @param status String
     * @throws Exception error case
     */
    public void updateSyncStatus(String status) throws Exception {
        updateSyncStatus(status, null);
    }

    /**
     * Updating ZReport Summary File's Sync Status and Error Message
     * @param status String
     * @param message String
     * @throws Exception error case
     */
    public void updateSyncStatus(String status, String message) throws Exception {
        // Status and error are written as two separate updates; a null message stores null and so
        // clears the previous error.
        updateZReportsDynamicValueDetails("ZRSync", "SyncStatus", status);
        updateZReportsDynamicValueDetails("ZRSync", "SyncError", message);
    }

    /**
     * Based on current helpdesk ID return SyncStatus
     * @return Sync Status
     * @throws Exception error case
     */
    String getLastSyncStatus() throws Exception {
        return getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus");
    }

    /**
     * Based on current helpdesk ID return Initial Sync Status
     * @return true if initial sync completed
     * @throws Exception error case
     */
    boolean getInitialSyncstatus() throws Exception {
        // Only a stored "false" reports the initial sync as incomplete; a missing row or value
        // reports it as complete.
        if ("false".equalsIgnoreCase(getZReportsZRDynamicValueInfo("ZRInitialSync", "Status"))) {
            return false;
        }
        return true;
    }

    /**
     * Based on current helpdesk ID and status update Initial Sync Status
     * @param status Boolean
     * @throws Exception error case
     */
    void updateInitialSyncStatus(String status) throws Exception {
        updateZReportsDynamicValueDetails("ZRInitialSync", "Status", status);
    }

}
