package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;
import java.util.List;

/**
 * The way into the data sync (DataSyncer) from outside this package: the recorder, the
 * configuration, the OAuth callback, the query builder and the admin's configuration page.
 * Every member hands over to DataSyncer for the help desk of the current thread.
 */
public class SyncOperations {
    private static SyncOperations syncOperations = null;
    private final DataSyncer dataSyncer;

    private SyncOperations() throws Exception {
        dataSyncer = DataSyncer.getInstance();
    }

    public static synchronized SyncOperations getInstance() throws Exception {
        if (syncOperations == null) {
            syncOperations = new SyncOperations();
        }
        return syncOperations;
    }

    /** Queues a full sync of the data from fromDate (epoch ms). */
    public void doInitialSync(long fromDate) throws Exception {
        dataSyncer.doInitialSync(fromDate);
    }

    /** Queues a sync now ("sync now"); it counts toward today's limit of instant syncs. */
    public void scheduleRegularSync() throws Exception {
        dataSyncer.scheduleRegularSync();
    }

    /** True while another instant sync is allowed today (fewer than 7 have run). */
    public boolean isInstantSyncAllowed() throws Exception {
        return dataSyncer.isInstantSyncAllowed();
    }

    /** Schedules the upload: type "At" (time = hour of day) or "Repeat" (every time hours); anything else stops it. */
    public void enableSchedule(String type, String time) throws Exception {
        dataSyncer.enableSchedule(type, time);
    }

    /** Running, Success, Failed, Scheduled or Not Scheduled. */
    public String getUploadStatus() throws Exception {
        return dataSyncer.getUploadStatus();
    }

    /** The time of the next scheduled upload in the user's format, or null. */
    public String getNextUploadTime() throws Exception {
        return dataSyncer.getNextUploadTime();
    }

    /** The sync summary (status, error, last success time, plan values) by name. */
    public HashMap getZRDynamicValues() throws Exception {
        return dataSyncer.getZRDynamicValues();
    }

    /** Whether a sync succeeded in the last 96 hours; past that the sync is stopped. */
    public boolean isRegualarSyncEnabled() {
        return dataSyncer.isRegualarSyncEnabled();
    }

    /** Stops the schedules (all of them when isStopAllProcess), marks the sync failed and mails the admin. */
    public void stopUploadActivities(Boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        dataSyncer.stopUploadActivities(isStopAllProcess, message, errorMessage);
    }

    /** Stores the sync status and its message. */
    public void updateAASyncStatus(String status, String message) throws Exception {
        dataSyncer.updateSyncStatus(status, message);
    }

    /** Registers the column aliases of a module's upload query, in select order: the CSV header. */
    public void addModuleColumns(String moduleName, List columns) {
        dataSyncer.addModuleColumns(moduleName, columns);
    }
}
