/*
 * Keeps an ordered list of per-project synchronization data for one critical chain run.
 * addFirstProject seeds an empty list. insertSorted places later projects by visibility, mode and
 * start, building each one's assignment map from changedObjects before adding it. resetAll
 * normalizes every entry's lists. checkConstraints moves each hidden project toward its start or
 * finish bound; it keeps the move only when the bounds hold and otherwise reverts to undo mark 2.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

public class ProjList extends LinkedNodeList<ProjListData> {
    public Sandbox sandbox;
    public CritChain critChain;
    public SynchronizeProjectsDialog.SyncPreference syncPreference;
    /**
     * The objects that insertSorted hands to each new entry's updateAssignments to key its
     * assignment map.
     */
    public LinkedNodeList<Object> changedObjects = new LinkedNodeList<Object>();

    public ProjList(Sandbox _sandbox, CritChain _critChain) {
        super();
        sandbox = _sandbox;
        critChain = _critChain;
        setUndoEnabled(false);
        syncPreference = sandbox.getPreferences().getSyncPreference();
    }

    public CritChain getCritChain() {
        return critChain;
    }

    /**
     * Only valid on an empty list, which the check below enforces.
     */
    public ProjListData addFirstProject(Project project) {
        Verify.check(size() == 0);

        ProjListData projData = new ProjListData(sandbox, this, project);
        add(projData);

        return projData;
    }

    //  Insert after the last entry that comes before it by visibility, mode and start date
    public ProjListData insertSorted(Project project) {
        ProjListData projData = new ProjListData(sandbox, this, project);

        ExtListIterator itr = extListIterator();
        // Walks back from the end and inserts at the first gap that fits. The result is visible
        // projects before hidden ones; within each group, mode ascending, then start ascending,
        // with ties going after existing entries. Example: with [A start 10, B start 30], both of
        // the same visibility and mode, a new entry starting at 20 passes B and stops at A, so it
        // lands between them.
        for (itr.toLast(); itr.hasPrevious(); itr.previous()) {
            ProjListData urData = (ProjListData) itr.peekPrevious();
            if (!projData.project.getVisible() && urData.project.getVisible())
                break;

            if (projData.project.getVisible() != urData.project.getVisible())
                continue;

            if (projData.project.getMode() > urData.project.getMode())
                break;

            if (projData.project.getMode() != urData.project.getMode())
                continue;

            // A negative startBound means no bound, so the project's status date stands in for it.
            long startDate = projData.startBound < 0 ? projData.project.getStatusDateValue() : projData.startBound;
            long urStartDate = urData.startBound < 0 ? urData.project.getStatusDateValue() : urData.startBound;
            if (startDate >= urStartDate)
                break;
        }

        // The map is built before the entry joins the list.
        projData.updateAssignments(changedObjects);
        itr.add(projData);

        return projData;
    }

    public void resetAll() {
        ExtListIterator itr = extListIterator();
        for (itr.toFirst(); itr.hasNext(); ) {
            ProjListData projData = (ProjListData) itr.next();
            projData.releaseLists();
        }
    }

    /**
     * Returns false when any hidden project cannot meet its bounds, and adds each such project to
     * startBfr. Every hidden project is processed even after a failure, and projects with neither
     * bound are left alone.
     */
    public boolean checkConstraints(SyncErrors startBfr) {
        boolean constraintsOk = true;

        ExtListIterator itr = extListIterator();
        for (itr.toFirst(); itr.hasNext(); ) {
            ProjListData projData = (ProjListData) itr.next();
            Project project = projData.project;

            // Visible projects are not moved here.
            if (project.getVisible())
                continue;

            // The mark brackets only this project's move, so a failed check undoes just that move.
            sandbox.getUndoManager().setMark(2);

            if (projData.startBound >= 0) {
                boolean moved = CritChain.moveProjectFinishTowardDate(project, projData.startBound);
                project.recalculate();
                // Projects scheduled from finish read their finish time value; the others use
                // getEnValue.
                long finishTime = project.isScheduledFromFinish() ? project.getFinishTimeValue() : project.getEnValue();

                if (!moved || project.getStartTimeValue() < projData.startBound ||
                        (projData.finishBound >= 0 && finishTime > projData.finishBound)) {
                    startBfr.add(project);
                    constraintsOk = false;
                    sandbox.getUndoManager().revertToMark(2);
                    project.invalidate();
                }
                // Runs whether the move was kept or undone, so the assignment map follows the
                // project's current dates.
                projData.restoreAssignments();
                // When interleaving, the lists are left as they are and are not normalized here.
                if (!syncPreference.isInterleave()) {
                    projData.releaseLists();
                }
            } else if (projData.finishBound >= 0) {
                boolean moved = CritChain.moveProjectStartTowardDate(project, projData.finishBound);
                project.recalculate();
                long finishTime = project.isScheduledFromFinish() ? project.getFinishTimeValue() : project.getEnValue();

                if (!moved || finishTime > projData.finishBound) {
                    startBfr.add(project);
                    constraintsOk = false;
                    sandbox.getUndoManager().revertToMark(2);
                    project.invalidate();
                }
                projData.restoreAssignments();
                if (!syncPreference.isInterleave()) {
                    projData.releaseLists();
                }
            }
        }

        return constraintsOk;
    }
}
