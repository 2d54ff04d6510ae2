/*
 * Holds per-project state for synchronizing against other projects: the project, its start and
 * finish bounds (negative means none) and an assignment map keyed by objects the critical chain
 * looks up. resolveConflicts repeatedly asks findConflictTask for the first clash between this map
 * and another project's map. It moves the clashing task of the other project into the window found
 * and rebuilds that project's assignments. This repeats until no clash is left, a move fails, or
 * the other project runs past its finish bound. findConflictInList finds a clash by walking two
 * time-ordered assignment lists in step, as in a merge.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.util.Map;

public class ProjListData {
    public Sandbox sandbox;
    public SynchronizeProjectsDialog.SyncPreference syncPreference;

    public ProjList projList = null;
    public Project project;
    public long startBound;
    public long finishBound;
    public AsgnMap assignments;

    class TimeParams {
        /**
         * Window returned by the conflict search. Callers set both fields to -1 for none; a clash
         * sets startpty to the clashing entry's start and endPty to the latest end allowed.
         */
        public long startpty, endPty;

        public TimeParams() {
            startpty = 0;
            endPty = 0;
        }
    }

    public ProjListData(Sandbox _sandbox, ProjList _ptrList, Project _project) {
        sandbox = _sandbox;
        projList = _ptrList;
        project = _project;
        assignments = new AsgnMap(sandbox, this);
        // Every test in this code treats a negative bound as no bound.
        startBound = project.getPeriodEp();
        finishBound = project.getPeriodEq();
        syncPreference = sandbox.getPreferences().getSyncPreference();
    }

    public CritChain getCritChain() {
        return projList.getCritChain();
    }

    public void resetAssignments() {
        assignments.refreshAll();
    }

    public void restoreAssignments() {
        updateAssignments((LinkedNodeList<Object>) null);
    }

    /**
     * With changedObjects, the map is rebuilt with one entry for each object the critical chain
     * has a copy of. With null, the existing keys are kept, their assignments are cleared, and the
     * map must be non-empty. Either way populate refills the lists.
     */
    public void updateAssignments(LinkedNodeList<Object> changedObjects) {
        if (changedObjects != null) {
            assignments.reset();
            ExtListIterator itr = changedObjects.extListIterator();
            for (itr.toFirst(); itr.hasNext(); ) {
                Object object = itr.next();
                // Objects without a copy get no entry, and the copy, not the object, becomes the
                // key.
                Object cpyObject = getCritChain().lookupJobClassData(object);
                if (cpyObject != null) {
                    assignments.put(cpyObject, new AsgnMapData(sandbox, assignments, cpyObject));
                }
            }
        } else {
            Verify.check(assignments.size() > 0);
            assignments.clearAssignments();
        }
        assignments.populate();
    }

    /**
     * Returns false only when a task move fails; all moves made in this call are then undone.
     * Otherwise returns true, even when the project had to be added to startBfr or endBfr.
     */
    public boolean resolveConflicts(ProjListData checkProjData, SyncErrors startBfr, SyncErrors endBfr) {
        TimeParams timeParams = new TimeParams();
        Task conflictTask = null;

        Verify.check(checkProjData.project != null);

        // The mark is set once before the loop, so reverting to it undoes every move this call
        // made, not just the last one.
        sandbox.getUndoManager().setMark(2);
        timeParams.startpty = -1;
        timeParams.endPty = -1;
        boolean endMoving = false;
        do {
            conflictTask = findConflictTask(checkProjData, timeParams);
            if (conflictTask != null) {
                if (!(CritChain.moveTaskTowardDate(checkProjData.project, conflictTask, timeParams.startpty, timeParams.endPty))) {
                    sandbox.getUndoManager().revertToMark(2);
                    checkProjData.project.invalidate();
                    checkProjData.restoreAssignments();
                    return false;
                } else {
                    checkProjData.project.recalculate();
                    // Projects scheduled from finish read their finish time value; the others use
                    // getEnValue.
                    long finishTime = checkProjData.project.isScheduledFromFinish() ? checkProjData.project.getFinishTimeValue() : checkProjData.project.getEnValue();
                    // A negative finishBound never stops the loop. Example: with finishBound 500
                    // and a recalculated finish of 520, the loop ends and the project is then
                    // moved as a whole.
                    if (checkProjData.finishBound >= 0 && (finishTime > checkProjData.finishBound)) {
                        endMoving = true;
                        break;
                    } else {
                        // The lists are rebuilt after each successful move so the next search sees
                        // the new dates.
                        checkProjData.restoreAssignments();
                        if (!syncPreference.isInterleave()) {
                            checkProjData.releaseLists();
                        }
                    }
                }
            }
        }
        while (conflictTask != null);

        if (endMoving) {
            startBfr.add(checkProjData.project);
            // Moves the project start toward the finish bound. Its result is not checked here; the
            // bounds are tested again below.
            CritChain.moveProjectStartTowardDate(checkProjData.project, checkProjData.finishBound);
            checkProjData.project.recalculate();

            checkProjData.restoreAssignments();
            if (!syncPreference.isInterleave()) {
                checkProjData.releaseLists();
            }

            long actualfinishTime;

            actualfinishTime = checkProjData.project.isScheduledFromFinish() ? checkProjData.project.getFinishTimeValue() : checkProjData.project.getEnValue();

            // If the project still starts before its start bound or ends after its finish bound,
            // it is recorded in endBfr as well.
            if ((checkProjData.startBound >= 0 && checkProjData.project.getStatusDateValue() < checkProjData.startBound)
                    || (actualfinishTime > checkProjData.finishBound)) {
                endBfr.add(checkProjData.project);
            }
        }
        return true;
    }

    /**
     * Merges the other project's list for each key of this map into this map's list; the other map
     * must have every key this one has.
     */
    public void copyAssignments(ProjListData ptrData) {
        for (Map.Entry<Object, AsgnMapData> thisEntry : assignments.entrySet()) {
            Object thisKey = thisEntry.getKey();
            AsgnMapData thisData = (AsgnMapData) thisEntry.getValue();

            AsgnMapData ptrDataMap = ptrData.assignments.getData(thisKey);
            Verify.check(ptrDataMap != null);
            thisData.list.mergeFrom(ptrDataMap.list);
        }
    }

    /**
     * Returns the first clashing task found, checking this map's entries in iteration order
     * against the other project's list for the same key, and leaves its window in timeParams.
     * Returns null when there is no clash, with both window fields at -1.
     */
    public Task findConflictTask(ProjListData ptrData, TimeParams timeParams) {
        Task task = null;

        timeParams.startpty = -1;
        timeParams.endPty = -1;
        for (Map.Entry<Object, AsgnMapData> thisEntry : assignments.entrySet()) {
            Object thisKey = thisEntry.getKey();
            AsgnMapData thisData = (AsgnMapData) thisEntry.getValue();

            Verify.check(thisKey == thisData.getTarget());
            AsgnMapData ptrDataMap = ptrData.assignments.getData(thisKey);

            Verify.check(ptrDataMap != null);

            // Visited flags from earlier searches are cleared on both lists before each search.
            thisData.list.clearAllVisited();
            ptrDataMap.list.clearAllVisited();
            task = findConflictInList(ptrData, thisData, ptrDataMap, timeParams);
            if (task != null)
                break;

        }

        return task;
    }

    /**
     * Walks both lists together and returns the first task of the other project, from
     * ptrAsgnMapData, that clashes with an entry of this list. The loop ends when either list runs
     * out.
     */
    public Task findConflictInList(ProjListData checkProjData, AsgnMapData thisAsgnData, AsgnMapData ptrAsgnMapData, TimeParams timePropertyValues) {
        timePropertyValues.startpty = -1;
        timePropertyValues.endPty = -1;

        Verify.check(thisAsgnData.resource == ptrAsgnMapData.resource);
        Verify.check(thisAsgnData.jobClass == ptrAsgnMapData.jobClass);

        AsgnList thisPtList = thisAsgnData.list;
        AsgnList ptrPtList = ptrAsgnMapData.list;
        Task conflictTask = null;

        ExtListIterator thisItr = thisPtList.extListIterator();
        ExtListIterator ptrItr = ptrPtList.extListIterator();

        for (thisItr.toFirst(), ptrItr.toFirst(); thisItr.hasNext() && ptrItr.hasNext(); ) {
            AsgnListData thisPtData = (AsgnListData) thisItr.peekNext();
            AsgnListData ptrPtData = (AsgnListData) ptrItr.peekNext();
            long lagTime = 0;
            WorkSchedule schedule;

            Verify.check(thisPtData.start <= thisPtData.finish);
            Verify.check(ptrPtData.start <= ptrPtData.finish);

            // The other entry's work schedule measures the lag and work ends for both lists.
            schedule = ptrPtData.assignment.resolveWorkSchedule();

            //  These assignment dates should equal the current task values
            Verify.check(ptrPtData.start == ptrPtData.assignment.getTask().getSlack() ||
                    ptrPtData.start == ptrPtData.assignment.getTask().getFinish());

            Verify.check(ptrPtData.finish == ptrPtData.origAssignment.getTask().getSlack() ||
                    ptrPtData.finish == ptrPtData.origAssignment.getTask().getFinish());

            //  When interleaving, move each iterator up to the last entry that finishes before the other one starts
            if (syncPreference.isInterleave()) {
                // Moves each side forward to the last entry whose predecessor in its list finishes
                // before the other side's current start. Example: this list finishing at 5, 8 and
                // 20 against another entry starting at 10 moves from the first entry to the third.
                ExtListIterator itrClone = (ExtListIterator) thisItr.clone();
                for (AsgnListData nextThisData = thisPtData; itrClone.hasNext() && nextThisData.finish < ptrPtData.start; ) {
                    thisItr = (ExtListIterator) itrClone.clone();
                    thisPtData = nextThisData;
                    itrClone.next();
                    if (itrClone.hasNext()) {
                        nextThisData = (AsgnListData) itrClone.peekNext();
                    }
                }

                itrClone = (ExtListIterator) ptrItr.clone();
                for (AsgnListData nextPtrData = ptrPtData; itrClone.hasNext() && nextPtrData.finish < thisPtData.start; ) {
                    ptrItr = (ExtListIterator) itrClone.clone();
                    ptrPtData = nextPtrData;
                    itrClone.next();
                    if (itrClone.hasNext()) {
                        nextPtrData = (AsgnListData) itrClone.peekNext();
                    }
                }
            }

            // The allocation covers the span of both entries. Example: this [10, 40] and other
            // [30, 60] give the span 10 to 60.
            long start = thisPtData.start < ptrPtData.start ? thisPtData.start : ptrPtData.start;
            long finish = thisPtData.finish > ptrPtData.finish ? thisPtData.finish : ptrPtData.finish;
            thisPtData.allocateResource(ptrPtData, start, finish, syncPreference.isUseScaledAvailability(), syncPreference.getPercentOfNormal());
            boolean canMerge = thisPtData.canMerge(ptrPtData);
            boolean conflictExists = true;
            boolean simplyForward = true;

            if (!canMerge) {
                //  Entries that do not overlap are no conflict if the lag between them fits
                if (ptrPtData.finish <= thisPtData.start) {
                    // The other entry lies wholly before this one; it clashes only if its finish
                    // plus the lag, measured on its own list, runs past this entry's start.
                    lagTime = ptrPtList.computeLag(ptrItr, schedule, thisPtData);
                    long ptrFinish = schedule.findWorkEndDefault(ptrPtData.finish, lagTime);
                    conflictExists = (ptrFinish > thisPtData.start);
                } else if (ptrPtData.start >= thisPtData.finish) {
                    // The other entry lies wholly after this one; the lag comes from this list and
                    // is kept for the window below.
                    lagTime = thisPtList.computeLag(thisItr, schedule, ptrPtData);
                    simplyForward = false;
                    long thisFinish = schedule.findWorkEndDefault(thisPtData.finish, lagTime);
                    conflictExists = (thisFinish > ptrPtData.start);
                }

                // Entries that overlap, like [10, 40] and [30, 60], satisfy neither test above, so
                // conflictExists stays true whenever they cannot merge.
                if (conflictExists) {
                    long endTime;

                    if (simplyForward) {
                        // For overlaps and for the other-before-this case, the lag is measured
                        // again on this list.
                        lagTime = thisPtList.computeLag(thisItr, schedule, ptrPtData);
                    }
                    endTime = schedule.findWorkEndDefault(thisPtData.finish, lagTime);

                    //  Never earlier than the finish of this entry
                    if (endTime < thisPtData.finish) {
                        // The window end never falls before this entry's finish, even when the lag
                        // is negative.
                        endTime = thisPtData.finish;
                    }

                    // endTime becomes one less than the end of one work unit counted from endTime.
                    endTime = schedule.findWorkEndDefault(endTime, 1) - 1;

                    conflictTask = ptrPtData.assignment.getTask();
                    timePropertyValues.startpty = ptrPtData.start;
                    timePropertyValues.endPty = endTime;
                    break;
                }
            }

            Verify.check(canMerge || !conflictExists);

            //  Advance the entry with the earlier finish, or both on a tie
            if (ptrPtData.finish < thisPtData.finish) {
                // Example: this [10, 40] and other [30, 60] advance this list only, because 40 <
                // 60.
                ptrItr.next();
            } else if (ptrPtData.finish > thisPtData.finish) {
                thisItr.next();
            } else {
                thisItr.next();
                ptrItr.next();
            }
        }

        return conflictTask;
    }

    /**
     * Normalizes every assignment list.
     */
    public void releaseLists() {
        for (Map.Entry<Object, AsgnMapData> thisEntry : assignments.entrySet()) {
            AsgnMapData thisMapData = (AsgnMapData) thisEntry.getValue();
            thisMapData.list.normalize();
        }
    }
}
