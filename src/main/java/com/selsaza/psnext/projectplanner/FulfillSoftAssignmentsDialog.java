/*
 * Modal dialog that proposes and assigns labor resources to the resource-less labor assignments of
 * selected tasks. loadTasks takes the tasks from a source grid's selection or from one object, and
 * refreshUnfulfilled gathers their unfilled assignments into unfulfilledAssignments, which drives
 * the assignment grid. The task and resource grids are slave models that read row i through
 * assignmentModel, so all three grids stay aligned row by row. Proposals live in the shared map
 * assignmentResources (assignment to resource), filled by Propose, by typing in the resource grid
 * or by the select-resource button. OK applies them through commitProposals inside one undo step.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.SampleResource;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * Handles its own four buttons in actionPerformed. The constructor must build the models and grids
 * before getFieldData lays them out, and loadTasks runs last because it fills the row list and
 * repaints the assignment grid.
 */
public class FulfillSoftAssignmentsDialog extends ExtJDialog implements ActionListener {
    /**
     * Shared with UseResField and with every notice this dialog shows.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.FulfillSoftAssignmentsDialog");
    public Sandbox sandbox;
    public long objectId;
    public WorkSlotList workSlots;
    /**
     * Maps each LaborAssignment to its proposed LaborResource. commitProposals sets an entry to
     * null when it cannot apply it. The same map is handed to the Use column field as its
     * excludedProviders.
     */
    public HashMap assignmentResources;
    /**
     * Schedulable tasks taken from the source; refreshUnfulfilled walks them again after a failed
     * OK.
     */
    private LinkedNodeList selectedTasks;
    /**
     * Row data for the assignment grid, and through it the row order of the task and resource
     * grids.
     */
    public LinkedNodeList unfulfilledAssignments;
    public Options options;
    private FieldGrid taskGrid;
    private FieldGrid assignmentGrid;
    /**
     * Holds the task grid and assignment grid side by side. mainSplit holds this pane and the
     * resource grid. Both divider positions are saved in removeNotify and restored in setBounds.
     */
    private JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private FieldGrid resourceGrid;
    public AsgnDataModel assignmentModel;
    private ExtJTextField selectedTasksField = new ExtJTextField();
    private JPanel mainPanel = new JPanel();
    private ExtJLabel selectedTasksLabel = new ExtJLabel();
    private ExtJButton proposeButton = new ExtJButton();
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton(resourceBundle, "OKBtn");
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJCheckBox sameResourceCheckBox = new ExtJCheckBox();
    private ExtJCheckBox proposeIfEnoughCheckBox = new ExtJCheckBox();
    /**
     * Passed to getLoadBetween when scoring a resource for an assignment whose task has no owner.
     */
    private Assignment.RemainingDataProvider remainingDataProvider = new Assignment.RemainingDataProvider();

    /**********************************************************************
     * Construct this dialog.
     ***********************************************************************/
    public FulfillSoftAssignmentsDialog(Sandbox sandbox, TaskGridProvider srcProvider, long ownerId) {
        super(Client.getMainFrame(), resourceBundle, "FulfillDlg", true);
        this.sandbox = sandbox;
        this.objectId = ownerId;
        this.selectedTasks = new LinkedNodeList();
        this.unfulfilledAssignments = new LinkedNodeList();
        this.workSlots = new WorkSlotList();
        this.assignmentResources = new HashMap();
        // The column models come from these preference options and are the ones the three grids
        // display.
        this.options = sandbox.getPreferences().getFulfillSoftAssignmentsOptions();

        // Wires the Use column field to the proposal map.
        options.getUseResField(sandbox).excludedProviders = assignmentResources;

        assignmentModel = new AsgnDataModel(sandbox, options.assignmentColumns);

        // Each model also acts as its grid's edit-dialog provider, so a double click reaches the
        // model's handleDoubleClick. The model keeps a back-reference to its grid for scrolling
        // and refreshing cells.
        assignmentGrid = new FieldGrid(sandbox, assignmentModel, null, options.assignmentColumns, true, false);
        assignmentGrid.setEditDialogProvider(assignmentModel);
        assignmentModel.grid = assignmentGrid;
        assignmentGrid.setPinnedCount(3);
        assignmentGrid.setRowHeight(15);

        SlaveDataModel tmodel = new TaskDataModel(sandbox, options.taskColumns);

        taskGrid = new FieldGrid(sandbox, tmodel, null, options.taskColumns, true, false);
        taskGrid.setEditDialogProvider(tmodel);
        tmodel.grid = taskGrid;
        taskGrid.setPinnedCount(2);
        taskGrid.setRowHeight(15);

        SlaveDataModel rmodel = new ResDataModel(sandbox, options.resourceColumns);
        resourceGrid = new ResGrid(sandbox, rmodel, options.resourceColumns);
        resourceGrid.setEditDialogProvider(rmodel);
        rmodel.grid = resourceGrid;
        resourceGrid.setPinnedCount(3);
        resourceGrid.setRowHeight(15);

        // Every grid registers the other two models as slaves. Those models are ScrollListeners
        // that scroll their own grid to the event's row, which keeps the three grids on the same
        // rows.
        assignmentGrid.addSlaveModel(rmodel);
        assignmentGrid.addSlaveModel(tmodel);
        taskGrid.addSlaveModel(rmodel);
        taskGrid.addSlaveModel(assignmentModel);
        resourceGrid.addSlaveModel(assignmentModel);
        resourceGrid.addSlaveModel(tmodel);

        // Must follow grid creation, because it adds the grids to the split panes.
        getFieldData();
        proposeButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        loadTasks(srcProvider);
    }

    @Override
    public void addNotify() {
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Stores the divider positions in the current StaticContainer so the next dialog can
        // reopen with the same split.
        StaticContainer.getCurrentContainer().lastRow = topSplit.getDividerLocation();
        StaticContainer.getCurrentContainer().lastColumn = mainSplit.getDividerLocation();
    }

    @Override
    public void setBounds(Rectangle r) {
        super.setBounds(r);
        // Restores only once the dialog has a real width. Each saved position is then reset to -1
        // so later setBounds calls do not undo a divider the user has moved. Example: lastRow 300
        // sets the top divider to 300, and lastRow becomes -1.
        if (r.width > 0) {
            if (StaticContainer.getCurrentContainer().lastRow > 0) {
                topSplit.setDividerLocation(StaticContainer.getCurrentContainer().lastRow);
                StaticContainer.getCurrentContainer().lastRow = -1;
            }

            if (StaticContainer.getCurrentContainer().lastColumn > 0) {
                mainSplit.setDividerLocation(StaticContainer.getCurrentContainer().lastColumn);
                StaticContainer.getCurrentContainer().lastColumn = -1;
            }
        }
    }

    /**********************************************************************
     * Builds the dialog's layout.
     ***********************************************************************/
    public void getFieldData() {
        // Lays out the content. The label is on row 0, the task-number field on row 1, the split
        // panes and Propose button on row 2, the two check boxes on rows 3 and 4, and the OK,
        // Cancel and Help buttons on row 5. Only mainSplit has weight in both directions, so it
        // takes all extra space.
        this.getContentPane().setLayout(new BorderLayout());
        selectedTasksLabel.setBundleText(resourceBundle, "SelectedTasksLabel");
        selectedTasksField.setName("tfSelectedTasks");
        selectedTasksLabel.setLabelFor(selectedTasksField);
        selectedTasksField.setEditable(false);
        proposeButton.setBundleText(resourceBundle, "ProposeBtn");
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setColumns(3);
        buttonLayout.setHgap(12);
        helpButton.setBundleText(resourceBundle, "HelpBtn");
        cancelButton.setBundleText(resourceBundle, "CancelBtn");
        // Enter triggers OK, and so commitProposals.
        this.getRootPane().setDefaultButton(okButton);
        sameResourceCheckBox.setTextFromBundle(resourceBundle, "SameResOnEqualAsgns");
        proposeIfEnoughCheckBox.setTextFromBundle(resourceBundle, "ProposeIfEnoughAvail");
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        topSplit.add(taskGrid);
        topSplit.add(assignmentGrid);
        mainSplit.add(topSplit);
        mainSplit.add(resourceGrid);
        mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
        mainPanel.setLayout(new ExtGridBagLayout());
        mainPanel.add(selectedTasksLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        mainPanel.add(selectedTasksField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
        mainPanel.add(proposeButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(mainSplit, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        mainPanel.add(sameResourceCheckBox, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
        mainPanel.add(proposeIfEnoughCheckBox, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
        // Sizes the dialog to its preferred layout. This happens before setBounds restores any
        // saved divider positions.
        pack();
    }

    /**
     * Returns true if the resource is used by a previous assignment of this task.
     */
    private boolean isResourceUsedEarlierInTask(Task task, LaborResource res, LaborAssignment asgn) {
        // Walks the task's assignments in order and stops at asgn. It checks proposals in
        // assignmentResources, not the assignments' actual resources, and compares by identity.
        // Example: for assignments A, B and C with res proposed for A, checking C returns true and
        // checking A returns false. If asgn is not in the task, every assignment is checked.
        ExtIterator it = task.getAssignmentIterator();
        it.reset();
        while (it.hasNext()) {
            LaborAssignment asgn2 = (LaborAssignment) it.next();
            if (asgn2 == asgn)
                break;

            if (assignmentResources.get(asgn2) == res)
                return true;
        }
        return false;
    }

    /**
     * Sums up the amount of work the given resource is required to provide for the given tasks during the given slot.
     */
    private double sumSlotLoad(LaborResource res, ExtIterator changes, Slot slot) {
        // Each item from changes is cast to Task. A task without an assignment of res adds
        // nothing.
        double sum = 0;
        changes.reset();
        while (changes.hasNext()) {
            Task task = (Task) changes.next();
            LaborAssignment asgn = (LaborAssignment) task.findAssignment((Resource) res, (Assignment) null);
            if (asgn != null) {
                sum += asgn.getWorkBetween(slot.getStart(), slot.getEnd());
            }
        }
        return sum;
    }

    /**
     * Scores a resource by the availability it has left over the work slots; higher is better.
     */
    private double scoreResourceAssignment(LaborResource res, ExtIterator changes) {
        // The score is the sum over workSlots of the slot value minus the load, where the load
        // includes the candidate assignments' own work. Example: two slots of value 40 each,
        // existing load 30 and 10, candidate work 8 in each: (40-30-8)+(40-10-8) = 24. A negative
        // total means the resource would carry more work than it has over the slots. workSlots
        // must already be filled by collectEquivalentAssignments.
        double score = 0;
        long ownerId = -1;
        ExtIterator changes2 = null;

        // Get one of possibly multiple assignments from which we can deduce what value function to use.
        changes.reset();
        // Only the first assignment is sampled. This is enough because isEquivalentAssignment
        // groups only assignments whose tasks share the same owner id.
        if (changes.hasNext()) {
            LaborAssignment sampleAsgn = (LaborAssignment) changes.next();
            ownerId = sampleAsgn.getTask().getOwnerInternalId();
            if (ownerId >= 0) {
                // The source of the competing load depends on the sample project's type: either
                // the project's task list or the task's related assignments.
                if (sampleAsgn.getProject().getProjectType() == 1) {
                    changes2 = sampleAsgn.getProject().getTaskListIterator();
                } else {
                    changes2 = sampleAsgn.getTask().getRelatedAssignments();
                }
            }
        }

        // Sum up the slot-specific values
        ExtIterator it = workSlots.slotIterator();
        it.reset();
        while (it.hasNext()) {
            Slot slot = (Slot) it.next();
            double wee = 0;
            double load = 0;
            // Without an owner, the value is the resource's capacity in the slot and the load is
            // its remaining load there. With an owner, calculateSlotValue supplies the value and
            // sumSlotLoad the load.
            if (ownerId < 0) {
                try {
                    load = res.getLoadBetween(remainingDataProvider, slot.getStart(), slot.getEnd());
                } catch (LoadInterruptedException e) {
                }
                wee = res.getCapacityBetween(slot.getStart(), slot.getEnd());
            } else {
                wee = res.calculateSlotValue(1, sandbox, ownerId, slot);
                load = sumSlotLoad(res, changes2, slot);
            }
            // The caller iterates the same iterator too, so it is reset before each pass.
            changes.reset();
            while (changes.hasNext()) {
                LaborAssignment asgn = (LaborAssignment) changes.next();
                load += asgn.getWorkBetween(slot.getStart(), slot.getEnd());
            }
            score += wee - load;
        }
        return score;
    }

    /**
     * Assure the resource can perform all the assignments
     */
    private LaborResource findBestResource(ExtIterator changes) {
        // Every labor resource in the sandbox is tested against every assignment in changes. A
        // resource that fails any test is set to null and skipped. The survivors are scored, the
        // highest score wins, and a tie goes to the lower getInternalId2. Example: two resources
        // scoring 12 with ids 7 and 3 give id 3.
        LaborResource bestRes = null;
        // Starts at the most negative double, so the first scored resource normally replaces it.
        double bestScore = -Double.MAX_VALUE;

        Verify.check(bestScore < -9.99999999999e9);

        ExtIterator it = sandbox.getLaborResourceList().elements();
        it.reset();
        while (it.hasNext()) {
            LaborResource res = (LaborResource) it.next();
            changes.reset();
            while (changes.hasNext()) {
                LaborAssignment asgn = (LaborAssignment) changes.next();
                // Rejects the resource if the task already has an assignment of it, as found by
                // findAssignment.
                if (asgn.getTask().findAssignment(res, asgn) != null) {
                    res = null;
                    break;
                }

                // Also rejects it if it is already proposed for an earlier assignment of the same
                // task, so one task does not get the same resource twice.
                if (isResourceUsedEarlierInTask(asgn.getTask(), res, asgn)) {
                    res = null;
                    break;
                }

                // The resource must belong to one of the task's performing organizations.
                if (!asgn.getTask().getPerformingOrgs().containsResource((Resource) res)) {
                    res = null;
                    break;
                }

                // A null job classification or organization sets no limit. Otherwise the
                // resource's own classification or organization must equal it or lie below it.
                JobClassification group = asgn.getJobClassification2();
                if (group != null && !res.getJobClassification().isDescendantOrSelf(group)) {
                    res = null;
                    break;
                }

                Organization org = asgn.getAssignedOrganization();
                if (org != null && !res.getOrganization().isDescendantOrSelf(org)) {
                    res = null;
                    break;
                }

                // An empty skill list sets no limit. Otherwise the resource must hold every
                // required skill.
                if (!asgn.getSkills().isEmpty() && !res.getSkills().containsAll(asgn.getSkills())) {
                    res = null;
                    break;
                }
            }
            try {
                if (res != null) {
                    double score = scoreResourceAssignment(res, changes);

                    if (score > bestScore) {
                        bestScore = score;
                        bestRes = res;
                    } else if (score == bestScore) {
                        if (bestRes == null) {
                            bestScore = score;
                            bestRes = res;
                        } else if (bestRes.getInternalId2() > res.getInternalId2()) {
                            bestScore = score;
                            bestRes = res;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // With the box ticked, a best score below zero means not enough availability, and no
        // proposal is made.
        if (proposeIfEnoughCheckBox.isSelected()) {
            if (bestScore < 0) {
                bestRes = null;
            }
        }
        return bestRes;
    }

    /**
     * The same object is always equivalent. Two different assignments are equivalent only when
     * their job classification is the same object, their skill sets match in both directions
     * (order and duplicates do not count), and their tasks have the same owner id.
     */
    private boolean isEquivalentAssignment(LaborAssignment a, LaborAssignment pa) {
        if (a != pa) {
            if (a.getJobClassification2() != pa.getJobClassification2())
                return false;
            if (!a.getSkills().containsAll(pa.getSkills()))
                return false;
            if (!pa.getSkills().containsAll(a.getSkills()))
                return false;
            if (a.getTask().getOwnerInternalId() != pa.getTask().getOwnerInternalId())
                return false;
        }
        return true;
    }

    /**
     * Returns a, plus any equivalent assignments on later rows when the same-resource box is
     * ticked. As a side effect it rebuilds workSlots, with each slot running from the task's
     * getSlack() to its getFinish(). Only rows after row are scanned, because proposeResources has
     * already handled earlier rows.
     */
    private LinkedNodeList collectEquivalentAssignments(LaborAssignment a, int row) {
        LinkedNodeList assignments = new LinkedNodeList();
        assignments.add(a);
        Task current = a.getTask();
        workSlots.clear();
        if (sameResourceCheckBox.isSelected()) {
            for (int i = row + 1; i < assignmentModel.getNumRows(); ++i) {
                LaborAssignment pa = (LaborAssignment) assignmentModel.getDataProvider(i, 0, false);
                if (pa != null && isEquivalentAssignment(pa, a)) {
                    Task task = pa.getTask();
                    assignments.add(pa);
                    workSlots.addSlot(new Slot(task.getSlack(), task.getFinish()));
                }
            }
        } else {
            Task task = a.getTask();
            workSlots.addSlot(new Slot(task.getSlack(), task.getFinish()));
        }
        return assignments;
    }

    /*************************************************************************
     * Proposes a resource for each unfulfilled assignment. The proposals
     * are put into effect later, when the user confirms them.
     ************************************************************************/
    private void proposeResources() {
        // For each group of equivalent rows it finds the best resource and applies it to the live
        // assignments with setResource. It then invalidates the schedules of each changed project
        // and refreshes ProjectHash, so the next group is scored against the updated loads. The
        // chosen resource is also recorded in assignmentResources. Once the loop ends, the undo
        // manager's undoUndo runs if anything was set, and endUndo runs in every case.
        boolean committed = false;
        boolean resourceNotFound = false;

        ProjectHash.refresh(sandbox);
        sandbox.getUndoManager().redoAll();

        this.assignmentResources.clear();
        // Rows already placed in an earlier group are skipped. Example: for rows A, B and C with A
        // equivalent to C, row 0 handles A and C, and row 2 is then skipped.
        final Set done = new HashSet();
        for (int i = 0; i < assignmentModel.getNumRows(); ++i) {
            LaborAssignment asgn = (LaborAssignment) assignmentModel.getDataProvider(i, 0, false);
            // The last row is the grid's blank row, as in commitProposals.
            if (asgn != null && !done.contains(asgn)) {
                ExtIterator changes = collectEquivalentAssignments(asgn, i).extIterator();
                // These guard calls must stay paired around the search.
                ExtUndoManager.incrementGuard();
                LaborResource res = findBestResource(changes);
                ExtUndoManager.decrementGuard();
                if (res == null) {
                    resourceNotFound = true;
                }

                // Used as an identity set, so each changed project is invalidated only once
                // however many of its assignments changed.
                final Map changedProjects = new IdentityHashMap();
                changes.reset();
                while (changes.hasNext()) {
                    asgn = (LaborAssignment) changes.next();
                    if (res != null) {
                        asgn.setResource(res);
                        changedProjects.put(asgn.getProject(), null);
                        this.assignmentResources.put(asgn, res);
                        committed = true;
                    }
                    // Assignments are marked done even when no resource was found, so a group is
                    // not retried from one of its later rows.
                    done.add(asgn);
                }
                if (!changedProjects.isEmpty()) {
                    for (Iterator it = changedProjects.keySet().iterator(); it.hasNext(); ) {
                        Project project = (Project) it.next();
                        project.invalidateSchedules();
                    }
                    ProjectHash.refresh(sandbox);
                }
            }
        }
        if (resourceNotFound) {
            // One notice for the whole run, however many groups found no resource.
            MessageDialog.showNotice(resourceBundle, "CantFindResMsg");
        }
        if (committed) {
            sandbox.getUndoManager().undoUndo();
            this.repaint();
        }
        sandbox.getUndoManager().endUndo();
    }

    /*************************************************************************
     * Assign resources to unfulfilled labor assignments if possible.
     * Copy assignments from assignmentResources to the resource assignments.
     * At the end, refresh.
     */
    private boolean commitProposals() {
        // Opens an undo step under the "Fulfill_Assignments" key. Each proposal is checked again
        // because resources committed earlier in this loop can change the outcome, for example
        // when two rows of one task were both given the same resource by hand. A failed proposal
        // is set to null, with one notice per failure. If nothing was committed, the empty undo
        // step is erased. The method returns false when any proposal failed.
        sandbox.getUndoManager().startUndoWithValue("Fulfill_Assignments", 101);
        boolean committed = false;
        boolean committedError = false;
        for (int i = 0; i < assignmentModel.getNumRows(); ++i) {
            LaborAssignment asgn = (LaborAssignment) assignmentModel.getDataProvider(i, 0, false);
            if (asgn != null) {
                LaborResource res = (LaborResource) assignmentResources.get(asgn);
                if (res != null) {
                    Task task = asgn.getTask();
                    if (task.findAssignment(res, asgn) == null) {
                        if (task.getPerformingOrgs().containsResource((Resource) res)) {
                            asgn.setResource(res);

                            // The assignment may adjust its units to suit the new resource.
                            asgn.normalizeAssignment();

                            committed = true;
                        } else {
                            MessageDialog.showNotice(resourceBundle, "ResNotInOrgsMsg");
                            assignmentResources.put(asgn, null);
                            committedError = true;
                        }
                    } else {
                        MessageDialog.showNotice(resourceBundle, "ResAlreadyAssignedMsg");
                        assignmentResources.put(asgn, null);
                        committedError = true;
                    }
                }
            }
        }
        if (committed) {
            // Notifies the active project, with this dialog as the source, only when something
            // changed.
            sandbox.getActiveProject().notifyChanged(this, 101);
            this.repaint();
        } else {
            sandbox.getUndoManager().eraseUndo();
        }
        sandbox.getUndoManager().endUndo();
        return !committedError;
    }

    /*************************************************************************
     * Called by buttons.
     ************************************************************************/
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == proposeButton) {
            proposeResources();
        } else if (evt.getSource() == okButton) {
            // On failure the dialog stays open. Committed assignments now have a resource and drop
            // out of the rebuilt row list, and every remaining proposal is cleared.
            if (commitProposals()) {
                dispose();
            } else {
                refreshUnfulfilled();
                assignmentResources.clear();
                assignmentModel.invalidate();
                this.repaint();
            }
        } else if (evt.getSource() == cancelButton) {
            dispose();
        } else if (evt.getSource() == helpButton) {
            openHelp("dlgFulfillSoftAssignments");
        }
    }

    /**
     * Rebuilds the row list from the selected tasks, keeping only assignments whose resource is
     * null. Every assignment of these tasks is cast to LaborAssignment.
     */
    private void refreshUnfulfilled() {
        unfulfilledAssignments.clear();
        ExtIterator changes = selectedTasks.extIterator();
        changes.reset();
        while (changes.hasNext()) {
            Task task = (Task) changes.next();
            ExtIterator it = task.getAssignmentIterator();
            for (it.reset(); it.hasNext(); ) {
                LaborAssignment asgn = (LaborAssignment) it.next();
                if (asgn.getResource() == null) {
                    unfulfilledAssignments.add(asgn);
                }
            }
        }
    }

    /**
     * Records a proposal only and leaves the assignment itself unchanged. It applies the same two
     * checks that commitProposals repeats, and shows the matching notice when a check fails.
     */
    public boolean tryAssignResource(Assignment asgn, LaborResource res) {
        Task task = asgn.getTask();
        if (task.findAssignment(res, asgn) == null) {
            if (task.getPerformingOrgs().containsResource((Resource) res)) {
                assignmentResources.put(asgn, res);
                return true;
            } else {
                MessageDialog.showNotice(resourceBundle, "ResNotInOrgsMsg");
            }
        } else {
            MessageDialog.showNotice(resourceBundle, "ResAlreadyAssignedMsg");
        }
        return false;
    }


    /*************************************************************************
     * Lets the user edit the columns of the given grid.
     ************************************************************************/
    public boolean editColumns(FieldGrid paramGrid, DefaultFieldGridColumnModel paramModel, FieldListProvider defaultProvider) {
        // When the edit dialog is confirmed, the grid-line settings and selected index are copied
        // from the column model to the grid. Returns whether the user confirmed.
        FieldGridColumnModelEditDialog dialog = new FieldGridColumnModelEditDialog(sandbox, paramModel, defaultProvider);
        dialog.show();
        if (dialog.isConfirmed()) {
            paramGrid.setShowHorizontalGridLines(paramModel.isShowHorizontalGridLines());
            paramGrid.setShowVerticalGridLines(paramModel.isShowVerticalGridLines());
            paramGrid.setSelectedIndex(paramModel.getSelectedIndex());
            return true;
        } else
            return false;
    }

    /**
     * Uses the selected rows of the source grid when a provider is given. Otherwise it uses the
     * single object with ownerId. The items may be of any type, and callers filter them.
     */
    public static ExtIterator getSourceIterator(Sandbox sandbox, TaskGridProvider srcProvider, long ownerId) {
        ExtIterator changes;
        if (srcProvider != null) {
            Grid grid2 = srcProvider.getGrid();
            changes = ((FieldGridDataModel) grid2.getDataModel()).getRowsIterator(grid2.getSelectedRows(true), false);
        } else {
            changes = new OneObjectExtIterator(sandbox.getObjectById(ownerId));
        }
        return changes;
    }

    /**
     * Keeps only Task objects that are work-schedulable, and lists their task numbers separated by
     * commas. Example: tasks 3, 7 and 12 give "3,7,12" once the trailing comma is removed.
     */
    private void loadTasks(TaskGridProvider srcProvider) {
        ExtIterator changes = getSourceIterator(sandbox, srcProvider, objectId);
        StringBuffer b = new StringBuffer();
        selectedTasks.clear();
        unfulfilledAssignments.clear();
        for (changes.reset(); changes.hasNext(); ) {
            Object o = changes.next();
            if (o instanceof Task) {
                Task task = (Task) o;
                if (task.isWorkSchedulable()) {
                    b.append(Integer.toString(task.getTaskNumber()));
                    b.append(',');
                    selectedTasks.add(o);
                }
            }
        }
        if (b.length() > 0) {
            b.deleteCharAt(b.length() - 1);
        }
        selectedTasksField.setText(b.toString());

        // The row list must be filled before refresh, because the model reads its rows from
        // unfulfilledAssignments.
        refreshUnfulfilled();

        assignmentModel.refresh(true);
        assignmentGrid.repaint();
    }

    /*************************************************************************
     * Resource grid that offers a resource selection button in every
     * column except the Use column.
     ************************************************************************/
    private class ResGrid extends FieldGrid {
        /**
         * Every column except the Use column shows a text cell with a button. The Use column keeps
         * the grid's normal renderer and editor.
         */
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new FieldGridTextRenderer());
        public GridCellWithButtonEditor buttonEditor3;

        public ResGrid(Sandbox sandbox, FieldGridDataModel model, GridColumnModel paramModel) {
            super(sandbox, model, null, paramModel, true, true);
            final FieldGridTextEditor textEditor = new FieldGridTextEditor(getSandbox());
            buttonEditor3 = new GridCellWithButtonEditor(textEditor);
            // The grid's selected row indexes the assignment model, because the rows are aligned.
            // A resource picked in SelectResourceDialog is recorded as a proposal only if
            // tryAssignResource accepts it. On success the row is refreshed and the edit
            // cancelled.
            buttonEditor3.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    int row = getSelectedRow();
                    FieldDataProvider dp = assignmentModel.getDataProvider(row, -1, false);
                    if (dp instanceof LaborAssignment) {
                        LaborAssignment asgn = (LaborAssignment) dp;
                        Task task = asgn.getTask();
                        SelectResourceDialog dlg = new SelectResourceDialog(getSandbox(), task, asgn, true);
                        dlg.show();
                        LaborResource res = (LaborResource) dlg.getSelectedResource();
                        if (res != null) {
                            if (tryAssignResource(asgn, res)) {
                                assignmentResources.put(dp, res);
                                refreshCells(row, -1, row, -1);
                                buttonEditor3.fireEditingCancelled();
                            }
                        }
                    }
                    buttonEditor3.fireEditingStarted();
                }
            });
        }

        @Override
        public GridCellRenderer getCellRenderer(int rowIndex, int columnIndex, Object dataProvider) {
            // Compares by identity with the single Use field held by options.
            if (options.resourceColumns.getField(columnIndex) != options.getUseResField(FulfillSoftAssignmentsDialog.this.sandbox)) {
                return buttonRenderer;
            }
            return super.getCellRenderer(rowIndex, columnIndex, dataProvider);
        }

        @Override
        public GridCellEditor getCellEditor(int rowIndex, int columnIndex, Object dataProvider) {
            if (options.resourceColumns.getField(columnIndex) != options.getUseResField(FulfillSoftAssignmentsDialog.this.sandbox)) {
                return buttonEditor3;
            }
            return super.getCellEditor(rowIndex, columnIndex, dataProvider);
        }
    }

    /*************************************************************************
     * Rows of the unfulfilled assignments of the selected tasks.
     ************************************************************************/
    public class AsgnDataModel extends IndexerFieldGridDataModel implements ScrollListener, FieldGrid.EditDialogProvider {
        public FieldGrid grid;

        public AsgnDataModel(Sandbox sandbox, FieldGridColumnModel paramModel) {
            super(sandbox, paramModel);
            invalidate();
        }

        /**
         *********************************************************************
         * The definitive list of assignments to use as row data.
         *********************************************************************
         */
        @Override
        public ExtIterator getRowIterator() {
            return unfulfilledAssignments.extIterator();
        }

        /**
         *********************************************************************
         * The definitive list of assignments to use as backing data. The
         * same as the row data.
         *********************************************************************
         */
        @Override
        public ExtIterator getBackingIterator() {
            return unfulfilledAssignments.extIterator();
        }

        /**
         *********************************************************************
         * Assignment cells are read-only.
         *********************************************************************
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         *********************************************************************
         * Return number of rows without the "bogus" row.
         *********************************************************************
         */
        @Override
        public int getNumRows() {
            // Every row loop in this dialog relies on this count to skip the blank row.
            return super.getNumRows() - 1;
        }

        @Override
        public void scrolled(ScrollEvent se) {
            // Only scroll events whose xOffset is 2 move this grid, to the event's yOffset row.
            if (se.xOffset == 2) {
                grid.scrollToRow(se.yOffset);
            }
        }

        @Override
        public boolean handleDoubleClick(MouseEvent e) {
            // The sample labor assignment supplies the fields offered for the assignment columns.
            return editColumns(grid, (DefaultFieldGridColumnModel) this.getColumnModel(), sandbox.getSampleLaborAssignment());
        }
    }

    /*************************************************************************
     * Grid model whose rows follow the rows of the assignment grid.
     ************************************************************************/
    public abstract class SlaveDataModel extends FieldGridDataModel implements ScrollListener, FieldGrid.EditDialogProvider {
        private FieldGridColumnModel columnModel;
        public FieldGrid grid;

        public SlaveDataModel(Sandbox sandbox, FieldGridColumnModel paramColumnModel) {
            super(sandbox);
            columnModel = paramColumnModel;
            initializeModel();
        }

        @Override
        public void setProvider(int rowIndex, int columnIndex, FieldDataProvider dataProvider) {
        }

        @Override
        public Field getField(int rowIndex, int columnIndex, FieldDataProvider backingStorage) {
            return columnModel.getField(columnIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public int getNumColumns() {
            return columnModel.getFieldCount();
        }

        @Override
        public int getNumRows() {
            // Following the assignment model's count keeps each row on the same assignment.
            return assignmentModel.getNumRows();
        }

        @Override
        public void scrolled(ScrollEvent se) {
            if (se.xOffset == 2) {
                grid.scrollToRow(se.yOffset);
            }
        }

        @Override
        public boolean handleDoubleClick(MouseEvent e) {
            return false;
        }
    }

    public class TaskDataModel extends SlaveDataModel {
        public TaskDataModel(Sandbox sandbox, FieldGridColumnModel paramColumnModel) {
            super(sandbox, paramColumnModel);
        }

        @Override
        public FieldDataProvider getProvider(int rowIndex, int columnIndex, boolean loading) {
            // Row i shows the task of assignment i, or blank when there is no assignment.
            Assignment asgn = (Assignment) assignmentModel.getDataProvider(rowIndex, columnIndex, false);
            return asgn != null ? asgn.getTask() : null;
        }

        @Override
        public boolean handleDoubleClick(MouseEvent e) {
            return editColumns(grid, (DefaultFieldGridColumnModel) grid.getColumnModel(), sandbox.getSampleTask());
        }
    }

    public class ResDataModel extends SlaveDataModel {
        public ResDataModel(Sandbox sandbox, FieldGridColumnModel paramColumnModel) {
            super(sandbox, paramColumnModel);
        }

        @Override
        public FieldDataProvider getProvider(int rowIndex, int columnIndex, boolean loading) {
            Assignment asgn = (Assignment) assignmentModel.getDataProvider(rowIndex, columnIndex, false);
            // Shows the proposed resource, not the assignment's actual resource, which is null for
            // these rows.
            return asgn != null ? (FieldDataProvider) assignmentResources.get(asgn) : null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The Use cell is writable only on rows that have a proposal, since UseResField
            // accepts only LaborResource rows. Every other column is editable, and typing there
            // looks up a resource.
            Field field = options.resourceColumns.getField(columnIndex);
            if (field == options.getUseResField(sandbox)) {
                FieldDataProvider dp = getDataProvider(rowIndex, columnIndex, false);
                return field.isWritable((FieldSandbox) sandbox, dp, (Slot) null, (FieldContext) null);
            }
            return true;
        }

        @Override
        public Object getCellValue(int rowIndex, int columnIndex) {
            // The Use column reads true on rows that have a proposal.
            Field field = options.resourceColumns.getField(columnIndex);
            if (field == options.getUseResField(sandbox)) {
                FieldDataProvider dp = getDataProvider(rowIndex, columnIndex, false);
                return field.fetchData((FieldSandbox) sandbox, dp, (Slot) null);
            }
            return super.getCellValue(rowIndex, columnIndex);
        }

        /**
         * Parses the trimmed text with the field's default format. If the parsed data reports
         * isEditable, the row's proposal is dropped. Otherwise the text is matched against all
         * labor resources, and a match becomes the proposal if tryAssignResource accepts it. Text
         * that cannot be parsed, or that matches no resource, shows a notice and returns false.
         */
        @Override
        public boolean setCellValue(Object data, int row, int column) {
            Field field = getField(row, column, null);
            FieldData fd = field.getDataCopy();
            if (fd.parsesFully(data.toString().trim(), field.getDefaultFormat())) {
                Assignment asgn = (Assignment) assignmentModel.getDataProvider(row, column, false);
                if (fd.isEditable()) {
                    assignmentResources.remove(asgn);
                    grid.refreshCells(row, -1, row, -1);
                    return true;
                } else {
                    FieldDataProvider item = field.findMatch(sandbox, fd, sandbox.getLaborResourceList().elements());
                    if (item != null) {
                        if (tryAssignResource(asgn, (LaborResource) item)) {
                            assignmentResources.put(asgn, item);
                            grid.refreshCells(row, -1, row, -1);
                            return true;
                        }
                    } else {
                        MessageDialog.showNotice(resourceBundle, "ResNotExistMsg");
                    }
                }
            } else {
                MessageDialog.showNotice(resourceBundle, "BadFormatMsg");
            }
            return false;
        }

        @Override
        public boolean handleDoubleClick(MouseEvent e) {
            // Builds a list holding the sample resource's fields of type 8203 plus the Use field,
            // so the Use column can be chosen again after it is removed.
            DefaultFieldListProvider fields = new DefaultFieldListProvider() {
                @Override
                public int getFieldDataProviderId() {
                    return 0;
                }

                @Override
                public void initialize(Sandbox sandbox) {
                }
            };
            ExtIterator fit = sandbox.getSampleResource().getFieldsOfType(8203);
            for (fit.reset(); fit.hasNext(); ) {
                fields.addField((Field) fit.next());
            }
            fields.addField(options.getUseResField(sandbox));
            return editColumns(grid, (DefaultFieldGridColumnModel) grid.getColumnModel(), fields);
        }
    }

    /**
     * One instance per Options, created by getUseResField. Grids and models find the Use column by
     * identity, and applyColumns looks it up by 1000, the value also passed to this constructor.
     */
    static class UseResField extends DefaultField {
        public static final long serialVersionUID = 4408330891819239607L;
        public HashMap excludedProviders;

        public UseResField() {
        }

        public UseResField(FieldSandbox sandbox) {
            super(-1, 1000, 1, resourceBundle, "UseCol", new FieldBooleanData(sandbox), FieldDataOperator.getParentOperator());
            this.setLabel("fldOther.dlgFulfillSoftAssignments.ssResource.Use");
        }

        @Override
        public Object resolveSelf(FieldSandbox sandbox) {
            // Returning itself keeps every reference on the same instance that the identity checks
            // expect.
            return this;
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext context) {
            return item instanceof LaborResource;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // True on rows that show a resource, false on empty rows.
            return new FieldBooleanData(sandbox, item instanceof LaborResource);
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            // Only a false value has an effect: it removes item from excludedProviders. A true
            // value is not stored.
            if (!((FieldBooleanData) data).getValue()) {
                excludedProviders.remove(item);
            }
        }
    }

    /**
     * Persists the three column models. useResField is not written and is rebuilt lazily after
     * reading.
     */
    public static class Options implements Externalizable {
        public static final long serialVersionUID = -3735210146255013400L;
        public DefaultFieldGridColumnModel taskColumns;
        public DefaultFieldGridColumnModel assignmentColumns;
        public DefaultFieldGridColumnModel resourceColumns;
        public UseResField useResField;

        public Options() {
        }

        /**
         * Default columns: three assignment fields, task id and name, and for resources the narrow
         * Use column followed by id and name.
         */
        public Options(Sandbox sandbox) {
            SampleLaborAssignment sa = sandbox.getSampleLaborAssignment();
            assignmentColumns = new DefaultFieldGridColumnModel();
            assignmentColumns.addColumnWithWidth(sa.getField(80), 104);
            assignmentColumns.addColumnWithWidth(sa.getField(4), 104);
            assignmentColumns.addColumnWithWidth(sa.getField(5), 104);

            SampleTask st = sandbox.getSampleTask();
            taskColumns = new DefaultFieldGridColumnModel();
            taskColumns.addColumnWithWidth(st.idField, 104);
            taskColumns.addColumnWithWidth(st.nameField, 104);

            SampleResource sr = sandbox.getSampleResource();
            resourceColumns = new DefaultFieldGridColumnModel();
            resourceColumns.addColumnWithWidth(getUseResField(sandbox), 20);
            resourceColumns.addColumnWithWidth(sr.idField, 48);
            resourceColumns.addColumnWithWidth(sr.nameField, 104);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The leading int comes before the three models. readExternal must read them back in
            // the same order.
            out.writeInt(0);
            out.writeObject(taskColumns);
            out.writeObject(assignmentColumns);
            out.writeObject(resourceColumns);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int stamp = in.readInt();
            taskColumns = (DefaultFieldGridColumnModel) in.readObject();
            assignmentColumns = (DefaultFieldGridColumnModel) in.readObject();
            resourceColumns = (DefaultFieldGridColumnModel) in.readObject();
        }

        /**
         * Removes fields the sandbox does not know. It then puts this Options' own Use field back
         * in the column at 1000, so the identity checks in ResGrid and ResDataModel match. Returns
         * true in every case.
         */
        public boolean applyColumns(FieldSandbox sandbox) {
            taskColumns.pruneBySandbox(sandbox);
            assignmentColumns.pruneBySandbox(sandbox);
            resourceColumns.pruneBySandbox(sandbox);
            resourceColumns.setFieldById(1000, getUseResField(sandbox));
            return true;
        }

        /**
         * Created on first use, so one instance per Options serves every comparison.
         */
        public UseResField getUseResField(FieldSandbox sandbox) {
            if (useResField == null) {
                useResField = new UseResField(sandbox);
            }
            return useResField;
        }
    }
}
