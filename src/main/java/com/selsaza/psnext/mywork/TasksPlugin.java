/*
 * Shows the tasks of the signed-in user, or of a person picked in the manager combo, for a date
 * range as a tree-backed grid, and saves edits back to the database. The constructor hands one
 * preference container to the task tree, the grid models and the header grid, so a preference
 * change reaches all of them. init loads once when the active view matches, and date changes,
 * manager changes, preference messages and unload all end in reloadTasks, which drops pending
 * edits and reloads the tree. Edits wait in five queues on taskTree until commitChanges sends them
 * through background workers and resets node state. Confirmation dialogs guard refreshes, date
 * changes, starts and stops while edits are pending.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.BasicPerson;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * My Work tasks plugin.
 */
public class TasksPlugin extends JPanel implements MyWorkPlugin, TimeBasedPlugin, SandboxProvider, Observer, MessageListener,
        PagePrinter.PrintDataProvider, ActiveItemPreferenceListProvider, PortUtilities.BestFocusableComponentProvider {


    /**
     * Static because the static save helpers read their status messages from it inside worker
     * threads.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.TasksPlugin");

    private PluginParent parent;
    private JPanel contentPanel = new JPanel();
    public MyTaskHeaderGrid headerGrid;
    public MyTaskGrid taskGrid;
    private MyTaskGridRowModel rowModel;
    private MyTaskGridColumnModel columnModel;
    private MyTaskGridDataModel dataModel;
    public MyTaskTree taskTree;
    /**
     * One container shared by the tree, data model, row model and column model, so a preference
     * swapped in by onPreferencesChanged is seen by all of them.
     */
    private MyWorkTaskPreference.PreferenceContainer preferenceContainer = null;
    public TimesheetDateControl dateControl;
    /**
     * Set by init after the first load. update and onMessage do nothing until it is true, and
     * onManagerChanged ignores combo events until then.
     */
    public boolean loaded = false;
    /**
     * startDate comes from the date control in the constructor. endDate stays null until applyDate
     * reads the end picker, and reloadTasks passes it to loadTree as it is.
     */
    private PlainDate startDate;
    private PlainDate endDate;
    private ExtJToolBar toolBar;
    private AddAssignmentAction addAssignmentAction;
    private AddManagedTaskAction addManagedTaskAction;
    private PagePrinter.PrintCommandHelper printHelper;
    private ExtAction expandAction = new ExpandAllAction();
    private ExtAction collapseAction = new CollapseAllAction();
    public ExtAction submitAction;
    private ManagerCombo managerCombo = new ManagerCombo();
    private ExtJLabel managerLabel = new ExtJLabel();
    /**
     * Stays -1 until init sets it to the signed-in person's id. onManagerChanged switches it to
     * the chosen manager, and loadTree is filtered by it.
     */
    public long selectedPersonId = -1L;
    public Sandbox sandbox;

    /**
     * Order matters: the preference container must exist before the tree and the three grid models
     * that read it. rowModel can only get its grid once the grid is built. The header grid is
     * wired into the column model and the grid before the row height is applied. The observer is
     * registered last, after every part exists.
     */
    public TasksPlugin(Sandbox sandbox, PluginParent parent) {
        this.sandbox = sandbox;
        this.parent = parent;
        // getPluginName reads parent, so parent must be assigned before this call and must not be
        // null.
        setName(getPluginName());
        // The (29, 32L) pair matches the one getPreferenceList uses, so both read the same
        // preference list. The cast requires parent to be a DockableComponent.
        preferenceContainer = new MyWorkTaskPreference.PreferenceContainer(this,
                ((DockableComponent) parent).getInstanceState().getPreferenceManager(29, 32L));
        toolBar = ExtJToolBar.createDefault();
        dateControl = new TimesheetDateControl(this, true);
        // Seeds startDate so getData and the add dialogs have a start date before any date change.
        startDate = dateControl.getStartDate();
        submitAction = new TimesheetPlugin.SubmitAction(this);
        addAssignmentAction = new AddAssignmentAction();
        addManagedTaskAction = new AddManagedTaskAction();
        taskTree = new MyTaskTree(preferenceContainer, this);
        preferenceContainer.getPreference().getGridPreferences(this.sandbox).setSandbox(this.sandbox);
        dataModel = new MyTaskGridDataModel(this, taskTree, preferenceContainer);
        rowModel = new MyTaskGridRowModel(this, preferenceContainer);
        columnModel = new MyTaskGridColumnModel(preferenceContainer);
        taskGrid = new MyTaskGrid(this.sandbox, dataModel, rowModel, columnModel);
        rowModel.setGrid(taskGrid);
        managerCombo.setHelpId("tbactionMyWorkManagerList");

        // Initialize view

        this.setLayout(new BorderLayout());
        headerGrid = new MyTaskHeaderGrid(taskGrid);
        headerGrid.setColumnModel(new MyTaskHeaderColumnModel(headerGrid,
                taskGrid));
        columnModel.setHeaderGrid(headerGrid);
        taskGrid.setHeaderGrid(headerGrid);
        // The same row-height lookup is repeated in unload and refreshGrids, so all three paths
        // size rows from the active sandbox's grid preferences.
        taskGrid.setRowHeight(preferenceContainer.getPreference().getGridPreferences(Util.getActiveSandbox()).columnModel.getRowHeight());
        headerGrid.setRowCount(0);
        contentPanel.setLayout(new ExtGridBagLayout());
        // The header grid gets weighty 0.01 against the task grid's 1.0, so almost all spare
        // height goes to the task grid.
        contentPanel.add(headerGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.01, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(taskGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(contentPanel, BorderLayout.CENTER);
        // Prints the grid component under the title "My Work label:Tasks". init activates the
        // helper and start deactivates it.
        printHelper = new PagePrinter.PrintCommandHelper(this.parent,
                new PagePrinter.BasicPrintPageIteratorWrapper(taskGrid.getGridComponent(), Rights.myWorkLabel
                        + ":" + getTitle()), false);
        buildToolBar();
        add(new ScrollStrip(toolBar), BorderLayout.NORTH);
        preferenceContainer.registerObserver();
    }

    @Override
    public Component getFocusComponent() {
        // Focus goes to the grid's inner component, the same one init requests focus on.
        return taskGrid.getGridComponent();
    }

    @Override
    public Sandbox getSandbox() {
        return this.sandbox;
    }

    /**
     * Registers this plugin for sandbox messages when the component is added to the view.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Registration and removal are paired with addNotify and removeNotify, so onMessage only
        // receives bus messages while the panel is part of a displayable hierarchy.
        this.sandbox.getMessageBus().addListener(this);
    }

    /**
     * Unregisters this plugin from sandbox messages when the component is removed from the view.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        this.sandbox.getMessageBus().removeListener(this);
    }

    /**
     * Loads the data on first use and registers the plugin's actions.
     */
    @Override
    public void init() {
        // Does nothing unless the active sandbox's current view is 32L, the same view id used for
        // the preference manager.
        if (Util.getActiveSandbox().currentView == 32L) {
            // Runs only on the first init. loaded is set after loadManagers, so combo events fired
            // while the combo is filled are ignored by onManagerChanged.
            if (parent != null && !loaded) {
                selectedPersonId = Client.getUserSession().getPersonID();
                loadManagers();
                dateControl.updateEndDate();
                loaded = true;
                // Nothing has been edited yet, so Submit starts disabled.
                submitAction.setEnabled(false);
            }
            // The actions are registered on every init and removed again in start.
            parent.registerAction(ExtActionIDs.ADD_ASSIGNMENT, addAssignmentAction);
            parent.registerAction(ExtActionIDs.SHOW_TASK, addManagedTaskAction);
            parent.registerAction(ExtActionIDs.EXPAND_ALL, expandAction);
            parent.registerAction(ExtActionIDs.COLLAPSE_ALL, collapseAction);
            if (printHelper != null)
                printHelper.activate();
            taskGrid.getGridComponent().requestFocus();
        }
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    /**
     * Asks whether unsaved changes should be saved. Returns false when the user cancels.
     */
    public boolean confirmSave() {
        // i starts at 0, so a session that is not interactive saves without asking. A dialog
        // result of 0 saves and returns true. A result of 1 returns false without saving. Any
        // other result returns true and leaves the edits pending. With nothing pending, no dialog
        // is shown and the result is true.
        String string = resourceBundle.getString("savePrompt");
        if (hasUnsavedChanges()) {
            int i = 0;
            if (Util.isInteractive()) {
                i = MessageDialog.showYesNoCancel(null, string, resourceBundle.getString("Confirm_Save"), "dlgTasksModsDetected");
            }
            if (i == 0) {
                saveChanges();
            } else if (i == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Offers to save changes and unregisters the plugin's actions.
     */
    @Override
    public void start() {
        // The answer from confirmSave is ignored here, so the actions are unregistered even when
        // the user cancels.
        confirmSave();
        parent.unregisterAction(ExtActionIDs.ADD_ASSIGNMENT, addAssignmentAction);
        parent.unregisterAction(ExtActionIDs.SHOW_TASK, addManagedTaskAction);
        parent.unregisterAction(ExtActionIDs.EXPAND_ALL, expandAction);
        parent.unregisterAction(ExtActionIDs.COLLAPSE_ALL, collapseAction);
        if (printHelper != null)
            printHelper.deactivate();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Stops plugin.
     */
    @Override
    public void stop() {
        // As in start, the result of confirmSave is not used.
        confirmSave();
    }

    @Override
    public void handleLink(LinkData linkData) {
    }

    /**
     * Tells the plugin something has changed requiring a refresh.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Observer callbacks are ignored until the first load. After that, canRefresh may ask the
        // user before preferences are reapplied.
        if (!loaded) {
            return;
        }

        if (canRefresh()) {
            this.onPreferencesChanged();
        }
    }

    /**
     * Supplies print values: start date, end date, current user and selected user.
     */
    @Override
    public String getData(int printType, String entryPoint) {
        // Types 0 and 1 format startDate and endDate with the sandbox's timesheet date format.
        // Type 3 turns selectedPersonId into a name. Any unknown type yields an empty string.
        switch (printType) {
            case 0:
                return new SimpleDateFormat(Util.getActiveSandbox().getSettings().getTimeSheetDateFormat()).format(startDate.getTime());
            case 1:
                return new SimpleDateFormat(Util.getActiveSandbox().getSettings().getTimeSheetDateFormat()).format(endDate.getTime());
            case 2:
                return Client.getUserSession().getUserName();
            case 3:
                return Util.getActiveSandbox().getPersonName(selectedPersonId);
            default:
                return "";
        }
    }

    /**
     * Returns false when the view is not displayed or the user declines to
     * discard unsaved changes.
     */
    public boolean canRefresh() {
        // getGraphics returns null while the panel is not displayable, so a hidden view is never
        // refreshed through update.
        if (getGraphics() == null) {
            return false;
        }
        // Asks only when Submit is enabled, data is loaded and edits are pending. A showYesNo
        // result of 1 cancels the refresh. Any other result continues, and if unload is reached
        // the pending edits are dropped by reloadTasks.
        if ((submitAction != null) && (submitAction.isEnabled()) && (loaded) && (hasUnsavedChanges())
                && MessageDialog.showYesNo(resourceBundle.getString("Refreshing_this_view"), resourceBundle.getString("Refresh_and_discard")) == 1) {
            return false;
        }
        return true;
    }

    private boolean hasUnsavedChanges() {
        // Pending means any of the five queues on taskTree is non-empty. reloadTasks and
        // commitChanges clear the same five queues.
        return (taskTree.queuedNodes.size() > 0) || (taskTree.updatedNodes.size() > 0) || (taskTree.addedNodes.size() > 0)
                || (taskTree.taskQueue.size() > 0) || (taskTree.changedNodes.size() > 0);
    }

    /**
     * Reloads the managers and tasks and resets the grids.
     */
    @Override
    public void unload() {
        // Caches and the row cache are cleared before the managers and tasks reload, so old rows
        // are not reused. selectedPersonId returns to the signed-in person, which matches index 0
        // that loadManagers selects in the combo.
        Util.getActiveSandbox().clearCaches();
        rowModel.invalidateCache();
        headerGrid.updateHeight();
        loadManagers();
        selectedPersonId = Client.getUserSession().getPersonID();
        // endDate may still be null here if no end date was ever applied.
        reloadTasks(startDate, endDate);
        submitAction.setEnabled(false);
        taskGrid.setRowHeight(preferenceContainer.getPreference().getGridPreferences(Util.getActiveSandbox()).columnModel
                .getRowHeight());
        taskGrid.invalidateRange(-1, -1, -1, -1);
        // force a column refresh
        headerGrid.repaint();
    }

    /** The data model of the task grid. */
    public MyTaskGridDataModel getDataModel() {
        return dataModel;
    }

    /**
     * Redraws with the new row layout and row height but keeps the tree data and pending edits.
     * onPreferencesChanged uses it when none of the three flags checked by preferencesDiffer
     * changed.
     */
    public void refreshGrids() {
        // Rebuild the rows
        rowModel.invalidateCache();
        headerGrid.updateHeight();
        headerGrid.repaint(); // force a column header refresh
        taskGrid.setRowHeight(preferenceContainer.getPreference().getGridPreferences(Util.getActiveSandbox()).columnModel
                .getRowHeight());
        taskGrid.repaint();
        validate();
    }

    /**
     * True only while loadManagers selects index 0, so that selection does not trigger a reload.
     */
    private boolean updatingCombo = false;
    /**
     * True only while applyDate pushes a corrected date into a picker.
     */
    private boolean changingDate = false;

    /**
     * Called when a date field changes; keeps the start date before the end
     * date and reloads the tasks.
     */
    @Override
    public boolean applyDate(TrackingDateComponent sourceComp) {
        // changingDate is only true during the setDateAndNotify calls below, so this branch
        // catches a call coming back from them. It accepts the call without reloading twice.
        if (changingDate) {
            return true;
        }
        // This checks only whether Submit is enabled, not hasUnsavedChanges. A result of 1 keeps
        // the old dates and returns false.
        if ((submitAction != null) && (submitAction.isEnabled()) && (loaded)
                && MessageDialog.showYesNo(resourceBundle.getString("Changing_the_date"), resourceBundle.getString("Discard_changes_")) == 1) {
            return false;
        }
        startDate = dateControl.getStartComponent().getDate();
        endDate = dateControl.getEndComponent().getDate();
        // With no end date, the new start is stored but nothing reloads.
        if (endDate != null) {
            // ensure that start is before end
            if (startDate.getTimeInMillis() >= endDate.getTimeInMillis()) {
                if (sourceComp == dateControl.getEndComponent()) {
                    // move start back a week
                    startDate.setTime(endDate.getTime());
                    startDate.subtractDays(7);
                    changingDate = true;
                    dateControl.getStartComponent().setDateAndNotify(startDate);
                    changingDate = false;
                } else {
                    // move end forward a week
                    endDate.setTime(startDate.getTime());
                    endDate.addDays(7);
                    changingDate = true;
                    dateControl.getEndComponent().setDateAndNotify(endDate);
                    changingDate = false;
                }
            }
            // Submit is disabled after the reload because reloadTasks has just emptied the change
            // queues.
            reloadTasks(startDate, endDate);
            taskGrid.invalidateRange(-1, -1, -1, -1);
            submitAction.setEnabled(false);
            return true;
        }
        return true;
    }

    public void reloadTasks(PlainDate start, PlainDate end) {
        // The queues are cleared first, so any pending edits are dropped by a reload.
        taskTree.queuedNodes.clear();
        taskTree.addedNodes.clear();
        taskTree.updatedNodes.clear();
        taskTree.taskQueue.clear();
        taskTree.changedNodes.clear();
        // the Start control's date is the end of the day it shows (TrackingDateComponent.updateTextFromDate):
        // the tasks are read from the beginning of that day
        PlainDate from = start == null ? null : new PlainDate(start);
        if (from != null)
            from.subtractDays(1);
        taskTree.loadTree(selectedPersonId, from, end, true);
        // The index is rebuilt after loadTree so the grid's rows match the new tree.
        taskTree.rebuildIndex();
    }

    @Override
    public String getTitle() {
        return resourceBundle.getString("Tasks");
    }

    /**
     * Name of this plugin component.
     */
    @Override
    public String getPluginName() {
        // Built from the parent's name plus a fixed suffix. The constructor uses it as this
        // panel's component name.
        return parent.getName3() + "plugTasks";
    }

    /** The task list is not laid out over a time scale. */
    @Override
    public boolean isTimeScaleVisible() {
        return false;
    }

    /** Tasks are filtered by a start and an end date (two pickers). */
    @Override
    public boolean isRangeEnabled() {
        return true;
    }

    /**
     * Always returns true. commitChanges reports errors itself and does not pass failure back.
     */
    public boolean saveChanges() {
        commitChanges();
        return true;
    }

    /**
     * Managers shown in the manager combo, in the same order.
     */
    public ArrayList managerList = new ArrayList();

    /**
     * Fills managerList and the combo with the persons the query returns, with the signed-in
     * person first. If records comes back null, the list and combo are left as they were. Any
     * throwable is reported and ends the method.
     */
    public void loadManagers() {
        try {
            DBMetaData metaData = Client.getDatabase().getMetaData();
            // get list of all task managers
            String query = "DISTINCT " + "," + TaskTableDef.getQualifiedTableName(Client.getDatabase().getMetaData(), TaskTableDef.tableName());
            query += " WHERE (";

            // The filter reads ((manager1 = person internal id) AND ((manager2 = current user) OR
            // (manager3 = current user))), with the current user's id written into the string as a
            // number.
            query += "(" + TaskTableDef.manager1IdCol.getFullName(metaData) + " = "
                    +  PersonTable.internalId.getFullName(metaData);
            query += ") AND (";
            query += "(" + TaskTableDef.manager2IdCol.getFullName(metaData) + " = "
                    + Long.toString(Client.getUserSession().getPersonID());
            query += ") OR ";
            query += "(" + TaskTableDef.manager3IdCol.getFullName(metaData) + " = "
                    + Long.toString(Client.getUserSession().getPersonID());
            query += "))";

            query += ")";

            // load the records
            String qry = query;
            // Runs in a worker with the given status message. The value of the result holds the
            // loaded BasicPerson list.
            ArrayList records = (ArrayList) WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.framework.BasicPerson",
                    qry, resourceBundle.getString("Loading_task_manager_list_"), 10000).value;

            if (records != null) {
                // Read all of the managers.
                managerList = records;

                boolean bCurrentPersonInList = false;
                Iterator iterator = managerList.iterator();
                while (iterator.hasNext()) {
                    BasicPerson person = (BasicPerson) iterator.next();
                    // Compared with the session person's internal id. Example: [A, Me, B] becomes
                    // [Me, A, B]. The loop stops after the first match.
                    if (person.getPersonId() == Client.getUserSession().getPerson().getInternalId()) {
                        // the current person goes first
                        records.remove(person);
                        records.add(0, person);
                        bCurrentPersonInList = true;
                        break;
                    }
                }

                // If the user is not in the results, a BasicPerson built from the session person's
                // names goes first. Index 0 is therefore the current user after every load that
                // returns records.
                if (!bCurrentPersonInList) {
                    BasicPerson person = new BasicPerson();
                    person.setPersonId(Client.getUserSession().getPerson().getInternalId());
                    person.setFirstName(Client.getUserSession().getPerson().getFirstName());
                    person.setMiddleName(Client.getUserSession().getPerson().getMiddleName());
                    person.setLastName(Client.getUserSession().getPerson().getLastName());
                    person.setNickname(Client.getUserSession().getPerson().getPersonName().getID());
                    records.add(0, person);
                }
                // Load the manager combo with managers.
                Iterator iterator2 = managerList.iterator();
                // Items are display names in managerList order, so combo index i is
                // managerList.get(i) in onManagerChanged.
                managerCombo.removeAllItems();
                while (iterator2.hasNext()) {
                    BasicPerson person = (BasicPerson) iterator2.next();
                    managerCombo.addItem(person.getPersonName().getDisplayName());
                }
                // The flag makes onManagerChanged return at once for this selection.
                updatingCombo = true;
                managerCombo.setSelectedIndex(0);
                updatingCombo = false;
            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    @Override
    public boolean submit() {
        // Commits everything and disables Submit, then always returns false.
        commitChanges();
        submitAction.setEnabled(false);
        return false;
    }

    private void buildToolBar() {
        ExtJButton btnAssignment = new ExtJButton(addAssignmentAction);
        ExtJButton btnShowTasks = new ExtJButton(addManagedTaskAction);
        ExtJButton btnSubmit = new ExtJButton(submitAction);
        // Without edit rights, all three buttons start disabled. AddAssignmentAction also checks
        // the same right in applyEnabled.
        if (!Client.canEdit()) {
            btnAssignment.setEnabled(false);
            btnShowTasks.setEnabled(false);
            btnSubmit.setEnabled(false);
        }
        toolBar.add(btnAssignment);
        toolBar.add(btnShowTasks);
        toolBar.add(btnSubmit);
        toolBar.addSeparator();
        toolBar.addControl(dateControl);
        toolBar.addSeparator();
        managerLabel.setBundleText(resourceBundle, "Manager_");
        managerLabel.setLabelFor(managerCombo);
        toolBar.add(managerLabel);
        toolBar.add(managerCombo);
    }

    /**
     * Combo box listing the task managers.
     */
    class ManagerCombo extends PopupMenuComboBox implements ItemListener {

        public static final long serialVersionUID = 1818444856230413129L;

        public ManagerCombo() {
            addItemListener(this);
            setName("cbManager");
        }

        @Override
        public void addNotify() {
            super.addNotify();
            Dimension dimension = getPreferredSize();
            // Width becomes the width of fifteen digits in the combo's font. Height is kept from
            // the preferred size.
            dimension.width = getFontMetrics(getFont()).stringWidth("123456789012345");
            setPreferredSize(dimension);
            setMinimumSize(dimension);
            Dimension tempd = new Dimension();
            tempd.width = 32767;
            tempd.height = dimension.height;
            setMaximumSize(tempd);
        }

        @Override
        public Dimension getMaximumSize() {
            // The maximum size reported always equals the preferred size, so the toolbar layout
            // does not stretch the combo past the fifteen-digit width.
            return this.getPreferredSize();
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            // Only SELECTED events count. The DESELECTED event that comes with each change is
            // ignored, so one pick causes one reload.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                onManagerChanged();
            }
        }
    }

    /**
     * Ignored while loadManagers fills the combo and before the first load. Otherwise the combo
     * index is looked up directly in managerList, which relies on both being filled in the same
     * order.
     */
    public void onManagerChanged() {
        if (updatingCombo) {
            return;
        }

        if (!loaded) {
            return;
        }

        int index = managerCombo.getSelectedIndex();
        long personId = 0;
        personId = ((BasicPerson) managerList.get(index)).getPersonId();
        // Picking the person already shown does nothing, so pending edits survive.
        if (personId != selectedPersonId) {
            selectedPersonId = personId;
            reloadTasks(startDate, endDate);
            taskGrid.invalidateRange(-1, -1, -1, -1);
            submitAction.setEnabled(false);
        }
    }

    /**
     * Saves task inputs in one remote save session on a worker thread. isNew chooses insert or
     * update for every item, and a non-null scheduledDate is stamped on each item first.
     */
    public static void saveTaskInputs(final LinkedNodeList queue, boolean isNew, Date scheduledDate) {

        Object params = null;
        // The queue, flag and date travel through the worker manager's parameters and are read
        // back inside doWork.
        Boolean bNew = new Boolean(isNew);
        final Date runDate = scheduledDate;
        WorkerThreadManager remoteLoadMgr = new WorkerThreadManager(10000, queue, bNew,
                runDate) {
            @Override
            public Object doWork(WorkerThreadManager mgr) {
                DBWorkerStatus workerStatus = new DBWorkerStatus();
                try {
                    LinkedNodeList queue = (LinkedNodeList) mgr.getFirstParam();
                    Boolean bNew = (Boolean) mgr.getSecondParam();
                    Date runDate = (Date) mgr.getThirdParam();
                    boolean isNew = bNew.booleanValue();

                    mgr.setStatusMessage(resourceBundle.getString("Processing_task_tracking_updates_"));
                    // An empty queue opens no session, and the status comes back with no errors
                    // and no failure.
                    if (queue.size() > 0) {
                        MyTaskInputs ti = new MyTaskInputs();
                        PersistentObject.RemoteSaveSession session = ti.beginRemoteSave(Client.getServerContext(),
                                Client.getDatabase(), false, null);
                        Iterator iterator = queue.iterator();
                        while (iterator.hasNext()) {
                            MyTaskInputs item = null;
                            Object obj = iterator.next();
                            // Queue entries may be tree nodes, whose taskInputs are saved, or
                            // MyTaskInputs objects saved as they are.
                            if (obj instanceof MyTaskTreeNode) {
                                item = ((MyTaskTreeNode) obj).taskInputs;
                            } else {
                                item = (MyTaskInputs) obj;
                            }
                            // commitChanges passes one Date for all of its saves, so every item it
                            // sends carries the same scheduled date.
                            if (runDate != null) {
                                item.scheduledDate = runDate;
                            }
                            if (isNew) {
                                item.remoteInsert(session, null);
                            } else {
                                item.remoteUpdate(session, null);
                            }
                        }
                        // A throwable anywhere in the loop is kept as the failure and skips this
                        // assignment. That means errors and failure are never both set, and items
                        // after the failing one are not sent.
                        ArrayList selErrors = ti.endRemoteSave(session);
                        workerStatus.errors = selErrors;
                    }
                } catch (Throwable t) {
                    workerStatus.failure = t;
                }
                return workerStatus;
            }
        };
        // Results are read on the calling thread once executeDefault returns. A cancelled run
        // shows nothing. Otherwise server errors are joined into one message, and a failure is
        // reported on its own.
        remoteLoadMgr.executeDefault();
        ArrayList errors = null;
        if (remoteLoadMgr.isCancelled()) {
            return;
        } else {
            DBWorkerStatus workerStatus = (DBWorkerStatus) remoteLoadMgr.getResult();
            errors = workerStatus.errors;
            if ((errors != null) && (!errors.isEmpty())) {
                ErrorProcessing.showErrorMessage("Database save errors issued by server:"
                        + ServletError.errListToString(errors, true, true));
            }
            if (workerStatus.failure != null) {
                ErrorProcessing.report(workerStatus.failure);
            }
        }
        return;
    }

    /**
     * Deletes the saved assignment inputs of each node in the queue. commitChanges passes
     * addedNodes. Every entry must be a MyTaskTreeNode; any other entry throws a
     * ClassCastException, which is caught and reported as the failure.
     */
    public void deleteAssignments(final LinkedNodeList queue) {
        Object workerParams = null;
        WorkerThreadManager saveMgr = new WorkerThreadManager(10000, queue, null,
                null) {
            @Override
            public Object doWork(WorkerThreadManager mgr) {
                DBWorkerStatus workerStatus = new DBWorkerStatus();
                try {
                    LinkedNodeList queue = (LinkedNodeList) mgr.getFirstParam();

                    mgr.setStatusMessage(resourceBundle.getString("Cleaning_up_assignment_tracking"));
                    if (queue.size() > 0) {
                        MyAssignmentInputs ri = new MyAssignmentInputs();
                        PersistentObject.RemoteSaveSession session = ri.beginRemoteSave(Client.getServerContext(), Client
                                        .getDatabase(),
                                false, false, null);
                        Iterator iterator = queue.iterator();
                        while (iterator.hasNext()) {
                            MyTaskTreeNode node = (MyTaskTreeNode) iterator.next();
                            node.savedAssignmentInputs.remoteDelete(session);
                        }
                        ArrayList selErrors = ri.endRemoteSave(session);
                        workerStatus.errors = selErrors;
                    }
                } catch (Throwable t) {
                    workerStatus.failure = t;
                }
                return workerStatus;
            }
        };
        saveMgr.executeDefault();
        ArrayList errors = null;
        // Reported the same way as the save helpers: silent when cancelled, otherwise server
        // errors and any failure are shown.
        if (saveMgr.isCancelled()) {
            return;
        } else {
            DBWorkerStatus workerStatus = (DBWorkerStatus) saveMgr.getResult();
            errors = workerStatus.errors;
            if ((errors != null) && (!errors.isEmpty())) {
                ErrorProcessing.showErrorMessage("SELECT warnings issued by server:"
                        + ServletError.errListToString(errors, true, true));
            }
            if (workerStatus.failure != null) {
                ErrorProcessing.report(workerStatus.failure);
            }
        }
        return;
    }

    /**
     * Same flow as saveTaskInputs, but for assignment inputs. Tree nodes contribute their
     * assignmentInputs, and other entries must be MyAssignmentInputs.
     */
    public static void saveAssignmentInputs(final LinkedNodeList queue, boolean isNew, Date scheduledDate) {
        Object params = null;
        Boolean bNew = new Boolean(isNew);
        final Date runDate = scheduledDate;
        WorkerThreadManager remoteLoadMgr = new WorkerThreadManager(10000, queue, bNew,
                runDate) {
            @Override
            public Object doWork(WorkerThreadManager mgr) {
                DBWorkerStatus workerStatus = new DBWorkerStatus();
                try {
                    LinkedNodeList queue = (LinkedNodeList) mgr.getFirstParam();
                    Boolean bNew = (Boolean) mgr.getSecondParam();
                    Date runDate = (Date) mgr.getThirdParam();
                    boolean isNew = bNew.booleanValue();

                    mgr.setStatusMessage(resourceBundle.getString("Processing_assignment_tracking"));
                    if (queue.size() > 0) {
                        MyAssignmentInputs ri = new MyAssignmentInputs();
                        PersistentObject.RemoteSaveSession session = ri.beginRemoteSave(Client.getServerContext(),
                                Client.getDatabase(), false, null);
                        Iterator iterator = queue.iterator();
                        while (iterator.hasNext()) {
                            MyAssignmentInputs item = null;
                            Object obj = iterator.next();
                            if (obj instanceof MyTaskTreeNode) {
                                item = ((MyTaskTreeNode) obj).assignmentInputs;
                            } else {
                                item = (MyAssignmentInputs) obj;
                            }
                            if (runDate != null) {
                                // The shared date is stamped before the insert or update, as in
                                // saveTaskInputs.
                                item.scheduledDate = runDate;
                            }
                            if (isNew) {
                                item.remoteInsert(session, null);
                            } else {
                                item.remoteUpdate(session, null);
                            }
                        }
                        ArrayList selErrors = ri.endRemoteSave(session);
                        workerStatus.errors = selErrors;
                    }
                } catch (Throwable t) {
                    workerStatus.failure = t;
                }
                return workerStatus;
            }
        };
        remoteLoadMgr.executeDefault();
        ArrayList errors = null;
        if (remoteLoadMgr.isCancelled()) {
            return;
        } else {
            DBWorkerStatus workerStatus = (DBWorkerStatus) remoteLoadMgr.getResult();
            errors = workerStatus.errors;
            if ((errors != null) && (!errors.isEmpty())) {
                ErrorProcessing.showErrorMessage("SELECT warnings issued by server:"
                        + ServletError.errListToString(errors, true, true));
            }
            if (workerStatus.failure != null) {
                ErrorProcessing.report(workerStatus.failure);
            }
        }
        return;
    }

    @Override
    public void onMessage(Object src, int code) {
        if (!loaded) {
            return;
        }

        switch (code) {
            case 109:
            case 130:
                this.onPreferencesChanged();
                break;
            default:
                break;
        }
    }

    private void onPreferencesChanged() {
        // The working copy is taken before the active item replaces the preference, so the
        // comparison below is old against new.
        MyWorkTaskPreference mwp = preferenceContainer.getWorkingCopy();
        preferenceContainer.setPreference((MyWorkTaskPreference) preferenceContainer.getPreferenceManager().getActiveItem());

        // be sure to re-register observer
        preferenceContainer.registerObserver();

        // only reload task, assignments and entry if the preference have actually changed
        if (TasksPlugin.preferencesDiffer(preferenceContainer.getPreference(), mwp)) {
            // A change to one of the flags checked by preferencesDiffer reloads everything through
            // unload, which drops pending edits.
            unload();
        } else {
            refreshGrids();
        }
    }

    /**
     * Only the summary, milestone and child-task flags count. Any other difference, such as the
     * grid's row height, leads to refreshGrids instead. Both arguments must be non-null.
     */
    public static boolean preferencesDiffer(MyWorkTaskPreference p1, MyWorkTaskPreference p2) {
        if (p1.getShowSummaryTasks() != p2.getShowSummaryTasks()) {
            return true;
        }
        if (p1.getShowMilestoneTasks() != p2.getShowMilestoneTasks()) {
            return true;
        }
        if (p1.getShowChildTasks() != p2.getShowChildTasks()) {
            return true;
        }
        return false;
    }

    public void commitChanges() {
        // One timestamp for all five saves, so every row written by this commit shares a scheduled
        // date.
        Date scheduledDate = new Date();
        // New task inputs are inserted and changed ones updated. New assignments are inserted and
        // updated ones updated. The saved assignments of addedNodes are deleted. Each call runs
        // its own worker, so a failure in one does not stop the later ones, and the node reset
        // below runs regardless of errors.
        saveTaskInputs(taskTree.taskQueue, true, scheduledDate);
        saveTaskInputs(taskTree.changedNodes, false, scheduledDate);
        saveAssignmentInputs(taskTree.queuedNodes, true, scheduledDate);
        saveAssignmentInputs(taskTree.updatedNodes, false, scheduledDate);
        deleteAssignments(taskTree.addedNodes);

        // fix-up the state of all nodes
        Iterator iterator = taskTree.taskQueue.iterator();
        while (iterator.hasNext()) {
            MyTaskTreeNode node = (MyTaskTreeNode) iterator.next();
            node.isDirty = false;
            node.isFinalRow = true;
            node.originalTaskInputs = new MyTaskInputs();
            node.originalTaskInputs.copyFrom(node.taskInputs);
        }

        Iterator iterator2 = taskTree.queuedNodes.iterator();
        while (iterator2.hasNext()) {
            MyTaskTreeNode node = (MyTaskTreeNode) iterator2.next();
            node.isDirty = false;
            node.isFinalRow = true;
            node.originalAssignmentInputs = new MyAssignmentInputs();
            node.originalAssignmentInputs.copyFrom(node.assignmentInputs);
        }

        // Changed rows only clear the rollup flag and take a new snapshot of their inputs.
        Iterator iterator3 = taskTree.changedNodes.iterator();
        while (iterator3.hasNext()) {
            MyTaskTreeNode node = (MyTaskTreeNode) iterator3.next();
            node.isRollupDirty = false;
            node.originalTaskInputs = new MyTaskInputs();
            node.originalTaskInputs.copyFrom(node.taskInputs);
        }

        Iterator iterator4 = taskTree.updatedNodes.iterator();
        while (iterator4.hasNext()) {
            MyTaskTreeNode node = (MyTaskTreeNode) iterator4.next();
            node.isRollupDirty = false;
            node.originalAssignmentInputs = new MyAssignmentInputs();
            node.originalAssignmentInputs.copyFrom(node.assignmentInputs);
        }

        taskTree.queuedNodes.clear();
        // After their saved assignment is deleted, each node gets fresh default assignment inputs
        // for selectedPersonId and is marked not final, with no original left to compare against.
        Iterator iterator5 = taskTree.addedNodes.iterator();
        while (iterator5.hasNext()) {
            MyTaskTreeNode node = (MyTaskTreeNode) iterator5.next();
            node.originalAssignmentInputs = null;
            node.assignmentInputs = taskTree.createAssignmentInputs(selectedPersonId, node.assignment);
            node.applyDefaults();
            node.isFinalRow = false;
        }
        taskTree.addedNodes.clear();
        taskTree.updatedNodes.clear();
        taskTree.taskQueue.clear();
        taskTree.changedNodes.clear();
        // The whole grid is redrawn, then message 176 is posted on the sandbox bus.
        taskGrid.invalidateRange(-1, -1, -1, -1);
        Util.getActiveSandbox().getMessageBus().postMessage(null, 176);
    }

    /**
     * Submit is enabled while any of four queues holds entries. addedNodes is not counted here,
     * unlike in hasUnsavedChanges.
     */
    public void updateSubmitState() {
        if ((taskTree.taskQueue.size() <= 0) && (taskTree.changedNodes.size() <= 0) && (taskTree.queuedNodes.size() <= 0)
                && (taskTree.updatedNodes.size() <= 0)) {
            submitAction.setEnabled(false);
        } else {
            submitAction.setEnabled(true);
        }
    }

    /**
     * Opens the add-assignment dialog. Its enabled state follows Client.canEdit through
     * applyEnabled.
     */
    class AddAssignmentAction extends ExtAction implements ExtActionListener {

        public AddAssignmentAction() {
            super(resourceBundle, "Add_Assignment1", "Add_an_existing_but", ImageUtil
                    .loadMenuIcon("miniasgnnew.png"), null, true);
            setPrimaryText("tbactionAddAssignment");
            setResourceKey("AddAssignment");
        }

        @Override
        public Component getFocusComponent() {
            return TasksPlugin.this;
        }

        @Override
        public Container getContainer() {
            return TasksPlugin.this;
        }

        @Override
        public void applyEnabled(ExtAction source) {
            // Re-evaluated whenever the action framework asks, so edit rights gained or lost later
            // are reflected.
            source.setEnabled(Client.canEdit());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            addAssignment();
        }
    }

    /**
     * Opens the dialog with mode 2 and the tree's assignment index, bounded by the current dates.
     * Only when getResult returns 1 are the chosen assignments added for the signed-in person. The
     * tree is then reloaded for selectedPersonId with false as the last argument, where
     * reloadTasks passes true, and the queues are not cleared first.
     */
    public void addAssignment() {
        AddTaskDlg dlg = new AddTaskDlg(Client.getMainFrame(), 2,
                taskTree.assignmentIndex, taskTree.projectCache, taskTree.workPackageCache,
                resourceBundle.getString("Add_Assignment"), Client
                .getUserSession().getPerson(), Client.getUserSession().getPersonID(), startDate, endDate,
                true, -1L, null, -1L, null);
        dlg.setName("dlgAddAssignment");
        dlg.setHelpId("dlgAddAssignment");
        dlg.showCentered(Client.getMainFrame());
        if (dlg.getResult() == 1) {
            taskTree.addAssignments(dlg.loadAssignmentInputs(), startDate, endDate, Client.getUserSession().getPersonID(),
                    preferenceContainer.getPreference().getShowMilestoneTasks());
            taskTree.loadTree(selectedPersonId, startDate, endDate, false);
            refreshTable();
        }
    }

    /**
     * Opens the show-tasks dialog. It has no applyEnabled, so only the toolbar button is disabled
     * for users who cannot edit.
     */
    class AddManagedTaskAction extends ExtAction implements ExtActionListener {

        public AddManagedTaskAction() {
            super(resourceBundle, "Show_Task", "Add_an_existing_but1", ImageUtil
                    .loadMenuIcon("taskicon.png"), null, true);
            setPrimaryText("tbactionShowTask");
            setResourceKey("AddManagedTask");
        }

        @Override
        public Component getFocusComponent() {
            return TasksPlugin.this;
        }

        @Override
        public Container getContainer() {
            return TasksPlugin.this;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            showTasksDialog();
        }
    }

    public void showTasksDialog() {
        // Mode 1 with the task index, and unlike addAssignment it passes selectedPersonId. When
        // getResult is 1, the chosen tasks are added and the tree is reloaded the same way.
        AddTaskDlg dlg = new AddTaskDlg(Client.getMainFrame(), 1,
                taskTree.taskIndex, taskTree.projectCache,
                taskTree.workPackageCache, resourceBundle.getString("Show_Tasks"),
                Client.getUserSession().getPerson(), selectedPersonId, startDate, endDate, true, -1L, null, -1L, null);
        dlg.setName("dlgShowTasks");
        dlg.setHelpId("dlgShowTasks");
        dlg.showCentered(Client.getMainFrame());
        if (dlg.getResult() == 1) {
            taskTree.addTasks(dlg.loadAllInputs(), preferenceContainer.getPreference().getShowMilestoneTasks());
            taskTree.loadTree(selectedPersonId, startDate, endDate, false);
            refreshTable();
        }
    }

    public void expandAllNodes() {
        // The depth-first walk visits every node from the root, the root included. The index is
        // rebuilt afterwards so the grid's row list matches the new visibility.
        Enumeration enumeration = ((MyTaskTreeNode) taskTree.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            MyTaskTreeNode node = (MyTaskTreeNode) enumeration.nextElement();
            node.setVisible(true);
        }
        taskTree.rebuildIndex();
        taskGrid.invalidateRange(-1, -1, -1, -1);
    }

    public void collapseAllNodes() {
        // Mirror of expandAllNodes, hiding every node before the index is rebuilt.
        Enumeration enumeration = ((MyTaskTreeNode) taskTree.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            MyTaskTreeNode node = (MyTaskTreeNode) enumeration.nextElement();
            node.setVisible(false);
        }
        taskTree.rebuildIndex();
        taskGrid.invalidateRange(-1, -1, -1, -1);
    }

    private void refreshTable() {
        // Rebuilds the row index after the tree changed, then redraws the whole grid.
        taskTree.rebuildIndex();
        taskGrid.invalidateRange(-1, -1, -1, -1);
    }

    class ExpandAllAction extends ExtAction {

        public ExpandAllAction() {
            super(resourceBundle, "Expand_All",
                    "Expand_Tasks_spreadsheet_completely", ImageUtil.loadMenuIcon("expall.png"),
                    null, true);
            setPrimaryText("tbactionExpandAll");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            expandAllNodes();
        }

        @Override
        public Component getFocusComponent() {
            return TasksPlugin.this;
        }

        @Override
        public Container getContainer() {
            return TasksPlugin.this;
        }
    }

    class CollapseAllAction extends ExtAction {

        public CollapseAllAction() {
            super(resourceBundle, "Collapse_All", "Collapse_Tasks_spreadsheet",
                    ImageUtil.loadMenuIcon("colall.png"), null, true);
            setPrimaryText("tbactionCollapseAll");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            collapseAllNodes();
        }

        @Override
        public Component getFocusComponent() {
            return TasksPlugin.this;
        }

        @Override
        public Container getContainer() {
            return TasksPlugin.this;
        }
    }

    @Override
    public boolean isActiveItemListEditable() {
        // The preference list is shown for selection only, not for editing.
        return false;
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        // Reads the list under the same (29, 32L) pair the constructor passes to the preference
        // manager.
        return (ActiveItemPreferenceList) Client.getUserPreferences().getViewPreferences().getPreferenceList(29, 32L);
    }

}
