package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalPersonList;
import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.approval.ApprovalTimesheetObject;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Timesheet apply and approval actions for a tool bar.
 */
public class TimesheetTools {

    public interface IteratorProvider {
        public ExtIterator getIterator();
    }

    // Strings
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .forBaseName("projectplanner.TimesheetTools");

    // The view's sandbox.
    public Sandbox sandbox;

    // The view's toolbar.
    public ApprovalToolBar toolBar;

    // Apply actuals action
    private ApplyActualsActionListener applyActualsListener;

    // Apply remaining action
    private ApplyRemainingActionListener applyRemainingListener;

    // Apply both action
    private ApplyBothActionListener applyBothListener;

    // Apply map action
    private ApplyMapActionListener applyMapListener;

    // Approve action
    private ApproveActionListener approveListener;

    // Rework action
    private ReworkActionListener reworkListener;

    // email setup
    public EmailSetupObject emailSetup = null;

    // Component used for the wait cursor and the actions.
    public Component component;

    // Provides the items the actions work on
    public IteratorProvider iteratorProvider;

    // Id passed on when refreshing after apply
    public long ownerId;

    /**
     * Create tool box
     */
    public TimesheetTools(Sandbox sandbox, Component component, IteratorProvider iteratorProvider,
            long ownerId) {
        this.sandbox = sandbox;
        this.component = component;
        this.iteratorProvider = iteratorProvider;
        this.ownerId = ownerId;
        toolBar = null;
    }

    /**
     * Add a timesheet entry to a project -> task -> timesheet map.
     */
    private static void addTimesheet(HashMap projectMap, TimesheetObject ts) {
        // Timesheets are grouped by project id, then task id; the list under a task may hold
        // entries for several resources.
        Long projectKey = new Long(ts.projectId);
        Long taskKey = new Long(ts.taskId);

        // A missing project creates an empty task map, so the task list is created below in either
        // case.
        HashMap taskMap = (HashMap) projectMap.get(projectKey);
        LinkedNodeList timesheetList;
        if (taskMap != null) {
            timesheetList = (LinkedNodeList) taskMap.get(taskKey);
        } else {
            taskMap = new HashMap();
            projectMap.put(projectKey, taskMap);
            timesheetList = null;
        }
        if (timesheetList == null) {
            timesheetList = new LinkedNodeList();
            taskMap.put(taskKey, timesheetList);
        }
        timesheetList.add(ts);
    }

    /**
     * Find the timesheet entry in a project -> task -> timesheet map that matches a thread.
     */
    private static TimesheetObject findTimesheet(HashMap projectMap, BasicForumThread thread) {
        // A thread's parent id is used as the project key and its task id as the task key,
        // matching the keys written by addTimesheet.
        Long projectKey = new Long(thread.getParentId());
        Long taskKey = new Long(thread.getTaskId());
        HashMap taskMap = (HashMap) projectMap.get(projectKey);
        if (taskMap != null) {
            LinkedNodeList timesheetList = (LinkedNodeList) taskMap.get(taskKey);
            if (timesheetList != null) {
                for (TimesheetObject timesheet : (LinkedNodeList<TimesheetObject>) timesheetList) {
                    // The thread's last reply id is compared with the timesheet's resource id; the
                    // first entry that matches wins.
                    if (timesheet.resourceId == thread.getLastReplyId()) {
                        return timesheet;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lookup finds a task map by id and returns it.
     */
    public static HashMap getProjectMap(HashMap projectMap, Project project) {
        // The result is the task map of the project, or null when the project has no timesheets
        // loaded.
        return (HashMap) projectMap.get(new Long(project.getInternalId()));
    }

    /**
     * Build a filtered copy of a project map containing only timesheet items for a specific
     * resource. If there are no timesheets for that resource null is returned.
     */
    public static HashMap filterByResource(HashMap projectMap, Project project, LaborResource res) {
        // Returns null both when the project is absent and when none of its tasks has an entry for
        // the resource.
        HashMap taskMap = (HashMap) projectMap.get(new Long(project.getInternalId()));
        if (taskMap != null) {
            HashMap timesheetMap = new HashMap();
            for (Iterator iter = taskMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry taskEntry = (Map.Entry) iter.next();
                LinkedNodeList timesheetList = (LinkedNodeList) taskEntry.getValue();
                ExtIterator it = timesheetList.extIterator();
                for (it.reset(); it.hasNext();) {
                    TimesheetObject timesheet = (TimesheetObject) it.next();
                    // One matching entry is enough to keep the task; the whole list is kept,
                    // entries of other resources included.
                    if (timesheet.resourceId == res.getInternalId()) {
                        // The filtered map shares the original lists rather than copying them, so
                        // changes to a list show in both maps.
                        timesheetMap.put(taskEntry.getKey(), timesheetList);
                        break;
                    }
                }
            }
            if (!timesheetMap.isEmpty()) {
                return timesheetMap;
            }
        }
        return null;
    }

    /**
     * Lookup finds a timesheet entry.
     */
    public static LinkedNodeList getTaskList(HashMap taskMap, Task task) {
        // A null task map gives null, so the result of getProjectMap can be passed straight in.
        return taskMap != null ? (LinkedNodeList) taskMap.get(new Long(task.getInternalId()))
                : null;
    }

    /**
     * loadTimesheets loads timesheet data for all of the projects in a list.
     */
    public static void loadTimesheets(Sandbox sandbox, HashMap projectMap, ExtIterator it,
            PlainDate firstLockDate, PlainDate endDate, boolean includeWorkingEntries) {
        // Any failure, including a null date below, is reported and ends the load; projects
        // already processed stay in the map.
        try {
            DBMetaData md = Client.getSession().getDBMetaData();
            String wc;
            // Iterates over the project ids.
            ExtIterator idIt = new IndirectExtIterator(it) {
                @Override
                public Object map(Object in) {
                    return new Long(((Project) in).getInternalId());
                }
            };

            // Each pass takes the next batch of project ids from the iterator; a null clause means
            // the ids are used up.
            for (idIt.reset(); idIt.hasNext();) {
                String inClause = SqlListBuilder.joinSql(idIt);
                if (inClause == null)
                    break;
                wc = " WHERE (" + TimesheetTableDef.projectIdCol.getFullName(md) + " IN ("
                        + inClause + "))";
                // Only entries that start before the end date and complete after the first lock
                // date are fetched; either bound is skipped when null.
                if (endDate != null) {
                    wc = wc + " AND (" + TimesheetTableDef.actualStartCol.getFullName(md) + " < "
                            + endDate.formatTimestampNoMillis() + ")";
                }
                if (firstLockDate != null) {
                    wc = wc + " AND (" + TimesheetTableDef.completedDateCol.getFullName(md) + " > "
                            + firstLockDate.formatTimestampNoMillis() + ")";
                }

                // Load the list of timesheet objects
                ArrayList timesheetList = (ArrayList) WorkerThreadManager.loadRecordsForSession(
                        "com.selsaza.psnext.mywork.TimesheetObject", wc,
                        resourceBundle.getString("Loading_timesheet_contents_"), 10000).value;
                if (timesheetList != null) {
                    for (Iterator iter = timesheetList.iterator(); iter.hasNext();) {
                        TimesheetObject timesheet = (TimesheetObject) iter.next();
                        // Be sure that this timesheet entry overlaps the
                        // selected time range.
                        TimesheetSlotList slotList = timesheet.getSlotList();
                        // Both dates are dereferenced here, so although the query accepts null
                        // bounds, a null date throws and is reported by the catch below.
                        if (slotList.overlapLength(firstLockDate.getMillis(), endDate.getMillis()) > 0L) {
                            // Make sure it is cross-referenced to a sandbox.
                            timesheet.attachSandbox(sandbox);

                            // Add it to the tree
                            addTimesheet(projectMap, timesheet);
                        }
                    }
                }
            }

            // Unread note threads are loaded for the same projects; a thread with no matching
            // timesheet gets a placeholder entry built from the thread.
            if (includeWorkingEntries) {
                ArrayList notifyThreadEntries = ProjectHierarchyManager.loadUnreadNotes(it);
                if (notifyThreadEntries != null) {
                    for (Iterator iter = notifyThreadEntries.iterator(); iter.hasNext();) {
                        BasicForumThread thread = (BasicForumThread) iter.next();
                        // Runs after all timesheets are loaded, so a thread finds an existing
                        // entry before a new one would be added.
                        TimesheetObject timesheet = findTimesheet(projectMap, thread);
                        if (timesheet == null) {
                            timesheet = new TimesheetObject(thread);
                            addTimesheet(projectMap, timesheet);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Attach timesheet actions to the toolbar.
     */
    public void attach(ApprovalToolBar toolBar) {
        // New listeners are made on every attach, and detach removes only the latest ones, so
        // attach and detach calls should be paired.
        this.toolBar = toolBar;
        applyActualsListener = new ApplyActualsActionListener();
        applyRemainingListener = new ApplyRemainingActionListener();
        applyBothListener = new ApplyBothActionListener();
        applyMapListener = new ApplyMapActionListener();
        approveListener = new ApproveActionListener();
        reworkListener = new ReworkActionListener();
        toolBar.addActionListener(ApprovalToolBar.APPLY_ACTUALS_ID, applyActualsListener);
        toolBar.addActionListener(ApprovalToolBar.APPLY_REMAINING_ID, applyRemainingListener);
        toolBar.addActionListener(ApprovalToolBar.APPLY_BOTH_ID, applyBothListener);
        toolBar.addActionListener(ApprovalToolBar.APPLY_MAP_ID, applyMapListener);
        toolBar.addActionListener(ApprovalToolBar.APPROVE_ID, approveListener);
        toolBar.addActionListener(ApprovalToolBar.REWORK_ID, reworkListener);
    }

    /**
     * Detach timesheet actions from the toolbar.
     */
    public void detach(ApprovalToolBar toolBar) {
        toolBar.removeActionListener(ApprovalToolBar.APPLY_ACTUALS_ID, applyActualsListener);
        toolBar.removeActionListener(ApprovalToolBar.APPLY_REMAINING_ID, applyRemainingListener);
        toolBar.removeActionListener(ApprovalToolBar.APPLY_BOTH_ID, applyBothListener);
        toolBar.removeActionListener(ApprovalToolBar.APPLY_MAP_ID, applyMapListener);
        toolBar.removeActionListener(ApprovalToolBar.APPROVE_ID, approveListener);
        toolBar.removeActionListener(ApprovalToolBar.REWORK_ID, reworkListener);
        this.toolBar = null;
    }

    /**
     * True when some selected item is an assignment with a task; for approval the task must also
     * not be ancestor-locked.
     */
    public boolean hasApplicableAssignment(boolean forApprove) {
        // Isolate assignments
        ExtIterator it = iteratorProvider.getIterator();
        for (it.reset(); it.hasNext();) {
            Object item = it.next();
            if (!(item instanceof Assignment)) {
                continue;
            }

            // Isolate tasks
            Assignment asgn = (Assignment) item;
            Task task = asgn.getTask();
            if (task == null) {
                continue;
            }

            if (!forApprove || !task.isAncestorLocked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base class for the timesheet approval actions.
     */
    class TimesheetApprovalListener extends ExtActionListenerAdapter {
        public TimesheetApprovalListener() {
        }

        // Component of the tools
        @Override
        public Component getFocusComponent() {
            return component;
        }

        // No container
        @Override
        public Container getContainer() {
            return null;
        }
    }

    /**
     * Base class for action listener classes that apply timesheets.
     */
    class ApplyActionListener extends TimesheetApprovalListener {
        // 1 actuals, 2 remaining, 3 both, 4 field mapping.
        private int applyMode;

        /**
         * Set the specific mode returned when calling the timesheet apply method.
         */
        public ApplyActionListener(int applyMode) {
            this.applyMode = applyMode;
        }

        // Enabled when applying is allowed and there is an assignment
        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled when applying is allowed and at least one selected assignment has a task.
            action.setEnabled(Client.isApplyAllowed() && hasApplicableAssignment(false));
        }

        // Apply the timesheets of the selected assignments
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Whether anything got applied and which warnings were shown.
            boolean didApply = false;
            // Each warning flag makes its dialog show at most once per click, however many
            // assignments fail.
            boolean warnedNeedReview = false;
            boolean warnedMatchResource = false;
            boolean warnedPerfOrg = false;

            // Show the user that we're diddling their data.
            CursorMgr.pushWaitCursor(component);

            // The selected period.
            Slot recentWeek = toolBar.initFocusPainting();

            // Group the changes under a single edit.
            sandbox.getUndoManager().beginEdit("Apply_timesheet_data", 101);

            // Apply each affected assignment.
            HashSet assignedTasks = new HashSet();
            ExtIterator it = iteratorProvider.getIterator();
            for (it.reset(); it.hasNext();) {
                Object item = it.next();
                if (!(item instanceof Assignment)) {
                    continue;
                }

                Assignment assignment = (Assignment) item;

                // If this is map mode and we're running against tasks then
                // apply all fields only once per task.
                if (applyMode == 4) {
                    Task applyTask = assignment.getTask();
                    if (!assignedTasks.contains(applyTask)) {
                        assignedTasks.add(applyTask);

                        // Apply field mapping.
                        try {
                            // A successful field mapping counts as applied even if no timesheet is
                            // found for the assignment.
                            if (applyTask.applyFieldMapping(recentWeek)) {
                                didApply = true;
                            }
                        } catch (Assignment.ApplyException e) {
                            // Tell the user once that something could not be applied.
                            if (!warnedNeedReview) {
                                MessageDialog.showNotice(resourceBundle, "CannotApplyNeedReview",
                                        "dlgCannotApplyNeedReview");
                                warnedNeedReview = true;
                            }
                        }
                    }
                }

                // Find a timesheet for apply.
                TimesheetObject timesheet = sandbox.getTimesheetHash()
                        .findObjectForAssignment(assignment);
                // Assignments without a timesheet are skipped, but in mode 4 their task was
                // already mapped above.
                if (timesheet == null) {
                    continue;
                }

                // For adhoc assignments, apply this to the underlying
                // assignment instead.
                Assignment actualAssign = null;
                if (assignment instanceof AddedLaborAssignment) {
                    // An added assignment is replaced by the task's labor assignment for the same
                    // resource when one exists.
                    Assignment laborAssign = assignment.getTask().findLaborAssignmentById(
                            assignment.getResourceId());
                    if (laborAssign != null) {
                        assignment = laborAssign;
                    }
                }

                // If it is still an added assignment, create a real
                // assignment.
                if (assignment instanceof AddedLaborAssignment) {
                    // The checks run in order: schedulable task, performing organization, then
                    // canApply. Only the first failure is reported for an assignment.
                    if (!assignment.getTask().isWorkSchedulable()) {
                        if (!warnedMatchResource) {
                            MessageDialog.showNotice(resourceBundle, "CannotCreateAsgn",
                                    "dlgCannotCreateAsgn");
                            warnedMatchResource = true;
                        }
                    } else if (!assignment.getTask().getPerformingOrgs()
                            .containsResource(assignment.getResource())) {
                        if (!warnedPerfOrg) {
                            MessageDialog.showNoticeText(
                                    resourceBundle.getString("PerfOrgViolation"),
                                    "dlgPerfOrgViolation");
                            warnedPerfOrg = true;
                        }
                    } else if (!assignment.canApply(timesheet, recentWeek)) {
                        // Tell the user once that something could not be applied.
                        if (!warnedNeedReview) {
                            MessageDialog.showNotice(resourceBundle, "CannotApplyNeedReview",
                                    "dlgCannotApplyNeedReview");
                            warnedNeedReview = true;
                        }
                    } else {
                        // Create a real assignment
                        actualAssign = new LaborAssignment((LaborAssignment) assignment);
                        assignment.getTask().addAssignment(actualAssign);
                        didApply = true;
                    }
                } else {
                    actualAssign = assignment;
                }

                // Apply the timesheet data to the assignment.
                if (actualAssign != null) {
                    try {
                        // Mode sets the flags: 1 actuals only, 2 remaining only, 3 both, 4 field
                        // mapping only.
                        if (actualAssign.apply(timesheet, recentWeek, 
                                (applyMode == 1 || applyMode == 3), 
                                (applyMode == 2 || applyMode == 3),
                                (applyMode == 4))) {
                            didApply = true;
                         }
                    } catch (Assignment.ApplyException e) {
                        // Tell the user once that something could not be applied.
                        if (!warnedNeedReview) {
                            MessageDialog.showNotice(resourceBundle, "CannotApplyNeedReview",
                                    "dlgCannotApplyNeedReview");
                            warnedNeedReview = true;
                        }
                    }

                }
            }

            // Drop the edit if nothing actually got applied.
            if (!didApply) {
                // The edit is discarded before endEdit closes it, so an empty click leaves no undo
                // entry.
                sandbox.getUndoManager().discardEdit();
            }

            // Close the edit.
            sandbox.getUndoManager().endEdit();

            // Recalculate working allocation for this person.
            if (didApply) {
                // Recalculate and notify only after the edit is closed, and only when something
                // changed.
                sandbox.getProjectManager().refreshOwner(ownerId);
                sandbox.getNotifier().fireChanged(this, 101);
            }

            // Normal cursor.
            CursorMgr.popCursor(component);
        }
    }

    /**
     * Implementation class for the apply actuals action listener class.
     */
    class ApplyActualsActionListener extends ApplyActionListener {
        public ApplyActualsActionListener() {
            super(1);
        }
    }

    /**
     * Implementation class for the apply remaining action listener class.
     */
    class ApplyRemainingActionListener extends ApplyActionListener {
        public ApplyRemainingActionListener() {
            super(2);
        }
    }

    /**
     * Implementation class for the apply both action listener class.
     */
    class ApplyBothActionListener extends ApplyActionListener {
        public ApplyBothActionListener() {
            super(3);
        }
    }

    /**
     * Implementation class for the apply map action listener class.
     */
    class ApplyMapActionListener extends ApplyActionListener {
        public ApplyMapActionListener() {
            super(4);
        }

        // Shown only when field mapping is set up
        @Override
        public void applyEnabled(ExtAction action) {
            // Use field mapping if appropriate.
            Vector fieldUpdaters = sandbox.getTimesheetSettings().getFieldUpdaters();
            boolean hasMapping = fieldUpdaters != null && !fieldUpdaters.isEmpty();
            action.getButton().setVisible(hasMapping);
            if (hasMapping) {
                super.applyEnabled(action);
            }
        }
    }

    /**
     * Base class for the timesheet approval and rejection actions.
     */
    class StatusActionListener extends TimesheetApprovalListener {
        // Status to set: 5 approve, 2 rework
        private int statusMode;

        // Toggle flag for displaying needs review warning.
        public boolean warnedNeedReview;

        /**
         * Create the listener for approval and rejection actions.
         */
        public StatusActionListener(int statusMode) {
            this.statusMode = statusMode;
            warnedNeedReview = false;
        }

        // Enabled when approving is allowed and there is an unlocked assignment
        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled when approving is allowed and some selected assignment has a task that is
            // not ancestor-locked.
            action.setEnabled(Client.isApproveAllowed() && hasApplicableAssignment(true));
        }

        // Set the status of the selected assignments' timesheets
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Get the selected slot
            Slot selSlot = toolBar.initFocusPainting();
            boolean ripFieldsOnApprove = false;
            // The day before the lock date marks the end of the locked span; null means nothing is
            // locked.
            PlainDate lastLockDate = sandbox.getTimesheetSettings().getTimesheetLockDatePlusOneDay(-1L);

            // Nothing to do when the whole slot lies before the lock date.
            if (lastLockDate == null || selSlot.getEnd() > lastLockDate.getMillis()) {

                // Approval and rejection cannot change any locked portion
                long lockEndTime = lastLockDate != null ? lastLockDate.getMillis() : 0L;
                // The start is clipped to the lock, e.g. lock end at day 3 and slot from day 1 to
                // 7 gives days 3 to 7.
                long rangeStart = Math.max(lockEndTime, selSlot.getStart());
                long rangeEnd = selSlot.getEnd();

                // Show the user that we're diddling their data.
                CursorMgr.pushWaitCursor(component);

                // Reset on every click so that each click can warn once.
                warnedNeedReview = false;

                ApprovalPersonList personList = new ApprovalPersonList();
                HashMap resourceMap = new HashMap();

                // Collect the timesheets of the affected assignments per resource.
                ExtIterator it = iteratorProvider.getIterator();
                for (it.reset(); it.hasNext();) {
                    Object item = it.next();
                    if (!(item instanceof Assignment)) {
                        continue;
                    }

                    // Locate a timesheet for the assignment.
                    Assignment assignment = (Assignment) item;
                    TimesheetObject timesheet = sandbox.getTimesheetHash()
                            .findObjectForAssignment(assignment);
                    if (timesheet == null) {
                        continue;
                    }
                    
                    TimesheetSlotList tsSlots = timesheet.ensureSlotList(false);
                    if (tsSlots == null) {
                        continue;
                    }
                    
                    // Rebuild the approval range so that it overlaps the timesheet periods.
                    Slot aSlot = ApprovalPerson.buildSlotUntilLock(sandbox, rangeStart, rangeEnd, timesheet.getOrganization().getInternalId());
                    long approvalStart = aSlot.getStart();
                    long approvalEnd = aSlot.getEnd();
                    
                    // Make sure the timesheet has an entry along the proper
                    // time range.
                    if (tsSlots.overlapLength(approvalStart, approvalEnd) > 0L) {
                        
                        // The flag of the last processed project is the one passed to the save
                        // below.
                        ripFieldsOnApprove = assignment.getTask().getProject().ripFieldsOnApprove();

                        // Set the status for the range
                        if (ApprovalSaveProcessor.setAssignmentStatus(
                        		approvalStart, approvalEnd, timesheet, 
                                statusMode, ripFieldsOnApprove)) {
                            // Add the timesheet to the approval list.
                            LaborResource laborRes = sandbox.getResourceManager().findLaborResource(
                                    timesheet.resourceId);
                            // Resources are keyed by code, so each resource gives one person whose
                            // dates are the range when it was first seen.
                            String resourceCode = laborRes.getCode();

                            // Add each resource once to the person list.
                            ApprovalPerson appPerson = (ApprovalPerson) resourceMap
                                    .get(resourceCode);
                            if (appPerson == null) {
                                // Approval status change only uses the time slot.
                                appPerson = new ApprovalPerson(sandbox.getPerson(laborRes
                                        .getInternalId()));
                                appPerson.setRowIndex(timesheet.state);
                                appPerson.setApprovalLevel(statusMode);
                                appPerson.setStartDate2(new PlainDate(sandbox.getDateContext(),
                                        approvalStart));
                                appPerson.setEndDate2(new PlainDate(sandbox.getDateContext(),
                                        approvalEnd));
                                appPerson.addTimesheetObject(new ApprovalTimesheetObject(
                                        sandbox, timesheet));

                                personList.add(appPerson);
                                resourceMap.put(resourceCode, appPerson);
                            } else {
                                appPerson.addTimesheetObject(new ApprovalTimesheetObject(
                                        sandbox, timesheet));
                            }
                        } else {
                            // Tell the user once that something could not be approved.
                            if (!warnedNeedReview) {
                                MessageDialog.showNotice(resourceBundle,
                                        "CannotApproveNeedReview",
                                        "dlgCannotApproveNeedReview");
                                warnedNeedReview = true;
                            }
                        }
                    }
                }

                // Do we have any timesheets to save
                if (!personList.isEmpty()) {
                    // Save timesheet status change
                    try {
                        // The save uses the selected slot's full dates, not the clipped approval
                        // range.
                        String msg2display = ApprovalSaveProcessor.requestTimesheetDataSave(
                        		personList, new PlainDate(sandbox.getDateContext(),
                                selSlot.getStart()), new PlainDate(sandbox.getDateContext(),
                                selSlot.getEnd()), statusMode, true, ripFieldsOnApprove);
                        
                        if (msg2display != null) {
                        	// A returned message means the save did not go through cleanly, so no
                        	// change notice is sent.
                        	MessageDialog.showMessage(msg2display, 0);
                        } else {
                            // Notify everyone else to reload the changed data.
                            sandbox.getNotifier().fireChanged(this, 101);
                        }
                        
                    } catch (Throwable t) {
                        ErrorProcessing.reportWithContext(t,
                                "Error in ApprovalView.StatusActionListener.actionPerformed()");
                    }
                }

                // Normal cursor.
                CursorMgr.popCursor(component);
            }
        }
    }

    /**
     * Implementation class for the approve action listener class.
     */
    class ApproveActionListener extends StatusActionListener {
        public ApproveActionListener() {
            // Status 5 means approve; rework uses status 2.
            super(5);
        }
    }

    /**
     * Implementation class for the rework action listener class.
     */
    class ReworkActionListener extends StatusActionListener {
        public ReworkActionListener() {
            super(2);
        }
    }
}
