// Stand-in for the vendor task engine's Scheduler: schedules and task inputs live in the task
// tables (TaskEngine_Task, Schedule, Task_Input, Schedule_Audit); tasks run in-process on one
// small scheduled executor shared by every pool.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
    /** Task_Input.ADMIN_STATUS of an enabled task; only enabled tasks run. */
    public static final int ENABLED = 3;
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private ScheduledExecutorService executor;
    /** Task_Input ids whose next run is queued on the executor. */
    private final Set<Long> queued = ConcurrentHashMap.newKeySet();

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Marks unfinished runs of an earlier start INTERRUPTED and queues every enabled task whose run is due. */
    public void start() {
        try {
            PersistenceUtil.execute("UPDATE \"Schedule_Audit\" SET \"TASK_EXECUTION_STATUS\" = ? WHERE \"TASK_EXECUTION_STATUS\" = ?",
                    "INTERRUPTED", "PROCESSING");
            for (Object[] due : PersistenceUtil.select("SELECT \"INSTANCE_ID\", \"SCHEDULE_TIME\" FROM \"Task_Input\""
                    + " WHERE \"ADMIN_STATUS\" = ? AND \"SCHEDULE_TIME\" IS NOT NULL", ENABLED)) {
                queue((Long) due[0], ((Timestamp) due[1]).getTime());
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "The task engine could not load its schedules", e);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        queued.clear();
    }

    /**
     * Stores the first Task_Input row of taskInput (one is added when there is none) for the template's
     * task under the schedule, which is created when new, and queues its first run.
     *
     * @param scheduleType   stored as given in Schedule.SCHEDULE_TYPE
     * @param delayMillis    time from now to the first run
     * @param repeatSeconds  time between runs; -1 (any value below 1) runs once
     * @param poolName       stored in Task_Input.POOL_NAME; every pool shares one executor
     */
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInput, int scheduleType,
            int delayMillis, int repeatSeconds, String poolName) throws Exception {
        List<Object[]> template = PersistenceUtil.select("SELECT \"TASK_ID\" FROM \"TaskEngine_Task\" WHERE \"TASK_NAME\" = ?", templateName);
        if (template.isEmpty()) {
            throw new IllegalArgumentException("No task template " + templateName);
        }
        PersistenceUtil.execute("MERGE INTO \"Schedule\" (\"SCHEDULE_NAME\", \"SCHEDULE_TYPE\", \"REPEAT_SECONDS\") KEY (\"SCHEDULE_NAME\")"
                + " VALUES (?, ?, ?)", scheduleName, scheduleType, repeatSeconds);
        if (!taskInput.containsTable("Task_Input")) {
            taskInput.addRow(new Row("Task_Input"));
        }
        Row input = taskInput.getFirstRow("Task_Input");
        long firstRun = System.currentTimeMillis() + delayMillis;
        input.set("TASK_ID", template.get(0)[0]);
        input.set("SCHEDULE_ID", PersistenceUtil.getIDByNameForSchedule(scheduleName));
        input.set("POOL_NAME", poolName);
        input.set("SCHEDULE_TIME", new Timestamp(firstRun));
        DataAccess.add(taskInput);
        queue(input.getLong("INSTANCE_ID"), firstRun);
    }

    /** The Task_Input rows of the template's tasks under the schedule. */
    public Collection<Row> getAllTaskInput(String scheduleName, String templateName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addJoin(new Join("Task_Input", "Schedule", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)
                .and(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL));
        List<Row> rows = new ArrayList<>();
        DataAccess.get(query).getRows("Task_Input").forEachRemaining(rows::add);
        return rows;
    }

    /** The ADMIN_STATUS of the first such task (ENABLED = 3), or -1 when there is none. */
    public int getScheduledTaskAdminStatus(String scheduleName, String templateName) throws DataAccessException {
        Collection<Row> inputs = getAllTaskInput(scheduleName, templateName);
        return inputs.isEmpty() ? -1 : ((Number) inputs.iterator().next().get("ADMIN_STATUS")).intValue();
    }

    /**
     * Runs the task class once, delaySeconds from now.
     *
     * @param taskInput   given to the task as its input, may be null
     * @param scheduleId  the schedule the run is audited under, may be null
     * @param priority    not used: the executor runs tasks in the order they are due
     * @param userProps   given to the task as its properties
     * @param poolName    not used: every pool shares one executor
     */
    public void executeAsynchronously(String taskClassName, long delaySeconds, DataObject taskInput, Long scheduleId,
            Integer priority, HashMap userProps, String poolName) {
        executor().schedule(() -> execute(taskClassName, taskInput, userProps, scheduleId), delaySeconds, TimeUnit.SECONDS);
    }

    private synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "TaskEngine");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    private void queue(Long instanceId, long time) {
        if (queued.add(instanceId)) {
            executor().schedule(() -> runInput(instanceId), Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    /** One run of a stored task, when it is still there and enabled; a repeating task is queued again. */
    private void runInput(Long instanceId) {
        queued.remove(instanceId);
        try {
            List<Object[]> found = PersistenceUtil.select("SELECT t.\"CLASS_NAME\", s.\"REPEAT_SECONDS\", i.\"SCHEDULE_ID\" FROM \"Task_Input\" i"
                    + " JOIN \"TaskEngine_Task\" t ON t.\"TASK_ID\" = i.\"TASK_ID\" JOIN \"Schedule\" s ON s.\"SCHEDULE_ID\" = i.\"SCHEDULE_ID\""
                    + " WHERE i.\"INSTANCE_ID\" = ? AND i.\"ADMIN_STATUS\" = ?", instanceId, ENABLED);
            if (found.isEmpty()) {
                return;
            }
            long start = System.currentTimeMillis();
            long repeatSeconds = (Long) found.get(0)[1];
            Timestamp next = repeatSeconds > 0 ? new Timestamp(start + repeatSeconds * 1000) : null;
            PersistenceUtil.execute("UPDATE \"Task_Input\" SET \"EXECUTION_START_TIME\" = ?, \"SCHEDULE_TIME\" = ? WHERE \"INSTANCE_ID\" = ?",
                    new Timestamp(start), next, instanceId);
            DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            execute((String) found.get(0)[0], input, new HashMap(), (Long) found.get(0)[2]);
            synchronized (this) {
                if (next != null && executor != null) { // not after stop(); start() queues it then
                    queue(instanceId, next.getTime());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task input " + instanceId + " could not be run", e);
        }
    }

    /** Runs the task class once, audited in Schedule_Audit: PROCESSING, then COMPLETED or FAILED. */
    private void execute(String className, DataObject taskInput, HashMap userProps, Long scheduleId) {
        DataObject audit = DataAccess.constructDataObject();
        Row run = new Row("Schedule_Audit");
        run.set("SCHEDULE_ID", scheduleId);
        run.set("CLASS_NAME", className);
        run.set("EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
        run.set("TASK_EXECUTION_STATUS", "PROCESSING");
        audit.addRow(run);
        String status = "FAILED";
        try {
            DataAccess.add(audit);
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(new TaskContext(taskInput, userProps));
            status = "COMPLETED";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        }
        try {
            run.set("EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
            run.set("TASK_EXECUTION_STATUS", status);
            audit.updateRow(run);
            DataAccess.update(audit);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "The run of " + className + " could not be audited", e);
        }
    }
}
