package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;

/**
 * The task of the template ZRScheduleDataUploaderTemplate: a sync of the report data. A sync asked
 * for now names its help desk (Current_Helpdesk) and may carry From_Date; a scheduled run's help desk
 * is the one its task input was scheduled for.
 */
public class ZRScheduleDataUploaderTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws Exception {
        HashMap options = context.getUserProps();
        Long helpdeskId = options != null && options.get("Current_Helpdesk") != null ? (Long) options.get("Current_Helpdesk")
                : ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getHelpDeskIDForTask(context.getTaskInput());
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        try {
            DataSyncer.getInstance().startUploadData(options == null || options.isEmpty() ? null : options);
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
