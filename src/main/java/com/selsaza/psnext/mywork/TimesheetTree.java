/*
 * Builds and maintains the tree model behind a timesheet grid. rebuildTree takes an assignment
 * hierarchy, reloading it and the work schedule when asked, and turns its projects, work packages,
 * outline tasks and assignments into nodes, keeping only assignments that hasEffortInRange
 * accepts. Each shown assignment gets an assignment node, an actual node, and optional correction
 * and effort-field nodes. The pruning methods then drop nodes without data, and rebuildRowIndex
 * numbers the remaining visible nodes. addNewTasksAt merges picked tasks into the same
 * assignmentHierarchy, so a rebuildTree with reloading must have run first.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * The root is a TimesheetTreeNode of the view type given to the constructor. Pruning removes nodes
 * through removeNodeFromParent, so model listeners are told of removals, while building adds
 * children straight onto the nodes.
 */
public class TimesheetTree extends DefaultTreeModel {
    public static final long serialVersionUID = -4144087100718618461L;

    private static Log logger = Log.getLoggerFor(TimesheetTree.class);

    /**
     * Number of tree rows numbered by the last rebuildRowIndex, excluding the root. The summary,
     * correction and effort rows that follow are not included.
     */
    private int rowCount = 0;
    /**
     * Set by rebuildTree when it adds the non-project group. rebuildTree never sets it back to
     * false.
     */
    public boolean hasNonProjectRows = false;
    /**
     * Row number (as Integer) to node, filled by indexRows. It only mirrors the tree as of the
     * last rebuildRowIndex.
     */
    public HashMap rowToNode = new HashMap();
    /**
     * Inverse of rowToNode: node to its Integer row number.
     */
    public HashMap nodeToRow = new HashMap();
    /**
     * Replaced by rebuildTree only when it reloads schedule data. addNewTasksAt reads and extends
     * its projectsById, workPackagesById and assignmentsById maps, so it fails while this is still
     * null.
     */
    public ProjectHierarchyManager.AssignmentHierarchy assignmentHierarchy
            = null;
    /**
     * Used as a set: each key is the project uid (as a string) of an assignment given a node, and
     * each value is just ".". rebuildTree clears it before rebuilding.
     */
    public HashMap assignmentKeys = new HashMap();

    /**
     * A cache of projects for which assignments have been collected. The hash key is a string value of
     * project uid
     */
    public HashMap projectCache = new HashMap();
    /**
     * Work packages by uid string, consulted by addNewTasksAt when a package is missing from the
     * hierarchy. Nothing in this class fills it.
     */
    public HashMap workPackageCache = new HashMap();
    /**
     * Assignments whose nodes were removed by the second pass of pruneNodesByRow. clearTree
     * empties it.
     */
    public TreeSet removedAssignments = new TreeSet();

    /**
     * Set by loadWorkSchedule. getWorkSchedule, getNonProjectCharges and updateActualsForNodes all
     * treat null as no schedule loaded.
     */
    public MergeWorkSchedule workSchedule = null;
    /**
     * Holds the idCode from the last rebuildTree. addNewTasks passes it on as the user id.
     */
    public long currentTime;
    public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer;
    private Sandbox sandbox = null;
    /**
     * Passed to every node this model creates. rebuildTree collects sandbox contexts only when it
     * is not 1.
     */
    private int viewType = -1;

    /**
     * The view type goes both to the root node and to every node built later, so all nodes of one
     * tree share it.
     */
    public TimesheetTree(Sandbox ownerSandbox, TimesheetPreference.TimesheetPreferenceContainer preferences, int vt) {
        super(new TimesheetTreeNode(vt));
        this.sandbox = ownerSandbox;
        this.preferenceContainer = preferences;
        this.viewType = vt;
    }

    private TimesheetPreference getPreference() {
        return preferenceContainer.getActivePreference();
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Gets the total size of the tree, including effort and correction rows
     */
    public int getTotalRowCount() {
        // Rows follow this layout: tree rows 0 to rowCount-1, one extra row at rowCount, then the
        // correction row, then the effort rows. For example, rowCount 10 with corrections on and 3
        // effort fields gives 10 + 1 + 3 + 1 = 15 rows.
        return rowCount + 1 + getEffortFieldCount() + getCorrectionRowCount();
    }

    /**
     * Gets the number of rows required for effort. This number varies based on the number of
     * fields that are selected
     */
    public int getEffortFieldCount() {
        // Effort rows appear only when the grid preference has showAll set and has view options.
        // The count is the number of entries those options hold under category 14; otherwise it is
        // 0.
        if (preferenceContainer.getActivePreference().getGridPreferences(Util.getSandbox()).showAll) {
            DistrViewOptions dv
                    = preferenceContainer.getActivePreference().getGridPreferences(Util.getSandbox()).viewOptions;

            if (dv != null) {
                return dv.countEntries(14);
            }
        }

        return 0;

    }

    /**
     * Gets the number of rows required for corrections
     */
    public int getCorrectionRowCount() {
        // At most one correction row, and only when the active preference includes corrections.
        if (preferenceContainer.getActivePreference().isIncludeCorrections()) {
            return 1;
        }

        return 0;

    }

    public boolean isCorrectionRow(int row) {
        int assignments = getRowCount();
        int corrections = getCorrectionRowCount();

        // The two bounds are equal, so this matches exactly one row: rowCount + 1. With rowCount
        // 10 that is row 11, and nothing matches when corrections are off.
        if ((corrections > 0) && (row >= (assignments + corrections))
                && (row <= (assignments + corrections))) {
            return true;
        }

        return false;

    }

    public boolean isSpecialRow(int row) {
        int assignments = getRowCount();

        // The row right after the last tree row is special whatever the preferences.
        if (row == assignments) {
            return true;
        } else {
            int corrections = getCorrectionRowCount();

            // Same single correction row as isCorrectionRow, that is rowCount + 1 when corrections
            // are on.
            if ((corrections > 0) && (row >= (assignments + corrections))
                    && (row <= (assignments + corrections))) {
                return true;
            } else {
                int effort = getEffortFieldCount();

                if (effort > 0) {
                    // Effort rows come after the correction row. With rowCount 10, corrections 1
                    // and effort 3, rows 12 to 14 match; with corrections off and effort 3, rows
                    // 11 to 13 match.
                    return (row > (assignments + corrections))
                            && (row <= (assignments + effort + corrections));
                } else {
                    return false;
                }
            }
        }

    }

    /**
     * Returns null until loadWorkSchedule has set workSchedule; otherwise gives the merged
     * schedule.
     */
    public WorkSchedule getWorkSchedule() {
        if (workSchedule != null) {
            return workSchedule.getMergedSchedule();
        } else {
            return null;
        }
    }

    /**
     * -1 means the node got no row in the last indexing, for example because it sits under a
     * container that is not visible, or was added after rebuildRowIndex ran.
     */
    public int getRowIndex(TimesheetTreeNode tn) {
        Integer intObj = (Integer) nodeToRow.get(tn);

        if (intObj == null) {
            return -1;
        }

        return (intObj).intValue();

    }

    /**
     * Numbers the subtree depth first, parent before children, starting at rowNum, and returns the
     * next free row number. A child always gets a row, but its own children are numbered only when
     * it allows children and is visible. Example: root with children A (visible, two children) and
     * B gives A=0, A1=1, A2=2, B=3 and returns 4.
     */
    public int indexRows(TimesheetTreeNode parentNode, int rowNum) {
        int rowCounter = rowNum;

        int numchildren = 0;

        TimesheetTreeNode tn = null;

        for (int i = 0; i < parentNode.getChildCount(); i++) {
            tn = (TimesheetTreeNode) parentNode.getChildAt(i);

            boolean isContainer = tn.isAllowsChildren();

            rowToNode.put(new Integer(rowCounter), tn);
            nodeToRow.put(tn, new Integer(rowCounter));
            rowCounter++;

            if (isContainer && tn.getVisible()) {
                // The recursive call returns the row after the last descendant, so the next
                // sibling continues from there.
                rowCounter = indexRows(tn, rowCounter);
            }
        }

        return rowCounter;

    }

    /**
     * Both maps are cleared first so that nodes hidden or removed since the last run lose their
     * old rows. rowCount becomes the total number of numbered nodes.
     */
    public void rebuildRowIndex() {
        rowToNode.clear();
        nodeToRow.clear();
        rowCount = indexRows((TimesheetTreeNode) getRoot(), 0);
    }

    /**
     * Detaches every node under the root and forgets which assignments were pruned. The row maps
     * keep their old entries until rebuildRowIndex runs again.
     */
    public void clearTree() {
        for (Enumeration e = ((TimesheetTreeNode) getRoot()).breadthFirstEnumeration();
             e.hasMoreElements(); ) {
            TimesheetTreeNode tn = (TimesheetTreeNode) e.nextElement();

            tn.removeAllChildren();
        }

        removedAssignments.clear();

    }

    /**
     * Builds the node for one task and, through recursion, for its outline subtasks. Returns null
     * when neither its assignments nor its subtasks yield anything to show. reloadScheduleData is
     * only passed down to the recursive calls.
     */
    public TimesheetTreeNode buildTaskNode(BasicTask task, PlainDate lowerBound
            , PlainDate upperBound, boolean reloadScheduleData) {
        TimesheetTreeNode outgoingNode = null;

        // Assignments linked straight to this task become children of a task node, positioned by
        // rank.
        if (task.getLinkSet().size() > 0) {
            Iterator linkIterator = task.getLinkSet().iterator();

            BasicAssignment thisAssignment = null;
            outgoingNode = new TimesheetTreeNode(viewType);
            outgoingNode.setAllowsChildren(true);
            outgoingNode.isTask = true;
            outgoingNode.task = task;

            while (linkIterator.hasNext()) {
                thisAssignment = (BasicAssignment) linkIterator.next();
                thisAssignment.attachSandbox(Util.getSandbox());
                TimesheetTreeNode assignmentNode = new TimesheetTreeNode(viewType);

                // Only assignments accepted for the date range get nodes. Rejected ones leave no
                // trace in the tree.
                if (hasEffortInRange(sandbox, thisAssignment, lowerBound, upperBound, getPreference())) {
                    // insertIndex advances after each insert, so the rows of one assignment stay
                    // together. For example, with a rank position of 3 the assignment node goes to
                    // 3, its actual node to 4, and any correction and field nodes from 5 on.
                    int insertIndex = outgoingNode.findInsertIndex(
                            thisAssignment.getRank());
                    assignmentNode = new TimesheetTreeNode(viewType);
                    assignmentNode.setAllowsChildren(false);
                    assignmentNode.isAssignment = true;
                    assignmentNode.assignment = thisAssignment;
                    outgoingNode.insert(assignmentNode, insertIndex++);
                    // Records the project uid so callers can tell which projects have assignment
                    // rows.
                    assignmentKeys.put(Long.toString(thisAssignment.getProjectUid()), ".");

                    TimesheetTreeNode tempNode = new TimesheetTreeNode(viewType);
                    tempNode.setAllowsChildren(false);
                    tempNode.isActual = true;
                    tempNode.assignment = thisAssignment;

                    outgoingNode.insert(tempNode, insertIndex++);
                    addCorrectionAndFieldNodes(outgoingNode, thisAssignment, insertIndex);
                }
            }

            // A task without subtasks is finished here: it returns its node if any assignment made
            // it in, or null otherwise.
            if (outgoingNode.getChildCount() > 0) {
                if (task.getOutlineSet().size() == 0) {
                    return outgoingNode;
                }
            } else {
                if (task.getOutlineSet().size() == 0) {
                    return null;
                }
            }
        }

        if (task.getOutlineSet().size() > 0) {
            Iterator outlineIterator = task.getOutlineSet().iterator();

            TimesheetTreeNode thisNode;

            // Reached with no node yet when the task has no linked assignments and only subtasks.
            if (outgoingNode == null) {
                outgoingNode = new TimesheetTreeNode(viewType);
                outgoingNode.setAllowsChildren(true);
                outgoingNode.isTask = true;
                outgoingNode.task = task;
            }

            while (outlineIterator.hasNext()) {
                // Each of the outline nodes represents a task and its assignment (or
                // a series of tasks and an assignment)
                thisNode = buildTaskNode((BasicTask) outlineIterator.next()
                        , lowerBound, upperBound, reloadScheduleData);

                if (thisNode != null) {
                    // Subtask nodes are placed with insertSorted, while assignment nodes were
                    // placed by rank index.
                    outgoingNode.insertSorted(thisNode);
                }
            }

            // A task whose subtasks and assignments all came back empty is dropped, so empty
            // branches never reach the tree.
            if (outgoingNode.getChildCount() > 0) {
                return outgoingNode;
            } else {
                return null;
            }
        }

        return null;

    }

    public void addNewTasks(ArrayList list, PlainDate lowerBound, PlainDate upperBound) {
        // Uses currentTime, the idCode of the last rebuildTree, as the user id. The
        // include-corrections preference decides whether nested task chains are built.
        addNewTasksAt(list, lowerBound, upperBound, currentTime, getPreference().isIncludeCorrections());
    }

    /**
     * Merges tasks the user picked (AddTaskTreeNode entries) into assignmentHierarchy so the next
     * rebuildTree with reloadScheduleData false can show them. The tree nodes themselves are not
     * touched here.
     */
    public void addNewTasksAt(ArrayList addedTasks, PlainDate lowerBound, PlainDate upperBound,
                              long userId, boolean setNestedRelationships) {
        String projectKey, assignmentKey;
        MyWorkProject thisProject;
        BasicTask thisTask, newTask;
        BasicAssignment thisAssignment;
        BasicWorkPackage thisWP;
        AddTaskTreeNode thisNode, parentNode;
        Iterator addedTasksIterator;
        addedTasksIterator = addedTasks.iterator();
        AddTaskTreeNode newNode;
        ArrayList assignmentIds = null;
        ArrayList loadList = new ArrayList();
        Object loadedAssignment;
        BasicAssignment checkedAssignment;
        HashMap loadedAssignments;
        ArrayList projectUids;
        projectUids = null;
        ArrayList wpUids = null;
        int taskCount = 0;
        MyWorkProject loadedProject = null;
        loadedProject = null;

        BasicWorkPackage loadedWorkPackage = null;

        assignmentIds = new ArrayList();

        // The first pass only collects the unique ids, so existing assignments can be fetched in a
        // single batch keyed by id string.
        while (addedTasksIterator.hasNext()) {
            thisNode = (AddTaskTreeNode) addedTasksIterator.next();
            assignmentIds.add(Long.toString(thisNode.myWorkTask.getUniqueId()));
        }

        loadedAssignments = ProjectHierarchyManager.mapAssignmentsById(assignmentIds, userId);

        addedTasksIterator = addedTasks.iterator();

        // First create an assignment for each task
        while (addedTasksIterator.hasNext()) {
            thisNode = (AddTaskTreeNode) addedTasksIterator.next();
            thisTask = thisNode.myWorkTask;
            // If the hierarchy already holds an assignment under the key for this internal id and
            // user, it is only marked assigned and none of the project, package or loading work
            // below runs.
            checkedAssignment = (BasicAssignment) assignmentHierarchy.assignmentsById.get(formatKey(thisTask.getInternalId(), userId));

            if (checkedAssignment != null) {
                checkedAssignment.setAssigned(true);
            } else {
                // The value from getEarlyStart is used as the project uid, and the one from
                // getEarlyFinish as the work package id.
                long projectUID = thisNode.myWorkTask.getEarlyStart();
                thisProject = (MyWorkProject) assignmentHierarchy.projectsById.get(Long.toString(projectUID));

                // The project is looked up in the hierarchy first, then in projectCache, and only
                // then loaded through the hierarchy manager.
                if (thisProject == null) {
                    thisProject = (MyWorkProject) projectCache.get(Long.toString(projectUID));

                    if (thisProject == null) {
                        ArrayList projids = new ArrayList();
                        projids.add(Long.toString(projectUID));
                        thisProject = (MyWorkProject) Client.getHierarchyManager().loadProjects(projids, false, -1).get(0);
                    }

                    // A project newly added to the hierarchy has its work packages, parent tasks
                    // and tasks cleared, so only the tasks added here appear under it.
                    assignmentHierarchy.projects.add(thisProject);
                    assignmentHierarchy.projectsById.put(Long.toString(projectUID), thisProject);
                    thisProject.getWorkPackages().clear();
                    thisProject.getParentTasks().clear();
                    thisProject.getTasks().clear();
                    taskCount++;
                }

                long wpid = thisNode.myWorkTask.getEarlyFinish();

                // A work package id of 0 or less means the task hangs straight under the project.
                if (wpid > 0) {
                    loadedWorkPackage = (BasicWorkPackage) assignmentHierarchy.workPackagesById.get(Long.toString(wpid));

                    if (loadedWorkPackage == null) {
                        // A package taken from workPackageCache is emptied and registered the same
                        // way a newly added project is.
                        loadedWorkPackage = (BasicWorkPackage) workPackageCache.get(Long.toString(wpid));
                        loadedWorkPackage.getChildSet().clear();
                        loadedWorkPackage.getOutlineSet().clear();
                        loadedWorkPackage.getTaskSet().clear();
                        assignmentHierarchy.workPackagesById.put(Long.toString(wpid), loadedWorkPackage);
                        thisProject.getWorkPackages().add(loadedWorkPackage);
                    }

                    taskCount++;
                }

                // The batch map is keyed by the task's internal id. Without a match a new
                // assignment is created for this project and task, flagged as created and given
                // the user id as its assignment uid.
                thisAssignment = (BasicAssignment) loadedAssignments.get(Long.toString(thisTask.getInternalId()));

                if (thisAssignment == null) {
                    thisAssignment = new BasicAssignment(thisProject, thisNode.myWorkTask);
                    thisAssignment.setCreated(true);
                    thisAssignment.setAssignmentUid(userId);
                } else {
                    thisAssignment.setProject(thisProject);
                }

                thisAssignment.setAssigned(true);
                // the task's fields its row reads (name, ID, read-only flag, dates), as rebuildTree gives the loaded ones
                thisAssignment.loadTaskFields(sandbox);

                if ((thisNode.timesheetAssignment != null)) {
                    thisAssignment.setTimesheetAssignment(thisNode.timesheetAssignment);

                    if (thisAssignment.getTimesheetAssignment() != null) {
                        // The timesheet assignment carried by the picked node is linked to this
                        // project and assignment, and its DB state is set to 3.
                        thisAssignment.getTimesheetAssignment().setDBstate(3);
                        thisAssignment.getTimesheetAssignment().setProjectAndAssignment(thisProject, thisAssignment);
                    }
                }

                // Every assignment that reaches this point is collected for the actuals load after
                // the loop.
                loadList.add(thisAssignment);

                // Nesting applies only when the picked task's parent is itself a task rather than
                // a container.
                if (setNestedRelationships && !((AddTaskTreeNode) thisNode.getParent()).isContainer()) {
                    // Build a chain of tasks matching the AddTaskTreeNode ancestors
                    parentNode = (AddTaskTreeNode) thisNode.getParent();
                    // Copies the ancestor tasks from the innermost outward: the first copy links
                    // the assignment, and each higher copy holds the previous one in its outline
                    // set. This gives a one-child-per-level chain that insertTask expects.
                    newTask = new BasicTask(parentNode.basicTask);
                    newTask.getLinkSet().add(thisAssignment);

                    while (!((parentNode = (AddTaskTreeNode) parentNode.getParent()).isContainer())) {
                        thisTask = new BasicTask(parentNode.basicTask);
                        thisTask.getOutlineSet().add(newTask);
                        newTask = thisTask;
                    }

                    // Insert the task chain into the outliner
                    if (wpid > 0) {
                        // Merges the chain into the package outline, or into the project's parent
                        // tasks when there is no package. The assignment is registered under its
                        // project uid and assignment uid.
                        insertTask(loadedWorkPackage.getOutlineSet(), newTask);
                        assignmentHierarchy.assignmentsById.put(formatKey(thisAssignment.getProjectUid(), thisAssignment.getAssignmentUid()), thisAssignment);
                    } else {
                        insertTask(thisProject.getParentTasks(), newTask);
                        assignmentHierarchy.assignmentsById.put(formatKey(thisAssignment.getProjectUid(), thisAssignment.getAssignmentUid()), thisAssignment);
                    }
                } else {
                    if (wpid > 0) {
                        // Without nesting, the assignment sits directly in the package's child set
                        // or in the project's own assignments.
                        loadedWorkPackage.getChildSet().add(thisAssignment);
                        assignmentHierarchy.assignmentsById.put(formatKey(thisAssignment.getProjectUid(), thisAssignment.getAssignmentUid()), thisAssignment);
                    } else {
                        thisProject.getAssignments().add(thisAssignment);
                        assignmentHierarchy.assignmentsById.put(formatKey(thisAssignment.getProjectUid(), thisAssignment.getAssignmentUid()), thisAssignment);
                    }
                }

            }
        }

        // Load data for the outgoing assignments; a full load is done when a user id is given
        Client.getHierarchyManager().loadActuals(loadList, userId);

        if (userId >= 0) {
            Client.getHierarchyManager().loadResourceData(loadList, userId, assignmentHierarchy);
        }
    }

    /**
     * Key format shared by the assignmentsById lookups and registrations here. For example,
     * formatKey(12, 34) gives "12 : 34".
     */
    private String formatKey(long taskUid, long assnUid) {
        return Long.toString(taskUid) + " : " + Long.toString(assnUid);
    }

    /**
     * Merges a one-child-per-level task chain into an existing set of outline tasks, matching
     * tasks by internalId level by level. Always returns true.
     */
    public boolean insertTask(Set parentNode, BasicTask childNode) {
        Set currentNode = parentNode;
        BasicTask currentTask = childNode;
        int level = 1;

        if (currentNode.size() == 0) {
            // just add the child and return
        } else {
            boolean created = true;

            // The loop goes down one level per match and stops when a level has no match or the
            // matched task has no subtasks. Either way, the remaining chain is added to the set
            // reached.
            while (created && (currentNode.size() != 0)) {
                created = false;
                Iterator iterator = currentNode.iterator();

                while (iterator.hasNext() && !created) {
                    BasicTask subTask = (BasicTask) iterator.next();

                    if (subTask.internalId == currentTask.internalId) {
                        // this is one level down
                        created = true;
                        level++;
                        currentNode = subTask.getOutlineSet();

                        // On a match, the chain's next level is its single outline child. For
                        // example, with existing A containing B and a chain A' containing B', the
                        // walk goes down into A and then compares against B.
                        if (currentTask.getOutlineSet().size() > 0) {
                            // we will have to iterate again
                            currentTask = (BasicTask) currentTask.getOutlineSet().toArray()[0];
                        } else {
                            // assume exactly one
                            BasicAssignment newChild = (BasicAssignment) currentTask.getLinkSet().toArray()[0];
                            subTask.getLinkSet().add(newChild);

                            return true;
                        }
                    }
                }
            }
        }

        // Insert the rest of the hierarchy branch at the deepest matching level
        currentNode.add(currentTask);

        return true;

    }

    /**
     * True when the assignment's forum thread has a post later than the correction date in the
     * submit log, which counts as 0 when none is recorded. For example, a last post at 5000 ms
     * with no correction date gives 5000 > 0, so true.
     */
    private static boolean hasEffortPastDate(Sandbox sandbox, BasicAssignment ba) {
        if (ba.getForumThread() != null) {
            long lastSubmit = ba.getForumThread().getLastPostDate().getTime();
            long correctedDate = 0;
            Date ecd = sandbox.getResourceContext().getSubmitLog().getCorrectionDate(ba.getForumThread().getId());

            if (ecd != null) {
                correctedDate = ecd.getTime();
            }

            if (lastSubmit > correctedDate) {
                return true;
            }
        }

        return false;
    }

    /**
     * Take several possible data points into account in determining whether to include
     * an assignment in a given date range. Includes dates, user-specified settings
     * and/or hard-coded business rules
     *
     * @param ba       the assignment to check
     * @param adjusted the start of the date range
     * @param end      the end of the date range
     */
    public static boolean hasEffortInRange(Sandbox ownerSandbox, BasicAssignment ba, PlainDate adjusted
            , PlainDate end, TimesheetPreference currentPreference) {
        if ((ba == null) || (adjusted == null) || (end == null)) {
            return false;
        }

        boolean logRow = false;
        ba.modified = false;

        // Assignments that came from a task and are not assigned get their own, shorter chain of
        // checks: slots, slot list, timesheet data, newer posts, then the scheduled flag.
        if (ba.isFromTask() && !ba.isAssigned()) {
            TimesheetSlotList tsl = ba.getSlots(false);

            if ((tsl != null) && tsl.overlaps2(adjusted.getMillis(), end.getMillis())) {
                return true;
            }

            tsl = ba.getSlotList(false);

            if ((tsl != null) && tsl.overlaps2(adjusted.getMillis(), end.getMillis())) {
                return true;
            }

            if (ba.getTimesheetAssignment() != null) {
                UserDataBlock udb = ba.getTimesheetAssignment().getUserDataBlock();

                if (udb != null) {
                    if (udb.hasDataIn(adjusted.getMillis(), end.getMillis())) {
                        return true;
                    }
                }
            }

            // If we are including tasks, check to see if an old submit date
            // has been superceded
            if ((currentPreference != null)
                    && currentPreference.isIncludeTasks()) {
                if (hasEffortPastDate(ownerSandbox, ba)) {
                    return true;
                }
            }

            // Reaching here means no data was found, so only the scheduled flag can keep the row,
            // and it is marked modified to show why.
            if (ba.scheduled) {
                ba.modified = true;

                return true;
            } else {
                return false;
            }
        }

        // Assigned assignments are shown without any data check.
        if (ba.isAssigned()) {
            return true;
        }

        TimesheetSlotList tsl = ba.getSlots(false);

        if (tsl != null) {
            if (tsl.overlaps2(adjusted.getMillis()
                    , end.getMillis())) {
                return true;
            }

            if (tsl.count() < 1) {
            }
        }

        tsl = ba.getSlotList(false);

        if ((tsl != null)
                && tsl.overlaps2(adjusted.getMillis()
                , end.getMillis())) {
            return true;
        }

        if (ba.isAssigned()) {
            ba.setAssigned(false);

            return true;
        }

        // The range as one slot, used both for the remaining-effort read and for the timesheet
        // data check below.
        Slot testSlot = new Slot(adjusted.getMillis()
                , end.getMillis());

        // When the preference excludes non-project rows, a positive remaining effort in the range
        // decides. A failure while reading it is reported and treated as zero effort.
        if ((currentPreference != null) && !currentPreference.isIncludeNonProject()) {
            LaborAssignment.RemainingEffortField rem = ownerSandbox.getAssignmentFields().remainingEffortField;
            double numEffort = 0.0;

            try {
                FieldData remData = ba.getUserDataBlock().getFieldData(ownerSandbox, rem, testSlot);

                if (remData != null) {
                    numEffort = remData.getDoubleValue();
                }
            } catch (Throwable t) {
                ErrorProcessing.report(t);
            }

            if (numEffort > 0) {
                return true;
            }
        } else {
            // Otherwise the planned window decides. Its start is the earlier of planned start and
            // start date, and the row is kept when that window overlaps the range. Example: start
            // 1 Mar, planned finish 10 Mar and range 5 to 12 Mar gives start before range end and
            // finish after range start, so true.
            long adjEnd = ba.getPlannedStart().getTime();

            if ((ba.getStartDate() != null) && (ba.getStartDate().getTime() < adjEnd)) {
                adjEnd = ba.getStartDate().getTime();
            }

            if (ba.getTaskUid() != -99) {
                if (adjEnd < end.getMillis()) {
                    if (ba.getPlannedFinish().getTime() > adjusted.getMillis()) {
                        return true;
                    }
                }
            }
        }

        // Assignments other than task uid -99 with a custom number below 1 are also kept when
        // their planned finish lies before the range start.
        if (ba.getTaskUid() != -99) {
            if (ba.getCustomNumber() < 1) {
                if (ba.getPlannedFinish()
                        .getTime() < adjusted.getMillis()) {
                    return true;
                }
            }
        }

        if ((currentPreference != null)
                && currentPreference.isIncludeTasks()) {
            if (hasEffortPastDate(ownerSandbox, ba)) {
                return true;
            }
        }

        // Passing false to ensureTimesheetAssignment here, unlike the true used in
        // distributeActuals, so a missing timesheet assignment just skips this check.
        TimesheetAssignment ta = ba.ensureTimesheetAssignment(false);

        if (ta != null) {
            UserDataBlock udb = ta.getUserDataBlock();

            if ((udb != null) && udb.hasEffectiveData(testSlot.getStart()
                    , testSlot.getEnd())) {
                return true;
            }
        }

        if (!logRow) {
            // A locked assignment is made scheduled here, and that change stays on the assignment
            // after the call.
            if (ba.locked) {
                ba.scheduled = true;
            }

            if (ba.scheduled) {
                ba.modified = true;

                return true;
            } else {
                return false;
            }
        }

        return true;

    }

    /**
     * Smallest range status among slot lists seen by updateMinEffortRow during the current
     * refreshRowVisibility, or -1 when none was seen.
     */
    private int minEffortRow = -1;

    /**
     * Only assignments whose slots overlap the range add to the minimum. For example, statuses 4
     * then 2 leave minEffortRow at 2.
     */
    private void updateMinEffortRow(BasicAssignment ba, long start, long end) {
        TimesheetSlotList tsl = ba.getSlots(false);

        if ((tsl != null) && tsl.overlaps2(start, end)) {
            int er = tsl.getRangeStatus(start, end);

            if (minEffortRow == -1) {
                minEffortRow = er;
            } else if (er < minEffortRow) {
                minEffortRow = er;
            }
        }
    }

    /**
     * Returns true when the node may be pruned. For a leaf that means no data in the range; for a
     * container it means no children left. Actual removal of children happens only when
     * effectiveMinOnly is true, so a pass with false just feeds minEffortRow.
     */
    public boolean pruneNodesByRow(TimesheetTreeNode contextNode, long adjusted
            , long end, int sourceRow, boolean effectiveMinOnly) {
        // we have to loop through all the nodes until we
        // get to children containing non-empty nodes
        if (contextNode.isAssignment || contextNode.isNonProjectNode
                || contextNode.isActual || contextNode.isCorrection || contextNode.isField) {
            // Direct cases - see if node contains relevant data
            BasicAssignment ba = contextNode.assignment;

            if (ba == null) {
                logger.debug("Unexpected null assignment for node encountered in hideEffortlessNode.");
            }

            boolean primaryEffort = false;
            boolean discoveredInCorrections = false;
            boolean isEfficient = false;

            // With tasks included, a forum post newer than the last correction keeps the row. The
            // check matches hasEffortPastDate, with the minimum updated as well.
            if (getPreference().isIncludeTasks()) {
                if (ba.getForumThread() != null) {
                    long lastSubmit = ba.getForumThread().getLastPostDate().getTime();
                    long correctedDate = 0;
                    Date ecd = sandbox.getResourceContext().getSubmitLog().getCorrectionDate(ba.getForumThread().getId());

                    if (ecd != null) {
                        correctedDate = ecd.getTime();
                    }

                    if (lastSubmit > correctedDate) {
                        updateMinEffortRow(ba, adjusted, end);

                        return false;
                    }
                }
            }

            TimesheetSlotList tsl = ba.getSlots(false);

            if ((tsl != null) && tsl.overlaps2(adjusted, end)) {
                // Work in the range makes the row primary effort. Without work, a range status
                // below sourceRow still keeps the row, but only when sourceRow is positive, so the
                // first pass with -1 never takes this path.
                if (tsl.getWorkBetween(adjusted, end) > 0) {
                    primaryEffort = true;
                } else {
                    if ((sourceRow > 0) && (tsl.getRangeStatus(adjusted, end) < sourceRow)) {
                        isEfficient = true;

                        return false;
                    }
                }
            }

            TimesheetAssignment ta = ba.ensureTimesheetAssignment(false);

            // Without a timesheet assignment there is nothing more to check, so the leaf is
            // prunable.
            if (ta == null) {
                return true;
            }

            // Correction data counts only when the second slot list covers the whole range.
            if (ta.getSecondSlotList() != null) {
                discoveredInCorrections = ta != null

                        && (ta.getSecondSlotList() != null)
                        && ta.getSecondSlotList().covers(adjusted, end);
            }

            boolean hasEffort = ta.getUserDataBlock()
                    .hasEffectiveData(adjusted, end);

            // Any kept leaf also lowers minEffortRow, which the second pass then uses as its
            // sourceRow.
            if (primaryEffort || discoveredInCorrections || hasEffort) {
                updateMinEffortRow(ba, adjusted, end);

                return false;
            } else {
                return true;
            }
        } else {
            // indirect case - prune children and remove self if no more children
            if (contextNode.getChildCount() > 0) {
                // Prunable children are collected first and removed after the enumeration, so the
                // child list is not changed while it is being walked.
                ArrayList pruned = new ArrayList();
                TimesheetTreeNode thisNode;

                for (Enumeration e = contextNode.children();
                     e.hasMoreElements(); ) {
                    thisNode = (TimesheetTreeNode) e.nextElement();

                    if (pruneNodesByRow(thisNode, adjusted, end, sourceRow, effectiveMinOnly)) {
                        // Flag child item as pruned
                        if (effectiveMinOnly) {
                            pruned.add(thisNode);
                        }
                    }
                }

                Iterator prunedIterator = pruned.iterator();

                while (prunedIterator.hasNext()) {
                    thisNode = (TimesheetTreeNode) prunedIterator.next();

                    // removeNodeFromParent notifies model listeners. The removed assignment is
                    // remembered in removedAssignments.
                    removeNodeFromParent(thisNode);

                    if ((thisNode).assignment != null) {
                        removedAssignments.add((thisNode).assignment);
                    }
                }

                // A container emptied by this pass reports itself prunable, so its parent removes
                // it in turn. A container that had no children to begin with is kept.
                if (getChildCount(contextNode) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Criteria that accepts LongSlot items whose non-work id equals slotId. distributeActuals uses
     * it with an assignment's project uid to measure that charge's work time in the schedule.
     */
    public static class IDCriteria implements Criteria {
        public long slotId;

        public IDCriteria(long id) {
            slotId = id;
        }

        @Override
        public boolean accepts(Object obj) {
            return (((LongSlot) obj).getNonWorkId() == slotId);
        }

        @Override
        public Object clone() {
            // A new instance with the same id, so the copy matches exactly the same slots.
            return new IDCriteria(slotId);
        }
    }

    /**
     * Get actuals for all non-project rows, if any
     */
    public void updateActualsForNodes(long start, long end) {
        // Only non-project nodes get distributed actuals, and nothing happens before a work
        // schedule is loaded.
        Sandbox ownerSandbox = Util.getSandbox();
        TimesheetTreeNode thisNode;

        for (Enumeration i = ((TimesheetTreeNode) getRoot()).breadthFirstEnumeration(); i.hasMoreElements(); ) {
            thisNode = (TimesheetTreeNode) i.nextElement();

            if (thisNode.isNonProjectNode && (workSchedule != null)) {
                distributeActuals(ownerSandbox, workSchedule, thisNode.getAssignment(), start, end);
            }
        }
    }

    /**
     * Spreads the work time that the schedule gives this charge over the range onto days, in
     * proportion to each day's share. Example: 8 hours in total, split 6 hours and 2 hours over
     * two days, records 75% and 25% of the effort.
     */
    public static void distributeActuals(Sandbox sandbox, MergeWorkSchedule workSchedule, BasicAssignment ba, long adjusted, long end) {
        // Total work time for this charge between adjusted and end, measured through IDCriteria
        // with the assignment's project uid.
        long elapsedMillis = workSchedule.getMergedSchedule().workMillisBetween(new IDCriteria(ba.getProjectUid()), adjusted, end);
        SampleTimesheet.ActualsEffortField aef = sandbox.getTimesheetFields().actualEffortField;
        int entryType = aef.getEntryType(ba);
        FieldFormat format = aef.getFieldFormat(sandbox, entryType);
        // Converts the total time to the actual-effort field's numeric value in its format, then
        // scales it by the tick length of that format's timescale.
        double effort = new FieldDoubleData(sandbox, elapsedMillis).getNumericValue(format) * TimeScale.forOrdinal(format.getTimeScaleOrdinal()).getTickLength();

        // calt and tomorrowt bound the current day, from midnight of adjusted's day to the next
        // midnight.
        PlainDate calt = new PlainDate();
        calt.setMillis(adjusted);
        calt.truncateToDay();

        PlainDate tomorrowt = new PlainDate();
        tomorrowt.setMillis(adjusted);
        tomorrowt.truncateToDay();
        tomorrowt.addDays(1);

        PlainDate endt = new PlainDate();
        endt.setMillis(end);
        endt.truncateToDay();
        // The end is the day after end's day, so the loop covers every calendar day from
        // adjusted's day up to, but not including, end's day (end is exclusive).
        endt.addDays(1);

        while (tomorrowt.getMillis() < endt.getMillis()) {
            long workMillis = workSchedule.getMergedSchedule().workMillisBetween(new IDCriteria(ba.getProjectUid()), calt.getMillis(), tomorrowt.getMillis());

            // Days with no scheduled work for this charge record nothing.
            if (workMillis > 0) {
                Slot ws = new Slot();
                ws.setStart(calt.getMillis());
                ws.setEnd(tomorrowt.getMillis());

                // don't attempt to redistribute effort in slots that are covered
                // in correction block
                if ((ba.ensureTimesheetAssignment(false) == null) || (ba.ensureTimesheetAssignment(false).ensureSecondSlotList(false) == null) || !ba.ensureTimesheetAssignment(false).ensureSecondSlotList(false).covers(ws.getStart(), ws.getEnd())) {
                    ba.ensureTimesheetAssignment(true).recordDayEffort(ws, effort * ((double) workMillis / elapsedMillis), entryType);
                }
            }

            // Clones so calt does not share the same object as tomorrowt, which is advanced in the
            // next step.
            calt = (PlainDate) tomorrowt.clone();
            tomorrowt.addDays(1);
        }
    }

    /**
     * Removes leaves kept only by the scheduled flag, and containers left empty. Unlike
     * pruneNodesByRow, the removed assignments are not added to removedAssignments.
     */
    public boolean pruneEffortlessNodes(TimesheetTreeNode contextNode, long adjusted, long end) {
        // we have to loop through all the nodes until we
        // get to children containing non-empty nodes
        if (contextNode.isAssignment || contextNode.isNonProjectNode
                || contextNode.isActual || contextNode.isCorrection || contextNode.isField) {
            // Direct cases - see if node contains relevant data
            BasicAssignment ba = contextNode.assignment;

            if (ba == null) {
                logger.debug("Unexpected null assignment for node encountered in hideEffortlessNode.");
            }

            // Only scheduled assignments are rechecked. Any other leaf falls through to false and
            // stays.
            if (ba.scheduled) {
                PlainDate adjustedDate = new PlainDate();
                adjustedDate.setMillis(adjusted);
                PlainDate endDate = new PlainDate();
                endDate.setMillis(end);
                // The result is ignored; the call is made only so that modified shows whether the
                // row is kept just because it is scheduled. Assigned ones return before modified
                // is set, so they stay.
                hasEffortInRange(sandbox, ba, adjustedDate, endDate, getPreference());

                if (ba.modified) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // indirect case - prune children and remove self if no more children
            if (contextNode.getChildCount() > 0) {
                ArrayList pruned = new ArrayList();
                TimesheetTreeNode thisNode;

                for (Enumeration e = contextNode.children();
                     e.hasMoreElements(); ) {
                    thisNode = (TimesheetTreeNode) e.nextElement();

                    if (pruneEffortlessNodes(thisNode, adjusted, end)) {
                        // Flag child item as pruned
                        pruned.add(thisNode);
                    }
                }

                Iterator prunedIterator = pruned.iterator();

                while (prunedIterator.hasNext()) {
                    thisNode
                            = (TimesheetTreeNode) prunedIterator.next();

                    // Each removal goes through the model so listeners are notified.
                    removeNodeFromParent(thisNode);
                }

                // A container with no children left is reported prunable so its parent removes it
                // too.
                if (getChildCount(contextNode) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts at the root, so the root itself is never removed even when it ends up empty.
     */
    public void pruneEffortlessRows(long adjusted, long end) {
        pruneEffortlessNodes((TimesheetTreeNode) root, adjusted, end);
    }

    /**
     * Two passes: the first removes nothing and only finds the smallest range status of rows with
     * data; the second removes empty rows. In the second pass a zero-work row whose range status
     * is below that minimum is kept, as long as the minimum is positive.
     */
    public void refreshRowVisibility(long adjusted, long end) {
        // Pruning by row is skipped entirely when empty rows are not set to be hidden.
        if (!getPreference().isHideEmptyRows()) {
            return;
        }

        TimesheetTreeNode root = (TimesheetTreeNode) getRoot();

        // Resetting first keeps a minimum left over from an earlier call from affecting this one.
        minEffortRow = -1;
        pruneNodesByRow(root, adjusted, end, -1, false);

        pruneNodesByRow(root, adjusted, end, minEffortRow, true);
    }

    public void loadWorkSchedule(long idCode) {
        // Replaces the work schedule with the one held in the personal resource data for idCode.
        workSchedule = CalendarPlugin.fetchPersonalResData(Util.getSandbox(), idCode).getWorkSchedule();
    }

    /**
     * Builds the tree from assignmentHierarchy for the range, reloading hierarchy and work
     * schedule first when reloadScheduleData is true. It does not index rows, so rebuildRowIndex
     * has to follow before rows are read.
     */
    public void rebuildTree(PlainDate adjusted, PlainDate end, long idCode, boolean reloadScheduleData) {
        TimesheetTreeNode root = (TimesheetTreeNode) getRoot();

        clearTree();
        assignmentKeys.clear();
        // The wait cursor pushed here is popped in the finally block, so it is removed even when
        // loading throws.
        CursorMgr.pushWaitCursor();

        try {
            Sandbox ownerSandbox = Util.getSandbox();

            if (reloadScheduleData) {
                ProjectHierarchyManager phm = Client.getHierarchyManager();

                boolean includeCorrections = getPreference().isIncludeCorrections();
                boolean includeTasks = getPreference().isIncludeTasks();
                boolean includeTotals = getPreference().isIncludeTotals();
                Set contexts = null;

                if (viewType != 1) {
                    contexts = ownerSandbox.getContextManager().getContexts();
                }

                LinkedNodeList teeem = new LinkedNodeList();

                // Must come before the hierarchy load, because getNonProjectCharges in that call
                // reads the workSchedule this sets.
                loadWorkSchedule(idCode);
                assignmentHierarchy = phm.loadAssignmentHierarchy(teeem, idCode, adjusted, end, includeCorrections, true, includeTasks, includeTotals, contexts, getNonProjectCharges(adjusted, end));
                // The loaded assignments get their task fields, such as name, ID, read-only flag
                // and dates, which the rows read.
                for (Iterator loaded = assignmentHierarchy.assignmentsById.values().iterator(); loaded.hasNext();)
                    ((BasicAssignment) loaded.next()).loadTaskFields(sandbox);
            }

            currentTime = idCode;

            boolean anyShown = false;
            boolean anyWpShown = false;
            boolean anyTasksShown = false;

            BasicAssignment thisAssignment;
            TimesheetTreeNode newNode;
            TimesheetTreeNode wpNode;

            // Non-project charges live in the project stored under id -99. They get one group at
            // the root, with an actual node and correction node per accepted assignment, but no
            // field nodes.
            if (Util.getSandbox().getSystemSettings().getUseNonProjectCharges()) {
                // Create a group to house the non-project charges
                MyWorkProject thisProject = (MyWorkProject) assignmentHierarchy.projectsById.get(Long.toString(-99L));

                if (thisProject != null) {
                    TimesheetTreeNode orphanNode = new TimesheetTreeNode(viewType);
                    orphanNode.setAllowsChildren(true);
                    orphanNode.isNonProjectGroup = true;
                    orphanNode.setExpanded(true);
                    orphanNode.project = thisProject;

                    // Build each non-project charge as an assignment node
                    Iterator assignments = thisProject.getAssignments()
                            .iterator();

                    while (assignments.hasNext()) {
                        thisAssignment = (BasicAssignment) assignments.next();
                        thisAssignment.attachSandbox(ownerSandbox);

                        if (hasEffortInRange(sandbox, thisAssignment, adjusted, end, getPreference())) {
                            anyShown = true;

                            newNode = new TimesheetTreeNode(viewType);
                            newNode.setAllowsChildren(false);
                            newNode.isNonProjectNode = true;
                            newNode.isActual = true;
                            newNode.assignment = thisAssignment;

                            assignmentKeys.put(Long.toString(thisAssignment.getProjectUid()), ".");

                            orphanNode.add(newNode);
                            // An index of -1 appends the correction node after the actual node.
                            // Field nodes are not added because the parent is the non-project
                            // group.
                            addCorrectionAndFieldNodes(orphanNode, thisAssignment, -1);
                        }
                    }

                    // The group is added only when at least one charge passed the range check.
                    if (anyShown) {
                        root.add(orphanNode);
                        hasNonProjectRows = true;
                    }
                }
            }

            MyWorkProject thisProject;
            int insertIndex;
            TimesheetTreeNode assignmentNode;
            TimesheetTreeNode tempNode;
            BasicWorkPackage thisWp;
            Iterator parentTaskIterator = null;
            Iterator outlineIterator = null;
            Iterator wpIterator = null;
            Iterator wpTaskIterator = null;

            TimesheetTreeNode wpTaskNode = null;

            List projectTree = assignmentHierarchy.projects;
            Iterator projectIterator = projectTree.iterator();

            while (projectIterator.hasNext()) {
                // The flags are reset for each project, so one project's shown rows never keep
                // another project on the tree.
                anyShown = false;
                anyWpShown = false;
                thisProject = (MyWorkProject) projectIterator.next();
                thisProject.validateReferences(ownerSandbox);

                // The -99 project was already handled as the non-project group above.
                if (thisProject.mInternalID != -99) {
                    TimesheetTreeNode branchNode
                            = new TimesheetTreeNode(viewType);

                    branchNode.setAllowsChildren(true);
                    branchNode.isProject = true;
                    branchNode.setExpanded(true);
                    branchNode.project = thisProject;

                    wpIterator = thisProject.getWorkPackages().iterator();

                    // A work package node is attached to the project through addChildOnce only
                    // once it gains a child, so packages with nothing to show never appear.
                    while (wpIterator.hasNext()) {
                        anyTasksShown = false;
                        thisWp = (BasicWorkPackage) wpIterator.next();

                        newNode = new TimesheetTreeNode(viewType);
                        newNode.setAllowsChildren(true);
                        newNode.isWorkPackage = true;
                        newNode.setExpanded(true);
                        newNode.workPackage = thisWp;

                        // Recurse through the package's members to build out tasks
                        for (outlineIterator = thisWp.getOutlineSet()
                                .iterator(); outlineIterator.hasNext(); ) {
                            // Each of the outline nodes represents a task and its assignment (or
                            // a series of tasks and an assignment)
                            wpNode = buildTaskNode((BasicTask) outlineIterator.next()
                                    , adjusted, end, reloadScheduleData);

                            if (wpNode != null) {
                                newNode.insertSorted(wpNode);
                                anyWpShown = true;
                                branchNode.addChildOnce(newNode);
                            }
                        }

                        // Loop through the package's assignments
                        for (wpTaskIterator = thisWp
                                .getChildSet().iterator(); wpTaskIterator.hasNext(); ) {
                            thisAssignment = (BasicAssignment) wpTaskIterator.next();
                            thisAssignment.attachSandbox(ownerSandbox);
                            assignmentNode = null;

                            if (hasEffortInRange(sandbox, thisAssignment, adjusted, end, getPreference())) {
                                // Get the insertion index using the rank of the task
                                insertIndex = newNode.findInsertIndex(
                                        thisAssignment.getRank());
                                wpTaskNode = new TimesheetTreeNode(viewType);
                                wpTaskNode.setAllowsChildren(false);
                                wpTaskNode.isAssignment = true;
                                wpTaskNode.assignment = thisAssignment;

                                assignmentKeys.put(Long.toString(thisAssignment.getProjectUid()), ".");

                                // anyTasksShown was reset for this package, so the package node is
                                // attached on its first shown assignment only.
                                if (!anyTasksShown) {
                                    anyWpShown = true;
                                    anyTasksShown = true;
                                    branchNode.addChildOnce(newNode);
                                }

                                newNode.insert(wpTaskNode, insertIndex++);

                                tempNode = new TimesheetTreeNode(viewType);
                                tempNode.setAllowsChildren(false);
                                tempNode.isActual = true;
                                tempNode.assignment = thisAssignment;

                                if (tempNode.assignment.ensureTimesheetAssignment(false) != null) {
                                    tempNode.assignment.ensureTimesheetAssignment(false).attachSandbox(ownerSandbox);
                                }

                                newNode.insert(tempNode, insertIndex++);

                                addCorrectionAndFieldNodes(newNode, thisAssignment, insertIndex);
                            }
                        }
                    }

                    // Reset so that only parent tasks and direct assignments set it from here on.
                    // anyWpShown still carries the package result.
                    anyTasksShown = false;

                    // Recurse through parent tasks, which are nodes with outline
                    // members
                    for (parentTaskIterator = thisProject.getParentTasks()
                            .iterator(); parentTaskIterator.hasNext(); ) {
                        wpTaskNode = buildTaskNode((BasicTask) parentTaskIterator.next()
                                , adjusted, end, reloadScheduleData);

                        if (wpTaskNode != null) {
                            anyTasksShown = true;
                            branchNode.insertSorted(wpTaskNode);
                        }
                    }

                    // Loop through the assignments held directly by the project
                    for (wpTaskIterator = thisProject
                            .getAssignments().iterator(); wpTaskIterator.hasNext(); ) {
                        thisAssignment = (BasicAssignment) wpTaskIterator.next();
                        thisAssignment.attachSandbox(ownerSandbox);

                        // Direct project assignments get the same assignment, actual, correction
                        // and field node group as package assignments, placed by rank within the
                        // project node.
                        if (hasEffortInRange(sandbox, thisAssignment, adjusted, end, getPreference())) {
                            insertIndex = branchNode.findInsertIndex(
                                    thisAssignment.getRank());
                            assignmentNode = new TimesheetTreeNode(viewType);
                            assignmentNode.setAllowsChildren(false);
                            assignmentNode.isAssignment = true;
                            assignmentNode.assignment = thisAssignment;
                            branchNode.insert(assignmentNode, insertIndex++);

                            assignmentKeys.put(Long.toString(thisAssignment.getProjectUid()), ".");
                            anyShown = true;
                            anyTasksShown = true;

                            tempNode = new TimesheetTreeNode(viewType);
                            tempNode.setAllowsChildren(false);
                            tempNode.isActual = true;
                            tempNode.assignment = thisAssignment;

                            if (tempNode.assignment.ensureTimesheetAssignment(false) != null) {
                                tempNode.assignment.ensureTimesheetAssignment(false).attachSandbox(ownerSandbox);
                            }

                            branchNode.insert(tempNode, insertIndex++);

                            addCorrectionAndFieldNodes(branchNode, thisAssignment, insertIndex);
                        }
                    }

                    // If the project has any shown work packages or tasks, add it to the tree
                    if (anyWpShown || anyTasksShown) {
                        root.insertSorted(branchNode);
                    }
                }
            }
        } finally {
            CursorMgr.popCursor();
        }
    }

    /**
     * Returns an empty set when no work schedule is loaded; otherwise the charges found in the
     * schedule for the range.
     */
    public Set getNonProjectCharges(PlainDate adjusted, PlainDate endDate) {
        HashSet nonProjectCharges = new HashSet();

        if (workSchedule == null) {
            return new TreeSet();
        } else {
            return findNonProjectCharges(adjusted, endDate, workSchedule);
        }

    }

    /**
     * Collects, as Long values, the ids of non-work slots in the range whose id is positive and
     * matches a project charge in the system settings. Ids with no matching charge are only
     * logged.
     */
    public static Set findNonProjectCharges(PlainDate adjusted, PlainDate endDate, MergeWorkSchedule mergedSchedule) {
        HashSet nonProjectCharges = new HashSet();

        if (mergedSchedule == null) {
            return nonProjectCharges;
        }

        ExtIterator slots = mergedSchedule.getMergedSchedule().workMillisIn(Util.getSandbox().getNonWorkCriteria(), adjusted.getMillis(), endDate.getMillis()).slotIterator();
        // The iterator is reset before use so iteration starts at the first slot.
        slots.reset();

        while (slots.hasNext()) {
            LongSlot nonWorkSlot = (LongSlot) slots.next();
            long unid = nonWorkSlot.getNonWorkId();

            if (unid > 0) {
                if (Util.getSandbox().getSystemSettings().findProjectCharge(nonWorkSlot.getNonWorkId(), true) != null) {
                    nonProjectCharges.add(new Long(nonWorkSlot.getNonWorkId()));
                } else {
                    logger.debug("TimesheetTree: Non-project item not found for id " + nonWorkSlot.getNonWorkId());
                }
            }
        }

        return nonProjectCharges;
    }

    /**
     * Adds an assignment's correction node and effort-field nodes to parent. An index of 0 or more
     * inserts them one after another from that position; -1 appends them at the end.
     */
    private void addCorrectionAndFieldNodes(TimesheetTreeNode parent, BasicAssignment userObject, int index) {
        int i = index;

        // A correction node needs both the system setting allowing corrections and the preference
        // including them.
        if (Util.getSandbox().getSystemSettings().getAllowCorrections() && getPreference().isIncludeCorrections()) {
            TimesheetTreeNode correctionNode = new TimesheetTreeNode(viewType);
            correctionNode.setAllowsChildren(false);
            correctionNode.isCorrection = true;
            correctionNode.assignment = userObject;

            if (i >= 0) {
                parent.insert(correctionNode, i++);
            } else {
                parent.add(correctionNode);
            }
        }

        // Non-project groups get no field nodes.
        if (parent.isNonProjectGroup) {
            return;
        }

        // Create one effort node for each of the effort fields. These should be in their own
        // row
        int fieldCount = getPreference().getGridPreferences(Util.getSandbox()).viewOptions.countEntries(14);

        for (int effortIndex = 0; effortIndex < fieldCount; effortIndex++) {
            Field effortField
                    = getPreference().getGridPreferences(Util.getSandbox()).viewOptions.getField(14, effortIndex);

            TimesheetTreeNode effortNode = new TimesheetTreeNode(viewType);
            effortNode.setAllowsChildren(false);
            effortNode.isField = true;
            effortNode.assignment = userObject;
            effortNode.field = effortField;
            // fieldIndex records which category-14 entry this node shows, matching its position in
            // the view options.
            effortNode.fieldIndex = effortIndex;

            if (i >= 0) {
                parent.insert(effortNode, i++);
            } else {
                parent.add(effortNode);
            }
        }
    }

    /**
     * Returns null for a row the last rebuildRowIndex did not number, including the summary,
     * correction and effort rows after the tree rows.
     */
    public TimesheetTreeNode getNodeAtRow(int row) {
        Integer index = new Integer(row);

        return (TimesheetTreeNode) rowToNode.get(index);
    }
}
