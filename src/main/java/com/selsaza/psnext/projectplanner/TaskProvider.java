package com.selsaza.psnext.projectplanner;

/**
 * Interface for an object which provides a task.
 */
public interface TaskProvider {

    /**
     * Returns the task.
     */
    public Task getTask();
}
