package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemGridColumnModel;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DataBandIterator;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.GridFieldCellEditorContainer;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.graph.FieldGraphData;
import com.selsaza.psnext.graph.FieldYAxisData;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.graph.GraphField;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DelegatingGridCellEditor;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FieldsByCategoryEditDialog;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.ToolBarEditPanel;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.client.Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class TaskDistrView provides a data grid of the fields for projects, tasks and
 * assignments at the left of a split bar and their distributions at the right.
 * In request mode the rows are the requests of projects and tasks and their commitments.
 */
public class TaskDistrView extends JPanel implements MessageListener, ActiveItemPreferenceListProvider,
        FieldGridColumnModelProvider, Coscrollable, PropertyChangeListener,
        Cloner, FieldGrid.EditDialogProvider, PagePrinter.PrintPageIteratorProvider,
        GridSelectionListener, TimesheetTools.IteratorProvider, TasksheetTools.IteratorProvider,
        FDPScrollListener, ViewPreferences.IndexProvider, ActivePreferenceItemProvider,
        ResourceRequestToolBar.IteratorProvider, PortUtilities.BestFocusableComponentProvider, Plugin,
        PagePrinter.PageSetupOwnerProvider {
    /**
     * Shared by the view, ToolBarsPanel and ViewPreferencePlugin for tab titles, the page setup
     * name and the request lock warning.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.TaskDistrView");
    /**
     * Holds the ViewPreference items for index 7 and this project; its active item becomes
     * viewPref in the constructor, and saveSplit writes the list back through it.
     */
    public InstanceState.PreferenceManager prefManager;
    /**
     * Each filter manager is created with the same id that sortListFor pairs with a sort list: 1
     * project, 2 task, 5 labor, 12 non-labor, 20 request and 21 commitment.
     */
    public InstanceState.FilterManager projectFilter, taskFilter;
    public InstanceState.FilterManager laborFilter, nonLaborFilter, requestFilter, commitmentFilter;
    /**
     * Active preference, read by almost every method; the constructor dereferences it as soon as
     * it is taken from prefManager, and setActivePreferenceItem replaces it.
     */
    public ViewPreference viewPref;
    public long projectId;
    public FldDataModel fldModel;
    public DistrDataModel distrModel;
    /**
     * Set once by CoSplitPane.doLayout after the first layout with a nonzero width, so the saved
     * split is applied only at that first layout.
     */
    public boolean resized = false;
    public Sandbox sandbox;
    private ExtActionDelegator actionDelegator;
    private ExtActionListenerList actionListeners;
    private PagePrinter.PrintCommandHelper printHelper;
    /**
     * Left holds fldGrid and right holds distrGrid; its divider moves are saved to viewPref and
     * broadcast to coscrolling views through propertyChange.
     */
    public CoSplitPane split;
    public FldGrid fldGrid;
    public DistrGrid distrGrid;
    private ActiveItemFieldGridColumnModel fldColumns;
    private ActiveItemGridColumnModel distrColumns;
    /**
     * Column model set from outside through setColumnModel; when distrGrid is showing it,
     * onMessage reinstalls it after distrColumns is updated.
     */
    private GridColumnModel savedColumns;
    private RowModel rowModel;
    public Outliner outliner;
    private FilterCriteria filterCriteria;
    private TimesheetDateListener timesheetDateListener;
    private SubmittalSearchListener submittalSearchListener;
    public SubmittalSearchDialog submittalSearchDialog;
    public ExtJToolBar toolBar = null;
    public TimesheetTools timesheetTools = null;
    public TasksheetTools tasksheetTools = null;
    /**
     * Cache of loaded timesheet or tasksheet inputs; null tells buildIterator to load them again,
     * and many messages, a date change and a mode change set it to null.
     */
    public HashMap timesheetMap;
    /**
     * Placeholder assignments created by buildIterator for timesheet or tasksheet resources with
     * no real assignment on the task; PTAOutliner.isExpandable treats a task listed here as
     * expandable.
     */
    public HashMap assignmentsByTask;
    /**
     * Created on the first request-mode build; reset by messages and mode changes so the next
     * build reloads requests.
     */
    public RequestModeData requestModeData;
    /**
     * Receives the ancestor chain of a row object through registerProvider before an iterator for
     * a cell's field is built from it.
     */
    public FieldIteratorProvider fieldIterators;

    /**
     * State kept across request-mode builds: needsReload makes buildIterator call loadRequests
     * once, requestsByItem maps each shown commitment to its request for the outliner and
     * insertAfter, and expandedItems holds the requests the user expanded.
     */
    class RequestModeData {

        public boolean needsReload = true;
        public HashMap requestsByItem = new HashMap();
        public HashSet expandedItems = new HashSet();

        public RequestModeData() {
        }

        /**
         * expandedItems is left untouched, so requests expanded before a reload stay expanded if
         * they are shown again.
         */
        public void reset() {
            needsReload = true;
            requestsByItem.clear();
        }
    }

    public TaskDistrView(Sandbox sb, ExtActionDelegator ad, long pid) {
        setName(viewName());
        setBorder(null);

        setLayout(new BorderLayout());

        // The split must exist before the grids, since both are added to it below and
        // propertyChange compares event sources with it.
        split = new CoSplitPane();
        split.setBorder(null);

        add(split, BorderLayout.CENTER);

        sandbox = sb;
        actionDelegator = ad;
        projectId = pid;
        printHelper = new PagePrinter.PrintCommandHelper(actionDelegator, this);

        // Created before the grids because the data models' getIterator calls fill it with each
        // row's context.
        fieldIterators = new FieldIteratorProvider(sandbox, projectId);
        timesheetMap = null;
        requestModeData = null;
        assignmentsByTask = null;
        outliner = new PTAOutliner();

        // The action delegator must be a DockableComponent; its instance state creates the
        // preference manager and the six filter managers shared with FilterCriteria and
        // addRequests.
        InstanceState state = ((DockableComponent) ad).getInstanceState();
        prefManager = state.createPreferenceManager(7, pid);
        projectFilter = state.createFilterManager(1);
        taskFilter = state.createFilterManager(2);
        laborFilter = state.createFilterManager(5);
        nonLaborFilter = state.createFilterManager(12);
        requestFilter = state.createFilterManager(20);
        commitmentFilter = state.createFilterManager(21);
        // FilterCriteria reads taskFilter in its constructor, so the filter managers above must
        // already exist.
        filterCriteria = new FilterCriteria();
        // viewPref must be set before the models are built, because FldDataModel.invalidate and
        // the grid setup below read it.
        viewPref = (ViewPreference) prefManager.getActiveItem();

        // The row model gets its grid after fldGrid exists; its indexer comes from distrModel,
        // which is only needed once rows are asked for.
        rowModel = new RowModel(null);

        fldColumns = new ActiveItemFieldGridColumnModel(prefManager, this);
        fldModel = new FldDataModel(sb);
        fldGrid = new FldGrid(sb, ad, this, fldModel, rowModel, fldColumns, outliner);
        // Models and row model are created before their grids, so each back reference is filled in
        // once the grid exists.
        fldModel.grid = fldGrid; // cycle
        rowModel.setGrid(fldGrid); // cycle
        fldGrid.addGridDataListener((GridDataListener) fldModel);
        // Restores the focused field column stored in the preference's column model.
        fldGrid.setSelectedIndex(viewPref.columnModel.getSelectedIndex());
        fldGrid.setEditDialogProvider((FieldGrid.EditDialogProvider) this);
        fldGrid.addGridSelectionListener((GridSelectionListener) this);

        // Both column models follow the active preference item through prefManager, so a new
        // active preference changes the columns once updateModel is called in onMessage.
        distrColumns = new ActiveItemDistrGridColumnModel(prefManager, this);
        distrModel = new DistrDataModel(sb, fldModel);
        distrGrid = new DistrGrid(sb, ad, this, distrModel, rowModel, distrColumns);
        distrModel.grid = distrGrid; // cycle
        distrGrid.addGridDataListener((GridDataListener) distrModel);

        distrGrid.addGridSelectionListener((GridSelectionListener) this);
        distrGrid.setEditDialogProvider(new DistrEditDialogProvider());
        // Starts with secondary distribution columns hidden and the distribution model not
        // coscrolling; syncCoscroll later sets the real state from the model.
        syncTo(false, null);
        // Each grid's vertical scroll is sent to the other grid's model so the rows stay aligned:
        // FldDataModel.scrolled moves fldGrid, and DistrDataModel also listens to every scroll of
        // its own grid to drop stale graph renderers.
        fldGrid.addVerticalScrollListener((ScrollListener) distrModel);
        distrGrid.addVerticalScrollListener((ScrollListener) fldModel);
        distrGrid.addScrollListener((ScrollListener) distrModel);
        // The view follows its own divider moves here; addPropertyChangeListener2 lets coscrolling
        // partners listen to the same split.
        split.addPropertyChangeListener(this);

        timesheetDateListener = new TimesheetDateListener();
        submittalSearchListener = new SubmittalSearchListener();

        split.add(fldGrid, "left");
        split.add(distrGrid, "right");

        // The toolbar must be installed before the display list is built, because buildIterator
        // picks the timesheet or tasksheet branch from timesheetTools and tasksheetTools.
        if (viewPref.viewMode == 1) {
            showTimesheetToolBar();
        } else if (viewPref.viewMode == 2) {
            showTasksheetToolBar();
        } else if (viewPref.viewMode == 4) {
            showRequestToolBar();
        }

        // Sort lists, filter lists and provider ids are given in the same order, project, task,
        // labor, non-labor, request and commitment, matching the ids that sortListFor uses.
        FieldSortObjectList[] listArray = new FieldSortObjectList[]{
            viewPref.getProjectSortList(),
            viewPref.getTaskSortList(),
            viewPref.getLaborSortList(),
            viewPref.getNonLaborSortList(),
            viewPref.getRequestSortList(),
            viewPref.getCommitmentSortList()
        };
        FilterList[] filterArray = new FilterList[]{
            viewPref.getProjectFilterList(),
            viewPref.getTaskFilterList(),
            viewPref.getLaborFilterList(),
            viewPref.getNonLaborFilterList(),
            viewPref.getRequestFilterList(),
            viewPref.getCommitmentFilterList()};
        LinkedNodeList providerList = new LinkedNodeList();
        providerList.add(new Integer(1));
        providerList.add(new Integer(2));
        providerList.add(new Integer(5));
        providerList.add(new Integer(12));
        providerList.add(new Integer(20));
        providerList.add(new Integer(21));

        // buildIterator(false, false) gives the raw row objects; the display list applies the
        // sorts, filters and outliner to them.
        fldModel.displayList.update(listArray, filterArray, outliner, buildIterator(false, false), providerList);
    }

    /**
     * Also the prefix of the component names given to the grids and popup menu items.
     */
    public static String viewName() {
        return "vwTaskDistr";
    }

    @Override
    public Object clone() {
        // Builds a new view for the same sandbox, delegator and project; the new view reads the
        // active preference again rather than copying any state of this one.
        return new TaskDistrView(sandbox, actionDelegator, projectId);
    }

    @Override
    public void init() {
        // Registered even without a delegator, so messages still refresh a view that has no
        // actions.
        sandbox.getSandboxMessenger().addListener(this);
        if (actionDelegator == null) {
            return;
        }

        // Grid actions and the scroll-into-view command are registered on the delegator; start
        // unregisters the same list.
        actionListeners = fldGrid.createActionListeners(actionDelegator, this, outliner);
        actionListeners.add(actionDelegator, ExtActionIDs.u, new ScrollIntoViewCommand());
        printHelper.register();

        // A zero minimum lets the divider be dragged fully to the right, which syncSplitPosition
        // detects to make fldGrid fill its viewport.
        distrGrid.setMinimumSize(new Dimension(0, 0));
        // Replays two messages through onMessage: 110 refreshes an approval toolbar's date range
        // and rebuilds the display list, then 109 activates the preference again and reapplies
        // mode, columns and split.
        onMessage(this, 110);
        onMessage(this, 109);
        // Restores the distribution column and the field grid scroll position that start() saved when
        // the view was last hidden.
        ViewPreferenceList viewPrefList = (ViewPreferenceList) getPreferenceList();
        if (viewPrefList.selectedSlotId >= 0L) {
            distrGrid.setCurrentColumn(distrModel.findSlot(viewPrefList.selectedSlotId));
        }

        viewPrefList.scrollState.restore(fldGrid);

        // Focus goes to the current task's row, or the active project's row when there is no
        // current task, in the field column saved in the scroll state.
        Task firstTaskObject = sandbox.getCurrentTask(projectId);
        int fldSelRow = viewPrefList.scrollState.getFocusColumn();
        if (firstTaskObject != null) {
            fldGrid.setFocusCell(fldModel.indexOf(firstTaskObject), fldSelRow, false);
        } else {
            Project firstProjObject = sandbox.getActiveProject(projectId);
            if (firstProjObject != null) {
                fldGrid.setFocusCell(fldModel.indexOf(firstProjObject), fldSelRow, false);
            }
        }
        fldGrid.getCellPane().requestFocus();
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    /**
     * Undoes init: the search dialog is disposed, the view stops listening and printing, and the
     * scroll state and selected distribution slot are saved for the next init.
     */
    @Override
    public void start() {
        // Disposing the dialog fires windowClosed, whose listener added in SubmittalSearchListener
        // sets submittalSearchDialog back to null.
        if (submittalSearchDialog != null) {
            submittalSearchDialog.dispose();
        }
        sandbox.getSandboxMessenger().removeListener(this);
        if (actionDelegator == null) {
            return;
        }
        if (actionListeners != null) {
            actionListeners.unregisterAll(actionDelegator);
        }
        printHelper.unregister();

        ViewPreferenceList viewPrefList = (ViewPreferenceList) getPreferenceList();
        viewPrefList.scrollState.capture(fldGrid);
        // Saves the selected distribution column so init() can restore it; -1 records that none was
        // selected.
        Slot selectedSlot = distrModel.getSlot(0, distrGrid.getCurrentColumn());
        viewPrefList.selectedSlotId = selectedSlot != null ? selectedSlot.getStart() : -1L;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void unload() {
    }

    /**
     * Returns false, doing nothing, when no toolbar is shown, so applyViewMode skips the reload;
     * otherwise removes whichever toolbar is present and puts both grids back to selection mode 0.
     */
    private boolean showNoToolBar() {

        if (timesheetTools == null && tasksheetTools == null && !(toolBar instanceof ResourceRequestToolBar)) {
            return false;
        }

        removeTimesheetToolBar();
        removeTasksheetToolBar();
        removeRequestToolBar();

        fldGrid.setSelectionMode(0, true, true);
        distrGrid.setSelectionMode(0, true, true);

        return true;
    }

    /**
     * Returns true only when switching from another mode, which makes applyViewMode reload rows;
     * if the timesheet toolbar is already shown it is removed and rebuilt from the current toolbar
     * preference without a reload.
     */
    private boolean showTimesheetToolBar() {
        boolean viewToggled = false;

        if (timesheetTools == null) {
            removeTasksheetToolBar();
            removeRequestToolBar();
            viewToggled = true;
        } else {
            removeTimesheetToolBar();
        }

        toolBar = new ApprovalToolBar(sandbox, viewPref.getTimesheetToolBarPref(), true);
        ((ApprovalToolBar) toolBar).addActionListener(ApprovalToolBar.DATE_RANGE_ID, timesheetDateListener);
        ((ApprovalToolBar) toolBar).addActionListener(ApprovalToolBar.SEARCH_ID, submittalSearchListener);
        // The toolbar is added before its date range is read and before TimesheetTools is attached
        // to it.
        add(toolBar, BorderLayout.NORTH);
        // Must follow the toolbar creation since the timesheet date range comes from the toolbar,
        // and precede attach, whose enabled checks build the timesheet rows for that range.
        distrModel.setTimesheetSlot(((ApprovalToolBar) toolBar).initFocusPainting());
        timesheetTools = new TimesheetTools(sandbox, this, this, projectId);
        timesheetTools.attach((ApprovalToolBar) toolBar);
        // Timesheet mode uses a bucket count of 0; removeTimesheetToolBar sets it back to 20.
        distrModel.setBucketCount(0);
        // Mode 1 on both grids lets onSelectionChanged mirror every row selection between them.
        fldGrid.setSelectionMode(1, true, true);
        distrGrid.setSelectionMode(1, true, true);

        return viewToggled;
    }

    /**
     * Listeners are removed before detach and removal so the dropped toolbar no longer reaches
     * this view; clearing the timesheet slot stops DistrGrid from darkening cells outside the old
     * range.
     */
    private void removeTimesheetToolBar() {
        if (timesheetTools != null) {
            ((ApprovalToolBar) toolBar).removeActionListener(ApprovalToolBar.DATE_RANGE_ID, timesheetDateListener);
            ((ApprovalToolBar) toolBar).removeActionListener(ApprovalToolBar.SEARCH_ID, submittalSearchListener);
            timesheetTools.detach((ApprovalToolBar) toolBar);
            distrModel.setTimesheetSlot((Slot) null);
            distrModel.setBucketCount(20);
            remove(toolBar);
            timesheetTools = null;
            toolBar = null;
        }
    }

    /**
     * Same pattern as showTimesheetToolBar, but there is no date range or search listener, and
     * only fldGrid uses selection mode 1, so tasksheet selections are widened in
     * onSelectionChanged rather than mirrored.
     */
    private boolean showTasksheetToolBar() {
        boolean viewToggled = false;

        if (tasksheetTools == null) {
            removeTimesheetToolBar();
            removeRequestToolBar();
            viewToggled = true;
        } else {
            removeTasksheetToolBar();
        }

        toolBar = new ApprovalToolBar(sandbox, viewPref.getTasksheetToolBarPref(), false);
        add(toolBar, BorderLayout.NORTH);
        tasksheetTools = new TasksheetTools(sandbox, this, this);
        tasksheetTools.attachListeners((ApprovalToolBar) toolBar);

        fldGrid.setSelectionMode(1, true, true);
        distrGrid.setSelectionMode(0, true, true);

        return viewToggled;
    }

    private void removeTasksheetToolBar() {
        if (tasksheetTools != null) {
            tasksheetTools.detachListeners((ApprovalToolBar) toolBar);
            remove(toolBar);
            tasksheetTools = null;
            toolBar = null;
        }
    }

    /**
     * Request mode has no tools object, so the current mode is recognized by the toolbar's type;
     * rows are mirrored by current row only, with both grids in selection mode 0.
     */
    private boolean showRequestToolBar() {
        boolean viewToggled = false;

        if (toolBar instanceof ResourceRequestToolBar) {
            removeRequestToolBar();
        } else {
            removeTimesheetToolBar();
            removeTasksheetToolBar();
            viewToggled = true;
        }

        toolBar = new ResourceRequestToolBar(sandbox, viewPref.getRequestToolBarPref(), this);
        add(toolBar, BorderLayout.NORTH);
        fldGrid.setSelectionMode(0, true, true);
        distrGrid.setSelectionMode(0, true, true);

        return viewToggled;
    }

    private void removeRequestToolBar() {
        if (toolBar instanceof ResourceRequestToolBar) {
            remove(toolBar);
            toolBar = null;
        }
    }

    /**
     * A viewMode other than 0, 1, 2 or 4 leaves the toolbars untouched; when the mode changed,
     * cached timesheet and request data is dropped and both models reload, while the display list
     * is rebuilt by the onMessage case that called this.
     */
    private void applyViewMode() {
        boolean viewToggled = false;

        if (viewPref.viewMode == 1) {
            viewToggled = showTimesheetToolBar();
        } else if (viewPref.viewMode == 2) {
            viewToggled = showTasksheetToolBar();
        } else if (viewPref.viewMode == 4) {
            viewToggled = showRequestToolBar();
        } else if (viewPref.viewMode == 0) {
            viewToggled = showNoToolBar();
        }

        if (viewToggled) {
            timesheetMap = null;

            if (requestModeData != null) {
                requestModeData.reset();
            }

            fldModel.invalidate();
            distrModel.refresh();
            fldGrid.repaint();
            distrGrid.repaint();
        }
    }

    /**
     * fldGrid fills its viewport only when the divider sits at the far right; for a width of 800
     * and a divider size of 6 that is location 794.
     */
    public void syncSplitPosition() {
        int dividerLocation = split.getDividerLocation();
        int dividerAtRight = getWidth() - split.getDividerSize();
        fldGrid.setFillsViewport(dividerLocation == dividerAtRight);
    }

    public void syncCoscroll(CoscrollDistrDataModel model) {
        // The view passes itself as the sync partner only while the model is coscrolling, which
        // syncTo turns into the second argument of setTimescale.
        syncTo(model.isTimescale(), model.isCoscrolling() ? this : null);
    }

    @Override
    public void syncTo(boolean selected, Coscrollable sync) {
        // The flag both shows the secondary distribution columns and switches the model to
        // timescale; the second setTimescale argument is true only when this view is its own sync
        // partner.
        viewPref.distrColumnModel.setShowSecondary(selected);
        distrModel.setTimescale(selected, sync == this);
    }

    @Override
    public void addScrollListener(ScrollListener listener) {
        // Partner views scroll with this one by listening to distrModel, which is also the
        // listener returned by getScrollListener.
        distrModel.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(ScrollListener listener) {
        distrModel.removeScrollListener(listener);
    }

    @Override
    public ScrollListener getScrollListener() {
        return distrModel;
    }

    @Override
    public void addPropertyChangeListener2(PropertyChangeListener listener) {
        // Partners listen to this split directly, and propertyChange then sees them through their
        // own split as the event source.
        split.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener2(PropertyChangeListener listener) {
        split.removePropertyChangeListener(listener);
    }

    @Override
    public PropertyChangeListener getPropertyChangeListener() {
        return this;
    }

    /**
     * Notifies all change listeners of the current divider location.
     */
    @Override
    public void finishAttach() {
        // Sending the current location from 0 makes every listener treat it as a change and align
        // with this split.
        split.firePropertyChange("dividerLocation", 0, split.getDividerLocation());
        distrModel.fireDateScroll();
    }

    @Override
    public GridColumnModel getColumnModel() {
        return distrColumns;
    }

    /**
     * A null model puts back the view's own distrColumns; a non-null one is remembered so
     * onMessage can reinstall it after updating distrColumns.
     */
    @Override
    public void setColumnModel(GridColumnModel model) {
        savedColumns = model;
        if (savedColumns != null) {
            distrGrid.setColumnModel(savedColumns);
        } else {
            distrGrid.setColumnModel(distrColumns);
        }
    }

    @Override
    public DateRangeDataModel getDateRangeModel() {
        return distrModel.getDateRangeModel();
    }

    @Override
    public void setDateRangeModel(DateRangeDataModel dr) {
        distrModel.setDateRangeModel(dr);
    }

    /**
     * Saves the split of this view when it moves and follows the split of a
     * coscrolling view.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A move of the own split is saved and announced as a co-split event; a co-split event
        // from an aligned partner copies its splitter metrics.
        Object thisOne = evt.getSource();
        if (thisOne == split) {
            if (ExtJSplitPane.isDividerChange(evt)) {
                saveSplit();
                split.firePropertyChange("co-split", null,
                        new Coscrollable.SplitProperty(split, this));
            }
        } else if (evt.getPropertyName().equals("co-split")
                && ((Coscrollable.SplitProperty) evt.getNewValue()).isAlignedWith(this)) {
            // suppressSplitEvents blocks the int-valued dividerLocation events while the partner's
            // metrics are applied, so the move does not come back as a new co-split announcement.
            split.suppressSplitEvents = true;
            split.applySplitterMetrics(((ExtJSplitPane) thisOne).getSplitterMetrics());
            split.suppressSplitEvents = false;
            saveSplit();
        }
    }

    @Override
    public void scrollTo(int a, Field field) {
        // Only rows of providers 1 and 2 are shown here; the field's column, if shown, takes the
        // focus, which is scrolled into view before the distribution grid repaints.
        if (a == 1 || a == 2) {
            int fldColNum = FieldGridColumnModel.Utilities.indexOfField(fldColumns, field);
            if (fldColNum >= 0) {
                fldGrid.setFocusColumn(fldColNum);
            }
            fldGrid.scrollToFocus();
            distrGrid.repaint();
        }
    }

    public void restoreSplit() {
        split.applySplitterMetrics(viewPref.splitter);
    }

    /**
     * In corporate preference mode or for a personal preference the splitter is only stored in
     * memory; otherwise prefManager.addItem returns the item that becomes viewPref, and the
     * splitter is written to it before the list is saved.
     */
    private void saveSplit() {
        if (Client.isCorporatePrefsMode()
                || viewPref.isPersonal()) {
            viewPref.splitter = split.getSplitterMetrics();
        } else {
            viewPref = (ViewPreference) prefManager.addItem(viewPref, true);
            viewPref.splitter = split.getSplitterMetrics();
            prefManager.save();
        }
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        return prefManager.getList();
    }

    @Override
    public void setActivePreferenceItem(PreferenceItem p) {
        // A null item is accepted; otherwise the preference gets an owner whose refresh routes
        // through applyPreferenceItem.
        viewPref = (ViewPreference) p;
        if (viewPref != null) {
            viewPref.setOwner(new DistrViewPreference.Owner() {
                @Override
                public void refresh(Sandbox sb, boolean prefChanged) {
                    applyPreferenceItem();
                }
            });
        }
    }

    @Override
    public PreferenceItem getActivePreferenceItem() {
        return viewPref;
    }

    @Override
    public void applyPreferenceItem() {
        // Goes through the sandbox messenger, so this view handles 131 in onMessage together with
        // every other listener.
        sandbox.getSandboxMessenger().fire(this, 131);
    }

    @Override
    public int getIndex() {
        // Same index as the preference manager created in the constructor and
        // ViewPreference.getIndex.
        return 7;
    }

    /**
     * Adds the whole row, shown by column -1 and width -1, unless it is already selected;
     * Arrays.binarySearch needs selectedRows in ascending order.
     */
    private void selectRow(int[] selectedRows, int r) {
        if (Arrays.binarySearch(selectedRows, r) < 0) {
            fldGrid.addSelection(new Rectangle(-1, r, -1, 1), false);
        }
    }

    /**
     * Projects in assignment mode 3 or 4 (see TasksheetTools.usesAssignmentMode) select a task together with all its assignments.
     */
    private boolean selectsWholeTask(int state) {
        return state == 3 || state == 4;
    }

    @Override
    public void onSelectionChanged(GridSelectionEvent evt) {
        // Event type 1 makes the provider of the event's cell the grid's selected provider before
        // the modes below handle types 1 and 4.
        if (evt.type == 1) {
            fldGrid.selectProvider(fldModel.getProvider(evt.row, evt.column, false));
        }

        if (evt.type == 4 || evt.type == 1) {
            if (timesheetTools != null) {

                // for a timesheet, the rows of both grids are selected together
                boolean first = true;
                if (evt.getSource() == fldGrid) {
                    ExtIterator ei = fldGrid.getSelectionRanges(false);
                    for (ei.goToLast(); ei.hasPrevious(); /* each i */ ) {
                        Rectangle i = (Rectangle) ei.previous();
                        if (first) {
                            distrGrid.setSelectedRow(i.y, false);
                            first = false;
                        }
                        distrGrid.addSelection(i, false);
                    }
                } else if (evt.getSource() == distrGrid) {
                    ExtIterator ei = distrGrid.getSelectionRanges(false);
                    for (ei.goToLast(); ei.hasPrevious(); /* each i */ ) {
                        Rectangle i = (Rectangle) ei.previous();
                        if (first) {
                            fldGrid.setSelectedRow(i.y, false);
                            first = false;
                        }
                        fldGrid.addSelection(i, false);
                    }
                }
            } else if (tasksheetTools != null) {
                // In assignment modes 3 and 4 a selected collapsed task, or an assignment under
                // such a task, widens to the task row and every assignment row directly below it;
                // for rows 10 task, 11 and 12 assignments and 13 task, selecting 12 walks back to
                // 10, then selects 10 and 11 and stops at 13.
                int[] selectedRows = fldGrid.getSelectedRows(false);

                for (int r = 0; r < selectedRows.length; r++) {
                    int selRow = selectedRows[r];
                    FieldDataProvider obj = fldModel.getDataProvider(selRow, -1, false);
                    Task task = null;
                    if (obj instanceof Task) {
                        if (selectsWholeTask(((Task) obj).getProject().getAssignmentMode())
                                && !outliner.hasChildrenOf(obj)) {
                            task = (Task) obj;
                        }
                    } else if (obj instanceof Assignment
                            && selectsWholeTask(((Assignment) obj).getTask().getProject().getAssignmentMode())) {
                        // Walks up one row at a time until a Task row is found, which requires a
                        // task row above each assignment.
                        do {
                            selRow--;
                            obj = fldModel.getDataProvider(selRow, -1, false);
                        } while (!(obj instanceof Task));
                        task = (Task) obj;
                    }
                    if (task != null) {
                        selectRow(selectedRows, selRow);

                        // getNumRows is one less than the base count, so rowCount is the index of
                        // the last row; the loop stops at the first non-null row that is not an
                        // assignment, or past rowCount, while null rows are passed over.
                        int rowCount = fldModel.getNumRows() - 1;
                        while (true) {
                            selRow++;
                            obj = fldModel.getDataProvider(selRow, -1, false);
                            if (obj instanceof Assignment) {
                                selectRow(selectedRows, selRow);
                            } else {
                                if (obj != null || selRow > rowCount) {
                                    fldGrid.repaint();
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (toolBar instanceof ResourceRequestToolBar) {
                // Request mode follows only the current row of the source grid and then lets the
                // toolbar update its actions.
                if (evt.getSource() == fldGrid) {
                    distrGrid.setSelectedRow(fldGrid.getCurrentRow(), false);
                } else if (evt.getSource() == distrGrid) {
                    fldGrid.setSelectedRow(distrGrid.getCurrentRow(), false);
                }
                ((ResourceRequestToolBar) toolBar).selectionChanged();
            }
        }
    }

    @Override
    public Component getFocusComponent() {
        return fldGrid.getFocusComponent();
    }

    /**
     * Tells MessageNotifyHelper which fields matter to this view: a field used by the task, labor
     * or non-labor filter.
     */
    class FiltersUseField implements FieldUser {

        public FiltersUseField() {
        }

        @Override
        public boolean acceptsField(Field field) {
            return taskFilter.usesField(field, projectId)
                    || laborFilter.usesField(field, projectId)
                    || nonLaborFilter.usesField(field, projectId);
        }
    }

    @Override
    public void onMessage(Object source, int message) {
        // Every message, handled below or not, goes to TaskFilterCriteria first.
        TaskFilterCriteria.onSandboxEvent(message);
        switch (message) {
            case 4:
            case 12:
            case 16:
            case 106:
            case 108:
            case 210:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
                // Rows are reloaded only when the message affects a field used by these filters;
                // the row model's cache is dropped too because row heights and offsets may change
                // with the rows.
                if (MessageNotifyHelper.affectsFields(sandbox, new FiltersUseField(), message)) {
                    rowModel.invalidateCache();
                    fldModel.invalidate();
                    distrModel.refresh();
                    fldGrid.repaint();
                    distrGrid.repaint();
                }
                return;

            case 100:
                // In timesheet or request mode a message sent by either grid is ignored, since
                // onSelectionChanged already mirrored that selection; otherwise each grid other
                // than the source refreshes its selection.
                if (timesheetTools == null && !(toolBar instanceof ResourceRequestToolBar)
                        || source != fldGrid && source != distrGrid) {
                    if (source != fldGrid) {
                        fldGrid.refreshSelection();
                    }
                    if (source != distrGrid) {
                        distrGrid.refreshSelection();
                    }
                }
                return;

            case 107:
                // A single-project view always reloads; a multi-project view reloads only when the
                // filters use an affected field, and otherwise falls through to selecting the
                // current task.
                if (!viewPref.multiProject || MessageNotifyHelper.affectsFields(sandbox, new FiltersUseField(), message)) {
                    timesheetMap = null;
                    if (requestModeData != null) {
                        requestModeData.reset();
                    }
                    if (fldModel.displayList != null) {
                        fldModel.displayList.setIterator(buildIterator(false, false));
                    }
                    fldModel.invalidate();
                    distrModel.refresh();
                    fldGrid.repaint();
                    distrGrid.repaint();
                    return;
                }
                // falls through

            case 105: {
                // A timesheet selection made in a grid is left as mirrored by onSelectionChanged;
                // otherwise the current task row is selected in each grid other than the source,
                // keeping that grid's focus.
                if (timesheetTools != null && (source == fldGrid || source == distrGrid)) {
                    return;
                }
                Task current = (Task) sandbox.getCurrent(2);
                if (current != null) {
                    if (source != fldGrid) {
                        fldGrid.setSelectedRow(fldModel.indexOf(current), fldGrid.hasFocus());
                    }
                    if (source != distrGrid) {
                        distrGrid.setSelectedRow(distrModel.indexOf(current), distrGrid.hasFocus());
                    }
                }
                return;
            }

            case 109:
            case 131:
            case 144: {
                // get a new ViewPreference object
                ActivatePreferenceHelper.activate(this, this, message, 144);

                applyViewMode();

                // The display list is rebuilt after applyViewMode because buildIterator picks its
                // branch from the toolbar tools that applyViewMode may have just changed.
                if (fldModel.displayList != null) {
                    FieldSortObjectList[] listArray = new FieldSortObjectList[]{
                        viewPref.getProjectSortList(),
                        viewPref.getTaskSortList(),
                        viewPref.getLaborSortList(),
                        viewPref.getNonLaborSortList(),
                        viewPref.getRequestSortList(),
                        viewPref.getCommitmentSortList()
                    };
                    FilterList[] filterArray = new FilterList[]{
                        viewPref.getProjectFilterList(),
                        viewPref.getTaskFilterList(),
                        viewPref.getLaborFilterList(),
                        viewPref.getNonLaborFilterList(),
                        viewPref.getRequestFilterList(),
                        viewPref.getCommitmentFilterList()};
                    LinkedNodeList providerList = new LinkedNodeList();
                    providerList.add(new Integer(1));
                    providerList.add(new Integer(2));
                    providerList.add(new Integer(5));
                    providerList.add(new Integer(12));
                    providerList.add(new Integer(20));
                    providerList.add(new Integer(21));

                    fldModel.displayList.update(listArray, filterArray, outliner,
                            buildIterator(false, false), providerList);
                }
                timesheetMap = null;

                fldColumns.updateModel(viewPref);
                fldGrid.setSelectedIndex(viewPref.columnModel.getSelectedIndex());
                fldGrid.setShowHorizontalGridLines(viewPref.columnModel.isShowHorizontalGridLines());
                fldGrid.setShowVerticalGridLines(viewPref.columnModel.isShowVerticalGridLines());

                // Checked before updateModel, which would otherwise make distrGrid show
                // distrColumns again.
                boolean hasSavedColumns = (distrGrid.getColumnModel() == savedColumns);
                distrColumns.updateModel(viewPref);
                if (hasSavedColumns) {
                    distrGrid.setColumnModel(savedColumns);
                }
                distrGrid.setShowHorizontalGridLines(viewPref.distrColumnModel.isShowHorizontalGridLines());
                distrGrid.setShowVerticalGridLines(viewPref.distrColumnModel.isShowVerticalGridLines());

                rowModel.invalidateCache();

                fldModel.invalidate();
                distrModel.refresh();
                syncCoscroll(distrModel);

                // The listener is removed while the saved split is applied so the move is not
                // saved back or announced to partners.
                split.removePropertyChangeListener(this);
                restoreSplit();
                split.addPropertyChangeListener(this);

                fldGrid.repaint();
                distrGrid.repaint();
                // Tells other views the preference was applied; this view's own 114 is skipped in
                // the next case.
                sandbox.getSandboxMessenger().fire(this, 114);
                return;
            }

            case 114:
                // Refreshes both models without rebuilding the display list, except when this view
                // sent the message.
                if (source != this) {
                    fldModel.invalidate();
                    distrModel.refresh();
                    fldGrid.repaint();
                    distrGrid.repaint();
                }
                return;

            case 110:
                // Only an approval toolbar has a date range to refresh; the remaining steps are
                // shared with the cases below.
                if (toolBar instanceof ApprovalToolBar) {
                    ((ApprovalToolBar) toolBar).refreshDateRange();
                }
                // falls through

            case 102:
            case 104:
            case 113:
            case 163:
                // Drops cached timesheet and request data so the display list update below loads
                // them again.
                timesheetMap = null;
                if (requestModeData != null) {
                    requestModeData.reset();
                }
                // falls through

            case 40:
            case 101:
            case 103:
            case 158:
            case 164:
            case 167:
            case 169:
            case 171:
            case 218: {
                // The display list is null only before FldDataModel's constructor has assigned it.
                if (fldModel.displayList != null) {
                    FieldSortObjectList[] listArray = new FieldSortObjectList[]{
                        viewPref.getProjectSortList(),
                        viewPref.getTaskSortList(),
                        viewPref.getLaborSortList(),
                        viewPref.getNonLaborSortList(),
                        viewPref.getRequestSortList(),
                        viewPref.getCommitmentSortList()
                    };
                    FilterList[] filterArray = new FilterList[]{
                        viewPref.getProjectFilterList(),
                        viewPref.getTaskFilterList(),
                        viewPref.getLaborFilterList(),
                        viewPref.getNonLaborFilterList(),
                        viewPref.getRequestFilterList(),
                        viewPref.getCommitmentFilterList()};
                    LinkedNodeList providerList = new LinkedNodeList();
                    providerList.add(new Integer(1));
                    providerList.add(new Integer(2));
                    providerList.add(new Integer(5));
                    providerList.add(new Integer(12));
                    providerList.add(new Integer(20));
                    providerList.add(new Integer(21));

                    fldModel.displayList.update(listArray, filterArray, outliner,
                            buildIterator(false, false), providerList);
                }

                fldModel.invalidate();
                distrModel.refresh();
                // For 113 and 104 the active project's row is selected unless fldGrid sent the
                // message.
                if ((message == 113 || message == 104) && source != fldGrid) {
                    fldGrid.setSelectedRow(fldModel.indexOf(sandbox.getActiveProject(projectId)), fldGrid.hasFocus());
                }
                fldGrid.repaint();
                distrGrid.repaint();
                return;
            }

            default:
                return;
        }
    }

    /**
     * Opens the options dialog on viewPref's node at the given tab; with a point, the field column
     * under it in fldGrid is preselected in the column panel, which needs the plugin to be a
     * DistrViewPrefPlugin, as ViewPreferencePlugin is.
     */
    public void showOptions(int tab, Point selectUnder) {
        UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
        UserOptionsTreeNode itemNode = dlg.selectNodeByItem(viewPref);
        if (itemNode != null
                && itemNode.getDialogPlugin() instanceof ViewPreferencePlugin) {
            ViewPreferencePlugin vpp = (ViewPreferencePlugin) itemNode.getDialogPlugin();
            vpp.setSelectedIndex(tab);
            if (selectUnder != null) {
                int col = fldGrid.getColumnAt(selectUnder);
                if (col >= 0) {
                    DistrViewPrefPlugin dvpp = (DistrViewPrefPlugin) vpp;
                    dvpp.columnModelPanel.selectColumn(col);
                }
            }
        }
        dlg.restoreWindowState();
    }

    @Override
    public boolean handleDoubleClick(MouseEvent evt) {
        // fldGrid opens the first tab with the clicked column selected; distrGrid uses
        // DistrEditDialogProvider, which opens tab 1.
        showOptions(0, evt.getPoint());
        return true;
    }

    @Override
    public FieldGridColumnModel getFieldGridColumnModel() {
        return viewPref.getGridColumnModel();
    }

    /**
     * Redirects a cell to a related provider when the field belongs to a different, non-global
     * provider and FieldListProvider.k holds 1 for the pair of ids; otherwise, including a null
     * field or source, the source is returned unchanged.
     */
    public FieldDataProvider resolveField(FieldDataProvider source, Field field) {
        if (field != null && !field.isGlobal() && source != null
                && source.getFieldDataProviderId() != field.getProviderId()
                && FieldListProvider.k[source.getFieldDataProviderId()][field.getProviderId()] == 1) {
            return FieldIteratorProvider.getFieldDataProvider(sandbox, source, field.getProviderId());
        } else {
            return source;
        }
    }

    /**
     * Each register method records its object's ancestors first, so fieldIterators holds one
     * context per provider id: a commitment records its labor assignment, then that assignment's
     * task and project.
     */
    private void registerProject(Project project) {
        fieldIterators.putContext(project.getFieldDataProviderId(), (Object) project);
    }

    private void registerTask(Task task) {
        registerProject(task.getProject());
        fieldIterators.putContext(task.getFieldDataProviderId(), (Object) task);
    }

    private void registerAssignment(Assignment assignment) {
        registerTask(assignment.getTask());
        fieldIterators.putContext(assignment.getFieldDataProviderId(), (Object) assignment);
    }

    /**
     * A request is recorded under its project or task parent, which addRequests set, before the
     * request itself.
     */
    private void registerRequest(ResourceRequest request) {
        Object requestTargetOwner = request.getParent();
        if (requestTargetOwner instanceof Project) {
            registerProject((Project) requestTargetOwner);
        } else if (requestTargetOwner instanceof Task) {
            registerTask((Task) requestTargetOwner);
        }
        fieldIterators.putContext(request.getFieldDataProviderId(), (Object) request);
    }

    private void registerCommitment(ResourceCommitment commitment) {
        registerAssignment(commitment.findLaborAssignment());
        fieldIterators.putContext(commitment.getFieldDataProviderId(), (Object) commitment);
    }

    /**
     * A Task, Assignment, Project, ResourceRequest or ResourceCommitment records its ancestor
     * chain; any other provider is recorded only under its own id.
     */
    private void registerByType(FieldDataProvider source) {
        if (source instanceof Task) {
            registerTask((Task) source);
        } else if (source instanceof Assignment) {
            registerAssignment((Assignment) source);
        } else if (source instanceof Project) {
            registerProject((Project) source);
        } else if (source instanceof ResourceRequest) {
            registerRequest((ResourceRequest) source);
        } else if (source instanceof ResourceCommitment) {
            registerCommitment((ResourceCommitment) source);
        } else {
            fieldIterators.putContext(source.getFieldDataProviderId(), (Object) source);
        }
    }

    public void registerProvider(FieldDataProvider source) {
        // Clearing first keeps context from a previously registered row out of the iterator built
        // next.
        fieldIterators.clearAll();
        registerByType(source);
    }

    public ExtIterator projectIterator() {
        // A multi-project view iterates the project cache for this project id through the project
        // filter; otherwise the only row source is the active project.
        if (viewPref.multiProject) {
            return new CriteriaExtIterator(sandbox.getProjectCache().iterateProjects(projectId),
                    new ProjectFilterCriteria(sandbox, projectId, prefManager, projectFilter));
        }
        return new OneObjectExtIterator(sandbox.getActiveProject(projectId));
    }

    private void addAssignment(Task task, Assignment assignment) {
        // Created lazily because buildIterator resets it to null on every build and most builds
        // add nothing.
        if (assignmentsByTask == null) {
            assignmentsByTask = new HashMap();
        }

        LinkedNodeList list = (LinkedNodeList) assignmentsByTask.get(task);
        if (list == null) {
            list = new LinkedNodeList();
            assignmentsByTask.put(task, list);
        }
        list.add(assignment);
    }

    private void addRequests(PTAList items, FieldDataProvider source) {
        ArrayList reqs = sandbox.getRequestMap().getRequests(source);
        if (reqs == null) {
            return;
        }

        // Each accepted request becomes a row followed by its accepted commitments, and each such
        // commitment is mapped to its request; the caller must have created requestModeData.
        for (ResourceRequest req : (ArrayList<ResourceRequest>) reqs) {
            // a request is shown when it is not deleted and passes the filters
            if (req.getDBstate() == 4
                    || !requestFilter.acceptsInIteration(sandbox, req, null, projectId)
                    || !((Criteria) getActivePreferenceItem()).accepts(req)) {
                continue;
            }
            items.add(req);
            // The parent link is what getParentOf, getLevelOf, CollapsedAncestor and insertAfter
            // use to place the request under its project or task.
            req.setParent(source);

            ExtIterator ri = req.getCommitmentIterator();

            for (ri.reset(); ri.hasNext(); /* each child */) {
                FieldDataProvider fdp = (FieldDataProvider) ri.next();
                if (commitmentFilter.acceptsInIteration(sandbox, fdp, null, projectId)
                        && ((Criteria) getActivePreferenceItem()).accepts(fdp)) {
                    items.add(fdp);
                    requestModeData.requestsByItem.put(fdp, req);
                }
            }
        }
    }

    /**
     * Produces the raw row objects for the current mode: timesheet rows from loaded timesheets,
     * tasksheet rows from loaded task and assignment inputs, request rows from the request map,
     * and otherwise projects with their tasks and shown assignments. withOutlineNodes filters with
     * filterCriteria and sortWithOutliner orders through the outliner.
     */
    public ExtIterator buildIterator(boolean withOutlineNodes, boolean sortWithOutliner) {

        ExtIterator rowObjects;
        // Reset on every build so placeholders from an earlier build do not make tasks expandable;
        // the timesheet and tasksheet branches refill it.
        assignmentsByTask = null;

        if (timesheetTools != null) {
            ArrayList outlineNodeArray = new ArrayList(6);
            PTAList rowItems = new PTAList();
            ExtIterator proj_it = projectIterator();
            // Timesheets are loaded only when the cache was dropped, over the timesheet slot that
            // showTimesheetToolBar set from the toolbar before timesheetTools existed.
            if (timesheetMap == null) {
                timesheetMap = new HashMap();
                Slot column = distrModel.getTimesheetSlot();
                PlainDate startDate = new PlainDate(sandbox.getTimeZone(), column.getStart());
                PlainDate endDate = new PlainDate(sandbox.getTimeZone(), column.getEnd());
                TimesheetTools.loadTimesheets(sandbox, timesheetMap, proj_it, startDate, endDate,
                        viewPref.isUnreadNote());
                // Validation runs only when the loaded timesheets produce requirements.
                ValidateRequirements reqs = ResourceDistrView.getValidateRequirements(sandbox, timesheetMap);
                if (reqs != null) {
                    sandbox.validate(reqs, true);
                }
            }

            for (proj_it.reset(); proj_it.hasNext(); /*each project */) {
                Project p = (Project) proj_it.next();
                HashMap p_hash = TimesheetTools.getProjectMap(timesheetMap, p);
                // Projects and tasks with no timesheet data add no rows.
                if (p_hash == null) {
                    continue;
                }

                rowItems.add(p);
                ExtIterator task_it = p.getTaskListIterator();
                for (task_it.reset(); task_it.hasNext(); /*each task */) {
                    Task task = (Task) task_it.next();
                    LinkedNodeList task_list = TimesheetTools.getTaskList(p_hash, task);
                    if (task_list == null) {
                        continue;
                    }

                    // record any ancestors that are not yet defined
                    rowItems.addAncestors(task, outlineNodeArray);

                    // if this task has children make outline nodes for them too.
                    if (task.hasChildren()) {
                        rowItems.addOutlineNode(task, outlineNodeArray);
                    }

                    rowItems.add(task);

                    // now iterate through the assignments to produce iterator
                    ExtIterator asg_it = task_list.extIterator();
                    for (asg_it.reset(); asg_it.hasNext(); /*for assigns */) {
                        TimesheetObject tso = (TimesheetObject) asg_it.next();
                        // Every loaded timesheet object goes into the timesheet hash, even when no
                        // row can be made for it because its resource is unknown.
                        sandbox.getTimesheetHash().add(tso);

                        // if the assignment exists, use it; if not, find the resource.
                        LaborAssignment assignment = task.findAssignmentByResourceId(tso.resourceId);
                        if (assignment == null) {
                            LaborResource laborResource = sandbox.getLaborResource(tso.resourceId);
                            if (laborResource != null) {
                                // A placeholder assignment stands in when the task has no
                                // assignment for the timesheet's resource; it is remembered in
                                // assignmentsByTask.
                                assignment = new AddedLaborAssignment(sandbox, task, laborResource);
                                addAssignment(task, assignment);
                            }
                        }
                        if (assignment != null) {
                            rowItems.add(assignment);
                        }
                    } // for each assignment in the hash
                    // Trailing tasks with no assignment rows after them are dropped, and after
                    // each project any trailing projects are dropped, so only branches with
                    // timesheet rows remain.
                    rowItems.trimTasks();
                } // for tasks
                rowItems.trimProjects();
            }
            rowObjects = rowItems.iterator();
        } else if (tasksheetTools != null) {
            ArrayList outlineNodeArray = new ArrayList(6);
            PTAList rowItems = new PTAList();
            ExtIterator proj_it = projectIterator();
            if (timesheetMap == null) {
                timesheetMap = new HashMap();
                // Both loads share one pass over the same project iterator; assignment inputs
                // produce assignment rows, while other task inputs only go into the tasksheet task
                // hash.
                TasksheetTools.loadTaskInputs(sandbox, timesheetMap, proj_it, null, null);
                TasksheetTools.loadAssignmentInputs(sandbox, timesheetMap, proj_it, null, null, viewPref.isUnreadNote());
            }

            for (proj_it.reset(); proj_it.hasNext(); /*each project */) {
                Project p = (Project) proj_it.next();
                HashMap p_hash = TasksheetTools.getProjectMap(timesheetMap, p);
                if (p_hash == null) {
                    continue;
                }

                rowItems.add(p);
                ExtIterator task_it = p.getTaskListIterator();
                for (task_it.reset(); task_it.hasNext(); /*each task */) {
                    Task task = (Task) task_it.next();
                    LinkedNodeList task_list = TasksheetTools.getTaskList(p_hash, task);
                    if (task_list == null) {
                        continue;
                    }

                    // record any ancestors that are not yet defined
                    rowItems.addAncestors(task, outlineNodeArray);

                    // if this task has children make outline nodes for them too.
                    if (task.hasChildren()) {
                        rowItems.addOutlineNode(task, outlineNodeArray);
                    }

                    rowItems.add(task);

                    // now iterate through the assignments to produce iterator
                    ExtIterator asg_it = task_list.extIterator();
                    for (asg_it.reset(); asg_it.hasNext(); /*for assigns */) {
                        MyTaskInputs tso = (MyTaskInputs) asg_it.next();
                        if (tso instanceof MyAssignmentInputs) {
                            MyAssignmentInputs mtso = (MyAssignmentInputs) tso;
                            sandbox.getTasksheetAssignmentHash().add(mtso);

                            // if the assignment exists, use it; if not, find the resource.
                            LaborAssignment assignment = task.findAssignmentByResourceId(mtso.resourceId);
                            if (assignment == null) {
                                LaborResource laborResource = sandbox.getLaborResource(mtso.resourceId);
                                if (laborResource != null) {
                                    assignment = new AddedLaborAssignment(sandbox, task, laborResource);
                                    addAssignment(task, assignment);
                                }
                            }
                            if (assignment != null) {
                                rowItems.add(assignment);
                            }
                            // An assignment input is not added to the task hash; the continue
                            // skips that line.
                            continue;
                        }
                        sandbox.getTasksheetTaskHash().add(tso);
                    } // for each assignment in the hash
                }
            }
            rowObjects = rowItems.iterator();
        } else if (viewPref.viewMode == 4) {
            PTAList rowItems = new PTAList();

            if (requestModeData == null) {
                requestModeData = new RequestModeData();
            }

            // Requests are loaded once per reset, for the projects and work package tasks
            // collected below, keyed by internal id.
            if (requestModeData.needsReload) {
                HashMap projectAndTaskMap = new HashMap();

                ExtIterator proj_it = projectIterator();

                for (proj_it.reset(); proj_it.hasNext(); /*each project */) {
                    Project project = (Project) proj_it.next();

                    // Projects with a negative id, a getOpenLevel() of 0 or a version other than 1 have no
                    // requests to read.
                    if (project.getInternalId() < 0L
                            || project.getOpenLevel() == 0
                            || project.getVersion() != 1) {
                        continue;
                    }

                    projectAndTaskMap.put(new Long(project.getInternalId()), project);

                    // Only projects whose getOpenLevel() is 2 contribute their tasks.
                    if (project.getOpenLevel() == 2) {
                        ExtIterator task_it = project.getTaskListIterator();
                        for (task_it.reset(); task_it.hasNext(); /* each task */) {
                            Task task = (Task) task_it.next();

                            if (task.getInternalId() < 0L
                                    || !task.isWorkPackage()) {
                                continue;
                            }

                            projectAndTaskMap.put(new Long(task.getInternalId()), task);
                        }
                    }
                }

                // read in the requests
                try {
                    sandbox.getRequestMap().loadRequests(sandbox, projectAndTaskMap);
                } catch (Exception e2) {
                    ErrorProcessing.report(e2);
                }

                requestModeData.needsReload = false;
            }

            // Cleared because addRequests maps each commitment again while building the rows.
            requestModeData.requestsByItem.clear();

            ExtIterator proj_it = projectIterator();
            for (proj_it.reset(); proj_it.hasNext(); /*each project */) {
                Project p = (Project) proj_it.next();

                if (p.getOpenLevel() == 0
                        || p.getVersion() != 1) {
                    continue;
                }

                // Each shown project is followed by its own requests and, when its open level is
                // 2, by each work package task with that task's requests.
                rowItems.add(p);
                addRequests(rowItems, p);

                if (p.getOpenLevel() == 2) {
                    ExtIterator task_it = p.getTaskListIterator();
                    for (task_it.reset(); task_it.hasNext(); /* each task */) {
                        Task task = (Task) task_it.next();

                        if (!task.isWorkPackage()) {
                            continue;
                        }

                        rowItems.add(task);
                        addRequests(rowItems, task);
                    }
                }
            }

            rowObjects = rowItems.iterator();
        } else {
            // Each project expands to its tasks and each task to the assignments the preference
            // shows: labor then non-labor when both flags are set, one kind for one flag, and no
            // child rows when neither is set.
            rowObjects = new NestedIterator(projectIterator(),
                            new ExtIteratorProvider() {

                                @Override
                                public ExtIterator getIterator(final Object iv) {
                                    ExtIteratorProvider taskIteratorProvider = new ExtIteratorProvider() {

                                        @Override
                                        public ExtIterator getIterator(Object item) {
                                            ExtIterator childIterator = null;
                                            ExtIterator[] iteratorArray = null;

                                            if (item instanceof Task) {
                                                Task task = (Task) item;
                                                if (viewPref.isShowLabAsgn()) {
                                                    if (viewPref.isShowCiAsgn()) {
                                                        iteratorArray = new ExtIterator[]{
                                                            task.laborAssignmentIterator(), task.nonLaborAssignmentIterator()
                                                        };
                                                    } else {
                                                        childIterator = task.laborAssignmentIterator();
                                                    }
                                                } else if (viewPref.isShowCiAsgn()) {
                                                    childIterator = task.nonLaborAssignmentIterator();
                                                }
                                            } else {
                                                Verify.verify(false,
                                                        "Unexpected object type");
                                            }

                                            if (iteratorArray != null) {
                                                return new SerialIterator(iteratorArray);
                                            }

                                            return childIterator;
                                        }
                                    };

                                    Project p = (Project) iv;

                                    return new NestedIterator(p.getTaskListIterator(),
                                            taskIteratorProvider, true);
                                }
                            },
                            true);
        }

        // With sortWithOutliner the rows pass through the outliner, filtered only when
        // withOutlineNodes is set; without it withOutlineNodes only applies filterCriteria.
        if (sortWithOutliner) {
            return new OutlinerIterator(outliner, rowObjects,
                    withOutlineNodes ? filterCriteria : null,
                    false);
        }

        if (withOutlineNodes) {
            return new CriteriaExtIterator(rowObjects, filterCriteria);
        }
        return rowObjects;
    }

    /**
     * Holds the selected row whose following rows selectedIterator also returns; a null ancestor
     * matches nothing.
     */
    class CollapsedAncestor {

        public Object ancestor = null;

        public CollapsedAncestor() {
        }

        /**
         * Walks up the parents through assignment, request, commitment and task links until the
         * ancestor is found; for ancestor task T and an assignment of subtask S under T, the
         * assignment's parent S is not T, so S's parent T is checked and matches. A project or
         * other type ends the walk with false.
         */
        public boolean isCollapsedUnder(Object obj) {
            if (ancestor == null) {
                return false;
            }
            Object parent;

            if (obj instanceof Assignment) {
                parent = ((Assignment) obj).getTask();
            } else if (obj instanceof ResourceRequest) {
                parent = ((ResourceRequest) obj).getParent();
            } else if (obj instanceof ResourceCommitment) {
                parent = requestModeData.requestsByItem.get(obj);
            } else if (obj instanceof Task) {
                parent = ((Task) obj).getParent2();
                if (parent == null) {
                    parent = ((Task) obj).getProject(); // there is no project outline node
                }
            } else {
                return false;
            }

            return ancestor == parent || isCollapsedUnder(parent);
        }

        public void setAncestor(Object v) {
            ancestor = v;
        }

        public Object getAncestor() {
            return ancestor;
        }
    }

    /**
     * Returns the selected objects in row order, adding the hidden rows under a selected collapsed
     * row; the selected objects are gathered in a set that is emptied as objects are found.
     */
    public ExtIterator selectedIterator(ExtIterator selected) {
        Set selectedRows = new HashSet();
        for (selected.reset(); selected.hasNext();) {
            selectedRows.add(selected.next());
        }
        Object prevObj = null;
        CollapsedAncestor currentFoundAncestor = new CollapsedAncestor();
        ArrayList rowObjects = new ArrayList();

        ExtIterator ei = buildIterator(true, false);

        for (ei.reset(); ei.hasNext(); /*each row */) {
            Object obj = ei.next();
            // Repeats of the same object on consecutive rows are handled once.
            if (obj != prevObj) {
                if (obj instanceof Assignment
                        || obj instanceof ResourceCommitment) {
                    if (selectedRows.remove(obj)) {
                        rowObjects.add(obj);
                    } else if (currentFoundAncestor.isCollapsedUnder(obj)) {
                        rowObjects.add(obj);
                    }
                } else if (obj instanceof ResourceRequest) {
                    if (selectedRows.remove(obj)) {
                        rowObjects.add(obj);
                        // A selected request, task or project whose hasChildrenOf is true becomes
                        // the ancestor, so the rows that follow and lie under it are returned too.
                        if (outliner.hasChildrenOf(obj)) {
                            currentFoundAncestor.setAncestor(obj);
                        } else {
                            currentFoundAncestor.setAncestor(null);
                        }
                    } else if (currentFoundAncestor.isCollapsedUnder(obj)) {
                        rowObjects.add(obj);
                    } else {
                        currentFoundAncestor.setAncestor(null);
                    }
                } else if (obj instanceof Task) {
                    if (selectedRows.remove(obj)) {
                        rowObjects.add(obj);
                        if (outliner.hasChildrenOf(obj)) {
                            currentFoundAncestor.setAncestor(obj);
                        } else {
                            currentFoundAncestor.setAncestor(null);
                        }
                    } else if (currentFoundAncestor.isCollapsedUnder(obj)) {
                        rowObjects.add(obj);
                    } else {
                        // A row that is neither selected nor under the current ancestor ends that
                        // ancestor's range.
                        currentFoundAncestor.setAncestor(null); // nuke expanded ancestor
                    }
                } else if (obj instanceof Project) {
                    if (selectedRows.remove(obj)) {
                        rowObjects.add(obj);
                        if (outliner.hasChildrenOf(obj)) {
                            currentFoundAncestor.setAncestor(obj);
                        } else {
                            currentFoundAncestor.setAncestor(null); // nuke expanded ancestor
                        }
                    } else {
                        currentFoundAncestor.setAncestor(null); // nuke expanded ancestor
                    }
                } else {
                    // Other objects are removed from the set so they cannot keep the loop running.
                    selectedRows.remove(obj);
                }
            }

            // Stops once every selected object has been found and no ancestor range is open.
            if (selectedRows.isEmpty() && currentFoundAncestor.getAncestor() == null) {
                break;
            }

            prevObj = obj;
        }

        return new CollectionExtIterator(rowObjects);
    }

    @Override
    public ExtIterator getIterator() {
        // The distribution grid's selection ranges are turned into providers and then into rows by
        // selectedIterator.
        ExtIterator selectedDistr = distrGrid.getSelectionRanges(true);
        return selectedIterator(distrModel.getSelectedProviders(selectedDistr, false));
    }

    @Override
    public ExtIterator getSelectionIterator() {
        ExtIterator selectedField = fldGrid.getSelectionRanges(true);
        return selectedIterator(distrModel.getSelectedProviders(selectedField, false));
    }

    @Override
    public ExtIterator getSelectedRequestsIterator() {
        ExtIterator selectedField = fldGrid.getSelectionRanges(true);
        return selectedIterator(distrModel.getSelectedProviders(selectedField, false));
    }

    /**
     * Split pane of the view; its int-valued property events can be muted while partner metrics
     * are applied, and its layout restores the saved split once.
     */
    class CoSplitPane extends ExtJSplitPane {

        public boolean suppressSplitEvents = false;

        public CoSplitPane() {
            super(1, true);
        }

        @Override
        public void firePropertyChange(String name, int oldValue, int newValue) {
            if (!suppressSplitEvents) {
                super.firePropertyChange(name, oldValue, newValue);
            }
        }

        @Override
        public void firePropertyChange(String name, Object oldValue, Object newValue) {
            super.firePropertyChange(name, oldValue, newValue);
        }

        @Override
        public void doLayout() {
            // The view stops listening during layout so divider adjustments made by layout are not
            // saved as user moves.
            removePropertyChangeListener(TaskDistrView.this);
            // The saved split is applied at the first layout with a real width, and resized keeps
            // later layouts from applying it again.
            if (!resized && getWidth() > 0) {
                restoreSplit();
                resized = true;
            }
            super.doLayout();
            addPropertyChangeListener(TaskDistrView.this);
            // Run after the listener is back so fldGrid's fill setting matches the final divider
            // location.
            syncSplitPosition();
        }
    }

    /**
     * Ordered row list used by the timesheet, tasksheet and request builds, with helpers that
     * insert missing ancestor tasks and drop trailing empty branches.
     */
    class PTAList {

        private LinkedNodeList items = new LinkedNodeList();

        public PTAList() {
        }

        /**
         * outlineNodeArray holds, at each index, the last task recorded at that outline level; a
         * task one level past the end is appended, and Verify checks that no level was skipped.
         */
        public void addOutlineNode(Task task, ArrayList outlineNodeArray) {
            if (task.getLevel() < outlineNodeArray.size()) {
                outlineNodeArray.set(task.getLevel(), task);
            } else {
                outlineNodeArray.add(task);
                Verify.verify(outlineNodeArray.get(task.getLevel()) == task);
            }
        }

        /**
         * Recurses up to the first ancestor already recorded at its level, then adds the missing
         * ones from the top down: for T at level 2 under S at 1 under R at 0 with an empty array,
         * R and then S are added and recorded before the caller adds T.
         */
        public void addAncestors(Task task, ArrayList outlineNodeArray) {
            Task ancestorTask = (Task) task.getParent2();
            if (ancestorTask != null
                    && (ancestorTask.getLevel() >= outlineNodeArray.size()
                    || outlineNodeArray.get(ancestorTask.getLevel()) != ancestorTask)) {
                // this task has an ancestor outline node
                // that has not yet been added to the iterator
                // therefore before adding any other objects, we must add this
                // node's ancestors and then this node itself
                addAncestors(ancestorTask, outlineNodeArray);
                add(ancestorTask);
                addOutlineNode(ancestorTask, outlineNodeArray);
            }
        }

        public void add(FieldDataProvider p) {
            items.add(p);
        }

        /**
         * Removes the tasks at the end of the list.
         */
        public void trimTasks() {
            // Stops at the first non-task from the end, so [P, T1, a, T2, T3] becomes [P, T1, a].
            while (items.size() > 0 && items.getLast() instanceof Task) {
                items.removeLast();
            }
        }

        /**
         * Removes the projects at the end of the list.
         */
        public void trimProjects() {
            // Stops at the first non-project from the end, so a project whose tasks were all
            // trimmed is removed too.
            while (items.size() > 0 && items.getLast() instanceof Project) {
                items.removeLast();
            }
        }

        public ExtIterator iterator() {
            return new CollectionExtIterator(items);
        }
    }

    /**
     * Outline rules for every row type of this view; expanded holds the band value lists of
     * expanded DataBandIterator rows, and criteria is created once for the request-mode test.
     */
    class PTAOutliner implements Outliner {

        public HashSet expanded;
        public Criteria criteria = null;

        public PTAOutliner() {
        }

        /**
         * Returns the parent row of an object; in request mode a task of a project with getOpenLevel() of 2
         * hangs under its project.
         */
        @Override
        public Object getParentOf(Object obj) {
            if (obj instanceof Assignment) {
                return ((Assignment) obj).getTask();
            }
            if (obj instanceof ResourceRequest) {
                return ((ResourceRequest) obj).getParent();
            }
            if (obj instanceof ResourceCommitment) {
                return requestModeData.requestsByItem.get(obj);
            }
            if (obj instanceof Task) {
                OutlineNode parent = ((Task) obj).getParent2();
                if (parent == null
                        || (viewPref.viewMode == 4
                        && ((Task) obj).getProject().getOpenLevel() == 2)) {
                    parent = ((Task) obj).getProject();
                }
                return parent;
            }
            // A distribution row wrapper takes the parent of the object its nested source is on; a
            // task there has no parent here.
            if (obj instanceof DistrViewRowIterator) {
                Object rowObject = ((NestedIterator) ((DistrViewRowIterator) obj).getSource()).current();
                if (rowObject instanceof Task) {
                    return null;
                }
                return getParentOf(rowObject);
            }
            return null;
        }

        /**
         * Assignments sit two levels below their task's level, requests at 2 under a task and 1
         * under a project, and commitments one below their request; a task at level 0 is shown at
         * 1 and its assignments at 2, while request mode shows every task at 1.
         */
        @Override
        public int getLevelOf(Object obj) {
            if (obj instanceof Assignment) {
                return ((Assignment) obj).getTask().getLevel() + 1 + 1;
            }
            if (obj instanceof ResourceRequest) {
                return (((ResourceRequest) obj).getParent() instanceof Task) ? 2 : 1;
            }
            if (obj instanceof ResourceCommitment) {
                return getLevelOf(requestModeData.requestsByItem.get(obj)) + 1;
            }
            if (obj instanceof Task) {
                return viewPref.viewMode == 4
                        ? 1
                        : ((Task) obj).getLevel() + 1;
            }
            if (obj instanceof DistrViewRowIterator) {
                NestedIterator ni = (NestedIterator) ((DistrViewRowIterator) obj).getSource();
                Object rowObject = ni.current();
                if (rowObject instanceof Task) {
                    // For a task the outline level comes from the band iterator inside the nested
                    // source.
                    return ((DataBandIterator) ni.getInner()).getOutlineLevel();
                }
                return getLevelOf(rowObject);
            }
            if (obj instanceof DataBandIterator) {
                return ((DataBandIterator) obj).getOutlineLevel();
            }
            return 0;
        }

        @Override
        public boolean isExpandable(Object obj) {
            if (obj instanceof Assignment) {
                return false;
            }
            if (obj instanceof ResourceRequest) {
                return ((ResourceRequest) obj).hasCommitments();
            }
            if (obj instanceof ResourceCommitment) {
                return false;
            }
            if (obj instanceof Task) {
                Task task = (Task) obj;
                // In request mode a task is expandable only when it has a request matching
                // NonDeletedCriteria; its subtasks and assignments are not considered.
                if (viewPref.viewMode == 4) {
                    ArrayList requestsOnTask = sandbox.getRequestMap().getRequests(task);
                    if (criteria == null) {
                        criteria = new ResourceRequestMap.NonDeletedCriteria();
                    }
                    return ResourceRequestMap.anyMatch(requestsOnTask, criteria);
                }
                if (task.hasChildren()) {
                    return true;
                }
                // Mode 0 follows the preference's show flags; any other mode counts labor
                // assignments only.
                if (viewPref.getMode() == 0) {
                    if (viewPref.isShowLabAsgn()) {
                        if (viewPref.isShowCiAsgn()) {
                            if (task.hasAssignments()) {
                                return true;
                            }
                        } else if (task.hasLaborAssignments()) {
                            return true;
                        }
                    } else if (viewPref.isShowCiAsgn()) {
                        ExtIterator distrAssignments = task.nonLaborAssignmentIterator();
                        distrAssignments.reset();
                        if (distrAssignments.hasNext()) {
                            return true;
                        }
                    }
                } else if (task.hasLaborAssignments()) {
                    return true;
                }
                // assignments added for the timesheet also make the task expandable
                if (assignmentsByTask != null
                        && assignmentsByTask.containsKey(obj)) {
                    return true;
                }
            } else {
                if (obj instanceof Project) {
                    return ((Project) obj).hasChildren();
                }
                if (obj instanceof DistrViewRowIterator) {
                    NestedIterator ni = (NestedIterator) ((DistrViewRowIterator) obj).getSource();
                    Object rowObject = ni.current();
                    if (rowObject instanceof Task) {
                        return ((Task) rowObject).hasAssignments()
                                || ((DataBandIterator) ni.getInner()).isBandRow();
                    }
                } else if (obj instanceof DataBandIterator) {
                    return ((DataBandIterator) obj).isBandRow();
                }
            }

            return false;
        }

        /**
         * Reports whether an object is currently expanded, not whether it has children; requests
         * use expandedItems and tasks and projects their own expanded flag.
         */
        @Override
        public boolean hasChildrenOf(Object obj) {
            if (obj instanceof Assignment) {
                return false;
            }
            if (obj instanceof ResourceRequest) {
                return requestModeData.expandedItems.contains(obj);
            }
            if (obj instanceof ResourceCommitment) {
                return false;
            }
            if (obj instanceof Task) {
                return ((Task) obj).isExpanded();
            }
            if (obj instanceof Project) {
                return ((Project) obj).isExpanded();
            }
            if (obj instanceof DistrViewRowIterator) {
                NestedIterator ni = (NestedIterator) ((DistrViewRowIterator) obj).getSource();
                if (ni.current() instanceof Task) {
                    return hasChildrenOf(ni.getInner());
                }
            } else if (obj instanceof DataBandIterator && expanded != null) {
                DataBandIterator dbi = (DataBandIterator) obj;
                if (dbi.isBandRow()) {
                    // A band row is looked up by its list of band values at its outline level,
                    // which matches by equality rather than by iterator identity.
                    List generator = dbi.getBandValues(dbi.getOutlineLevel());
                    return expanded.contains(generator);
                }
                return hasChildrenOf(dbi.current());
            }

            return false;
        }

        @Override
        public void setExpanded(Object obj, boolean exp) {
            // Assignments and commitments have nothing to expand and are ignored.
            if (!(obj instanceof Assignment)) {
                if (obj instanceof ResourceRequest) {
                    if (exp) {
                        requestModeData.expandedItems.add(obj);
                    } else {
                        requestModeData.expandedItems.remove(obj);
                    }
                } else if (!(obj instanceof ResourceCommitment)) {
                    if (obj instanceof Task) {
                        ((Task) obj).setExpanded(exp);
                    } else if (obj instanceof Project) {
                        ((Project) obj).expand(exp);
                    } else if (obj instanceof DistrViewRowIterator) {
                        NestedIterator ni = (NestedIterator) ((DistrViewRowIterator) obj).getSource();
                        if (ni.current() instanceof Task) {
                            setExpanded(ni.getInner(), exp);
                        }
                    } else if (obj instanceof DataBandIterator) {
                        // expanded bands are remembered by their generator list
                        DataBandIterator dbi = (DataBandIterator) obj;
                        if (dbi.isBandRow()) {
                            List generator = dbi.getBandValues(dbi.getOutlineLevel());
                            if (exp) {
                                if (expanded == null) {
                                    expanded = new HashSet();
                                }
                                // Lists are compared by their elements in the set, so the same
                                // band found through a new iterator stays expanded.
                                expanded.add(generator);
                            } else if (expanded != null) {
                                expanded.remove(generator);
                            }
                        } else {
                            setExpanded(dbi.current(), exp); // forward to next tree level
                        }
                    }
                }
            }
        }

        @Override
        public ExtIterator childrenOf(Object obj) {
            // Children are never iterated here; rows come from buildIterator.
            return null;
        }
    }

    /**
     * Wraps a request cell's editor so editing starts only after the request map grants a lock; a
     * refused lock shows the ReqLockedMsg warning and no edit.
     */
    class LockingCellEditor extends DelegatingGridCellEditor {

        public ResourceRequest request;

        public LockingCellEditor(ResourceRequest r, GridCellEditor e) {
            super(e);
            setRequest(r);
        }

        public void setRequest(ResourceRequest r) {
            request = r;
        }

        @Override
        public boolean isEditStart(GridCellEditorInfo eInfo, int r, int c, Rectangle cellRect) {
            if (super.isEditStart(eInfo, r, c, cellRect)) {
                if (sandbox.getRequestMap().tryLock(request)) {
                    return true;
                }
                MessageDialog.showWarning(TaskDistrView.bundle, "ReqLockedMsg");
            }
            return false;
        }
    }

    /**
     * Only a request not locked by the current user gets the locking wrapper, and its grid's
     * editor container is switched to use the grid model; other cells keep the given editor.
     */
    public GridCellEditor wrapEditor(FieldGrid grid, GridCellEditor e, int r, int c, Object obj) {
        FieldDataProvider source = ((FieldGridDataModel) grid.getDataModel()).getDataProvider(r, c, false);

        if (source instanceof ResourceRequest) {
            ResourceRequest request = (ResourceRequest) source;
            if (!request.isLockedByCurrentUser()) {
                FieldCellEditorContainer container = grid.getFieldCellEditorContainer();
                Verify.verify(container instanceof GridFieldCellEditorContainer);
                if (container instanceof GridFieldCellEditorContainer) {
                    ((GridFieldCellEditorContainer) container).setUseGridModel(true);
                }
                return new LockingCellEditor(request, e);
            }
        }
        return e;
    }

    class FldGrid extends TaskGrid implements ActivePreferenceItemGetter {

        /**
         * Background for rows whose provider id is 2, the id sortListFor pairs with tasks.
         */
        public Color highlightColor = new Color(255, 255, 220);

        public FldGrid(Sandbox sb, ExtActionDelegator ad, Container parent,
                FieldGridDataModel model, GridRowModel rm,
                FieldGridColumnModel cm, Outliner ol) {
            super(sb, ad, parent, model, rm, cm, ol, true, false, projectId);

            // The drop target is this grid's DropTarget class, which importFieldData casts to
            // DropAssignmentsOnTask.TaskProvider.
            getCellPane().setTransferHandler(new DataHandler(this));
            getCellPane().setDropTarget(new DropTarget(this));

            setGridName(TaskDistrView.viewName() + "gridField");
            // Names of tasks, assignments and projects are this grid's own fields.
            setFields(new Field[]{
                        sb.getTaskFieldList().nameField,
                        sb.getAssignmentFieldList().nameField,
                        sb.getProjectFieldList().nameField
                    });
        }

        @Override
        public PreferenceItem getActivePreferenceItem() {
            return viewPref;
        }

        @Override
        public boolean acceptsTransferable(Transferable t) {
            // Besides what the base grid accepts, the four field-type flavors handled in
            // importFieldData are accepted.
            if (t != null) {
                if (t.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(6))) {
                    return true;
                }
                if (t.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(11))) {
                    return true;
                }
                if (t.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(7))) {
                    return true;
                }
                if (t.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(8))) {
                    return true;
                }
            }
            return super.acceptsTransferable(t);
        }

        @Override
        public boolean addFieldDataToTransfer(GridTransferData transferData) {
            boolean parsed = false;
            ExtIterator currentRows = ((FieldGridDataModel) getGridDataModel()).getSelectedProviders(getSelectionRanges(true), true);
            if (DropProjTaskIdList.exportTasks(transferData, currentRows)) {
                parsed = true;
            }
            if (DropProjTaskAsgnIdList.exportAssignments(transferData, currentRows)) {
                parsed = true;
            }
            // The base method is called first so its data is always added; the result is true when
            // any of the three exports added data.
            return super.addFieldDataToTransfer(transferData) || parsed;
        }

        @Override
        public boolean importFieldData(Transferable t, Point destPt, boolean paste, DataFlavor forceFlavor) {
            DropAssignmentsOnTask.TaskProvider tp = (DropAssignmentsOnTask.TaskProvider) getCellPane().
                    getDropTarget();
            // Flavors are tried in the same order as in acceptsTransferable and DataHandler, each
            // with its own DropAssignmentsOnTask variant; anything else goes to the base grid.
            if (acceptsFlavor(t, forceFlavor, FDPArrayListDataFlavor.forFieldType(6))) {
                return new DropAssignmentsOnTask.FromResIds(getSandbox(), tp).drop(t, destPt);
            } else if (acceptsFlavor(t, forceFlavor, FDPArrayListDataFlavor.forFieldType(11))) {
                return new DropAssignmentsOnTask.FromCostIds(getSandbox(), tp).drop(t, destPt);
            } else if (acceptsFlavor(t, forceFlavor, FDPArrayListDataFlavor.forFieldType(7))) {
                return new DropAssignmentsOnTask.FromOrgIds(getSandbox(), tp).drop(t, destPt);
            } else if (acceptsFlavor(t, forceFlavor, FDPArrayListDataFlavor.forFieldType(8))) {
                return new DropAssignmentsOnTask.FromJClassIds(getSandbox(), tp).drop(t, destPt);
            } else {
                return super.importFieldData(t, destPt, paste, forceFlavor);
            }
        }

        @Override
        public ExtActionListener createInsertAfterListener(Container frame) {
            return new TaskGrid.InsertAfterListener(frame) {

                @Override
                public boolean canInsertAfter() {
                    // In request mode any row with a provider allows insert after.
                    if (viewPref.viewMode == 4) {
                        return ((FieldGridDataModel) FldGrid.this.getDataModel()).getDataProvider(FldGrid.this.getCurrentRow(), 0, false) != null;
                    }
                    return super.canInsertAfter();
                }

                @Override
                public FieldDataProvider insertAfter(Container parent, boolean delayEnabledChecks) {
                    FieldDataProvider current = ((FieldGridDataModel) FldGrid.this.getDataModel()).getDataProvider(FldGrid.this.getCurrentRow(), 0,
                            false);
                    if (viewPref.viewMode == 4) {
                        FieldDataProvider owner = null;
                        // The new request belongs to a project or task row itself, or to the owner
                        // of a request row or of a commitment row's request; a commitment with no
                        // mapped request gives a null owner.
                        if (!(current instanceof Project) && !(current instanceof Task)) {
                            if (current instanceof ResourceRequest) {
                                owner = (FieldDataProvider) ((ResourceRequest) current).getParent();
                            } else if (current instanceof ResourceCommitment) {
                                ResourceRequest r = (ResourceRequest) requestModeData.requestsByItem.get(current);
                                if (r != null) {
                                    owner = (FieldDataProvider) r.getParent();
                                }
                            }
                        } else {
                            owner = current;
                        }
                        // add a request
                        FldGrid.this.sandbox11.getUndoManager().beginOperation("Insert_After", 101);
                        ResourceRequest req = new ResourceRequest(FldGrid.this.sandbox11, owner);
                        FldGrid.this.sandbox11.getRequestMap().addRequest(req);
                        if (owner instanceof ModifyTracker) {
                            ((ModifyTracker) owner).markModified();
                        }
                        FldGrid.this.sandbox11.getUndoManager().endOperation();
                        FldGrid.this.sandbox11.getSandboxMessenger().fire(parent, 101);
                        return req;
                    }
                    return super.insertAfter(parent, delayEnabledChecks);
                }
            };
        }

        @Override
        public ExtActionListener createInsertBeforeListener(Container frame) {
            return new TaskGrid.InsertBeforeListener(frame) {

                @Override
                public boolean canInsertBefore() {
                    // Insert before is never offered in request mode.
                    if (viewPref.viewMode == 4) {
                        return false;
                    }
                    return super.canInsertBefore();
                }

                @Override
                public FieldDataProvider insertBefore(Container parent, boolean delayEnabledChecks) {
                    return super.insertBefore(parent, delayEnabledChecks);
                }
            };
        }

        @Override
        public ExtActionListener createInOutDentListener(Container frame, boolean out) {
            return new TaskGrid.InOutDentListener(frame, out) {

                @Override
                public boolean isIndentAllowed() {
                    // No indenting in request mode, where getLevelOf puts every task at level 1.
                    if (viewPref.viewMode == 4) {
                        return false;
                    }
                    return super.isIndentAllowed();
                }
            };
        }

        /**
         * Sets the header and cell colors of the view and highlights task rows.
         */
        @Override
        public void configureRendererWithValue(int row, int col, GridCellRendererInfo cRend, Object value) {
            super.configureRendererWithValue(row, col, cRend, value);

            // set up the background and selected colors
            if (row < 0) {
                cRend.setFont(viewPref.getBoldFont());
            } else if (col >= 0) {
                cRend.setFont(viewPref.getPlainFont());
            }

            // Selected and editing cells keep their own colors.
            if (row >= 0 && col >= 0 && !cRend.isSelected()
                    && !cRend.isEditing()) {
                FieldDataProvider fdp = (FieldDataProvider) fldModel.getIndexer().getItem(row);
                if (fdp != null && fdp.getFieldDataProviderId() == 2) {
                    cRend.setBackground(highlightColor);
                }
            }
        }

        private Icon headerIcon(Field f) {
            // A null field, as for a column without one, gets no sort icon.
            if (f == null) {
                return null;
            }
            return ((ViewPreference) getActivePreferenceItem()).sortIcon(f);
        }

        @Override
        public GridCellRenderer getHeaderRenderer(int c, Object o) {
            GridCellHeaderRenderer headerRenderer = (GridCellHeaderRenderer) super.getHeaderRenderer(c, o);
            headerRenderer.setHeaderIcon(headerIcon(((FieldGridColumnModel) getColumnModel()).getField(c)));
            return headerRenderer;
        }

        @Override
        public Object getCellValue2(int row, int col) {
            return super.getCellValue2(row, col);
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            GridCellEditor cellEditor = super.getCellEditor(row, col, value);
            // For an outline cell the inner editor is wrapped, so the outline editor stays in
            // place and the lock check still applies to the cell content.
            if (cellEditor instanceof OutlineNodeEditor) {
                ((OutlineNodeEditor) cellEditor)
                        .setEditor(wrapEditor(this, ((OutlineNodeEditor) cellEditor).getEditor(), row, col, value));
                return cellEditor;
            }
            return wrapEditor(this, super.getCellEditor(row, col, value), row, col, value);
        }

        @Override
        public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int col) {
            GridPopupMenu menu = super.createPopupMenu(grid, model, row, col);
            // Only header menus get sort items: a field already in its provider's sort list gets
            // change direction, stop and re-sort; others get sort and also sort; a provider with
            // no sort list gets the base menu.
            if (row < 0) {
                Field f = ((FieldGridColumnModel) grid.getColumnModel()).getField(col);
                boolean sortColumn = false;
                FieldSortObjectList sortList = ((ViewPreference) getActivePreferenceItem()).sortListFor(f.getProviderId());
                if (sortList == null) {
                    return menu;
                }
                for (FieldSortObject so : (Iterable<FieldSortObject>) sortList) {
                    if (so.getFieldId() == f.getFieldId()) {
                        sortColumn = true;
                        break;
                    }
                }
                if (sortColumn) {
                    addChangeDirectionItem(menu, col);
                    addStopSortingItem(menu, col, f);
                    addResortItem(menu);
                    return menu;
                }
                addSortOnColumnItem(menu, col, f);
                addAlsoSortItem(menu, col, f);
                return menu;
            }

            return menu;
        }

        public void addResortItem(GridPopupMenu menu) {
            ExtJMenuItem item = new ExtJMenuItem();
            item.initFromBundle(TaskGrid.bundle, "Re_sort");
            item.setName(TaskDistrView.viewName() + "ReSort");
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    ((FieldGridDataModel) menu.getGrid().getGridDataModel()).reSort();
                    // The model was used just before, so the grid is taken as present there; the
                    // null check only guards the repaint.
                    if (menu.getGrid() != null) {
                        menu.getGrid().repaint();
                    }
                }
            });
            menu.addMenuItem(item);
        }

        public void addSortOnColumnItem(GridPopupMenu menu, final int col, Field f) {
            ExtJMenuItem item = new ExtJMenuItem();
            item.initFromBundleWithArgs(TaskGrid.bundle,
                    "Sort_by_",
                    new Object[]{f.getName()});
            item.setName(TaskDistrView.viewName() + "SortOnColumn");
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    ((FieldGridDataModel) menu.getGrid().getGridDataModel()).sortByColumn(col);
                    if (menu.getGrid() != null) {
                        menu.getGrid().repaint();
                    }
                }
            });
            menu.addMenuItem(item);
        }

        public void addChangeDirectionItem(GridPopupMenu menu, final int col) {
            ExtJMenuItem item = new ExtJMenuItem();
            item.initFromBundle(TaskGrid.bundle, "Change_sort_direction");
            item.setName(TaskDistrView.viewName() + "ChangeSortDirection");
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    ((FieldGridDataModel) menu.getGrid().getGridDataModel()).changeSortDirection(col);
                    if (menu.getGrid() != null) {
                        menu.getGrid().repaint();
                    }
                }
            });
            menu.addMenuItem(item);
        }

        public void addAlsoSortItem(GridPopupMenu menu, final int col, Field f) {
            ExtJMenuItem item2 = new ExtJMenuItem();
            item2.initFromBundleWithArgs(TaskGrid.bundle,
                    "Also_sort_by_",
                    new Object[]{f.getName()});
            item2.setName(TaskDistrView.viewName() + "SortOnColumn");
            item2.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    ((FieldGridDataModel) menu.getGrid().getGridDataModel()).addSortColumn(col);
                    if (menu.getGrid() != null) {
                        menu.getGrid().repaint();
                    }
                }
            });
            menu.addMenuItem(item2);
        }

        public void addStopSortingItem(GridPopupMenu menu, final int col, Field f) {
            ExtJMenuItem cancelItem = new ExtJMenuItem();
            cancelItem.initFromBundleWithArgs(TaskGrid.bundle,
                    "Stop_sorting_by_",
                    new Object[]{f.getName()});
            cancelItem.setName(TaskDistrView.viewName() + "StopSortingBy");
            cancelItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    ((FieldGridDataModel) menu.getGrid().getGridDataModel()).removeSortColumn(col);
                    if (menu.getGrid() != null) {
                        menu.getGrid().repaint();
                    }
                }
            });
            menu.addMenuItem(cancelItem);
        }

        /**
         * Transfer handler of fldGrid that reports 3 for any of the four flavors importFieldData
         * handles and leaves other flavors to the base handler.
         */
        class DataHandler extends FieldGrid.FieldGridTransferHandler {

            public static final long serialVersionUID = 1L;

            public DataHandler(FieldGrid grid) {
                super(grid);
            }

            @Override
            public int hasStringFlavor(JComponent component, DataFlavor[] flavors) {

                for (int i = 0; i < flavors.length; i++) {
                    if (FDPArrayListDataFlavor.forFieldType(6).equals(flavors[i])) {
                        return 3;
                    }
                    if (FDPArrayListDataFlavor.forFieldType(11).equals(flavors[i])) {
                        return 3;
                    }
                    if (FDPArrayListDataFlavor.forFieldType(7).equals(flavors[i])) {
                        return 3;
                    }
                    if (FDPArrayListDataFlavor.forFieldType(8).equals(flavors[i])) {
                        return 3;
                    }
                }
                return super.hasStringFlavor(component, flavors);
            }
        }

        class DropTarget extends GridDropTarget implements DropAssignmentsOnTask.TaskProvider {

            public DropTarget(Grid g) {
                super(g);
            }

            /**
             * Refuses a drop of kind 3 that is not on a task.
             */
            @Override
            public int computeDropAction(int rowBeingDroppedOn, Point pnt) {
                // Other drag modes and drops the base refuses are returned as computed.
                int action = super.computeDropAction(rowBeingDroppedOn, pnt);
                if (action != 0 && getDragMode() == 3 && getTaskAt(pnt) == null) {
                    return 0;
                }
                return action;
            }

            @Override
            public Task getTaskAt(Point pnt) {
                // A null point uses the current row; negative rows and Integer.MAX_VALUE from
                // getRowAt are treated as no task.
                int r = (pnt != null ? getGrid().getRowAt(pnt, false) : getGrid().getCurrentRow());
                if (r >= 0 && r != Integer.MAX_VALUE) {
                    FieldDataProvider object = ((FieldGridDataModel) getGrid().getGridDataModel()).getProvider(r, -1, false);
                    if (object instanceof Task) {
                        return (Task) object;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Field grid model: rows come from the shared display list, cell providers pass through
     * resolveField, sort menu actions change viewPref, and edits mark the project modified and
     * notify the sandbox.
     */
    class FldDataModel extends IndexerFieldGridDataModel
            implements GridDataListener, ScrollListener {

        public Grid grid;
        private FieldGridComparator comparator = null;
        /**
         * States passed to isStateIn; a request in one of them keeps its built-in fields editable.
         */
        public int[] keyFieldIds = {0, 6, 7};
        /**
         * Shared with DistrDataModel, so both grids iterate the same list of row objects.
         */
        public GridDisplayList displayList;

        public FldDataModel(Sandbox sb) {
            super(sb, TaskDistrView.this);
            displayList = new GridDisplayList(sb);
            // invalidate does nothing until viewPref is set, which the view does before creating
            // this model.
            invalidate();
        }

        @Override
        public ExtIterator getRowIterator() {
            // Each row object expands to one row per distribution entry configured in
            // distrOptions; true marks the field side, DistrDataModel passes false.
            return new DistrViewRowIterator(displayList.extIterator(), viewPref.distrOptions, true);
        }

        @Override
        public ExtIterator getBackingIterator() {
            // Same rows as getRowIterator, filtered by a new FilterCriteria.
            return new DistrViewRowIterator(
                    new CriteriaExtIterator(displayList.extIterator(), new FilterCriteria()),
                    viewPref.distrOptions, true);
        }

        @Override
        public void invalidate() {
            // The wait cursor is popped in finally, so an exception in the refresh does not leave
            // it shown.
            try {
                CursorMgr.pushWaitCursor();
                if (viewPref != null) {
                    super.invalidate();

                    if (displayList != null) {
                        displayList.refresh(false, false);
                    }
                }
            } finally {
                CursorMgr.popCursor();
            }
        }

        @Override
        public ExtIterator getSelectedProviders(ExtIterator rowsSelected, boolean equivalentToClone) {
            return selectedIterator(super.getSelectedProviders(rowsSelected, equivalentToClone));
        }

        @Override
        public Slot getSlot(int r, int c) {
            // In timesheet mode a column marked to use the timesheet range gets the timesheet
            // slot; every column must implement UseTimesheetDateRange, as the PTAFieldColumn made
            // by TaskGridColumnModel.createColumn does.
            if (viewPref.viewMode == 1
                    && ((UseTimesheetDateRange) viewPref.columnModel.getColumn(c)).getUseTimesheetDateRange()) {
                // use the timesheet date range
                return distrModel.getTimesheetSlot();
            }
            return super.getSlot(r, c);
        }

        @Override
        public boolean isCellEditable(int row, int c) {
            // Only the first entry row of each object is editable; commitment cells never are,
            // request built-in fields only in a keyFieldIds state, and provider 14 fields only for
            // ids 17 and 3.
            if (row >= 0 && c >= 0 && ((DistrViewRowIterator) getIndexer().advanceTo(row)).getEntryIndex() == 0) {
                FieldDataProvider fdp = getDataProvider(row, c, false);
                if (fdp instanceof ResourceCommitment) {
                    return false;
                }

                Field f = getField(row, c, fdp);
                if (fdp instanceof ResourceRequest
                        && f != null
                        && f.isBuiltIn()
                        && !((ResourceRequest) fdp).isStateIn(keyFieldIds)) {
                    return false;
                }

                if (f != null && f.getProviderId() == 14) {
                    if (f.getFieldId() != 17 && f.getFieldId() != 3) {
                        return false;
                    }
                    return true;
                }
                return super.isCellEditable(row, c);
            }
            return false;
        }

        @Override
        public int getNumRows() {
            // Reports one row fewer than the base model, so a base count of 11 gives 10, while 0
            // stays 0.
            int nRows = super.getNumRows();
            if (nRows > 0) {
                nRows--;
            }
            return nRows;
        }

        @Override
        public FieldDataProvider getProvider(int row, int col, boolean direct) {
            FieldDataProvider forward = super.getProvider(row, col, direct);
            // Non-direct requests are redirected to the related provider the cell's field belongs
            // to.
            if (forward != null && !direct) {
                return resolveField(forward, super.getField(row, col, forward));
            }
            return forward;
        }

        @Override
        public Field getField(int row, int col, FieldDataProvider direct) {
            // A non-null provider is replaced by the row's own provider from the base model, so
            // the field is looked up for the row object rather than for a provider already
            // resolved by getProvider; null is passed through.
            if (direct != null) {
                direct = super.getProvider(row, col, false);
            }
            return super.getField(row, col, direct);
        }

        @Override
        public ExtIterator getIterator(int row, int col, Field f, FieldDataProvider source) {
            if (source != null) {
                // The source's ancestor chain is registered before the iterator for the field's
                // provider is built; a null source gives no iterator.
                registerProvider(source);
                return fieldIterators.buildIterator(source, f.getProviderId(), null);
            }
            return null;
        }

        @Override
        public LinkedNodeList buildList(ExtIterator providers, boolean provideNulls) {
            return super.buildList(providers, provideNulls);
        }

        /**
         * Scrolls the field grid to follow the distribution grid.
         */
        @Override
        public void scrolled(ScrollEvent e) {
            // Only events with xOffset 2 move this grid, to the event's yOffset.
            if (e.xOffset == 2) {
                grid.scrollTo(e.yOffset);
            }
        }

        @Override
        public void onDataChanged(GridDataEvent evt) {
            // The model reloads first; the source grid then gets a type 1 selection event for the
            // edited cell and refreshes every cell, before the project is marked modified and
            // message 101 is sent.
            invalidate();
            if (evt.getSource() instanceof Grid) {
                ((Grid) evt.getSource()).fireSelectionChanged(
                        new GridSelectionEvent(evt.getSource(), 1, evt.row, evt.column));
                ((Grid) evt.getSource()).refreshCells(-1, -1, -1, -1);
            }
            getSandbox().getProjectCache().markModified(projectId);
            getSandbox().getSandboxMessenger().fire(evt.getSource(), 101);
        }

        @Override
        public FieldGridComparator getComparator() {
            // No comparator is kept; row order comes from the display list's sort lists.
            return comparator;
        }

        @Override
        public void sortByColumn(int col) {
            // Changes the preference's sort and fires 131 with no source, which onMessage turns
            // into a display list rebuild.
            Field f = getColumnModel().getField(col);
            viewPref.sortBy(f, true);
            getSandbox().getSandboxMessenger().fire((Object) null, 131);
        }

        @Override
        public void addSortColumn(int col) {
            Field f = getColumnModel().getField(col);
            viewPref.alsoSortBy(f, true);
            getSandbox().getSandboxMessenger().fire((Object) null, 131);
        }

        @Override
        public void removeSortColumn(int col) {
            Field f = getColumnModel().getField(col);
            viewPref.stopSortingBy(f);
            getSandbox().getSandboxMessenger().fire((Object) null, 131);
        }

        @Override
        public void changeSortDirection(int col) {
            Field f = getColumnModel().getField(col);
            viewPref.changeSortDirection(f);
            getSandbox().getSandboxMessenger().fire((Object) null, 131);
        }

        @Override
        public void reSort() {
            // Re-sorting only reloads, since the sort lists themselves are unchanged.
            invalidate();
        }
    }

    class DistrEditDialogProvider implements FieldGrid.EditDialogProvider {

        public DistrEditDialogProvider() {
        }

        @Override
        public boolean handleDoubleClick(MouseEvent evt) {
            // Opens the options dialog on tab 1 without preselecting a column.
            showOptions(1, (Point) null);
            return true;
        }
    }

    class DistrGrid extends TaskDistrGrid implements ActivePreferenceItemGetter {

        /**
         * Foreground for timesheet data whose range status is 5 or more.
         */
        private Color fullColor = new Color(0, 130, 0);
        private Color highlightColor = new Color(255, 255, 220);
        public GraphCellRendererCache rendererCache = null;

        public DistrGrid(Sandbox sb, ExtActionDelegator ad, Container parent,
                FieldGridDistrDataModel model, GridRowModel rm,
                GridColumnModel cm) {
            super(sb, ad, parent, model, rm, cm, projectId);

            setGridName(TaskDistrView.viewName() + "gridDistr");
            // Graph renderers are cached per row, and the cache is cleared on refresh and trimmed
            // on width changes and scrolls.
            rendererCache = new GraphCellRendererCache(30);
        }

        @Override
        public PreferenceItem getActivePreferenceItem() {
            return viewPref;
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // A change of width leaves cached graph renderers stale, so invalid ones are dropped.
            if (width != getWidth()) {
                rendererCache.removeInvalid();
            }
            super.setBounds(x, y, width, height);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object obj) {
            // Graph values use a cached graph renderer for the row; other values use the base
            // renderer.
            if (!(obj instanceof FieldYAxisData) && !(obj instanceof FieldGraphData)) {
                return super.getCellRenderer(row, col, obj);
            }
            return rendererCache.getRenderer(this, distrModel, viewPref.distrOptions, row);
        }

        /**
         * Sets the cell colors from the timesheet status, the row colors and the
         * timesheet date range.
         */
        @Override
        public void configureRendererWithValue(int row, int col, GridCellRendererInfo cRend, Object value) {
            super.configureRendererWithValue(row, col, cRend, value);

            // set up the background and selected colors
            if (row < 0) {
                cRend.setFont(viewPref.getBoldFont());
            } else if (col >= 0) {
                cRend.setFont(viewPref.getPlainFont());
            }

            if (row >= 0 && col >= 0 && !cRend.isSelected()
                    && !cRend.isEditing()) {
                // The row's wrapper gives both the row object and which distribution entry this
                // row shows.
                DistrViewRowIterator di =
                        (DistrViewRowIterator) distrModel.getIndexer().advanceTo(row);
                FieldDataProvider fdp = (FieldDataProvider) di.current();
                if (fdp instanceof Assignment) {
                    // color the cell by the status of the timesheet data
                    Field column = distrDataModel.getField(cRend.getRow(), cRend.getColumn(), fdp);
                    // Only provider 14 field 12 cells are colored by status, and only when the
                    // assignment's timesheet data overlaps the cell's slot: status 5 or more uses
                    // fullColor, 3 or 4 gray and 2 red, while other values keep the color.
                    if (column != null
                            && column.getProviderId() == 14
                            && column.getFieldId() == 12) {
                        Slot slot = distrDataModel.getSlot(cRend.getRow(), cRend.getColumn());
                        if (slot != null) {
                            TimesheetObject tso = TaskDistrView.this.sandbox.getTimesheetHash().findObjectForAssignment((Assignment) fdp);
                            if (tso != null) {
                                TimesheetSlotList tsl = tso.ensureSlotList(false);
                                if (tsl != null && tsl.overlaps2(slot.getStart(), slot.getEnd())) {
                                    int status = tsl.getRangeStatus(slot.getStart(), slot.getEnd());
                                    if (status >= 5) {
                                        cRend.setForeground(fullColor);
                                    } else if (status >= 3) {
                                        cRend.setForeground(Color.gray);
                                    } else if (status == 2) {
                                        cRend.setForeground(Color.red);
                                    }
                                }
                            }
                        }
                    }
                } else if (di.getEntryIndex() == 0) {
                    cRend.setBackground(highlightColor);
                }
                // Row colors apply to scrollable columns and to entry rows within the count
                // configured for the object; the first matching color item sets foreground and
                // background when it has them.
                if (col >= getFirstScrollableColumn()
                        && di.getEntryIndex() < viewPref.distrOptions.countEntriesFor(fdp)) {
                    Object obj = viewPref.distrOptions.getEntryFor(fdp, di.getEntryIndex());
                    if (obj instanceof FilteredColorField) {
                        FilteredColorField rowColorField = (FilteredColorField) obj;
                        if (!rowColorField.getColorList().isEmpty()) {
                            Field field = rowColorField.getField();
                            ExtIterator i = distrModel.getIterator(row, col, field, fdp);
                            Slot s = distrModel.getSlot(row, col);
                            FilteredColorItem rowColor = rowColorField.getColorList().findMatch(sandbox, fdp, s, i);
                            if (rowColor != null) {
                                if (rowColor.getForeground() != null) {
                                    cRend.setForeground(rowColor.getForeground());
                                }
                                if (rowColor.getBackground() != null) {
                                    cRend.setBackground(rowColor.getBackground());
                                }
                            }
                        }
                    }
                }
                // Cells wholly outside the timesheet slot are darkened: with a slot from day 10 to
                // day 17, a cell slot starting on day 17 or ending on day 10 is outside.
                if (distrModel.getTimesheetSlot() != null) {
                    Slot s = distrDataModel.getSlot(row, col);
                    if (s != null
                            && (s.getStart() >= distrModel.getTimesheetSlot().getEnd()
                            || s.getEnd() <= distrModel.getTimesheetSlot().getStart())) {
                        cRend.setBackground(cRend.getBackground().darker());
                    }
                }
            }
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            return wrapEditor(this, super.getCellEditor(row, col, value), row, col, value);
        }
    }

    /**
     * Distribution grid model: rows come from fldModel's display list, columns and options from
     * viewPref, and graph fields build one iterator per child field.
     */
    class DistrDataModel extends CoscrollDistrDataModel
            implements DateRangeProvider, GridDataListener, ScrollListener {

        public FldDataModel fldModel;
        public int[] keyFieldIds = {0, 6, 7};

        public DistrDataModel(Sandbox sb, FldDataModel fdm) {
            super(sb, 101, projectId);
            fldModel = fdm;
            // distrGrid is still null here, which refresh checks before clearing its renderer
            // cache.
            refresh();
        }

        @Override
        public void refresh(boolean prefChanged) {
            if (distrGrid != null) {
                // Cached renderers are dropped before the base model refreshes so none outlives
                // the old data.
                distrGrid.rendererCache.clear();
            }
            super.refresh(prefChanged);
        }

        @Override
        public void scrolled(ScrollEvent evt) {
            // Only xOffset 1 scrolls trim the renderer cache, and the view repaints only when
            // something was removed.
            if (evt.xOffset == 1 && distrGrid.rendererCache.removeInvalid()) {
                TaskDistrView.this.repaint();
            }
            super.scrolled(evt);
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return viewPref.getViewOptions();
        }

        @Override
        public DistrGridColumnModel getColumnModel() {
            return viewPref.distrColumnModel;
        }

        @Override
        public ExtIterator getRowIterator() {
            return new DistrViewRowIterator(fldModel.displayList.extIterator(), viewPref.distrOptions, false);
        }

        @Override
        public ExtIterator getBackingIterator() {
            return new DistrViewRowIterator(
                    new CriteriaExtIterator(fldModel.displayList.extIterator(), new FilterCriteria()),
                    viewPref.distrOptions, false);
        }

        /**
         * In request mode the display range also covers the dates of all requests
         * and commitments.
         */
        @Override
        public Slot getSlot() {
            // Computed once until dateRange is cleared; with no selected range, request mode
            // widens it to cover every request's schedule and commitment's slot list, so project
            // dates 15 to 30 and request slots 10 to 40 give 10 to 40, with the start then floored
            // to the time scale.
            if (dateRange == null) {
                getDateRange(viewPref.isShowAllProjects());

                if (selectedRange == null && viewPref.viewMode == 4) {
                    ExtIterator rowIt = TaskDistrView.this.buildIterator(false, false);
                    for (rowIt.reset(); rowIt.hasNext(); /*each row */) {
                        Object o = rowIt.next();
                        SlotList sl = null;
                        if (o instanceof ResourceRequest) {
                            sl = ((ResourceRequest) o).getScheduleSlots();
                        } else if (o instanceof ResourceCommitment) {
                            sl = ((ResourceCommitment) o).getSlotList();
                        }
                        if (sl != null && !sl.isEmpty2()) {
                            dateRange.setStart(Math.min(dateRange.getStart(), sl.getStart()));
                            dateRange.setEnd(Math.max(dateRange.getEnd(), sl.getEnd()));
                        }
                    }
                    dateRange.setStart(getViewOptions().getTimeScale().floorTime(getSandbox().getCalendar(), dateRange.getStart()));
                }
            }
            return dateRange;
        }

        @Override
        public LinkedNodeList buildList(ExtIterator providers, boolean provideNulls) {
            return super.buildList(providers, provideNulls);
        }

        @Override
        public boolean isCellEditable(int row, int c) {
            if (row >= 0 && c >= 0) {
                FieldDataProvider fdp = getDataProvider(row, c, false);
                // Same rules as FldDataModel.isCellEditable but for every entry row; null
                // providers and commitments are never editable.
                if (fdp != null && !(fdp instanceof ResourceCommitment)) {
                    Field f = getField(row, c, fdp);
                    if (fdp instanceof ResourceRequest
                            && f != null
                            && f.isBuiltIn()
                            && !((ResourceRequest) fdp).isStateIn(keyFieldIds)) {
                        return false;
                    }

                    if (f != null && f.getProviderId() == 14) {
                        if (f.getFieldId() != 17 && f.getFieldId() != 3) {
                            return false;
                        }
                        return true;
                    }
                    return super.isCellEditable(row, c);
                }
                return false;
            }
            return false;
        }

        @Override
        public ExtIterator getSelectedProviders(ExtIterator rowsSelected, boolean equivalentToClone) {
            return selectedIterator(super.getSelectedProviders(rowsSelected, equivalentToClone));
        }

        @Override
        public FieldDataProvider getProvider(int row, int col, boolean direct) {
            FieldDataProvider forward = super.getProvider(row, col, direct);
            if (forward != null && !direct) {
                return resolveField(forward, super.getField(row, col, forward));
            }
            return forward;
        }

        @Override
        public Field getField(int r, int c, FieldDataProvider fdp) {
            if (fdp != null) {
                // Same substitution as FldDataModel.getField: a non-null provider becomes the
                // row's own provider from the base model.
                fdp = super.getProvider(r, c, false);
            }
            return super.getField(r, c, fdp);
        }

        @Override
        public ExtIterator getIterator(int row, int col, Field field, FieldDataProvider source) {
            if (field instanceof GraphField) {
                GraphField parent = (GraphField) field;
                // A graph field with more than one child gets one iterator per child, built by
                // calling this method again; a single-field graph falls through to the plain case.
                if (parent.getFieldCount() > 1) {
                    GraphField.MultiIterator i = new GraphField.MultiIterator();
                    ExtIterator children = parent.iterateFields();
                    for (children.reset(); children.hasNext(); /* each child */) {
                        i.addIterator(getIterator(row, col, (Field) children.next(), source));
                    }
                    return i;
                }
            }

            if (source != null) {
                registerProvider(source);
                return fieldIterators.buildIterator(source, field.getProviderId(), null);
            }
            return null;
        }
    }

    @Override
    public PagePrinter.PageSetupOwner getPageSetupOwner() {
        // The active preference also keeps the page setup, which ViewPreferencePlugin sets.
        return viewPref;
    }

    @Override
    public void dispose() {
    }

    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference pageSetup) {
        // The field grid is printed before the distribution grid.
        return new PrintPageIterator[]{
                fldGrid.getCellPane(),
                distrGrid.getCellPane()};
    }

    public static String pageSetupName() {
        return bundle.getString("TaskDistrPageSetupName");
    }

    @Override
    public String getKey() {
        return pageSetupName();
    }

    @Override
    public boolean hasPreview() {
        return true;
    }

    /**
     * Only read back from old preferences; readExternal converts it to PTAFieldColumn.
     */
    private static class TaskFieldColumn extends MultiFieldColumn {

        public static final long serialVersionUID = 1L;

        public TaskFieldColumn() {
        }
    }

    /**
     * Column that also records whether timesheet mode should use the timesheet date range, which
     * FldDataModel.getSlot reads.
     */
    private static class PTAFieldColumn extends MultiFieldColumn implements UseTimesheetDateRange {

        public static final long serialVersionUID = 1L;

        private boolean useTimesheetRange;

        public PTAFieldColumn() {
        }

        public PTAFieldColumn(Field prototype) {
            super(prototype);
        }

        public PTAFieldColumn(PTAFieldColumn c) {
            super(c);
            useTimesheetRange = c.useTimesheetRange;
        }

        /**
         * Converted columns start without the timesheet range flag.
         */
        public PTAFieldColumn(TaskFieldColumn c) {
            super(c);
        }

        @Override
        public Object clone() {
            return new PTAFieldColumn(this);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes version 0, the base column, then the flag; readExternal must read in the same
            // order.
            out.writeInt(0);
            super.writeExternal(out);           // go up

            out.writeBoolean(useTimesheetRange);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();       // skip version
            super.readExternal(in); // go up

            useTimesheetRange = in.readBoolean();
        }

        @Override
        public FieldListProvider[] getProviders(FieldSandbox s) {
            // The field sandbox must be a Sandbox.
            Sandbox sandbox = (Sandbox) s;
            return new FieldListProvider[]{
                        sandbox.getSampleTask(),
                        sandbox.getSampleLaborAssignment(),
                        sandbox.getNonLaborAssignmentFields(),
                        sandbox.getSampleProject(),
                        sandbox.getSampleTimesheet(),
                        sandbox.getMyAssignmentFields(),
                        sandbox.getMyTaskFields(),
                        sandbox.getResourceRequestProvider(),
                        sandbox.getCommitmentFieldList()};
        }

        /**
         * Adds, besides the fields the base class finds, the fields of the timesheet and my work
         * providers under the row ids they stand for (see getFieldId), as their own ids differ.
         */
        @Override
        public void setField(Field fld) {
            super.setField(fld);
            // Stops for a null field, a database id of -1 or a field without a sandbox; a provider
            // field is skipped when a field with the same mapped id is already present, so
            // repeated calls add no duplicates.
            if (fld == null || fld.getDatabaseId() == -1 || fld.getFieldData() == null
                    || fld.getFieldData().getSandbox() == null) {
                return;
            }
            FieldListProvider[] providers = getProviders(fld.getFieldData().getSandbox());
            for (int i = 0; i < providers.length; ++i) {
                Field newField = FieldSandboxUtilities.findProviderFieldByName(providers[i], fld.getName());
                if (newField != null && getFieldById(getFieldId(newField)) == null) {
                    addField(newField);
                }
            }
        }

        @Override
        public int getFieldId(Field field) {
            // Provider 14 and 18 fields map to id 5 and provider 16 fields to id 2; others keep
            // the base id.
            if (field.getProviderId() != 14 && field.getProviderId() != 18) {
                if (field.getProviderId() == 16) {
                    return 2;
                }
                return super.getFieldId(field);
            }
            return 5;
        }

        // These are part of the UseTimesheetDateRange interface
        @Override
        public boolean getUseTimesheetDateRange() {
            return useTimesheetRange;
        }

        @Override
        public void setUseTimesheetDateRange(boolean set) {
            useTimesheetRange = set;
        }
    }

    /**
     * Field column model of the view; every column it creates is a PTAFieldColumn, and
     * getProviders needs the sandbox set by the constructor or isValid.
     */
    public static class TaskGridColumnModel extends DefaultFieldGridColumnModel
            implements FieldsByCategoryEditDialog.RowFLPsProvider {

        public static final long serialVersionUID = 1L;
        public Sandbox sandbox;

        public TaskGridColumnModel() {
        }

        public TaskGridColumnModel(Sandbox sb,
                DefaultFieldListProvider prototype,
                int[] selectedIDs) {
            super(prototype, selectedIDs);
            sandbox = sb;
        }

        public TaskGridColumnModel(TaskGridColumnModel model) {
            super(model);
            sandbox = model.sandbox;
        }

        @Override
        public Object clone() {
            return new TaskGridColumnModel(this);
        }

        @Override
        public FieldColumn createColumn(Field prototype) {
            return new PTAFieldColumn(prototype);
        }

        @Override
        public boolean isValid(FieldSandbox fs) {
            // The sandbox is captured first because getProviders, used during validation, reads
            // it.
            sandbox = (Sandbox) fs;
            return super.isValid(fs);
        }

        @Override
        public FieldListProvider[] getProviders() {
            return new FieldListProvider[]{
                        sandbox.getSampleProject(),
                        sandbox.getSampleTask(),
                        sandbox.getSampleLaborAssignment(),
                        sandbox.getNonLaborAssignmentFields(),
                        sandbox.getResourceRequestProvider(),
                        sandbox.getCommitmentFieldList()};
        }
    }

    /**
     * Row model shared by both grids; the indexer comes from distrModel and the row offset is kept
     * in viewPref.rowIndex.
     */
    class RowModel extends DistrGridRowModel {

        public RowModel(Grid g) {
            super(TaskDistrView.this.sandbox, g, 131);
        }

        @Override
        public DefaultFieldGridColumnModel getColumnModel() {
            return viewPref.columnModel;
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return viewPref.getViewOptions();
        }

        @Override
        public IteratorIndexer getIndexer() {
            return distrModel.getIndexer();
        }

        @Override
        public void updateRow(int r) {
            viewPref.rowIndex = r;
        }

        @Override
        public int getRowOffset() {
            return viewPref.rowIndex;
        }
    }

    class FilterCriteria implements Criteria {

        public TaskFilterCriteria taskCriteria;

        public FilterCriteria() {
            // Built from taskFilter, so the filter managers must exist before any FilterCriteria.
            taskCriteria = new TaskFilterCriteria(sandbox, taskFilter, projectId);
            TaskFilterCriteria.requestRefresh();
        }

        @Override
        public Object clone() {
            return new FilterCriteria();
        }

        @Override
        public boolean accepts(Object obj) {
            // An object must pass the active preference's filter lists, then the task criteria;
            // labor and non-labor assignments must also pass their own filter managers.
            Criteria cr = ((TaskDistrView.this.getActivePreferenceItem() instanceof Criteria)
                    ? (Criteria) TaskDistrView.this.getActivePreferenceItem() : null);

            if (cr != null && !cr.accepts(obj)) {
                return false;
            }
            if (taskCriteria.accepts(obj)) {
                if (obj instanceof LaborAssignment) {
                    return laborFilter.acceptsInIteration(sandbox, (FieldDataProvider) obj, null, projectId);
                }
                if (obj instanceof NonLaborAssignment) {
                    return nonLaborFilter.acceptsInIteration(sandbox, (FieldDataProvider) obj, null, projectId);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Base of the view's action listeners, with the view as focus component and no container.
     */
    class TaskDistrViewListener extends ExtActionListenerAdapter {

        public TaskDistrViewListener() {
        }

        @Override
        public Component getFocusComponent() {
            return TaskDistrView.this;
        }

        @Override
        public Container getContainer() {
            return null;
        }
    }

    class TimesheetDateListener extends TaskDistrViewListener {

        public TimesheetDateListener() {
            super();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled only while the timesheet toolbar is shown.
            action.setEnabled(timesheetTools != null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (timesheetTools != null) {
                // The new slot is read before the cache is dropped, and the display list is
                // rebuilt from it after the distribution model refreshes.
                distrModel.setTimesheetSlot(((ApprovalToolBar) toolBar).initFocusPainting());
                timesheetMap = null;
                distrModel.refresh();
                if (fldModel.displayList != null) {
                    FieldSortObjectList[] listArray = new FieldSortObjectList[]{
                        viewPref.getProjectSortList(),
                        viewPref.getTaskSortList(),
                        viewPref.getLaborSortList(),
                        viewPref.getNonLaborSortList(),
                        viewPref.getRequestSortList(),
                        viewPref.getCommitmentSortList()
                    };
                    FilterList[] filterArray = new FilterList[]{
                        viewPref.getProjectFilterList(),
                        viewPref.getTaskFilterList(),
                        viewPref.getLaborFilterList(),
                        viewPref.getNonLaborFilterList(),
                        viewPref.getRequestFilterList(),
                        viewPref.getCommitmentFilterList()};
                    LinkedNodeList providerList = new LinkedNodeList();
                    providerList.add(new Integer(1));
                    providerList.add(new Integer(2));
                    providerList.add(new Integer(5));
                    providerList.add(new Integer(12));
                    providerList.add(new Integer(20));
                    providerList.add(new Integer(21));

                    fldModel.displayList.update(listArray, filterArray, outliner,
                            buildIterator(false, false), providerList);
                }
                fldModel.invalidate();
                fldGrid.repaint();
                distrGrid.repaint();
            }
        }
    }

    /**
     * Registered in init for the scroll-into-view action.
     */
    class ScrollIntoViewCommand extends TaskDistrViewListener {

        public ScrollIntoViewCommand() {
            super();
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // With a selected row, the distribution grid moves to the slot computed for the row's
            // field in the current column; without such a slot it moves to the current task's
            // start, or the active project's start, where -1 means no date.
            int row = fldGrid.getSelectedRow();
            if (row >= 0) {
                fldGrid.scrollSelectionIntoView();
                int col = distrGrid.getCurrentColumn();
                FieldDataProvider provider = distrModel.getProvider(row, col, false);
                if (provider != null) {
                    Field field = distrModel.getField(row, col, provider);
                    if (field != null) {
                        ExtIterator iterator = distrModel.getIterator(row, col, field, provider);
                        Slot slot = field.computeSlot(sandbox, provider, iterator, distrModel.getOperator(row, col, field, provider));
                        if (slot != null) {
                            distrGrid.setCurrentColumn(distrModel.findSlot(slot.getStart()));
                            distrGrid.repaint();
                            return;
                        }
                    }
                }
                // otherwise scroll to the date of the current task or project
                long date = -1L;
                Task task = sandbox.getCurrentTask(projectId);
                if (task != null) {
                    date = task.getStart();
                } else {
                    Project project = sandbox.getActiveProject(projectId);
                    if (project != null) {
                        date = project.getStartTimeValue();
                    }
                }
                if (date >= 0L) {
                    distrGrid.setCurrentColumn(distrModel.findSlot(date));
                    distrGrid.repaint();
                }
            }
        }
    }

    class SubmittalSearchListener extends TaskDistrViewListener {

        public SubmittalSearchListener() {
            super();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Enabled only in timesheet mode while no search dialog is open.
            action.setEnabled(timesheetTools != null && submittalSearchDialog == null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // At most one dialog exists; its windowClosed listener allows a new one.
            if (submittalSearchDialog == null) {
                submittalSearchDialog = new SubmittalSearchDialog(sandbox, distrGrid,
                        (ApprovalToolBar) toolBar);
                submittalSearchDialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosed(WindowEvent e) {
                        submittalSearchDialog = null;
                    }
                });
            }
        }
    }

    /**
     * Preference list of the view; the transient fields carry view state from start to init and
     * are not saved.
     */
    public static class ViewPreferenceList extends ActiveItemPreferenceList
            implements MutableTabIdProvider {

        public static final long serialVersionUID = -3744441320973020791L;
        /**
         * Loaded once when the class initializes.
         */
        public static final String LIST_NAME =
                ExtResourceBundle.forBaseName("projectplanner.TaskDistrView").getString("TaskDistrPreflistName");
        private transient Sandbox sandbox;
        public transient long selectedSlotId;
        public transient GridScrollState scrollState = new GridScrollState();
        private transient long projectId;

        public ViewPreferenceList() {
        }

        public ViewPreferenceList(Sandbox sandbox, long pid) {
            super(LIST_NAME);

            this.sandbox = sandbox;
            projectId = pid;
        }

        /**
         * A filtered copy keeps the sandbox, project and saved view state of the original.
         */
        public ViewPreferenceList(ViewPreferenceList originalList,
                Criteria filter, boolean applyLast) {
            super(originalList, filter, applyLast);

            this.sandbox = originalList.sandbox;
            projectId = originalList.projectId;
            selectedSlotId = originalList.selectedSlotId;
            scrollState.copyFrom(originalList.scrollState);
        }

        @Override
        public PreferenceList copyFiltered(Criteria filter, boolean applyLast) {
            return new ViewPreferenceList(this, filter, applyLast);
        }

        @Override
        public String getEditorTitle(UserOptionsMasterDialog dlg, UserOptionsTreeNode itemNode) {
            return "dlgOptions.cmpPlanner.modTaskUtilization.ItemList";
        }

        @Override
        public void writeExternal(ObjectOutput out)
                throws IOException {
            out.writeInt(0);        // version
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in)
                throws IOException, ClassNotFoundException {
            in.readInt();       // skip version
            super.readExternal(in);

            // The stored name is replaced with the localized list name after reading.
            setName8(LIST_NAME);
        }

        @Override
        public boolean isValid(Sandbox sandbox) {
            // Every item gets this list's project id before the base validation runs.
            this.sandbox = sandbox;

            for (Iterator i = iterator(); i.hasNext();) {
                ViewPreference vp = (ViewPreference) i.next();
                vp.setTabId(projectId);
            }
            return super.isValid(sandbox);
        }

        @Override
        public PreferenceItem createItem() {
            return new ViewPreference(sandbox, projectId, createUniqueName((String) null));
        }

        /**
         * New items take the list's project id, and for id 32768 the view mode is forced to 0, as
         * ViewPreference.isValid also does.
         */
        @Override
        public int addItem(PreferenceItem item) {
            ViewPreference vp = (ViewPreference) item;
            vp.setTabId(projectId);
            if (projectId == 32768L) {
                vp.viewMode = 0;
            }

            return super.addItem(item);
        }

        @Override
        public long getTabId() {
            return projectId;
        }

        @Override
        public void setTabId(long pid) {
            projectId = pid;

            // the prefs in the list need to know the project too
            for (Iterator i = iterator(); i.hasNext();) {
                ViewPreference v = (ViewPreference) i.next();
                v.setTabId(pid);
            }
        }

        @Override
        public boolean insertItem(PreferenceItem item) {
            // Opens the options dialog on the item instead of inserting it directly, and always
            // reports success.
            UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
            dlg.selectNodeByItem(item);
            dlg.restoreWindowState();
            return true;
        }

        @Override
        public void reset() {
            // reset and refresh only send 131 and 144, which views answer in onMessage.
            sandbox.getSandboxMessenger().fire(this, 131);
        }

        @Override
        public void refresh() {
            sandbox.getSandboxMessenger().fire(this, 144);
        }
    }

    /**
     * Persisted settings of the view: column models, distribution options, split, mode, show
     * flags, six filter and six sort lists, and three toolbar preferences; it also acts as a
     * Criteria over row objects.
     */
    public static class ViewPreference extends DefaultWithGridPreferenceItem
            implements Externalizable, FieldGridColumnModelProvider,
            DistrGridColumnModelProvider, DistrViewPreference,
            ApprovalModePanel.Pref, ShowCategoryPanel.Pref,
            ApprovalModePanel.ShowAsgnsPref, ViewPrefFilterListProvider,
            Criteria, ViewPreferences.IndexProvider, MutableTabIdProvider {

        public static final long serialVersionUID = -3735280940513262653L;

		/** the view showing this preference (not saved) */
		private transient DistrViewPreference.Owner owner;

		/**
		 * Owner installed by setActivePreferenceItem; transient, so a read preference has none
		 * until the view sets it.
		 */
		@Override
		public DistrViewPreference.Owner getOwner() {
			return owner;
		}

		@Override
		public void setOwner(DistrViewPreference.Owner owner) {
			this.owner = owner;
		}
        private transient Sandbox sandbox;
        public TaskGridColumnModel columnModel;
        /**
         * Null until the full constructor, copyFrom or readExternal sets it.
         */
        public DistrViewOptions distrOptions = null;
        public FieldGridDistrColumnModel distrColumnModel = null;
        public ExtJSplitPane.SplitterMetrics splitter;
        public int viewMode;
        public boolean multiProject;
        public boolean secondaryOption;
        public boolean approvalOption;
        /**
         * Row offset stored by RowModel.updateRow; -1 until a row is stored.
         */
        public int rowIndex = -1;
        public boolean showPrimaryAssignments;
        public boolean showSecondaryAssignments;
        private transient long projectId;

        private FilterList taskFilterList = new FilterList();
        private FilterList projectFilterList = new FilterList();
        private FilterList laborFilterList = new FilterList();
        private FilterList requestFilterList = new FilterList();
        private FilterList commitmentFilterList = new FilterList();
        private FilterList nonLaborFilterList = new FilterList();
        private FieldSortObjectList taskSortList = new FieldSortObjectList(2);
        private FieldSortObjectList projectSortList = new FieldSortObjectList(1);
        private FieldSortObjectList laborSortList = new FieldSortObjectList(5);
        private FieldSortObjectList requestSortList = new FieldSortObjectList(20);
        private FieldSortObjectList commitmentSortList = new FieldSortObjectList(21);
        private FieldSortObjectList nonLaborSortList = new FieldSortObjectList(12);
        private ToolBarPreference timesheetToolBarPref;
        private ToolBarPreference tasksheetToolBarPref;
        private ToolBarPreference requestToolBarPref;

        /**
         * Used by Externalizable reading; readExternal then sets the other fields, and isValid
         * fills the sandbox and missing toolbar preferences.
         */
        public ViewPreference() {
            showPrimaryAssignments = true;
            showSecondaryAssignments = false;
        }

        public ViewPreference(Sandbox sb, long pid, String name) {
            super(name);

            sandbox = sb;
            projectId = pid;
            // Task fields 4, 14 and 15 are the starting columns, followed by a timesheet field and
            // five my-task fields at width 80.
            int[] ids = {4, 14, 15};
            columnModel = new TaskGridColumnModel(sb, sb.getTaskFieldList(), ids);
            columnModel.addColumnWithWidth(sb.getSampleTimesheet().h, 80);

            columnModel.addColumnWithWidth(sb.getMyTaskFields().n, 80);
            columnModel.addColumnWithWidth(sb.getMyTaskFields().o, 80);
            columnModel.addColumnWithWidth(sb.getMyTaskFields().p, 80);
            columnModel.addColumnWithWidth(sb.getMyTaskFields().t, 80);
            columnModel.addColumnWithWidth(sb.getMyTaskFields().v, 80);

            columnModel.setSelectedIndex(1);

            distrOptions = new DistrViewOptions();
            distrOptions.addItem((Object) sb.getSampleLaborAssignment().l);
            distrOptions.addItem((Object) sb.getSampleTimesheet().e);
            distrColumnModel = new FieldGridDistrColumnModel();
            // Starts with no saved divider location.
            splitter = new ExtJSplitPane.SplitterMetrics(-1, 0);
            viewMode = 0;
            multiProject = true;
            secondaryOption = false;
            approvalOption = false;
            showPrimaryAssignments = true;
            showSecondaryAssignments = false;

            timesheetToolBarPref = new ToolBarPreference(ApprovalToolBar.getToolBarIds(true));
            tasksheetToolBarPref = new ToolBarPreference(ApprovalToolBar.getToolBarIds(false));
            requestToolBarPref = new ToolBarPreference(ResourceRequestToolBar.getDefaultActionIds());
        }

        public ViewPreference(ViewPreference source) {
            super(source);
            copyFrom(source);
        }

        /**
         * Models, options and lists are cloned so the copy can be edited without changing the
         * source; sort lists are resolved against the sandbox while filter lists wait for isValid.
         */
        public void copyFrom(ViewPreference v) {
            super.copyFrom(v);

            this.sandbox = v.sandbox;
            this.projectId = v.projectId;

            columnModel = (TaskGridColumnModel) v.columnModel.clone();
            distrColumnModel = (FieldGridDistrColumnModel) v.distrColumnModel.clone();
            distrOptions = (DistrViewOptions) v.distrOptions.clone();
            splitter = new ExtJSplitPane.SplitterMetrics(v.splitter);
            viewMode = v.viewMode;
            multiProject = v.multiProject;
            secondaryOption = v.secondaryOption;
            approvalOption = v.approvalOption;
            rowIndex = v.rowIndex;
            showPrimaryAssignments = v.showPrimaryAssignments;
            showSecondaryAssignments = v.showSecondaryAssignments;

            this.taskFilterList = (FilterList) v.taskFilterList.clone();
            this.projectFilterList = (FilterList) v.projectFilterList.clone();
            this.laborFilterList = (FilterList) v.laborFilterList.clone();
            this.nonLaborFilterList = (FilterList) v.nonLaborFilterList.clone();
            this.requestFilterList = (FilterList) v.requestFilterList.clone();
            this.commitmentFilterList = (FilterList) v.commitmentFilterList.clone();
            this.taskSortList = (FieldSortObjectList) v.taskSortList.clone();
            this.projectSortList = (FieldSortObjectList) v.projectSortList.clone();
            this.laborSortList = (FieldSortObjectList) v.laborSortList.clone();
            this.nonLaborSortList = (FieldSortObjectList) v.nonLaborSortList.clone();
            this.requestSortList = (FieldSortObjectList) v.requestSortList.clone();
            this.commitmentSortList = (FieldSortObjectList) v.commitmentSortList.clone();
            taskSortList.resolveAll(sandbox, false);
            projectSortList.resolveAll(sandbox, false);
            laborSortList.resolveAll(sandbox, false);
            nonLaborSortList.resolveAll(sandbox, false);
            requestSortList.resolveAll(sandbox, false);
            commitmentSortList.resolveAll(sandbox, false);

            this.timesheetToolBarPref = (ToolBarPreference) v.timesheetToolBarPref.clone();
            this.tasksheetToolBarPref = (ToolBarPreference) v.tasksheetToolBarPref.clone();
            this.requestToolBarPref = (ToolBarPreference) v.requestToolBarPref.clone();
        }

        @Override
        public void copyFrom(DistrViewPreference v) {
            // Other preference types are ignored.
            if (v instanceof ViewPreference) {
                copyFrom((ViewPreference) v);
            }
        }

        public Icon sortIcon(Field field) {
            // Fields of providers without a sort list get no icon.
            FieldSortObjectList sortList = sortListFor(field.getProviderId());
            if (sortList == null) {
                return null;
            }
            return sortList.getSortIcon(field);
        }

        @Override
        public Object clone() {
            return new ViewPreference(this);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // write version
            out.writeInt(11);

            super.writeExternal(out);

            out.writeObject(columnModel);
            out.writeObject(distrColumnModel);
            out.writeObject(distrOptions);
            out.writeObject(splitter);
            out.writeInt(viewMode);

            out.writeBoolean(multiProject);
            out.writeBoolean(secondaryOption);

            out.writeBoolean(approvalOption);

            out.writeInt(rowIndex);

            out.writeBoolean(showPrimaryAssignments);
            out.writeBoolean(showSecondaryAssignments);

            out.writeObject(taskFilterList);
            out.writeObject(projectFilterList);
            out.writeObject(laborFilterList);
            out.writeObject(requestFilterList);
            out.writeObject(commitmentFilterList);
            out.writeObject(nonLaborFilterList);

            out.writeObject(timesheetToolBarPref);
            out.writeObject(tasksheetToolBarPref);
            out.writeObject(requestToolBarPref);

            out.writeObject(taskSortList);
            out.writeObject(projectSortList);
            out.writeObject(laborSortList);
            out.writeObject(requestSortList);
            out.writeObject(commitmentSortList);
            out.writeObject(nonLaborSortList);
        }

        @Override
        public void readExternal(ObjectInput in)
                throws IOException, ClassNotFoundException {
            // Each field added after the first version is read only when the stored version has
            // it; fields a version lacks keep their defaults, and toolbar preferences missing
            // before version 9 are filled by isValid.
            int v = in.readInt();
            super.readExternal(in);

            columnModel = (TaskGridColumnModel) in.readObject();

            // Columns are converted from the start until the first one that is not a
            // TaskFieldColumn.
            if (v < 2) {
                // older versions stored TaskFieldColumns that must be converted
                for (int i = 0; i < columnModel.getColumnCount(); i++) {
                    FieldColumn column = columnModel.getColumn(i);
                    if (!(column instanceof TaskFieldColumn)) {
                        break;
                    }
                    columnModel.setColumn(i, new PTAFieldColumn((TaskFieldColumn) column));
                }
            }

            distrColumnModel = (FieldGridDistrColumnModel) in.readObject();
            if (v < 4) {
                in.readInt(); // discarded
            }
            distrOptions = (DistrViewOptions) in.readObject();
            splitter = (ExtJSplitPane.SplitterMetrics) in.readObject();
            viewMode = in.readInt();
            if (v >= 1) {
                multiProject = in.readBoolean();
                secondaryOption = in.readBoolean();
                // Versions 1 to 10 also stored the bold and plain fonts here.
                if (v <= 10) {
                    setBoldFont(Util.resolveFont((Font) in.readObject()));
                    setPlainFont(Util.resolveFont((Font) in.readObject()));
                }
            } else {
                multiProject = true;
                secondaryOption = false;
            }
            if (v >= 3) {
                this.approvalOption = in.readBoolean();
            }
            if (v >= 5) {
                rowIndex = in.readInt();
            }
            if (v >= 6) {
                showPrimaryAssignments = in.readBoolean();
                showSecondaryAssignments = in.readBoolean();
            }
            // Version 7 stored a single task filter field instead of the six lists.
            if (v == 7) {
                // add a task filter field
                Field filterField = (Field) in.readObject();
                if (filterField != null) {
                    taskFilterList.add(filterField);
                }
            }
            // Lists are read in the order written: task, project, labor, request, commitment,
            // non-labor.
            if (v >= 8) {
                this.taskFilterList = (FilterList) in.readObject();
                this.projectFilterList = (FilterList) in.readObject();
                this.laborFilterList = (FilterList) in.readObject();
                this.requestFilterList = (FilterList) in.readObject();
                this.commitmentFilterList = (FilterList) in.readObject();
                this.nonLaborFilterList = (FilterList) in.readObject();
            }

            if (v >= 9) {
                timesheetToolBarPref = (ToolBarPreference) in.readObject();
                tasksheetToolBarPref = (ToolBarPreference) in.readObject();
                requestToolBarPref = (ToolBarPreference) in.readObject();
            }

            if (v >= 10) {
                this.taskSortList =
                        (FieldSortObjectList) in.readObject();
                this.projectSortList =
                        (FieldSortObjectList) in.readObject();
                this.laborSortList =
                        (FieldSortObjectList) in.readObject();
                this.requestSortList =
                        (FieldSortObjectList) in.readObject();
                this.commitmentSortList =
                        (FieldSortObjectList) in.readObject();
                nonLaborSortList =
                        (FieldSortObjectList) in.readObject();
            }
        }

        @Override
        public UserOptionsDialogPlugin getDialogPlugin() {
            // Both arrays list the six row providers; the row color list also offers the timesheet
            // and my work fields.
            FieldListProvider[] peopleFlps = {
                        sandbox.getSampleProject(),
                        sandbox.getSampleTask(),
                        sandbox.getSampleLaborAssignment(),
                        sandbox.getNonLaborAssignmentFields(),
                        sandbox.getResourceRequestProvider(),
                        sandbox.getCommitmentFieldList()};
            FieldListProvider[] rowColorFlps = {
                        sandbox.getSampleProject(),
                        sandbox.getSampleTask(),
                        sandbox.getSampleLaborAssignment(),
                        sandbox.getNonLaborAssignmentFields(),
                        sandbox.getResourceRequestProvider(),
                        sandbox.getCommitmentFieldList(),
                        sandbox.getSampleTimesheet(),
                        sandbox.getMyTaskFields(),
                        sandbox.getMyAssignmentFields()};

            return new ViewPreferencePlugin(this, peopleFlps,
                            rowColorFlps, projectId);
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return distrOptions;
        }

        @Override
        public Sandbox getSandbox() {
            return sandbox;
        }

        @Override
        public int getIndex() {
            return 7;
        }
        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public long getTabId() {
            return projectId;
        }

        @Override
        public void setTabId(long pid) {
            projectId = pid;
        }

        @Override
        public boolean isShowAllProjects() {
            return multiProject;
        }

        @Override
        public void setShowAllProjects(boolean newValue) {
            this.multiProject = newValue;
        }

        @Override
        public FieldGridColumnModel getFieldGridColumnModel() {
            return columnModel;
        }

        @Override
        public FieldGridColumnModel getGridColumnModel() {
            return columnModel;
        }

        @Override
        public FieldGridDistrColumnModel getColumnModel() {
            return distrColumnModel;
        }

        @Override
        public void setMode(int mode) {
            viewMode = mode;
        }

        @Override
        public int getMode() {
            return viewMode;
        }

        @Override
        public void setUnreadNote(boolean t) {
            this.approvalOption = t;
        }

        @Override
        public boolean isUnreadNote() {
            return this.approvalOption;
        }

        @Override
        public int getAllowedModes() {
            return 7;
        }

        @Override
        public boolean isShowLabAsgn() {
            return showPrimaryAssignments;
        }

        @Override
        public void setShowLabAsgn(boolean v) {
            showPrimaryAssignments = v;
        }

        @Override
        public boolean isShowCiAsgn() {
            return showSecondaryAssignments;
        }

        @Override
        public void setShowCiAsgn(boolean v) {
            showSecondaryAssignments = v;
        }

        @Override
        public boolean isValid(Sandbox sandbox) {
            // The base result is ignored; only the column model and distribution options can fail
            // validation.
            super.isValid(sandbox);

            this.sandbox = sandbox;

            if (!columnModel.isValid(sandbox)) {
                return false;
            }
            if (!distrOptions.adaptToSandbox(sandbox)) {
                return false;
            }
            // Project id 32768 always uses mode 0.
            if (projectId == 32768L) {
                viewMode = 0;
            }
            taskFilterList.resolveAll(sandbox);
            projectFilterList.resolveAll(sandbox);
            laborFilterList.resolveAll(sandbox);
            requestFilterList.resolveAll(sandbox);
            commitmentFilterList.resolveAll(sandbox);
            nonLaborFilterList.resolveAll(sandbox);

            taskSortList.resolveAll(sandbox, false);
            projectSortList.resolveAll(sandbox, false);
            laborSortList.resolveAll(sandbox, false);
            requestSortList.resolveAll(sandbox, false);
            commitmentSortList.resolveAll(sandbox, false);
            nonLaborSortList.resolveAll(sandbox, false);

            // Preferences read from versions before 9 have no toolbar preferences, so defaults are
            // made here.
            if (timesheetToolBarPref == null) {
                timesheetToolBarPref = new ToolBarPreference(
                                ApprovalToolBar.getToolBarIds(true));
            }
            if (tasksheetToolBarPref == null) {
                tasksheetToolBarPref = new ToolBarPreference(
                                ApprovalToolBar.getToolBarIds(false));
            }
            if (requestToolBarPref == null) {
                requestToolBarPref = new ToolBarPreference(
                                ResourceRequestToolBar.getDefaultActionIds());
            }

            return true;
        }

        /**
         * Returns true if the field is used by one of the filter or sort lists.
         */
        @Override
        public boolean acceptsField(Field f) {
            return taskFilterList.referencesField(f)
                    || projectFilterList.referencesField(f)
                    || laborFilterList.referencesField(f)
                    || nonLaborFilterList.referencesField(f)
                    || requestFilterList.referencesField(f)
                    || commitmentFilterList.referencesField(f)
                    || taskSortList.containsField(f)
                    || projectSortList.containsField(f)
                    || laborSortList.containsField(f)
                    || nonLaborSortList.containsField(f)
                    || requestSortList.containsField(f)
                    || commitmentSortList.containsField(f);
        }

        /** The filter-list side of the same test (ViewPrefFilterListProvider). */
        @Override
        public boolean accepts2(Field f) {
            return acceptsField(f);
        }

        /**
         * Returns the sort list for the given field provider id.
         */
        public FieldSortObjectList sortListFor(int fieldId) {
            // Any other provider id gives null, which callers treat as a provider without sorting.
            if (fieldId == 1) {
                return projectSortList;
            }
            if (fieldId == 2) {
                return taskSortList;
            }
            if (fieldId == 5) {
                return laborSortList;
            }
            if (fieldId == 12) {
                return nonLaborSortList;
            }
            if (fieldId == 20) {
                return requestSortList;
            }
            if (fieldId == 21) {
                return commitmentSortList;
            }
            return null;
        }

        public void stopSortingBy(Field f) {
            // A null field or a provider without a sort list changes nothing.
            if (f == null) {
                return;
            }
            if (f.getProviderId() == 2) {
                taskSortList.removeField(f);
            } else if (f.getProviderId() == 1) {
                projectSortList.removeField(f);
            } else if (f.getProviderId() == 5) {
                laborSortList.removeField(f);
            } else if (f.getProviderId() == 12) {
                nonLaborSortList.removeField(f);
            } else if (f.getProviderId() == 20) {
                requestSortList.removeField(f);
            } else if (f.getProviderId() == 21) {
                commitmentSortList.removeField(f);
            }
        }

        public void sortBy(Field f, boolean descending) {
            if (f == null) {
                return;
            }
            // setSort is given the field as the sort of its provider's list, while alsoSortBy
            // calls addSort to add to it.
            if (f.getProviderId() == 2) {
                taskSortList.setSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 1) {
                projectSortList.setSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 5) {
                laborSortList.setSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 12) {
                nonLaborSortList.setSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 20) {
                requestSortList.setSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 21) {
                commitmentSortList.setSort(f, descending, false, sandbox);
            }
        }

        public void alsoSortBy(Field f, boolean descending) {
            if (f == null) {
                return;
            }
            if (f.getProviderId() == 2) {
                taskSortList.addSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 1) {
                projectSortList.addSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 5) {
                laborSortList.addSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 12) {
                nonLaborSortList.addSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 20) {
                requestSortList.addSort(f, descending, false, sandbox);
            } else if (f.getProviderId() == 21) {
                commitmentSortList.addSort(f, descending, false, sandbox);
            }
        }

        public void changeSortDirection(Field f) {
            if (f == null) {
                return;
            }
            if (f.getProviderId() == 2) {
                taskSortList.toggleSort(f, sandbox);
            } else if (f.getProviderId() == 1) {
                projectSortList.toggleSort(f, sandbox);
            } else if (f.getProviderId() == 5) {
                laborSortList.toggleSort(f, sandbox);
            } else if (f.getProviderId() == 12) {
                nonLaborSortList.toggleSort(f, sandbox);
            } else if (f.getProviderId() == 20) {
                requestSortList.toggleSort(f, sandbox);
            } else if (f.getProviderId() == 21) {
                commitmentSortList.toggleSort(f, sandbox);
            }
        }

        /**
         * The single-list parts of the filter and sort interfaces are unused here; the view uses
         * the six per-provider lists instead.
         */
        @Override
        public ActiveFilterDialog.Options getOptions() {
            return null;
        }

        @Override
        public String getName2() {
            return null;
        }

        @Override
        public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
            return null;
        }

        @Override
        public FilterList getFilterList() {
            return null;
        }

        @Override
        public void sort() {
        }

        @Override
        public FieldSortObjectList getSortList() {
            return null;
        }

        @Override
        public FieldListProvider createListProvider(Sandbox sandbox) {
            return null;
        }

        public FilterList getTaskFilterList() {
            return taskFilterList;
        }

        public FilterList getProjectFilterList() {
            return projectFilterList;
        }

        public FilterList getLaborFilterList() {
            return laborFilterList;
        }

        public FilterList getNonLaborFilterList() {
            return nonLaborFilterList;
        }

        public FilterList getRequestFilterList() {
            return requestFilterList;
        }

        public FilterList getCommitmentFilterList() {
            return commitmentFilterList;
        }

        public FieldSortObjectList getTaskSortList() {
            return taskSortList;
        }

        public FieldSortObjectList getProjectSortList() {
            return projectSortList;
        }

        public FieldSortObjectList getLaborSortList() {
            return laborSortList;
        }

        public FieldSortObjectList getNonLaborSortList() {
            return nonLaborSortList;
        }

        public FieldSortObjectList getRequestSortList() {
            return requestSortList;
        }

        public FieldSortObjectList getCommitmentSortList() {
            return commitmentSortList;
        }

        @Override
        public boolean accepts(Object obj) {
            // Each type is tested against its own filter list; LaborAssignment is tested before
            // NonLaborAssignment, and other objects pass.
            if (obj instanceof Task) {
                return taskFilterList.evaluateAll(sandbox, (Task) obj);
            }
            if (obj instanceof Project) {
                return projectFilterList.evaluateAll(sandbox, (Project) obj);
            }
            if (obj instanceof LaborAssignment) {
                return laborFilterList.evaluateAll(sandbox, (LaborAssignment) obj);
            }
            if (obj instanceof NonLaborAssignment) {
                return nonLaborFilterList.evaluateAll(sandbox, (NonLaborAssignment) obj);
            }
            if (obj instanceof ResourceRequest) {
                return requestFilterList.evaluateAll(sandbox, (ResourceRequest) obj);
            }
            if (obj instanceof ResourceCommitment) {
                return commitmentFilterList.evaluateAll(sandbox, (ResourceCommitment) obj);
            }
            return true;
        }

        public ToolBarPreference getTimesheetToolBarPref() {
            return timesheetToolBarPref;
        }

        public ToolBarPreference getTasksheetToolBarPref() {
            return tasksheetToolBarPref;
        }

        public ToolBarPreference getRequestToolBarPref() {
            return requestToolBarPref;
        }

        public static long projectIdOf(ViewPreference vp) {
            // Lets the plugin read the private transient project id of its working preference.
            return vp.projectId;
        }
    }

    static class ToolBarsPanel extends ExtJTabbedPane {

        public ToolBarEditPanel timesheetPanel = new ToolBarEditPanel();
        public ToolBarEditPanel tasksheetPanel;
        public ToolBarEditPanel requestPanel;

        /**
         * Three tabs edit the preference's timesheet, tasksheet and request toolbar preferences in
         * place.
         */
        public ToolBarsPanel(Sandbox sb, ViewPreference pref) {
            timesheetPanel.populate(new ApprovalToolBar.ToolBarMap(sb, true), null,
                    new ToolBarPreference[]{
                pref.getTimesheetToolBarPref()
            });
            addBundleTab(TaskDistrView.bundle, "Timesheet", timesheetPanel);

            tasksheetPanel = new ToolBarEditPanel();
            tasksheetPanel.populate(new ApprovalToolBar.ToolBarMap(sb, false), null,
                    new ToolBarPreference[]{
                pref.getTasksheetToolBarPref()
            });
            addBundleTab(TaskDistrView.bundle, "Tasksheet", tasksheetPanel);

            requestPanel = new ToolBarEditPanel();
            requestPanel.populate(new ResourceRequestToolBar.ToolBarMap(sb, null), null,
                    new ToolBarPreference[]{
                pref.getRequestToolBarPref()
            });
            addBundleTab(TaskDistrView.bundle, "Request", requestPanel);
        }

        public void applyChanges() {
            // All three panels are saved together when the plugin resets.
            timesheetPanel.save();
            tasksheetPanel.save();
            requestPanel.save();
        }
    }

    static class ViewPreferencePlugin extends DistrViewPrefPlugin
            implements ChangeListener {

        /**
         * Tab editors for toolbars and page setup; the sort providers are created on the first
         * getSortProviders call and kept.
         */
        public transient ToolBarsPanel toolBarsPanel;
        private PageSetupChooserPanel pageSetupPanel;
        public DefaultFieldSortListProvider projectSortProvider;
        public DefaultFieldSortListProvider taskSortProvider;
        public DefaultFieldSortListProvider laborSortProvider;
        public DefaultFieldSortListProvider nonLaborSortProvider;
        public DefaultFieldSortListProvider requestSortProvider;
        public DefaultFieldSortListProvider commitmentSortProvider;

        public ViewPreferencePlugin(ViewPreference pref, FieldListProvider[] plps,
                 FieldListProvider[] cflps,
                 long prefItemId) {
            super(pref, plps, cflps, prefItemId);
            columnModelPanel.setGridName("gridTaskDistrFieldGridColModel");
            setName("tbp" + TaskDistrView.viewName() + "PrefPlugin");
            // Changes in the approval mode panel make the column panel refresh its layout.
            approvalModePanel.addChangeListener(this);

            toolBarsPanel = new ToolBarsPanel(workingPreference.getSandbox(), (ViewPreference) workingPreference);
            addBundleTab(TaskDistrView.bundle, "Toolbars", toolBarsPanel);

            pageSetupPanel = new PageSetupChooserPanel(null, ((ViewPreference) workingPreference).getPageSetupPreference());
            appendBundleTab(TaskDistrView.bundle, "Page_Setup", pageSetupPanel);
        }

        @Override
        public FieldGridColumnModelEditPanel createColumnPanel(FieldSandbox sandbox,
                 DistrViewPreference dvp,
                 FieldListProvider[] flps) {
            return new ApprovalFieldGridColumnModelEditPanel(sandbox, dvp, flps);
        }

        @Override
        public ViewPrefFilterListProvider[] getFilterProviders() {
            Sandbox sandbox = workingPreference.getSandbox();
            ViewPrefFilterListProvider[] lp;
            // Preferences whose project id is 4 also get request and commitment filter providers;
            // others get project, task, labor and non-labor only.
            if (ViewPreference.projectIdOf((ViewPreference) workingPreference) == 4L) {
                lp = new ViewPrefFilterListProvider[]{
                            new ProjectViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getProjectFilterList()),
                            new TaskViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getTaskFilterList()),
                            new LaborAssignmentViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getLaborFilterList()),
                            new NonLaborAssignmentViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getNonLaborFilterList()),
                            new ResourceRequestViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getRequestFilterList()),
                            new ResourceCommitmentViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getCommitmentFilterList())};
            } else {
                lp = new ViewPrefFilterListProvider[]{
                            new ProjectViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getProjectFilterList()),
                            new TaskViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getTaskFilterList()),
                            new LaborAssignmentViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getLaborFilterList()),
                            new NonLaborAssignmentViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getNonLaborFilterList())
                        };
            }
            return lp;
        }

        /**
         * Returns the sort list providers, created once and cached.
         */
        @Override
        public FieldSortListProvider[] getSortProviders() {
            if (projectSortProvider == null) {
                projectSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getProjectSortList(),
                                workingPreference.getSandbox().getSampleProject(), (ViewPreference) workingPreference);
            }
            if (taskSortProvider == null) {
                taskSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getTaskSortList(),
                                workingPreference.getSandbox().getSampleTask(), (ViewPreference) workingPreference);
            }
            if (laborSortProvider == null) {
                laborSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getLaborSortList(),
                                workingPreference.getSandbox().getSampleLaborAssignment(), (ViewPreference) workingPreference);
            }
            if (nonLaborSortProvider == null) {
                nonLaborSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getNonLaborSortList(),
                                workingPreference.getSandbox().getNonLaborAssignmentFields(), (ViewPreference) workingPreference);
            }
            // Request and commitment providers exist only for project id 4; the returned array
            // order matches the filter providers.
            if (ViewPreference.projectIdOf((ViewPreference) workingPreference) == 4L && requestSortProvider == null) {
                requestSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getRequestSortList(),
                                workingPreference.getSandbox().getResourceRequestProvider(), (ViewPreference) workingPreference);
            }
            if (ViewPreference.projectIdOf((ViewPreference) workingPreference) == 4L && commitmentSortProvider == null) {
                commitmentSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getCommitmentSortList(),
                                workingPreference.getSandbox().getCommitmentFieldList(), (ViewPreference) workingPreference);
            }

            FieldSortListProvider[] sp;
            if (ViewPreference.projectIdOf((ViewPreference) workingPreference) == 4L) {
                sp = new FieldSortListProvider[]{
                            projectSortProvider,
                            taskSortProvider,
                            laborSortProvider,
                            nonLaborSortProvider,
                            requestSortProvider,
                            commitmentSortProvider};
            } else {
                sp = new FieldSortListProvider[]{
                            projectSortProvider,
                            taskSortProvider,
                            laborSortProvider,
                            nonLaborSortProvider
                        };
            }
            return sp;
        }

        /**
         * Returns an outliner for the tree of field sort list providers.
         */
        @Override
        public Outliner getOutliner() {
            return new Outliner() {

                // Tree of sort providers: project over task and request, task over labor and
                // non-labor, request over commitment.
                @Override
                public Object getParentOf(Object child) {
                    if (child == taskSortProvider || child == requestSortProvider) {
                        return projectSortProvider;
                    }
                    if (child == laborSortProvider || child == nonLaborSortProvider) {
                        return taskSortProvider;
                    }
                    if (child == commitmentSortProvider) {
                        return requestSortProvider;
                    }
                    return null;
                }

                @Override
                public int getLevelOf(Object o) {
                    if (o == taskSortProvider || o == requestSortProvider) {
                        return 1;
                    }
                    if (o == laborSortProvider || o == nonLaborSortProvider
                            || o == commitmentSortProvider) {
                        return 2;
                    }
                    return 0;
                }

                @Override
                public boolean isExpandable(Object rowObject) {
                    return rowObject == projectSortProvider
                            || rowObject == taskSortProvider
                            || rowObject == requestSortProvider;
                }

                @Override
                public boolean hasChildrenOf(Object rowObject) {
                    // Nothing is reported expanded and setExpanded keeps no state; childrenOf
                    // gives the children directly.
                    return false;
                }

                @Override
                public void setExpanded(Object rowObject, boolean expandFlag) {
                }

                @Override
                public ExtIterator childrenOf(Object parentObject) {
                    if (parentObject == projectSortProvider) {
                        LinkedNodeList generator = new LinkedNodeList();
                        generator.add(taskSortProvider);
                        generator.add(requestSortProvider);
                        return generator.extIterator();
                    }
                    if (parentObject == taskSortProvider) {
                        LinkedNodeList generator = new LinkedNodeList();
                        generator.add(laborSortProvider);
                        generator.add(nonLaborSortProvider);
                        return generator.extIterator();
                    }
                    if (parentObject == requestSortProvider) {
                        LinkedNodeList generator = new LinkedNodeList();
                        generator.add(commitmentSortProvider);
                        return generator.extIterator();
                    }
                    return null;
                }
            };
        }

        @Override
        public void reset() {
            // Toolbar edits and the chosen page setup are stored in the working preference before
            // super.reset uses it; message 131 then makes views apply the result.
            toolBarsPanel.applyChanges();
            ((ViewPreference) workingPreference).setPageSetup(pageSetupPanel.getSelectedPreference());

            super.reset();

            preference.getSandbox().getMessageDispatcher().sendMessage(this, 131);
        }

        @Override
        public String getHelpTabId() {
            // Returns the help id of the selected tab, or null for a tab not listed.
            if (getSelectedComponent() == columnModelPanel) {
                return "dlgOptions.cmpPlanner.modTaskUtilization.tabSpreadsheet";
            }
            if (getSelectedComponent() == distrViewPanel) {
                return "dlgOptions.cmpPlanner.modTaskUtilization.tabDistribution";
            }
            if (getSelectedComponent() == allProjectsPanel) {
                return "dlgOptions.cmpPlanner.modTaskUtilization.tabProjects";
            }
            if (getSelectedComponent() == commonPanel) {
                return "dlgOptions.cmpPlanner.modTaskUtilization.tabSpreadsheetFonts";
            }
            if (getSelectedComponent() == approvalModePanel) {
                return "dlgOptions.cmpPlanner.modTaskUtilization.tabApproval";
            }
            return null;
        }

        @Override
        public void stateChanged(ChangeEvent evt) {
            columnModelPanel.refreshLayout();
        }
    }
}
