package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Administration of the current help desk's scheduled tasks. A task template's schedule in a help
 * desk is named after the template without the word "Template" and the help desk id:
 * ZRScheduleDataUploaderTemplate runs under ZRScheduleDataUploader_<help desk id>.
 */
public class AdminUtil {
    private static final AdminUtil INSTANCE = new AdminUtil();
    /** Task_Input.ADMIN_STATUS of a suspended task; the task engine runs only Scheduler.ENABLED ones. */
    private static final int SUSPENDED = 4;
    /** The interval of a new schedule when none is given: a day. */
    private static final long DEFAULT_REPEAT_SECONDS = TimeUnit.DAYS.toSeconds(1);

    private AdminUtil() {
    }

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    private String getScheduleName(String taskTemplate) {
        return taskTemplate.replace("Template", "") + "_" + MDHThreadLocal.getHelpdesk();
    }

    /**
     * Schedules the template's task in the current help desk, or resumes it. It runs every period
     * (unit Minutes, Hours or Days), first at the start date (yyyy-MM-dd HH:mm:ss, server time) plus
     * as many periods as bring it past now. A null start date keeps the schedule's next run (a new
     * schedule starts now); a null period keeps its interval (a new schedule repeats daily). The task
     * instance is recorded with the help desk in ZRScheduleInfo, where the task reads it.
     */
    public void resumeTask(String taskTemplate, String startDate, Long period, String unit) throws Exception {
        String scheduleName = getScheduleName(taskTemplate);
        SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
        query.addSelectColumn(Column.getColumn("Schedule", "*"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        DataObject existing = DataAccessUtil.get(query);
        Row schedule = existing.getFirstRow("Schedule");
        Row input = existing.getFirstRow("Task_Input");

        long repeatSeconds = period != null ? TimeUnit.valueOf(unit.toUpperCase()).toSeconds(period)
                : schedule != null ? schedule.getLong("REPEAT_SECONDS") : DEFAULT_REPEAT_SECONDS;
        long now = System.currentTimeMillis();
        long firstRun = startDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDate).getTime()
                : input != null && input.get("SCHEDULE_TIME") != null ? ((Date) input.get("SCHEDULE_TIME")).getTime() : now;
        if (repeatSeconds > 0 && firstRun <= now) {
            firstRun += ((now - firstRun) / (repeatSeconds * 1000) + 1) * repeatSeconds * 1000;
        }

        if (schedule != null) {
            DataAccessUtil.delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), schedule.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        }
        DataObject taskInput = DataAccessUtil.constructDataObject();
        taskInput.addRow(new Row("Task_Input"));
        ResourcesUtil.getInstance().getTaskEngine("CommonActivities").scheduleTask(scheduleName, taskTemplate, taskInput, 2,
                Math.toIntExact(Math.max(0, firstRun - now)), Math.toIntExact(repeatSeconds), "CommonActivities");

        Row scheduleInfo = new Row("ZRScheduleInfo");
        scheduleInfo.set("INSTANCEID", taskInput.getFirstRow("Task_Input").getLong("INSTANCE_ID"));
        scheduleInfo.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject info = DataAccessUtil.constructDataObject();
        info.addRow(scheduleInfo);
        DataAccessUtil.add(info);
    }

    /** Whether the named schedule has an enabled task. */
    public boolean isScheduleEnabled_ScheduleTable(String scheduleName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addJoin(new Join("Task_Input", "Schedule", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)
                .and(Column.getColumn("Task_Input", "ADMIN_STATUS"), Scheduler.ENABLED, QueryConstants.EQUAL));
        return !DataAccessUtil.get(query).isEmpty();
    }

    /** Suspends the template's task in the current help desk: it does not run until resumed. ServiceDeskException when it has none. */
    public void suspendTask(String taskTemplate) throws Exception {
        String scheduleName = getScheduleName(taskTemplate);
        Long scheduleId = (Long) DataAccessUtil.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL))
                .getFirstValue("Schedule", "SCHEDULE_ID");
        UpdateQueryImpl suspend = new UpdateQueryImpl("Task_Input");
        suspend.setUpdateColumn("ADMIN_STATUS", SUSPENDED);
        suspend.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        if (scheduleId == null || DataAccessUtil.update(suspend) == 0) {
            throw new ServiceDeskException("The schedule " + scheduleName + " has no task to suspend", null);
        }
    }
}
