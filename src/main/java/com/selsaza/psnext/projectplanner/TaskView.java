package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;

/**
 * The sandbox's view of the current task of a tab (a planner instance, by its id): the tab's step
 * editors commit their step edits and refresh the task's steps through it.
 */
public class TaskView implements InternalIdProvider {
    private final Sandbox sandbox;
    private final long tabId;

    public TaskView(Sandbox sandbox, long tabId) {
        this.sandbox = sandbox;
        this.tabId = tabId;
    }

    @Override
    public long getInternalId() {
        return tabId;
    }

    /** The current task of the tab, or null. */
    private Task findTask() {
        return sandbox.getCurrentTask(tabId);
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
