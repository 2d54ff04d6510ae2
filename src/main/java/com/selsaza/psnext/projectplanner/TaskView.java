package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;

/**
 * The sandbox's view of one task of an open project, found by the task's internal id: step editors
 * commit their step edits and refresh the task's steps through it.
 */
public class TaskView implements InternalIdProvider {
    private final Sandbox sandbox;
    private final long taskId;

    public TaskView(Sandbox sandbox, long taskId) {
        this.sandbox = sandbox;
        this.taskId = taskId;
    }

    @Override
    public long getInternalId() {
        return taskId;
    }

    /** The task of that id among the open projects' tasks, or null. */
    private Task findTask() {
        for (ExtIterator i = sandbox.getProjectCache().taskIterator(); i.hasNext();) {
            Task task = (Task) i.next();
            if (task.getInternalId() == taskId) {
                return task;
            }
        }
        return null;
    }

    /** Commits the step edits made on the task (the task and its project become modified). */
    public void commitChanges() {
        Task task = findTask();
        if (task != null) {
            task.commit();
        }
    }

    /** Makes the task's remaining steps current again: each refreshes its extended field data from the sandbox. */
    public void refreshSteps() {
        Task task = findTask();
        if (task == null) {
            return;
        }
        for (ExtIterator i = task.getSteps(); i.hasNext();) {
            ((TaskStep) i.next()).attachSandbox(sandbox);
        }
        task.markModified();
    }
}
