// Stand-in for the vendor task engine's task contract: the product's task classes implement it.
package com.adventnet.taskengine;

public interface Task {
    /** Runs the task once; an exception marks the run FAILED in Schedule_Audit. */
    void executeTask(TaskContext context) throws Exception;
}
