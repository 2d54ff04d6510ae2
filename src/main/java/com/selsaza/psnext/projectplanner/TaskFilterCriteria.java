/*
 * Decides whether a task passes a filter held by an ActiveFilterManager; an assignment, resource
 * request or resource commitment is first reduced to its task. With summary checking on, and a
 * filter that uses none of the current-task, today or operator-108 fields, results are cached on
 * the tasks as flags. Each task of the filter's projects is marked as pending, then evaluated once
 * and its result stored. The refresh state is static and shared by all instances, so
 * onSandboxEvent, requestRefresh or an instance with a different filter id forces re-marking on
 * the next call.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;

public class TaskFilterCriteria implements Criteria
{
    /**
     * Static, so one refresh request affects every instance; it starts true so the first summary
     * check marks the tasks.
     */
    private static boolean needsRefresh = true;
    /**
     * Whether the cached flags may be used, as last decided for markedFilterId.
     */
    private static boolean useMarks = false;
    private static long markedFilterId;
    
    private ActiveFilterManager filterManager;
    private boolean checkSummaries;
    private long filterId;
    private Sandbox sandbox;

    public TaskFilterCriteria(Sandbox sandbox, ActiveFilterManager filterManagerCallback, boolean checkSummaries, long filterId)
    {
        this.sandbox = sandbox;
        this.filterManager = filterManagerCallback;
        this.checkSummaries = checkSummaries;
        this.filterId = filterId;
    }

    public TaskFilterCriteria(Sandbox sandbox, ActiveFilterManager filterManagerCallback, long filterId)
    {
        this(sandbox, filterManagerCallback, false, filterId);
    }

    public static void requestRefresh()
    {
        needsRefresh = true;
    }
    
    /**
     * Each listed message type requests a refresh; any other type leaves the cached state alone.
     */
    public static void onSandboxEvent(int messageType)
    {
        switch (messageType)
        {
            case 4:
            case 12:
            case 16:
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
            case 107:
            case 108:
            case 110:
            case 113:
            case 158:
            case 164:
            case 210:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 218:
                needsRefresh = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean accepts(Object o)
    {
        Task task = null;

        // Requests and commitments recurse until a Task or Assignment is reached. Objects of any
        // other type, including null, fall through and are accepted.
        if (o instanceof Task)
            task = (Task) o;
        else if (o instanceof Assignment)
            task = ((Assignment) o).getTask();
        else if (o instanceof ResourceRequest)
        	return accepts(((ResourceRequest)o).getParent());
        else if (o instanceof ResourceCommitment)
        	return accepts(((ResourceCommitment)o).getRequest());

        if (task != null)
        {
            // An inactive filter accepts every task.
            if (!this.filterManager.isFilterActive(this.filterId))
                return true;
           
            // Without summary checking no flags are used, and each call evaluates the filter
            // directly.
            if (!this.checkSummaries)
                // check if task matches the filter
                return this.filterManager.acceptsInIteration(this.sandbox, task, task.getSummaryIterator(), this.filterId);

            // Re-marking happens when a refresh was requested or a different filter id was last
            // marked; for example, alternating between instances with ids 3 and 5 re-marks on
            // every switch.
            if (needsRefresh || markedFilterId != this.filterId)
            {
                // check if the filter depends on any field or functions that may change
                // if not, use the marks to determine what tasks to show
                Global g = sandbox.getGlobal();
                // Caching is allowed only if the filter reads none of these three fields.
                useMarks = !this.filterManager.usesField(g.curTask, this.filterId)
                        && !this.filterManager.usesField(g.today, this.filterId)
                        && !this.filterManager.usesField(new OperatorField(sandbox, FieldDataOperator.getOperator(108)), this.filterId);
                // mark all tasks
                if (useMarks)
                {
                    ExtIterator pit = sandbox.getProjectIterator(this.filterId);
                    for (pit.reset(); pit.hasNext();)
                    {
                        Project p = (Project) pit.next();
                        ExtIterator tit = p.getTaskListIterator();
                        for (tit.reset(); tit.hasNext();)
                        {
                            Task tt = (Task) tit.next();
                            // This flag marks a task as pending evaluation; only tasks of projects
                            // returned by getProjectIterator are marked.
                            tt.setFlags(33554432);
                        }
                    }
                }
                needsRefresh = false;
                markedFilterId = this.filterId;
            }
            
            // Without caching, every call evaluates the filter against the task and its summary
            // iterator.
            if (!useMarks)
                return this.filterManager.acceptsInIteration(this.sandbox, task, task.getSummaryIterator(), this.filterId);

            // check if the task has been marked to be checked
            if (task.hasFlags(33554432))
            {
                boolean result = this.filterManager.acceptsInIteration(this.sandbox, task, task.getSummaryIterator(), this.filterId);
                // The result goes into a second flag and the pending mark is cleared, so later
                // calls return the stored result until the next re-marking.
                task.setFlag(67108864, result);
                task.setFlag(33554432, false);
                return result;
            }
            else
            {
                // An unmarked task returns the stored result flag, including a task that was never
                // marked, which returns whatever that flag holds.
                return task.hasFlags(67108864);
            }
        }

        return true;
    }

    @Override
    public Object clone()
    {
        // A fresh instance with the same settings; the static cache state stays shared with the
        // original.
        return new TaskFilterCriteria(this.sandbox, this.filterManager, this.checkSummaries, this.filterId);
    }
}
