package com.adventnet.servicedesk.kbase.util;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/**
 * The task of the template MoveAttachmentTemplate: moves the attachments into the configured
 * attachment path.
 */
public class MoveAttachmentTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws Exception {
        AttachmentUtil.getInstance().moveAttachsToDesiredPath();
    }
}
