// Stand-in for the vendor task engine's task context: what one run of a task is given.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;

public class TaskContext {
    private final DataObject taskInput;
    private final HashMap userProps;

    TaskContext(DataObject taskInput, HashMap userProps) {
        this.taskInput = taskInput;
        this.userProps = userProps;
    }

    /** The run's Task_Input row for a scheduled task; what executeAsynchronously was given otherwise (may be null). */
    public DataObject getTaskInput() {
        return taskInput;
    }

    /** The properties executeAsynchronously was given; empty for a scheduled task. */
    public HashMap getUserProps() {
        return userProps;
    }
}
