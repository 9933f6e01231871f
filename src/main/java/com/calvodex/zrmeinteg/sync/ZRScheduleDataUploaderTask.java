package com.calvodex.zrmeinteg.sync;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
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
        // The sync is the server's own operation: it runs as the system user (custom modules'
        // entities are read through the API, which needs a user).
        MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
        try {
            DataSyncer.getInstance().startUploadData(options == null || options.isEmpty() ? null : options);
        } catch (Exception e) {
            // A sync that fails outside the upload (the report server cannot be reached, say) stops
            // as a failed upload does; a failed first sync stops the schedules too.
            DataSyncer.getInstance().stopUploadActivities(options != null && options.get("From_Date") != null,
                    ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message",
                            new Object[]{ZRMEHandlerConstant.report_server_product_name}), String.valueOf(e.getMessage()));
            throw e;
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
