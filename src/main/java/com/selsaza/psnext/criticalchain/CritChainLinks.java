/*
 * Finds pairs of tasks that use the same resource one after another and joins them with critical
 * chain resource links. linkChain first copies summary-task links onto leaf tasks through
 * ParentLinks and gathers the assignments of sync-required tasks into the assignment map. It then
 * walks each resource's list pair by pair and allocates the resource across each pair. When the
 * two entries cannot merge and neither task already reaches the other, it calls addLink, which
 * creates the link and sets a non-positive lag from the predecessor's late bound and the
 * successor's rollup start. addLink also re-lags the other resource links of either task whose
 * bound moved. The temporary links are removed and the project recalculated before linkChain
 * returns the count.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.Verify;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

/**
 * Adds critical chain resource links between tasks whose assignments on the same resource overlap.
 * <p>
 * A resource link is a task dependency whose lag is set so that the predecessor's late bound and the
 * successor's start are kept, and whose neighbouring resource links are adjusted when these bounds move.
 */
public class CritChainLinks {
    private Sandbox sandbox;
    private CritChain critChain;
    private Project project;
    /**
     * The entry this constructor adds to the critical chain's project list; linkChain fills its
     * assignment map.
     */
    private ProjListData projListData;
    /**
     * Holds the temporary leaf-task copies of summary links that exist only while linkChain runs.
     */
    private ParentLinks parentLinks;

    public CritChainLinks(Sandbox _sandbox, CritChain _critChain, Project _project) {
        sandbox = _sandbox;
        critChain = _critChain;
        project = _project;

        // addFirstProject verifies that the shared project list is empty, so building a second
        // instance on the same CritChain fails that check unless the list was emptied in between.
        projListData = critChain.projList.addFirstProject(project);
        projListData.assignments.setFrozen(true);

        parentLinks = new ParentLinks(project);
    }

    public AsgnMap getAssignmentMap() {
        return projListData.assignments;
    }

    /**
     * Returns the number of resource links created, and 0 when there is no project.
     */
    public int linkChain() {
        int linkCount;

        linkCount = 0;

        if (project == null)
            return 0;

        // Only empties the record of an earlier run. Those links were already disconnected by the
        // revertLinks call at the end of that run.
        parentLinks.resetLinks();

        //  Add temporary parent links and collect the assignments of tasks that need synchronizing.
        TaskIterator taskIterator = CritChain.iterateTasks(project);
        for (taskIterator.toFirst(); taskIterator.hasNext(); ) {
            Task task = (Task) taskIterator.next();

            // Must happen before the hasPath checks below, so that dependencies held by summary
            // tasks show up as paths between leaf tasks.
            parentLinks.collectParentLinks(task);

            // Sync-required tasks must be plain leaf tasks; summary, fixed-work and buffered tasks
            // fail the checks below.
            if (task.isSyncRequired()) {
                Verify.check(!task.isSummary());
                Verify.check(!task.isFixedWork());
                Verify.check(!task.isBuffered());

                getAssignmentMap().addTaskAssignments(task, false);
            }
        }

        //  Link consecutive assignments of each resource that overlap.

        for (Map.Entry<Object, AsgnMapData> asgnEntry : getAssignmentMap().entrySet()) {
            AsgnMapData asgnMapData = (AsgnMapData) asgnEntry.getValue();

            ExtListIterator itr = asgnMapData.list.extListIterator();
            for (itr.toFirst(); itr.hasNext(); ) {
                AsgnListData data1 = (AsgnListData) itr.next();
                AsgnListData data2 = null;

                // Each entry is paired with the one after it without moving the iterator, so a
                // list of n entries yields n-1 pairs and data2 becomes data1 of the next pair.
                if (itr.hasNext()) {
                    data2 = (AsgnListData) itr.peekNext();

                    Verify.check(data1.assignment == data1.origAssignment);
                    Task task1 = data1.assignment.getTask();

                    Verify.check(data2.assignment == data2.origAssignment);
                    Task task2 = data2.assignment.getTask();
                    Verify.check(task1 != task2);

                    ResourceLevel.Preference prefs = sandbox.getPreferences().getResourceLevelPreference();

                    // Allocates the resource over the span from task1's slack value to task2's
                    // finish, with the scaling from the resource-level preferences, and both
                    // entries then take on the result.
                    data1.allocateResource(data2, task1.getSlack(), task2.getFinish(), prefs.scaleResources, prefs.scaleFactor);
                    data1.applyAllocation();
                    data2.applyAllocation();

                    //  Only link tasks that are not already connected by a path in either direction
                    if (!data1.canMerge(data2) && task1 != task2 && !hasPath(task1, task2) && !hasPath(task2, task1)) {
                        // addLink returns false when the link already exists, would form a cycle
                        // or could not be created, and such pairs are not counted.
                        if (addLink(task1, task2)) {
                            linkCount++;
                        }
                    }
                }
            }
        }

        // Removes the temporary leaf links, so only the resource links added above stay on the
        // tasks.
        parentLinks.revertLinks();

        // Recalculated after all links and lags are set, so the project reflects them.
        project.invalidate();
        project.recalculate();

        return linkCount;
    }

    /**
     * Creates a resource link from pred to succ and returns whether one was made. Any other
     * exception from TaskLink.create is reported and leaves link null, so nothing else changes.
     */
    private boolean addLink(Task pred, Task succ) {
        TaskLink link = null;

        try {
            link = TaskLink.create(sandbox, pred, succ);
        } catch (TaskLink.AlreadyExistsException e) {
            link = null;
        } catch (TaskLink.CircularException e) {
            link = null;
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Unexpected exception during createLink in CC addLink");
        }

        if (link != null) {
            link.setCritChainResLink(true);

            // Only when pred's late bound lies after succ's rollup start are the bounds and lag
            // adjusted; otherwise the link keeps the lag TaskLink.create gave it.
            long pred_task_bound = pred.getLateBound();
            long succ_task_bound = succ.getRollupStart();

            if (pred_task_bound > succ_task_bound) {
                long pred_bound = pred.getLateBound();
                long succ_bound = succ.getRollupStart();

                // Scheduled from finish, succ is pulled back first. Example: pred late bound 100,
                // succ slack 85 and pred finish 70 give succ_bound = min(100, 85) = 85, and then
                // pred_bound = max(85, 70) = 85.
                if (project.isScheduledFromFinish()) {
                    succ_bound = Math.min(pred_bound, succ.getSlack());

                    if (succ_bound < pred_bound) {
                        pred_bound = Math.max(succ_bound, pred.getFinish());
                    }
                } else {
                    // Scheduled from start, pred is pulled in first. Example: succ rollup start 80
                    // and pred finish 90 give pred_bound = max(80, 90) = 90; since 90 > 80, a succ
                    // slack of 95 gives succ_bound = min(90, 95) = 90.
                    pred_bound = Math.max(succ_bound, pred.getFinish());

                    if (pred_bound > succ_bound) {
                        succ_bound = Math.min(pred_bound, succ.getSlack());
                    }
                }

                //  Calculate the lag needed to force the necessary resource dependency.
                link.setLag(pred.getCalendar().getWorkBetween(pred_bound, succ_bound));
                // In both branches pred_bound ends at or after succ_bound, so the work between
                // them and thus the lag is expected to be zero or negative.
                Verify.check(link.getLag() <= 0);
                Verify.check(pred_bound <= pred.getLateBound());
                Verify.check(succ_bound >= succ.getRollupStart());

                //  Pull in the late bound of pred and update its other resource links
                if (pred_bound < pred.getLateBound()) {
                    pred.setLateBound(pred_bound);
                    pred.setFreeFloat(pred.getCalendar().getWorkBetween(pred.getFinish(), pred.getLateBound()));

                    ExtListIterator itr = pred.successorLinkIterator();
                    for (itr.toFirst(); itr.hasNext(); ) {
                        TaskLink link2 = (TaskLink) itr.next();

                        if (link2 != link && link2.isCritChainResLink()) {
                            Task succ2 = link2.getSuccessor();

                            // The new lag may only grow relative to the old one, which the check
                            // below enforces.
                            long lag2 = pred.getCalendar().getWorkBetween(pred.getLateBound(), succ2.getRollupStart());
                            Verify.check(lag2 >= link2.getLag());
                            link2.setLag(Math.min(lag2, 0));
                        }
                    }
                }

                //  Push out the start of succ and update its other resource links
                if (succ_bound > succ.getRollupStart()) {
                    // Sets succ's new start value and recomputes its second free slack from the
                    // rollup start; its other incoming resource links are then re-lagged against
                    // it in the same way.
                    succ.setBaseSlack(succ_bound);
                    succ.setFreeSlack2(succ.getCalendar().getWorkBetween(succ.getRollupStart(), succ.getSlack()));

                    ExtListIterator itr = succ.predecessorLinkIterator();
                    for (itr.toFirst(); itr.hasNext(); ) {
                        TaskLink link2 = (TaskLink) itr.next();

                        if (link2 != link && link2.isCritChainResLink()) {
                            Task pred2 = link2.getPredecessor();

                            long lag2 = pred2.getCalendar().getWorkBetween(pred2.getLateBound(), succ.getRollupStart());
                            Verify.check(lag2 >= link2.getLag());
                            link2.setLag(Math.min(lag2, 0));
                        }
                    }
                }
            }
        }

        return link != null;
    }

    /**
     * Returns true when start reaches stop through predecessor links. It walks backwards from stop
     * and stops at the first task that has start as a direct predecessor.
     */
    private boolean hasPath(Task start, Task stop) {
        HashSet<Task> touched = new HashSet<Task>();
        boolean found = false;

        //  Search backwards through the predecessor links of stop, looking for start
        Vector<Task> tasks = new Vector<Task>();
        tasks.add(stop);

        while (!found && tasks.size() > 0) {
            // Takes entries from the end of the vector, so the walk is depth-first. A task counts
            // as touched once it is taken off the vector, and touched tasks are not queued again.
            for (int i = tasks.size() - 1; !found && i >= 0; --i) {
                Task task = (Task) tasks.get(i);
                tasks.remove(i);
                touched.add(task);

                ExtListIterator itr = task.predecessorLinkIterator();
                for (itr.toFirst(); itr.hasNext(); ) {
                    Task pred = ((TaskLink) itr.next()).getPredecessor();

                    if (pred == start) {
                        found = true;
                        break;
                    }

                    //  Not visited yet, so its predecessors get checked too
                    if (!touched.contains(pred))
                        tasks.add(pred);

                }
            }
        }

        return found;
    }
}
