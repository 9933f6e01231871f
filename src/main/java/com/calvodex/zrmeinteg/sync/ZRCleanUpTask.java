package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

/**
 * The task of the template ZRCleanUpScheduleTemplate: removes from the report server the rows older
 * than the retention of the help desk the task was scheduled for.
 */
public class ZRCleanUpTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws Exception {
        MDHThreadLocal.setHelpdeskId(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getHelpDeskIDForTask(context.getTaskInput()));
        try {
            DataSyncer.getInstance().cleanUpRecordsInZohoReports();
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
