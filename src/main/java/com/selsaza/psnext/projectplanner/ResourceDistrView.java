/*
 * Shows labor resources as rows in a left field grid and, beside them, a time-distribution grid,
 * both in one split pane and kept in step by a shared RowModel, cross-wired scroll listeners and
 * selection mirroring. Rows come from getRowIterator in one of three ways: the resources that pass
 * PerformingOrgCriteria on their own, the same resources nested with their projects and tasks, or,
 * while the approval timesheet tools are open, only the project and task rows that carry timesheet
 * objects. Most updates arrive as sandbox messages, which onMessage sorts into cases that reload
 * resources, rebuild the display list, refresh both models or reapply the whole preference.
 * Settings live in the nested ViewPreference, written with a versioned Externalizable layout and
 * edited through ViewPreferencePlugin.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Rights;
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
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.projectplanner.actions.ResourceDistrAction;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FieldsByCategoryEditDialog;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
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
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ToolBarEditPanel;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ResourceDistrView extends JPanel implements MessageListener,
		ActiveItemPreferenceListProvider, Cloner, Coscrollable,
		PropertyChangeListener, FieldGrid.EditDialogProvider,
		FieldGridColumnModelProvider, PagePrinter.PrintPageIteratorProvider,
		FDPScrollListener, TimesheetTools.IteratorProvider,
		GridSelectionListener, TaskGridProvider,
		ViewPreferences.IndexProvider, ActivePreferenceItemProvider,
		PortUtilities.BestFocusableComponentProvider, Plugin,
		PagePrinter.PageSetupOwnerProvider {

	/**
	 * Static and shared by every instance and nested class; menu labels, tab titles and the error
	 * messages of importFieldData all take their keys from it.
	 */
	public static ResourceBundle bundle = ExtResourceBundle
			.getBundle("projectplanner.ResourceDistrView");
	// preferences, instance states
	public InstanceState.PreferenceManager preferenceManager; // view preferences
	/**
	 * The three filter managers come from the instance state by kind 1, 2 and 6. The project
	 * manager feeds ProjectFilterCriteria, the task manager feeds TaskFilterCriteria and the
	 * resource manager feeds FilterCriteria and FiltersUseField.
	 */
	public InstanceState.FilterManager projectFilterManager;
	public InstanceState.FilterManager taskFilterManager;
	public InstanceState.FilterManager resourceFilterManager;

	/**
	 * The constructor and most methods dereference this without a null check.
	 * setActivePreferenceItem replaces it, and saveSplitterMetrics may swap it for a personal
	 * copy, so code should read it fresh rather than cache it.
	 */
	public ViewPreference viewPreference; // current preferences

	public CoSplitPane splitPane;
	public FieldDataModel fieldDataModel; // data model for the field grid
	public DistrDataModel distrDataModel; // data model for the distribution grid
	public Sandbox sandbox;
	public ExtActionDelegator actionDelegator;
	// components
	public FldGrid fieldGrid;
	public DistrGrid distrGrid;

	private ExtActionListenerList actionListeners;
	private PagePrinter.PrintCommandHelper printCommandHelper;
	private ActiveItemFieldGridColumnModel fieldColumnModel;
	private ActiveItemDistrGridColumnModel distrColumnModel;
	/**
	 * Set by setColumnModel. onMessage's preference case checks whether the distribution grid
	 * still shows this model and reinstalls it after updating its own column model, so an override
	 * survives preference reloads.
	 */
	private GridColumnModel overrideDistrColumnModel;
	public ResFDPOutliner outliner;
	private FilterCriteria filterCriteria;
	public PerformingOrgs performingOrgs;
	/**
	 * Flips to true in CoSplitPane.doLayout the first time the pane has a nonzero width, so the
	 * stored splitter metrics are applied by layout only once. Later applications go through
	 * onMessage.
	 */
	public boolean splitterInitialized = false;
	private RowModel rowModel;
	/**
	 * This same list object is handed to the FieldDataModel constructor. loadResources clears and
	 * refills it in place instead of assigning a new list.
	 */
	public ArrayList resources = new ArrayList(); // the loaded resources
	public OverAllocationSearchDialog overAllocationSearchDialog = null;
	public SubmittalSearchDialog submittalSearchDialog;
	public ApprovalToolBar approvalToolBar = null;
	private TimesheetDateListener timesheetDateListener;
	private SubmittalSearchListener submittalSearchListener;
	public TimesheetTools timesheetTools = null;
	/**
	 * Built lazily by getRowIterator while the timesheet tools are open. Setting it to null, as
	 * several message cases and TimesheetDateListener do, makes the next row build load the
	 * timesheets again.
	 */
	public HashMap timesheetMap; // timesheet objects by project and resource
	/**
	 * Maps a ResFDP of resource and task to the AddedLaborAssignment created for a timesheet that
	 * had no assignment. getRowIterator resets it to null on each build, and getIterator passes it
	 * to outliner.assignmentsAt.
	 */
	public HashMap addedAssignments; // the assignments created for the rows
	public long objectTypeId;
	public FieldIteratorProvider fieldIteratorProvider;

	/**
	 * Builds the two models and grids, wires them together, then loads resources and builds the
	 * first display list. The order matters: the models must exist before syncTo and the scroll
	 * wiring, and the resources and any timesheet tools must be in place before the rebuild at the
	 * end reads them through getRowIterator.
	 */
	public ResourceDistrView(Sandbox sandbox, ExtActionDelegator action,
			long objectTypeId) {
		super();
		setName(getViewName());
		this.printCommandHelper = new PagePrinter.PrintCommandHelper(action, this);
		setBorder(null);
		this.setLayout(new BorderLayout());

		// split pane
		splitPane = new CoSplitPane();
		splitPane.setBorder(null);
		this.add(splitPane, BorderLayout.CENTER);

		// The action delegator must also be a DockableComponent, or this cast throws a
		// ClassCastException. Preference kind 4 matches the index returned by getIndex and
		// ViewPreference.getIndex.
		InstanceState instanceState = ((DockableComponent) action).getInstanceState();

		this.preferenceManager = instanceState.getPreferenceManager(4, objectTypeId);
		this.projectFilterManager = instanceState.getFilterManager(1);
		this.taskFilterManager = instanceState.getFilterManager(2);
		this.resourceFilterManager = instanceState.getFilterManager(6);
		this.viewPreference = (ViewPreference) this.preferenceManager.getActiveItem();
		this.sandbox = sandbox;
		this.actionDelegator = action;
		this.objectTypeId = objectTypeId;

		// Only object types 2, 4 and 32768 get performing organizations. For any other type the
		// field stays null, and PerformingOrgCriteria then lets every resource through.
		if (objectTypeId == 2L || objectTypeId == 4L || objectTypeId == 32768L)
			performingOrgs = PerformingOrgs.create(sandbox.getOrganizations(objectTypeId));
		fieldIteratorProvider = new FieldIteratorProvider(sandbox, objectTypeId);
		this.timesheetMap = null;
		addedAssignments = null;

		// create the models and the grids
		this.outliner = new ResFDPOutliner(sandbox, viewPreference.allProjects, objectTypeId);

		// Created once and consulted by getBackingIterator on both models; getBackingIterator also
		// builds fresh FilterCriteria instances of its own.
		this.filterCriteria = new FilterCriteria();
		// left grid
		this.fieldColumnModel = new ActiveItemFieldGridColumnModel(preferenceManager, this);
		// The model receives the resources list by reference, so later calls to loadResources are
		// what change its rows.
		this.fieldDataModel = new FieldDataModel(sandbox, this.resources);
		// One RowModel instance is passed to both grids. Its getRowOffset and updateRow read and
		// write viewPreference.firstColumn, so both grids share that value and it is persisted
		// with the preference.
		this.rowModel = new RowModel();
		this.fieldGrid = new FldGrid(sandbox, action, this.fieldDataModel, rowModel,
				this.fieldColumnModel, outliner);
		// The data model needs a back reference to its grid, and the grid forwards its data events
		// to the model. Both links are set before any rows are loaded.
		this.fieldDataModel.grid = this.fieldGrid;
		this.fieldGrid.addGridDataListener((GridDataListener) this.fieldDataModel);
		this.fieldGrid.setFrozenColumns(viewPreference.columnModel.getSelectedIndex());
		this.fieldGrid.setHeaderHeight(viewPreference.columnModel.getHeaderHeight());
		this.fieldGrid.setRowHeight(viewPreference.columnModel.getRowHeight());
		fieldGrid.setEditDialogProvider((FieldGrid.EditDialogProvider) this);
		((RowModel) fieldGrid.getRowModel()).setGrid(fieldGrid);
		// The resource, task and project name fields are handed to the grid in that order,
		// matching the three row kinds the view can show.
		fieldGrid.setFields(new Field[] {
				sandbox.getResourceFields().nameField,
				sandbox.getTaskFieldList().nameField,
				sandbox.getProjectFieldList().nameField });
		fieldGrid.addGridSelectionListener((GridSelectionListener) this);
		// distribution grid
		this.distrColumnModel = new ActiveItemDistrGridColumnModel(preferenceManager, this);
		// DistrDataModel calls refresh in its own constructor while distrGrid is still null, which
		// is why its refresh override checks distrGrid before clearing the renderer cache.
		this.distrDataModel = new DistrDataModel(sandbox);
		this.distrGrid = new DistrGrid(sandbox, action, this, this.distrDataModel,
				rowModel, this.distrColumnModel);
		this.distrDataModel.grid = distrGrid;
		distrGrid.addGridDataListener((GridDataListener) this.distrDataModel);
		distrGrid.setEditDialogProvider(new DistrEditDialogProvider());
		((RowModel) distrGrid.getRowModel()).setGrid(this.distrGrid);
		distrGrid.addGridSelectionListener((GridSelectionListener) this);
		// Starts the distribution grid out of timescale mode and not co-scrolled. syncTo also
		// turns off the secondary header row of the distribution column model.
		syncTo(false, null);
		// Vertical scrolling of the field grid is reported to the distribution model and vice
		// versa, so each grid follows the other's rows. Horizontal scrolling of the distribution
		// grid feeds its own model.
		this.fieldGrid.addVerticalScrollListener((ScrollListener) this.distrDataModel);
		this.distrGrid.addVerticalScrollListener((ScrollListener) this.fieldDataModel);
		this.distrGrid.addHorizontalScrollListener((ScrollListener) this.distrDataModel);

		// properties
		this.splitPane.addPropertyChangeListener(this);

		timesheetDateListener = new TimesheetDateListener();
		submittalSearchListener = new SubmittalSearchListener();

		// init split pane
		splitPane.add(fieldGrid, "left"); // spreadsheet
		splitPane.add(distrGrid, "right"); // distribution
		// Resources load before the timesheet tools open, and both happen before the rebuild
		// below. With the tools open, getRowIterator reads the timesheet slot that
		// openTimesheetTools has just set.
		loadResources();
		if (viewPreference.timesheetMode == 1) // approval mode shows the approval toolbar
			this.openTimesheetTools();

		// load the data
		FieldSortObjectList[] fs = { this.viewPreference.getResourceSorts(),
				this.viewPreference.getProjectSorts(), this.viewPreference.getTaskSorts() };
		FilterList[] fl = { this.viewPreference.getResourceFilters(),
				this.viewPreference.getProjectFilters(), this.viewPreference.getTaskFilters() };
		// The scope lists the provider ids 6, 1 and 2 in the same order as the sort and filter
		// arrays above, which pair resource, project and task entries at positions 0, 1 and 2. The
		// same three-array pattern is repeated in TimesheetDateListener and onMessage.
		LinkedNodeList scope = new LinkedNodeList();
		scope.add(new Integer(6));
		scope.add(new Integer(1));
		scope.add(new Integer(2));
		this.fieldDataModel.displayList.rebuild(fs, fl, outliner, getRowIterator(false, false), scope);
	}

	public static String getViewName() {
		return "vwResourceDistr";
	}

	@Override
	public Object clone() {
		// The new view starts from the same sandbox, delegator and object type and rebuilds
		// everything else from preferences. Only the outliner's set of collapsed nodes is carried
		// over, as a shallow HashSet clone.
		ResourceDistrView rdv = new ResourceDistrView(sandbox, actionDelegator, objectTypeId);
		// copy the collapsed set
		rdv.outliner.collapsedNodes = (HashSet) this.outliner.collapsedNodes.clone();
		return rdv;
	}

	/**
	 * gets the resources.
	 */
	private void loadResources() {
		// Refills the shared list from the sandbox's labor resources. Each element is cast to
		// Resource, so anything else in that iterator would throw a ClassCastException.
		this.resources.clear();
		ExtIterator iter = sandbox.getLaborResources().getIterator();
		iter.reset();
		while (iter.hasNext())
			this.resources.add((Resource) iter.next());
	}

	@Override
	public void init() {
		// Registers for sandbox messages first, so the two onMessage calls below and any later
		// broadcasts reach this view.
		sandbox.getMessageDispatcher().addMessageListener(this);

		// Add extended actions
		if (actionDelegator != null) {
			actionListeners = new ExtActionListenerList();

			actionListeners.add(actionDelegator, ExtActionIDs.ALLOCATION_SEARCH,
					new AllocSearchCommand());
			actionListeners.add(actionDelegator, ExtActionIDs.SORT,
					new SortListener());
			actionListeners.add(actionDelegator, ExtActionIDs.NEXT,
					new NextListener());
			actionListeners.add(actionDelegator, ExtActionIDs.PREVIOUS,
					new PreviousListener());
			actionListeners.add(actionDelegator, ExtActionIDs.SCROLL_INTO_VIEW,
					new ScrollIntoViewCommand());
			actionListeners.add(actionDelegator, ExtActionIDs.SUMMARIZE_AT_LEVEL,
					new SummarizeAtLevelListener(outliner,
							fieldDataModel));
			actionListeners.add(actionDelegator, ExtActionIDs.SUMMARIZE,
					new SummarizeListener());
			actionListeners.add(actionDelegator, ExtActionIDs.UNSUMMARIZE,
					new UnsummarizeListener());

			printCommandHelper.register();

			distrGrid.setMinimumSize(new Dimension(0, 0));

			// Message 110 is sent directly to this view, not through the dispatcher. It clears
			// collapsed nodes, reloads organizations and resources and falls through into the
			// rebuild. Message 109 then reapplies the active preference. The scroll restore that
			// follows relies on the rows these two calls have just built.
			onMessage(this, 110);
			onMessage(this, 109);

			ViewPreferenceList viewPreferenceList = ((ViewPreferenceList) getPreferenceList());
			// topSlotStart is -1 when start found no slot. It is transient, so a deserialized list
			// holds 0 here, which also passes this test.
			if (viewPreferenceList.topSlotStart >= 0L)
				distrGrid.scrollToColumn(distrDataModel.findSlot(viewPreferenceList.topSlotStart));
			viewPreferenceList.scrollState.restore(fieldGrid);

			// scroll fieldgrid to current labor resource
			LaborResource current = sandbox.getCurrentLaborResource();
			// showRow first restores the saved top row, then scrolls to the current resource
			// without selecting it. indexOf returning a negative index leaves just the restored
			// position.
			if (current != null)
				fieldGrid.showRow(fieldDataModel.indexOf(current),
						viewPreferenceList.scrollState.getTopRow(), false);

			fieldGrid.requestFocus();
		}

	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	@Override
	public void start() {
		// Despite its name this tears the view down: it disposes open search dialogs, stops
		// message delivery, unregisters every action listener and stores the scroll state and
		// first visible slot start on the preference list, where init reads them back.
		if (this.submittalSearchDialog != null) {
			this.submittalSearchDialog.dispose();
		}
		if (this.overAllocationSearchDialog != null)
			this.overAllocationSearchDialog.dispose();
		sandbox.getMessageDispatcher().removeMessageListener(this);
		if (actionDelegator != null) {
			if (actionListeners != null)
				actionListeners.unregisterAll(actionDelegator);
			printCommandHelper.unregister();

			ViewPreferenceList viewPreferenceList = ((ViewPreferenceList) getPreferenceList());
			viewPreferenceList.scrollState.capture(fieldGrid);
			// A null slot, for example when no column is current, is stored as -1 so the next init
			// skips the horizontal scroll.
			Slot slot = distrDataModel.getSlot(0, distrGrid.getCurrentColumn());
			viewPreferenceList.topSlotStart = slot != null ? slot.getStart() : -1L;
		}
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

	@Override
	public ActiveItemPreferenceList getPreferenceList() {
		return preferenceManager.getList();
	}

	@Override
	public void setActivePreferenceItem(PreferenceItem item) {
		// A null item is accepted and stored. Otherwise the item gets an owner callback, so a
		// refresh triggered from the preference side ends in applyPreferenceItem. The previous
		// item's owner is not cleared.
		viewPreference = (ViewPreference) item;
		if (viewPreference != null)
			viewPreference.setOwner(new DistrViewPreference.Owner() {
				@Override
				public void refresh(Sandbox sb, boolean prefChanged) {
					applyPreferenceItem();
				}
			});
	}

	@Override
	public PreferenceItem getActivePreferenceItem() {
		return viewPreference;
	}

	@Override
	public void applyPreferenceItem() {
		// The message goes through the dispatcher, so this view and any other listener see it. In
		// onMessage, 123 belongs to the group that reapplies the whole preference.
		sandbox.getMessageDispatcher().sendMessage(this, 123);
	}

	@Override
	public int getIndex() {
		// The index 4 matches the preference manager kind requested in the constructor and
		// ViewPreference.getIndex.
		return 4;
	}

	@Override
	public FieldGridColumnModel getFieldGridColumnModel() {
		return viewPreference.getFieldGridColumnModel();
	}

	/**
	 * Decides for MessageNotifyHelper.isAffected whether a changed field matters to this view. A
	 * field counts when the resource filter manager uses it, when the active item is not a
	 * ViewPrefFilterListProvider, or when that item's filter lists reference it. ViewPreference
	 * implements that interface, so for it the answer rests on the filter manager and accepts2.
	 */
	class FiltersUseField implements FieldUser {
		public FiltersUseField() {
		}

		@Override
		public boolean acceptsField(Field field) {
			return ResourceDistrView.this.resourceFilterManager.usesField(field, ResourceDistrView.this.objectTypeId)
					|| !(ResourceDistrView.this.getActivePreferenceItem() instanceof ViewPrefFilterListProvider)
					|| ((ViewPrefFilterListProvider) ResourceDistrView.this.getActivePreferenceItem()).accepts2(field);
		}
	}

	class ResourceDistrViewActionListener extends ExtActionListenerAdapter {
		@Override
		public Container getContainer() {
			return ResourceDistrView.this;
		}
	}

	/**
	 * Searches forward from the current row using itself as the criterion, which accepts only
	 * LaborResource objects. A negative index means no match, and the selection then stays where
	 * it was.
	 */
	class NextListener extends ResourceDistrViewActionListener implements
			Criteria {
		@Override
		public void actionPerformed(ActionEvent e) {
			int index = fieldGrid.findNextRow(this);
			if (index >= 0)
				fieldGrid.gotoRow(index);
		}

		// only the resources are searched
		@Override
		public boolean accepts(Object object) {
			return object instanceof LaborResource;
		}

		@Override
		public Object clone() {
			return new NextListener();
		}
	}

	/**
	 * Mirror of NextListener searching backward with the same LaborResource-only criterion.
	 */
	class PreviousListener extends ResourceDistrViewActionListener implements
			Criteria {
		@Override
		public void actionPerformed(ActionEvent e) {
			int index = fieldGrid.findPreviousRow(this);
			if (index >= 0)
				fieldGrid.gotoRow(index);
		}

		// only the resources are searched
		@Override
		public boolean accepts(Object object) {
			return object instanceof LaborResource;
		}

		@Override
		public Object clone() {
			return new PreviousListener();
		}
	}

	/**
	 * Scroll into view command.
	 */
	class ScrollIntoViewCommand extends ResourceDistrViewActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Nothing happens without a selected row. Otherwise the view first tries to scroll the
			// distribution grid to the slot that the selected cell's field computes, using the
			// iterator and operator built for column 0 of that row.
			int fieldGridRow = fieldGrid.getSelectedRow();
			if (fieldGridRow >= 0) {
				fieldGrid.scrollSelectionIntoView();
				int distrGridColumn = distrGrid.getCurrentColumn();
				FieldDataProvider fdp = distrDataModel.getProvider(fieldGridRow,
						distrGridColumn, false);
				if (fdp != null) {
					Field field = distrDataModel.getField(fieldGridRow,
							distrGridColumn, fdp);
					if (field != null) {
						ExtIterator iter = distrDataModel.getIterator(
								fieldGridRow, 0, field, fdp);
						FieldDataOperator operator = distrDataModel.getOperator(
								fieldGridRow, 0, field, fdp);
						Slot slot = field.computeSlot(sandbox, fdp, iter, operator);
						// scroll to the slot of the selected cell
						if (slot != null) {
							distrGrid.scrollToColumn(distrDataModel.findSlot(slot.getStart()));
							distrGrid.repaint();
							return;
						}
					}
				}

				// Fallback when no cell slot is found: the start date of the active task, else of
				// the active project. If neither exists, start stays -1 and the horizontal
				// position is left alone.
				long start = -1L;

				// otherwise scroll to the start of the current task or project
				Task theTask = sandbox.getActiveTask(objectTypeId);
				if (theTask != null)
					start = theTask.getStartDate();
				else {
					Project theProject = sandbox.getActiveProject(objectTypeId);
					if (theProject != null)
						start = theProject.getStartDate();
				}
				if (start >= 0L) {
					distrGrid.scrollToColumn(distrDataModel.findSlot(start));
					distrGrid.repaint();
				}
			}
		}
	}

	class AllocSearchCommand extends ResourceDistrViewActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// At most one search dialog exists. A second command while it is open does nothing,
			// and the window listener below clears the field on close so the next command builds a
			// fresh dialog.
			if (overAllocationSearchDialog == null) {
				overAllocationSearchDialog = new OverAllocationSearchDialog(
						sandbox,
						new OverAllocationSearchDialog.IndexerDistrGridFinder(sandbox, distrGrid,
								objectTypeId) {
							@Override
							public ExtIterator getFilteredIterator(
									ExtIterator iter,
									Field field,
									FieldDataProvider fdp) {
								return ResourceDistrView.this.distrDataModel.getRowValueIterator(iter, field,
										fdp);
							}

							@Override
							public void applyMatch(ExtIterator iter,
									int colSeq) {

								// Expands every ancestor of the matched row: each step asks the
								// outliner for the parent of the current ResFDP, wraps that parent
								// with the same resource and expands it. The loop ends once the
								// outliner reports no parent.
								ResFDP rowFdp = (ResFDP) iter
										.current();

								// Expand the tree if needed
								while (true) {
									FieldDataProvider fdp = (FieldDataProvider) ResourceDistrView.this.outliner
											.getParentOf(rowFdp);
									if (fdp == null)
										break;
									rowFdp = new ResFDP(
											rowFdp.resource, fdp);
									ResourceDistrView.this.outliner.setExpanded(rowFdp, true);
								}

								// Both models are refreshed before the lookup, because a matched
								// row under a collapsed node has no index until the expansion
								// above is reflected in the row iterator. A negative index skips
								// the selection.
								ResourceDistrView.this.fieldDataModel.refresh();
								ResourceDistrView.this.distrDataModel.refresh();

								int row = ResourceDistrView.this.distrDataModel
										.getIndexer()
										.indexOf(
												iter.current(),
												ResourceDistrView.this.distrDataModel
														.getRowIterator(),
												new ResFDPEqualator());
								if (row >= 0) {
									grid.selectCell(row, colSeq);
									grid.scrollSelectionIntoView();
								}
								ResourceDistrView.this.repaint();

							}

							@Override
							public FieldListProvider[] getColumnProviders() {
								return new FieldListProvider[] {
										sandbox.getResourceFieldList(),
										sandbox.getProjectFieldList(),
										sandbox.getTaskFieldList(),
										sandbox.getAssignmentFieldList() };
							}

							@Override
							public FieldListProvider[] getRowProviders() {
								return new FieldListProvider[] {
										sandbox.getResourceFieldList(),
										sandbox.getProjectFieldList(),
										sandbox.getTaskFieldList() };
							}
						}, ResourceDistrView.bundle.getString("ResDistrListName"),
						4);
				// Clearing the field on close is what lets AllocSearchCommand create a new dialog
				// the next time.
				overAllocationSearchDialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						overAllocationSearchDialog = null;
					}
				});
			}
		}
	}

	class SortListener extends ResourceDistrViewActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog edits the user's shared sort options in place. Only an accepted dialog
			// sorts the field model and broadcasts 19, which onMessage handles as a display-list
			// rebuild.
			SortDialog.Options optionsObj = Client
					.getUserOptions().getSortOptions();
			if (new SortDialog(sandbox,
					sandbox.getResourceFieldList(), optionsObj).isAccepted()) {
				fieldDataModel.sort(optionsObj);
				sandbox.getMessageDispatcher().sendMessage(this, 19);
			}
		}
	}

	/**
	 * Holds the named ViewPreference items for this view. Only a version int and the superclass
	 * state are written. The sandbox, licenser id, scroll state and top slot start are transient
	 * and must be set again by isValid or setTabId after reading.
	 */
	public static class ViewPreferenceList extends
			ActiveItemPreferenceList implements MutableTabIdProvider {
		public static final long serialVersionUID = -3744441320973020791L;
		public static final String LIST_NAME = ExtResourceBundle
				.getBundle("projectplanner.ResourceDistrView")
				.getString("ResDistrListName");
		/**
		 * These are not saved. After deserialization sandbox is null, licenserId and topSlotStart
		 * are 0, and scrollState is a fresh GridScrollState from its initializer.
		 */
		private transient Sandbox sandbox;
		public transient long topSlotStart; // start of the first displayed distribution column
		public transient GridScrollState scrollState = new GridScrollState();
		private transient long licenserId;

		public ViewPreferenceList() {
		}

		public ViewPreferenceList(Sandbox sb, long parentLicenserID) {
			super(LIST_NAME);
			this.sandbox = sb;
			this.licenserId = parentLicenserID;
		}

		public ViewPreferenceList(ViewPreferenceList orig, Criteria t,
				boolean bool) {
			super(orig, t, bool);
			this.sandbox = orig.sandbox;
			this.topSlotStart = orig.topSlotStart;
			this.scrollState.copyFrom(orig.scrollState);
		}

		@Override
		public PreferenceList copyFiltered(Criteria t, boolean b) {
			return new ViewPreferenceList(this, t, b);
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog dlg, UserOptionsTreeNode n) {
			// Tab ids 1 and 4 map to help keys of two option-tree branches; any other id gets
			// null.
			if (licenserId == 1L)
				return "dlgOptions.cmpResources.modResourceUtilization.ItemList";
			if (licenserId == 4L)
				return "dlgOptions.cmpPlanner.modResourceUtilization.ItemList";
			return null;
		}

		// Serializable implementation
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0); // version
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException {
			// The version int is read and ignored. The list name is then reset to LIST_NAME, so
			// whatever name was stored is replaced by the current bundle text.
			in.readInt(); // version
			super.readExternal(in);
			setName8(LIST_NAME);
		}

		@Override
		public boolean isValid(Sandbox sb) {
			// Stores the sandbox and pushes the list's licenser id into every preference before
			// the superclass validates them, since both values are transient and missing after
			// reading.
			this.sandbox = sb;
			for (Iterator iter = this.iterator(); iter.hasNext();) {
				ViewPreference preference = (ViewPreference) iter.next();
				preference.setTabId(this.licenserId);
			}

			return super.isValid(sb);
		}

		@Override
		public PreferenceItem createItem() {
			return new ViewPreference(sandbox, licenserId, createUniqueName((String) null));
		}

		/**
		 * Add the viewpreference to the list.
		 * 
		 * @param item
		 *            the ViewPreference
		 * @return the index in the list.
		 */
		@Override
		public int addItem(PreferenceItem item) {
			// New items are forced onto this list's tab id. On tab 1 they are also forced to show
			// all projects with timesheet mode 0, the same values ViewPreference.isValid enforces.
			ViewPreference pref = (ViewPreference) item;
			pref.setTabId(licenserId);
			if (this.licenserId == 1L) {
				pref.allProjects = true;
				pref.timesheetMode = 0;
			}
			return super.addItem(item);
		}

		/**
		 * gets the parentlicenserid.
		 * 
		 * @return the parentlicenserid.
		 */
		@Override
		public long getTabId() {
			return licenserId;
		}

		@Override
		public void setTabId(long parentLicenserId) {
			this.licenserId = parentLicenserId;
			for (Iterator iter = this.iterator(); iter.hasNext();) {
				ViewPreference preference = (ViewPreference) iter.next();
				preference.setTabId(parentLicenserId);
			}
		}

		@Override
		public boolean insertItem(PreferenceItem item) {
			// Instead of inserting, this opens the options dialog positioned at the item and
			// reports success unconditionally.
			UserOptionsMasterDialog uodlg = new UserOptionsMasterDialog();
			uodlg.selectNodeByItem(item);
			uodlg.restoreWindowState();
			return true;
		}

		@Override
		public void reset() {
			// reset broadcasts 123 and refresh broadcasts 140. onMessage treats both as a full
			// preference reapply, passing the message number on to ActivatePreferenceHelper.
			sandbox.getMessageDispatcher().sendMessage(this, 123);
		}

		@Override
		public void refresh() {
			sandbox.getMessageDispatcher().sendMessage(this, 140);
		}
	} // class viewpreferencelist

	class DistrEditDialogProvider implements FieldGrid.EditDialogProvider {
		@Override
		public boolean handleDoubleClick(MouseEvent e) {
			// A double-click in the distribution grid opens the preference dialog on tab 1 with no
			// column preselected. The field grid routes to the view's own handleDoubleClick, which
			// uses tab 0 and the clicked column.
			showPreferenceDialog(1, (Point) null);
			return true;
		}
	}

	class CoSplitPane extends ExtJSplitPane {
		public CoSplitPane() {
			super(1, true);
		}

		/**
		 * Only the int-valued firePropertyChange honours this flag. propertyChange sets it while
		 * copying a co-scrolled pane's metrics so that those divider events are not fired.
		 */
		public boolean suppressEvents = false;

		@Override
		public void firePropertyChange(String propertyName, int oldValue,
				int newValue) {
			if (!suppressEvents) // not while applying the metrics of a co-scrolled pane
				super.firePropertyChange(propertyName, oldValue, newValue);
		}

		@Override
		public void firePropertyChange(String propertyName, Object oldValue,
				Object newValue) {
			// Object-valued events, such as the "co-split" event, are fired even while
			// suppressEvents is set.
			super.firePropertyChange(propertyName, oldValue, newValue);
		}

		@Override
		public void doLayout() {
			// The view is detached as a listener during layout, so divider changes made by layout
			// are not saved through propertyChange. The stored metrics are applied on the first
			// layout with a nonzero width, and updateFieldGridExtent runs after every layout.
			this.removePropertyChangeListener(ResourceDistrView.this);
			// apply the stored metrics once the pane has a size
			if (!ResourceDistrView.this.splitterInitialized && getWidth() > 0) {
				ResourceDistrView.this.applySplitterMetrics();
				ResourceDistrView.this.splitterInitialized = true;
			}
			super.doLayout();
			this.addPropertyChangeListener(ResourceDistrView.this);
			ResourceDistrView.this.updateFieldGridExtent();
		}
	}

	class RowModel extends DistrGridRowModel {
		@Override
		public DefaultFieldGridColumnModel getColumnModel() {
			return ResourceDistrView.this.viewPreference.columnModel;
		}

		@Override
		public DistrViewOptions getViewOptions() {
			return ResourceDistrView.this.viewPreference.getViewOptions();
		}

		@Override
		public IteratorIndexer getIndexer() {
			return ResourceDistrView.this.distrDataModel.getIndexer();
		}

		@Override
		public void updateRow(int column) {
			// The first column is stored in the preference, not in the row model, so it is written
			// by ViewPreference.writeExternal and shared with any other view using the same
			// preference.
			ResourceDistrView.this.viewPreference.firstColumn = column;
		}

		@Override
		public int getRowOffset() {
			return ResourceDistrView.this.viewPreference.firstColumn;
		}

		public RowModel() {
			// The message number 123 is passed to the superclass along with the sandbox; the
			// second argument is null.
			super(ResourceDistrView.this.sandbox, null, 123);
		}
	}

	/**
	 * Has no fields. Its two methods write and read the same five values, an int and four
	 * booleans, so a stream holding one of these stays aligned for whatever follows it.
	 */
	static class OrgFiltering implements Externalizable {
		public static final long serialVersionUID = 1L;

		public OrgFiltering() {
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Writes the layout readExternal reads: a version int and four flags, all off,
			// since this class keeps no settings.
			out.writeInt(0);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeBoolean(false);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// This class only reads the stored layout and drops it: one int followed by four
			// booleans.
			in.readInt();
			in.readBoolean();
			in.readBoolean();
			in.readBoolean();
			in.readBoolean();
		}
	}

	/**
	 * One named layout of this view: field-grid columns, distribution options and columns,
	 * splitter metrics, timesheet mode, filters and sorts for each row kind, date range and
	 * toolbar. Sandbox, licenser id and owner are transient, so a read preference needs isValid
	 * and setTabId before use.
	 */
	public static class ViewPreference extends DefaultWithGridPreferenceItem
			implements Externalizable, FieldGridColumnModelProvider,
			DistrGridColumnModelProvider, DistrViewPreference,
			ApprovalModePanel.Pref, ShowCategoryPanel.Pref,
			ViewPrefFilterListProvider, ManualDateRangeProvider,
			Criteria, ViewPreferences.IndexProvider,
			MutableTabIdProvider, ItemReferencer {

		public static final long serialVersionUID = 1813028283716273911L;

		/** the view showing this preference (not saved) */
		private transient DistrViewPreference.Owner owner;

		@Override
		public DistrViewPreference.Owner getOwner() {
			return owner;
		}

		@Override
		public void setOwner(DistrViewPreference.Owner owner) {
			this.owner = owner;
		}
		public transient Sandbox sandbox;
		// resource table column model
		public ResGridColumnModel columnModel;

		// distr options and distribution grid column model
		public DistrViewOptions distrOptions = null;

		public FieldGridDistrColumnModel distrColumnModel = null;

		public boolean allProjects;
		/**
		 * The initializer gives -1 and the full constructor sets 0. A preference read from a
		 * stream older than version 8 keeps -1, because readExternal only sets this from version 8
		 * on.
		 */
		public int firstColumn = -1;
		public ExtJSplitPane.SplitterMetrics splitterMetrics;
		public int timesheetMode;
		public boolean showZeroRows;
		public boolean approvalOption;
		public boolean showProjectsTasks; // show projects and tasks indented under the resources

		// obsolete density settings, read from old versions only
		private transient boolean legacyDensity = false;
		/**
		 * Filled only from streams older than version 7, together with legacyDensity. isValid
		 * turns both into drawers in distrOptions once and then clears legacyDensity.
		 */
		private transient double density;
		private transient long licenserId; // the parent licenser Id
		private boolean manualDateRange;
		private ExpressionDateRange dateRange;
		private FilterList resourceFilters = new FilterList();
		private FilterList projectFilters = new FilterList();
		private FilterList taskFilters = new FilterList();
		/**
		 * The constructor arguments 6, 1 and 2 are the provider ids that getSortList, sortBy,
		 * alsoSortBy, removeSort and toggleSortDirection use to pick resource, project and task
		 * sorts.
		 */
		private FieldSortObjectList resourceSorts = new FieldSortObjectList(6);
		private FieldSortObjectList projectSorts = new FieldSortObjectList(1);
		private FieldSortObjectList taskSorts = new FieldSortObjectList(2);
		private ToolBarPreference toolBarPreference;

		public ViewPreference() {
		}

		/**
		 * Create a default ViewPreference
		 * 
		 * @param sb
		 *            the Sandbox
		 * @param parentLicenserId
		 *            the licenser in which this was created
		 * @param name
		 *            the name of the viewpreference
		 */
		public ViewPreference(Sandbox sb, long parentLicenserId, String name) {
			super(name);
			this.sandbox = sb;
			this.licenserId = parentLicenserId;

			// The default columns are given to ResGridColumnModel as index numbers against the
			// resource field list.
			int[] rows = { 0, 7, 15, 12, 3, 1, 4, 8, 13, 16, 18 };

			columnModel = new ResGridColumnModel(sb, sb.getResourceFieldList(), rows);
			distrOptions = new DistrViewOptions(sb.getResourceFields().allocatedPercentField);

			this.distrColumnModel = new FieldGridDistrColumnModel();
			this.timesheetMode = 0;
			// Only tab id 1 starts with all projects shown; addItem and isValid force the same
			// value for that tab.
			this.allProjects = (parentLicenserId == 1L);
			this.firstColumn = 0;
			this.splitterMetrics = new ExtJSplitPane.SplitterMetrics(-1, 0);
			this.showZeroRows = false;
			this.approvalOption = false;
			this.showProjectsTasks = false;
			this.manualDateRange = false;
			this.dateRange = new ExpressionDateRange(sb);
			// default toolbar
			this.toolBarPreference = new ToolBarPreference(ApprovalToolBar
					.getToolBarIds(true));
		}

		/**
		 * Copy constructor.
		 */
		public ViewPreference(ViewPreference copyFrom) {
			this.copyFrom(copyFrom);
		}

		/**
		 * Each mutable part is cloned, so edits made to a working copy, for example in the options
		 * dialog, do not reach the original until copied back. The splitter metrics are copied
		 * through their own copy constructor.
		 */
		public void copyFrom(ViewPreference copyFrom) {
			super.copyFrom(copyFrom);
			this.sandbox = copyFrom.sandbox;
			this.licenserId = copyFrom.licenserId;
			// columns and options
			this.columnModel = (ResGridColumnModel) copyFrom.columnModel.clone();
			this.distrColumnModel = (FieldGridDistrColumnModel) copyFrom.distrColumnModel
					.clone();
			this.distrOptions = (DistrViewOptions) copyFrom.distrOptions
					.clone();
			this.allProjects = copyFrom.allProjects;
			this.splitterMetrics = new ExtJSplitPane.SplitterMetrics(copyFrom.splitterMetrics);
			this.timesheetMode = copyFrom.timesheetMode;
			this.showZeroRows = copyFrom.showZeroRows;
			this.approvalOption = copyFrom.approvalOption;
			this.firstColumn = copyFrom.firstColumn;
			this.showProjectsTasks = copyFrom.showProjectsTasks;
			this.resourceFilters = (FilterList) copyFrom.resourceFilters
					.clone();
			this.projectFilters = (FilterList) copyFrom.projectFilters
					.clone();
			this.taskFilters = (FilterList) copyFrom.taskFilters
					.clone();
			this.manualDateRange = copyFrom.manualDateRange;
			this.dateRange = (ExpressionDateRange) copyFrom.dateRange
					.clone();
			this.toolBarPreference = (ToolBarPreference) copyFrom.toolBarPreference
					.clone();
			this.projectSorts = (FieldSortObjectList) copyFrom.projectSorts
					.clone();
			this.resourceSorts = (FieldSortObjectList) copyFrom.resourceSorts
					.clone();
			this.taskSorts = (FieldSortObjectList) copyFrom.taskSorts
					.clone();
			// The cloned sort lists are resolved against the copied sandbox at once, so the copy
			// is ready without a separate isValid call.
			resourceSorts.resolve(this.sandbox, false);
			projectSorts.resolve(this.sandbox, false);
			taskSorts.resolve(this.sandbox, false);
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin() {
			// Columns may come from resource, project and task fields, while the distribution
			// options may also use assignment, timesheet and commitment fields. On tab 1 the
			// category and approval mode panels are removed from the plugin.
			FieldListProvider[] flps_all = new FieldListProvider[] {
					this.sandbox.getResourceFieldList(), this.sandbox.getProjectFieldList(),
					this.sandbox.getTaskFieldList() };

			FieldListProvider[] flps_distr = {
					this.sandbox.getResourceFieldList(), this.sandbox.getProjectFieldList(),
					this.sandbox.getTaskFieldList(), this.sandbox.getAssignmentFieldList(),
					this.sandbox.getTimesheetFieldList(), this.sandbox.getCommitmentFieldList() };

			ViewPreferencePlugin result = new ViewPreferencePlugin(
					this, flps_all, flps_distr, licenserId);
			if (licenserId == 1L) {
				result.remove(((DistrViewPrefPlugin) result).categoryPanel);
				result.remove(result.approvalModePanel);
			}

			return result;
		}

		@Override
		public void copyFrom(DistrViewPreference pref) {
			// Any other DistrViewPreference implementation is ignored and leaves this item
			// unchanged.
			if (pref instanceof ViewPreference)
				this.copyFrom((ViewPreference) pref);
		}

		@Override
		public Object clone() {
			return new ViewPreference(this);
		}

		@Override
		public Sandbox getSandbox() {
			return sandbox;
		}

		@Override
		public int getIndex() {
			return 4;
		}
		@Override
		public int getItemType() { return getIndex(); }

		/**
		 * gets the parentlicenserid.
		 * 
		 * @return the parentlicenserid.
		 */
		@Override
		public long getTabId() {
			return licenserId;
		}

		@Override
		public void setTabId(long l) {
			this.licenserId = l;
		}

		@Override
		public boolean isShowAllProjects() {
			return allProjects;
		}

		@Override
		public void setShowAllProjects(boolean b) {
			this.allProjects = b;
		}

		@Override
		public void setMode(int i) {
			this.timesheetMode = i;
		}

		@Override
		public int getMode() {
			return this.timesheetMode;
		}

		@Override
		public void setUnreadNote(boolean b) {
			this.approvalOption = b;
		}

		@Override
		public boolean isUnreadNote() {
			return this.approvalOption;
		}

		@Override
		public int getAllowedModes() {
			return 1;
		}

		public boolean isShowProjectsTasks() {
			return showProjectsTasks;
		}

		public void setShowProjectsTasks(boolean b) {
			this.showProjectsTasks = b;
		}

		/**
		 * gets the timesheet date range
		 * 
		 * @return the timesheet date range
		 */
		@Override
		public ExpressionDateRange getDateRange() {
			return dateRange;
		}

		@Override
		public boolean isUseManualDateRange() {
			return manualDateRange;
		}

		@Override
		public void setUseManualDateRange(boolean m) {
			this.manualDateRange = m;
		}

		// Serializable Implementation
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 18. readExternal reads the fields back in exactly this order, gating each on
			// the version that introduced it, so a new field must be appended here with a bumped
			// version and a matching gate there.
			out.writeInt(18); // version
			super.writeExternal(out);
			out.writeObject(this.columnModel);
			out.writeObject(this.distrColumnModel);
			out.writeBoolean(this.allProjects);
			out.writeObject(this.distrOptions);
			out.writeObject(this.splitterMetrics);
			out.writeInt(this.timesheetMode);
			out.writeBoolean(this.showZeroRows);
			out.writeBoolean(this.approvalOption);
			out.writeInt(this.firstColumn);
			out.writeBoolean(this.showProjectsTasks);
			out.writeObject(resourceFilters);
			out.writeBoolean(this.manualDateRange);
			out.writeObject(this.dateRange);
			out.writeObject(this.projectFilters);
			out.writeObject(this.taskFilters);
			out.writeObject(this.toolBarPreference);
			out.writeObject(this.resourceSorts);
			out.writeObject(this.projectSorts);
			out.writeObject(this.taskSorts);
		}

		@Override
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException {
			// Reads whatever the stored version contains and leaves later fields at their
			// initializer values. A version 12 stream, for example, supplies the column model,
			// distribution columns and options, splitter metrics, fonts, mode flags, first column,
			// showProjectsTasks and resource filters, while the date range and toolbar stay null
			// and the project and task filters and sorts stay empty until isValid fills the gaps.
			int version = in.readInt();
			super.readExternal(in);
			if (version >= 2) {
				this.columnModel = (ResGridColumnModel) in.readObject();
				// convert the columns written before version 5
				if (version < 5) {
					// Columns stored before version 5 are replaced one by one with RPTFieldColumn
					// copies, starting at the first column and stopping at the first that is not a
					// ResFieldColumn.
					for (int i = 0; i < this.columnModel.getColumnCount(); i++) {
						FieldColumn col = this.columnModel.getColumn(i);
						if (!(col instanceof ResFieldColumn))
							break;
						this.columnModel.setColumn(i,
								new RPTFieldColumn(
										(ResFieldColumn) col));
					}
				}
			} else {
				// Version 1 and older stored a plain DefaultFieldGridColumnModel. Each column is
				// copied with the width -width - 1, so width 0 becomes -1 and width 3
				// becomes -4. RPTFieldColumn.keepForSandbox turns a negative width back into a
				// real one.
				DefaultFieldGridColumnModel oldModel = (DefaultFieldGridColumnModel) in
						.readObject();

				this.columnModel = new ResGridColumnModel();

				for (int i = 0; i < oldModel.getColumnCount(); i++) {
					FieldColumn col = oldModel.getColumn(i);
					// The negative width marks the column for restoring. keepForSandbox maps -1
					// back to 0 and -4 back to 3.
					columnModel.addColumnWithWidth(col.getField(), -col
							.getWidth() - 1);

				}
				this.columnModel
						.setSortColumns(oldModel.getSortColumns());
			}

			this.distrColumnModel = (FieldGridDistrColumnModel) in.readObject();
			this.allProjects = in.readBoolean();

			this.distrOptions = (DistrViewOptions) in
					.readObject();

			// Read in obsolete properties
			if (version < 7) {
				// Versions before 7 stored a density flag and value here. They are kept only in
				// transient fields for isValid to convert.
				legacyDensity = in.readBoolean();
				density = in.readDouble();
			}

			if (version >= 1) {
				this.splitterMetrics = (ExtJSplitPane.SplitterMetrics) in.readObject();
			} else {
				// Version 0 stored just an int, which becomes the first argument of new
				// SplitterMetrics with 0 as the second.
				this.splitterMetrics = new ExtJSplitPane.SplitterMetrics(in.readInt(), 0);
			}

			// fonts were stored up to version 17
			if (version <= 17) {
				// Fonts written up to version 17 are read and converted into the font preferences
				// of the superclass; version 18 no longer writes them here.
				setBoldFont(Util.toFontPreference((Font) in.readObject()));
				setPlainFont(Util.toFontPreference((Font) in.readObject()));
			}
			if (version >= 3)
				this.timesheetMode = in.readInt();
			if (version >= 4)
				this.showZeroRows = in.readBoolean();
			if (version >= 6)
				this.approvalOption = in.readBoolean();
			if (version >= 8)
				this.firstColumn = in.readInt();

			// Versions 9 and 10 wrote one more object that is read and dropped.
			if (version >= 9 && version < 11) // obsolete object
				in.readObject();
			if (version >= 10)
				this.showProjectsTasks = in.readBoolean();
			else
				this.showProjectsTasks = true;
			if (version >= 12) {
				// Versions 12 and 13 stored the resource filters as a NamedItemList that is
				// wrapped into a FilterList.
				if (version < 14)
					this.resourceFilters = new FilterList((NamedItemList) in.readObject());
				else this.resourceFilters = (FilterList) in.readObject();
			}
			if (version >= 13) {
				this.manualDateRange = in.readBoolean();
				this.dateRange = (ExpressionDateRange) in
						.readObject();
			}

			if (version >= 15) {
				this.projectFilters = (FilterList) in.readObject();
				this.taskFilters = (FilterList) in.readObject();
			}

			if (version >= 16) {
				this.toolBarPreference = (ToolBarPreference) in
						.readObject();
			}

			if (version >= 17) {
				this.resourceSorts = (FieldSortObjectList) in
						.readObject();
				this.projectSorts = (FieldSortObjectList) in
						.readObject();
				this.taskSorts = (FieldSortObjectList) in
						.readObject();
			}
		} // readExternal()

		@Override
		public FieldGridColumnModel getFieldGridColumnModel() {
			return this.columnModel;
		}

		@Override
		public FieldGridColumnModel getGridColumnModel() {
			return this.columnModel;
		}

		@Override
		public FieldGridDistrColumnModel getColumnModel() {
			return this.distrColumnModel;
		}

		@Override
		public DistrViewOptions getViewOptions() {
			return this.distrOptions;
		}

		@Override
		public boolean isValid(Sandbox sb) {
			// Binds the item to the sandbox and resolves its parts in turn. A column model,
			// distribution options or date range that fails to resolve makes it return false at
			// once, leaving the remaining parts unresolved. A missing date range is replaced with
			// a fresh one and manual mode turned off.
			super.isValid(sb);
			this.sandbox = sb;
			if (!this.columnModel.resolve(sb))
				return false;
			if (!this.distrOptions.adaptToSandbox(sb))
				return false;
			if (dateRange != null) {
				if (!dateRange.setSandbox(sb))
					return false;
			} else {
				this.manualDateRange = false;
				dateRange = new ExpressionDateRange(sb);
			}

			// Converts the obsolete density into drawers for the assignment total effort field and
			// the resource available effort field, then clears the flag so the conversion happens
			// only once.
			if (legacyDensity) {
				distrOptions.replaceWithDrawers(sb, sb.getAssignmentFieldList(), sb.getAssignmentFieldList().totalEffortField, density);
				distrOptions.replaceWithDrawers(sb, sb.getResourceFieldList(), sb.getResourceFields().availEffortField, density);
				legacyDensity = false;
			}

			// Tab 1 always shows all projects in timesheet mode 0, whatever was stored.
			if (licenserId == 1L) {
				this.allProjects = true;
				this.timesheetMode = 0;
			}

			resourceFilters.resolve(sb);
			projectFilters.resolve(sb);
			taskFilters.resolve(sb);
			this.resourceSorts.resolve(sb, false);
			this.projectSorts.resolve(sb, false);
			this.taskSorts.resolve(sb, false);
			// Streams older than version 16 carry no toolbar, so the default approval toolbar ids
			// are used.
			if (toolBarPreference == null) {
				toolBarPreference = new ToolBarPreference(ApprovalToolBar
						.getToolBarIds(true));
			}

			return true;
		}

		@Override
		public boolean acceptsField(Field field) {
			return this.referencesItem(field);
		}

		@Override
		public boolean referencesItem(Object item) {
			// Any item is checked against the superclass and the column model. Only a Field is
			// also checked against distribution options, date range and all six filter and sort
			// lists; acceptsField delegates here.
			boolean result = super.referencesItem(item) || this.columnModel.referencesItem(item);
			if (!result && item instanceof Field) {
				Field field = (Field) item;
				result = this.distrOptions.containsField(field)
						|| this.dateRange.usesField(field)
						|| this.resourceFilters.referencesField(field)
						|| this.projectFilters.referencesField(field)
						|| this.taskFilters.referencesField(field)
						|| this.resourceSorts.referencesField(field)
						|| this.projectSorts.referencesField(field)
						|| this.taskSorts.referencesField(field);
			}
			return result;
		}

		@Override
		public FilterList getFilterList() {
			return resourceFilters;
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			return sandbox.getUser().getFilterOptionsByKind(6);
		}

		@Override
		public SampleFieldListProvider createFieldListProvider(Sandbox sb) {
			return sb.getResourceFieldList();
		}

		@Override
		public String getName2() {
			return ResourceDistrView.bundle.getString("Resource");
		}

		@Override
		public SampleFieldListProvider createListProvider(Sandbox sb) {
			return sb.getResourceFieldList();
		}

		@Override
		public boolean accepts2(Field field) {
			// Looks at the three filter lists only, not at sorts or columns; FiltersUseField
			// relies on this through the ViewPrefFilterListProvider interface.
			return this.resourceFilters.referencesField(field) || this.projectFilters.referencesField(field)
					|| this.taskFilters.referencesField(field);
		}

		public FilterList getProjectFilters() {
			return projectFilters;
		}

		public FilterList getTaskFilters() {
			return taskFilters;
		}

		public FilterList getResourceFilters() {
			return resourceFilters;
		}

		public FieldSortObjectList getTaskSorts() {
			return taskSorts;
		}

		public FieldSortObjectList getProjectSorts() {
			return projectSorts;
		}

		public FieldSortObjectList getResourceSorts() {
			return resourceSorts;
		}

		@Override
		public boolean accepts(Object o) {
			// Each object type goes to its own filter list: labor resources to the resource
			// filters, projects to the project filters, tasks to the task filters. Any other
			// object passes.
			if (o instanceof LaborResource)
				return this.resourceFilters.accepts(sandbox, (LaborResource) o);
			if (o instanceof Project)
				return this.projectFilters.accepts(sandbox, (Project) o);
			if (o instanceof Task)
				return this.taskFilters.accepts(sandbox, (Task) o);
			return true;
		}

		public FieldSortObjectList getSortList(int type) {
			// Provider 1 selects project sorts, 2 task sorts and 6 resource sorts. Any other
			// provider gives null, which getSortIcon turns into no icon.
			if (type == 1)
				return projectSorts;
			if (type == 2)
				return taskSorts;
			if (type == 6)
				return resourceSorts;
			return null;
		}

		public void removeSort(Field field) {
			if (field == null)
				return;
			if (field.getProviderId() == 2)
				taskSorts.remove(field);
			else if (field.getProviderId() == 1)
				projectSorts.remove(field);
			else if (field.getProviderId() == 6)
				resourceSorts.remove(field);
		}

		public void sortBy(Field field, boolean ord) {
			if (field == null)
				return;
			// Replaces the sort of the matching list with this field, while alsoSortBy appends it
			// as a further key. A null field or a provider other than 1, 2 or 6 changes nothing.
			if (field.getProviderId() == 2)
				taskSorts.sortBy(field, ord, false, sandbox);
			else if (field.getProviderId() == 1)
				projectSorts.sortBy(field, ord, false, sandbox);
			else if (field.getProviderId() == 6)
				resourceSorts.sortBy(field, ord, false, sandbox);
		}

		public void alsoSortBy(Field field, boolean ord) {
			if (field == null)
				return;
			// Adds the field as an extra sort key in the list for its provider; other lists are
			// untouched.
			if (field.getProviderId() == 2)
				taskSorts.addSort(field, ord, false, sandbox);
			else if (field.getProviderId() == 1)
				projectSorts.addSort(field, ord, false, sandbox);
			else if (field.getProviderId() == 6)
				resourceSorts.addSort(field, ord, false, sandbox);

		}

		public void toggleSortDirection(Field field) {
			if (field == null)
				return;
			if (field.getProviderId() == 2)
				taskSorts.toggleDirection(field, sandbox);
			else if (field.getProviderId() == 1)
				projectSorts.toggleDirection(field, sandbox);
			else if (field.getProviderId() == 6)
				resourceSorts.toggleDirection(field, sandbox);

		}

		public Icon getSortIcon(Field field) {
			// Returns the icon of the sort list matching the field's provider, or null when that
			// provider has no sort list.
			FieldSortObjectList fieldSortObjectList = getSortList(field.getProviderId());
			if (fieldSortObjectList == null)
				return null;
			else
				return fieldSortObjectList.getIcon(field);
		}

		/**
		 * The single-list sort interface is left empty; ordering comes from the three per-type
		 * lists that the display list rebuild reads.
		 */
		@Override
		public void sort() {
		}

		@Override
		public FieldSortObjectList getSortList() {
			return null;
		}

		public ToolBarPreference getToolBarPreference() {
			return this.toolBarPreference;
		}

	} // class ViewPreference

	public static class ShowProjectsTasksCheckBox extends ExtJCheckBox
			implements ActionListener {
		public ViewPreference preference;

		public ShowProjectsTasksCheckBox(ViewPreference viewPref) {
			super(ResourceDistrView.bundle, "ShowProjTaskIndented");
			preference = viewPref;
			setSelected(viewPref.isShowProjectsTasks());
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Writes straight into the preference given to the constructor. ViewPreferencePlugin
			// passes its working preference, so the change applies when that copy is applied.
			if (ae.getSource() == this)
				preference.setShowProjectsTasks(this.isSelected());
		}
	}

	class FilterCriteria implements Criteria {
		@Override
		public boolean accepts(Object object) {
			// Unwraps a ResFDP to its provider. Only labor resources are tested, against the
			// resource filter manager; project, task and other rows pass.
			if (object instanceof ResFDP)
				object = ((ResFDP) object).provider;

			if (object instanceof LaborResource) {
				if (!ResourceDistrView.this.resourceFilterManager.accepts(
						ResourceDistrView.this.sandbox,
						(LaborResource) object,
						null, ResourceDistrView.this.objectTypeId))
					return false;
			}
			return true;
		}

		@Override
		public Object clone() {
			return new FilterCriteria();
		}
	}

	class SummarizeAtLevelListener extends ResourceDistrViewActionListener {
		private Outliner outliner;
		private IndexerFieldGridDataModel model;

		public SummarizeAtLevelListener(Outliner o,
				IndexerFieldGridDataModel m) {
			outliner = o;
			model = m;
		}

		@Override
		public void applyEnabled(ExtAction ea) { // enabled only with a project scope
			// Enabled only while an active project exists. actionPerformed checks the same
			// condition again before opening the dialog.
			ea.setEnabled(sandbox.getActiveProject(objectTypeId) != null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (sandbox.getActiveProject(objectTypeId) != null)
				new SummarizeLevelDialog(sandbox, outliner, model.getRowIterator(),
						objectTypeId);
		}
	}

	/**
	 * PerformingOrg filter
	 */
	class PerformingOrgCriteria implements Criteria {
		@Override
		public boolean accepts(Object object) {
			if (object instanceof ResFDP)
				object = ((ResFDP) object).provider;
			if (object instanceof LaborResource) {
				LaborResource res = (LaborResource) object;
				// Hides a resource outside the performing organizations. The test applies only
				// when performingOrgs was created, that is for object types 2, 4 and 32768, and
				// only while the timesheet tools are closed.
				if (performingOrgs != null
						&& timesheetTools == null
						&& !performingOrgs.containsResource((Resource) res))
					return false;
			}

			return true;
		}

		@Override
		public Object clone() {
			return new PerformingOrgCriteria();
		}
	}

	class SummarizeListener extends ResourceDistrViewActionListener {
		public boolean summarize = true;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The same class serves both actions: summarize stays true here, and
			// UnsummarizeListener sets it to false. Both are enabled only when the field grid has
			// outline nodes.
			fieldGrid.summarizeAll(summarize);
		}

		@Override
		public void applyEnabled(ExtAction ea) {
			ea.setEnabled(fieldGrid.hasOutlineNodes());
		}
	}

	class UnsummarizeListener extends SummarizeListener {
		public UnsummarizeListener() {
			summarize = false;
		}
	}

	class FldGrid extends OutlinerGrid implements TaskGridProvider,
			ActivePreferenceItemGetter {
		private Color resourceBackground = new Color(255, 255, 220);

		/** The locker through which this grid's edits take their locks: the sandbox's lock manager. */
		public Locker getLocker() {
			return getSandbox().getLockManager();
		}

		public FldGrid(Sandbox sb, ExtActionDelegator action,
				FieldGridDataModel f, GridRowModel r, FieldGridColumnModel c,
				Outliner o) {
			// Drops of provider type 6 are accepted onto rows. The transfer handler knows flavors
			// for field types 2, 5 and 20, and its final flag is false only for object type 1.
			super(sb, action, f, r, c, o, true, false, ResourceDistrView.this.objectTypeId);
			getTable().setDropTarget(
					new FieldGrid.GridDropOntoTarget(this,
							new int[] { 6 }));
			getTable().setTransferHandler(
					new FieldGrid.FieldGridTransferHandler(
							this, new FieldGrid.FlavorTransferType[] {
									new FieldGrid.FlavorTransferType(
											FDPArrayListDataFlavor.forFieldType(2), 3),
									new FieldGrid.FlavorTransferType(
											FDPArrayListDataFlavor.forFieldType(5), 3),
									new FieldGrid.FlavorTransferType(
											FDPArrayListDataFlavor.forFieldType(20), 3) },
							ResourceDistrView.this.objectTypeId != 1L));
			// help
			setGridName("gridResourceDistrFld");
		}

		/**
		 * Brings a row into view: the grid first scrolls back to topRow (the saved top row), then
		 * only as far as the row needs; with select, the row is also selected. A row below 0
		 * (not in the grid) leaves the saved top row.
		 */
		public void showRow(int row, int topRow, boolean select) {
			// A top row outside the grid is ignored: with 20 rows, topRow 50 leaves the scroll
			// position alone, and a row of 5 then just scrolls into view.
			if (topRow >= 0 && topRow < getRowCount())
				setScrollRow(topRow);
			if (row >= 0 && row < getRowCount()) {
				scrollToRow(row);
				if (select)
					selectRow(row);
			}
		}

		private Icon getSortIcon(Field f) {
			if (f == null)
				return null;
			return ((ViewPreference) getActivePreferenceItem()).getSortIcon(f);
		}

		@Override
		public PreferenceItem getActivePreferenceItem() {
			return ResourceDistrView.this.viewPreference;
		}

		@Override
		public GridCellRenderer getHeaderRenderer(int column, Object object) {
			GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super.getHeaderRenderer(
					column, object);
			// The icon comes from the active preference's sort list for the column field's
			// provider, so unsorted columns and providers without a sort list show no icon.
			renderer.setHeaderIcon(getSortIcon(((FieldGridColumnModel) getColumnModel()).getField(column)));
			return renderer;
		}

		@Override
		public Object getCellValue2(int rowIndex, int col) {
			// Every cell hands the renderer the row's ResFDP object, not the column value.
			return ResourceDistrView.this.fieldDataModel.getRow(rowIndex);
		}

		@Override
		public void adjustmentChanged(OutlineAdjustmentEvent e) {
			Object object = e.getSource();
			// Toggles the node: if it is in collapsedNodes it is expanded, otherwise it is
			// collapsed.
			boolean collapsed = !ResourceDistrView.this.outliner.collapsedNodes.contains(object);
			ResourceDistrView.this.outliner.setExpanded(object, !collapsed);

			// load the projects of a resource that was expanded
			ResFDP fdp = (ResFDP) object;
			// When a resource row is expanded for an object type other than 2, 4 or 32768, the
			// resource's projects are loaded first. An interrupted load is ignored and the rebuild
			// below uses whatever has loaded.
			if (!collapsed
					&& fdp.provider instanceof Resource
					&& ResourceDistrView.this.objectTypeId != 2L
					&& ResourceDistrView.this.objectTypeId != 4L
					&& ResourceDistrView.this.objectTypeId != 32768L) {
				try {
					ProjectHash.loadProvider(ResourceDistrView.this.sandbox, (ProjectHash.HashProvider) fdp.provider,
							ResourceDistrView.this.sandbox.getTransactionMode() == 1, false);
				} catch (LoadInterruptedException lie) {
				}
			}
			// Message 19 makes onMessage rebuild the display list, which is what shows or hides
			// the children.
			ResourceDistrView.this.sandbox.getMessageDispatcher().sendMessage(this, 19);
		}

		@Override
		public void configureRendererWithValue(int row, int column, GridCellRendererInfo info, Object value) {
			super.configureRendererWithValue(row, column, info, value);
			// Headers get the bold font and cells the plain font from the preference. Unselected,
			// non-editing cells of resource rows and project rows get the pale yellow background.
			if (row < 0) {
				info.setFont(ResourceDistrView.this.viewPreference.getBoldFont());
			} else if (column >= 0) {
				info.setFont(ResourceDistrView.this.viewPreference.getPlainFont());
			}
			if (row >= 0 && column >= 0 && !info.isSelected() && !info.isEditing()) {
				FieldDataProvider provider = ResourceDistrView.this.fieldDataModel.getProvider(row, column, false);
				if (provider != null) {
					if (provider.getFieldDataProviderId() == 6) {
						info.setBackground(resourceBackground);
					} else if (provider.getFieldDataProviderId() == 1) {
						info.setBackground(resourceBackground);
					}
				}
			}
		}

		@Override
		public FieldGrid getGrid() {
			return this;
		}

		@Override
		public GridPopupMenu createPopupMenu(Grid grid, GridDataModel gdm, int row, int col) {
			GridPopupMenu result = super.createPopupMenu(grid, gdm, row, col);
			// column header menu
			if (row < 0) {
				Field f = ((FieldGridColumnModel) grid.getColumnModel())
						.getField(col);
				// In the column header menu, a field already in its provider's sort list is
				// offered change direction, stop sorting and re-sort; any other field is offered
				// sort by and also sort by.
				boolean enable = false;
				for (FieldSortObject obj : (Iterable<FieldSortObject>) ((ViewPreference) getActivePreferenceItem())
						.getSortList(f.getProviderId())) {
					if (obj.getFieldId() == f.getId()) {
						enable = true;
						break;
					}
				}
				if (enable) {
					addChangeDirectionItem(result, col);
					addStopSortingItem(result, col, f);
					addResortItem(result);
					return result;
				}
				addSortByItem(result, col, f);
				addAlsoSortByItem(result, col, f);
				return result;
			}
			return result;
		}

		public void addResortItem(GridPopupMenu menu) {
			ExtJMenuItem item = new ExtJMenuItem();
			item.initFromBundle(ResourceDistrView.bundle, "Re_sort");
			item.setName(ResourceDistrView.getViewName() + "ReSort");
			// Each menu item calls the grid's data model and repaints. In FieldDataModel the sort
			// calls edit the preference's sort lists and broadcast 123, so the rows are rebuilt
			// from the preference.
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((FieldGridDataModel) menu.getGrid().getDataModel())
							.reSort();
					if (menu.getGrid() != null)
						menu.getGrid().repaint();
				}
			});
			menu.addMenuItem(item);
		}

		public void addSortByItem(GridPopupMenu menu, final int col, final Field f) {
			ExtJMenuItem item = new ExtJMenuItem();
			item.initFromBundleWithArgs(ResourceDistrView.bundle, "Sort_by_", new Object[] { f.getName() });
			item.setName(ResourceDistrView.getViewName() + "SortOnColumn");
			// The menu text is built from the bundle key with the field name as its argument.
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((FieldGridDataModel) menu.getGrid().getDataModel())
							.sortByColumn(col);
					if (menu.getGrid() != null)
						menu.getGrid().repaint();
				}
			});
			menu.addMenuItem(item);
		}

		public void addChangeDirectionItem(GridPopupMenu menu, final int col) {
			ExtJMenuItem item = new ExtJMenuItem();
			item.initFromBundle(ResourceDistrView.bundle, "Change_sort_direction");
			item.setName(ResourceDistrView.getViewName() + "ChangeSortDirection");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((FieldGridDataModel) menu.getGrid().getDataModel())
							.changeSortDirection(col);
					if (menu.getGrid() != null)
						menu.getGrid().repaint();
				}
			});
			menu.addMenuItem(item);
		}

		public void addAlsoSortByItem(GridPopupMenu menu, final int col, final Field f) {
			ExtJMenuItem item = new ExtJMenuItem();
			item.initFromBundleWithArgs(ResourceDistrView.bundle, "Also_sort_by_", new Object[] { f.getName() });
			item.setName(ResourceDistrView.getViewName() + "SortOnColumn");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((FieldGridDataModel) menu.getGrid().getDataModel())
							.addSortColumn(col);
					if (menu.getGrid() != null)
						menu.getGrid().repaint();
				}
			});
			menu.addMenuItem(item);
		}

		public void addStopSortingItem(GridPopupMenu menu, final int col, final Field f) {
			ExtJMenuItem item = new ExtJMenuItem();
			item.initFromBundleWithArgs(ResourceDistrView.bundle, "Stop_sorting_by_", new Object[] { f
					.getName() });
			item.setName(ResourceDistrView.getViewName() + "StopSortingBy");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((FieldGridDataModel) menu.getGrid().getDataModel())
							.removeSortColumn(col);
					if (menu.getGrid() != null)
						menu.getGrid().repaint();
				}
			});
			menu.addMenuItem(item);
		}

		@Override
		public boolean acceptsTransferable(Transferable tf) {
			// Project, assignment and request flavors (field types 2, 5 and 20) are accepted here
			// before the superclass gets its turn.
			if (tf != null) {
				if (tf.isDataFlavorSupported(FDPArrayListDataFlavor
						.forFieldType(20)))
					return true;
				if (tf.isDataFlavorSupported(FDPArrayListDataFlavor
						.forFieldType(2)))
					return true;
				if (tf.isDataFlavorSupported(FDPArrayListDataFlavor
						.forFieldType(5)))
					return true;
			}
			return super.acceptsTransferable(tf);
		}

		@Override
		public boolean importFieldData(Transferable tf, Point pt, boolean doAction, DataFlavor fallback) {
			boolean result = false;
			// Object type 1 handles the request flavor; any other flavor falls to the superclass.
			// Other object types handle project and assignment flavors through the drop helpers
			// and pass anything else to the superclass.
			if (ResourceDistrView.this.objectTypeId == 1L) {
				DataFlavor requestFlavor = FDPArrayListDataFlavor
						.forFieldType(20);
				if (isFlavor(tf, fallback, requestFlavor)) {
					int rowIndex = pt != null ? rowAtPoint(pt)
							: getSelectedRow();
					// The target row comes from the drop point or, without one, from the
					// selection. Integer.MAX_VALUE is rejected along with negative rows. Rows
					// whose provider is not a LaborResource leave the result false.
					if (rowIndex >= 0 && rowIndex != Integer.MAX_VALUE) {
						FieldDataProvider aFDP = ((FieldGridDataModel) getDataModel())
								.getProvider(rowIndex, 0, false);
						if (aFDP instanceof LaborResource) {
							Object o = null;
							LaborResource res;
							// An unpublished resource is replaced by its published counterpart
							// from getOtherMe. Without one, or when the resource's status is 2, an
							// error is shown and nothing is imported.
							if (((LaborResource) aFDP).isPublished()) {
								res = (LaborResource) aFDP;
							} else {
								res = (LaborResource) ((LaborResource) aFDP)
										.getOtherMe();
								if (res == null) {
									MessageDialog.showError(ResourceDistrView.bundle,
											"Only_published_resources_can");
									return false;
								}
							}

							if (res.getStatus() == 2) {
								MessageDialog.showError(ResourceDistrView.bundle,
										"The_resource_you_ve_selected");
								return false;
							}
							try {
								for (ResourceRequest req : (ArrayList<ResourceRequest>) tf
										.getTransferData(requestFlavor)) {
									// A request fails the whole import at once when its
									// organization is not editable, its state is not 1, 2 or 5, or
									// it cannot be locked. Commitments made for earlier requests
									// in the list remain.
									if (!req.getOrganization().isEditable())
										return false;
									if (req.getState() != 1
											&& req.getState() != 2
											&& req.getState() != 5)
										return false;
									// make sure we have write permissions
									if (!Locker.Helper.canEdit(req, getLocker()))
										return false;

									// create a commitment
									boolean success = false;
									if (req != null) {
										// Each request gets its own transaction, ended whether or
										// not the resource could be assigned. The new commitment
										// is added only when assignResource succeeds.
										ResourceDistrView.this.sandbox.getTransactor().begin("Insert_Commitment", 40);

										long id = NewIDProcessor
												.getNewId(Util.getSessionData(), Util.getDBReqHeader(), 1);
										ResourceCommitment comm = new ResourceCommitment(
												req, id);

										if (comm.assignResource(res)) {
											req.addCommitment(comm);
											success = true;
										}

										ResourceDistrView.this.sandbox.getTransactor().end();

										// A successful commitment sets the request to state 2 and
										// DB state 3 and broadcasts 40, which onMessage handles
										// with a rebuild.
										if (success) {
											result = true;
											req.setState(2);
											req.setDBstate(3);
											getSandbox().getMessageDispatcher().sendMessage(this, 40);
										}
									}
								}
								return result;
							} catch (UnsupportedFlavorException | IOException | ExtException e) {
								// A flavor, I/O or application error ends the loop and returns
								// whatever succeeded before it.
								return result;
							}
						}
					}
				} else
					result = super.importFieldData(tf, pt, doAction, fallback);
			} else if (isFlavor(tf, fallback, FDPArrayListDataFlavor.forFieldType(2))) {
				// Drops of projects or assignments are handed to the drop helpers, which take the
				// grid, the transferable and the drop point.
				result = new DropProjTaskIdList(getSandbox()).drop(this, tf, pt);
			} else if (isFlavor(tf, fallback, FDPArrayListDataFlavor.forFieldType(5))) {
				result = new DropProjTaskAsgnIdList(getSandbox()).drop(this, tf, pt);
			} else
				result = super.importFieldData(tf, pt, doAction, fallback);

			return result;
		}

		@Override
		public boolean addFieldDataToTransfer(GridTransferData gtd) {
			// Selected labor resources are offered under flavor 6 in addition to whatever the
			// superclass adds. A failure adding them is ignored, and the method reports true if
			// either part added data.
			boolean done = false;
			ArrayList flist = null;

			// export the selected labor resources
			ExtIterator iter = ResourceDistrView.this.fieldDataModel.getSelectedProviders(getSelectionRects(true),
					true);
			iter.reset();
			while (iter.hasNext()) {
				FieldDataProvider fdp = (FieldDataProvider) iter.next();
				if (fdp instanceof LaborResource) {
					if (flist == null)
						flist = new ArrayList();
					flist.add(fdp);
				}
			}
			if (flist != null) {
				try {
					gtd.addItem(FDPArrayListDataFlavor.forFieldType(6), flist);
					done = true;
				} catch (Exception e) {
				}

			}
			return super.addFieldDataToTransfer(gtd) || done;
		}
	}

	class DistrDataModel extends CoscrollDistrDataModel {
		@Override
		public DistrViewOptions getViewOptions() {
			return ResourceDistrView.this.viewPreference.getViewOptions();
		}

		@Override
		public DistrGridColumnModel getColumnModel() {
			return ResourceDistrView.this.viewPreference.distrColumnModel;
		}

		@Override
		public ExtIterator getRowIterator() {
			// Both models walk the same display list, wrapped with the distribution options; the
			// third argument is false here and true in FieldDataModel.
			return new DistrViewRowIterator(ResourceDistrView.this.fieldDataModel.displayList.getIterator(),
					ResourceDistrView.this.viewPreference.distrOptions, false);
		}

		@Override
		public ExtIterator getBackingIterator() {
			// The backing iterator starts from the unfiltered display list and applies a new
			// FilterCriteria together with the outliner.
			return new DistrViewRowIterator(new GridDisplayList.GDLCriteriaExtIterator(
					ResourceDistrView.this.fieldDataModel.displayList.getUnfilteredIterator(), new FilterCriteria(),
					false, ResourceDistrView.this.outliner), ResourceDistrView.this.viewPreference.distrOptions,
					false);
		}

		/**
		 * Gets the date range covered by the distribution: the manual range,
		 * the project range, or the union of the resources' project and
		 * timesheet slots.
		 */
		@Override
		public Slot getSlot() {
			// The range is computed once and cached in this.dateRange. Clearing this.dateRange is what
			// forces it to be computed again.
			if (this.dateRange == null) {
				// A manual date range applies only while the user has not zoomed to a range of
				// their own (selectedRange). Zoom mode is set to 0 before the stored slot is used.
				if (this.selectedRange == null && ResourceDistrView.this.viewPreference.isUseManualDateRange()) {
					getDateRangeModel().setMode(0);
					this.dateRange = ResourceDistrView.this.viewPreference.getDateRange().getSlot();
				} else {
					if (this.objectId == 2L
							|| this.objectId == 4L
							|| this.objectId == 32768L) {
						// For object types 2, 4 and 32768 the range comes from getDateRange
						// without caching or floor alignment.
						return getDateRange(ResourceDistrView.this.viewPreference.isShowAllProjects());
					}
					// The extremes start at the opposite ends of the long range so the first
					// project or timesheet slot found sets both bounds.
					long beststart = Long.MAX_VALUE;
					long bestend = Long.MIN_VALUE;

					ExtIterator iter = ResourceDistrView.this.getResourceIterator();
					try {
						// Assignments and timesheet periods are preloaded for all resources first;
						// an interrupted load is ignored and the loop uses what is loaded.
						ProjectHash.loadAssignmentsCoreLevel(ResourceDistrView.this.sandbox, iter, -1, false,
								ResourceDistrView.this.sandbox.laborFinder, null);
					} catch (LoadInterruptedException lie) {
					}
					ResourceDistrView.this.sandbox.getTimesheetPeriods()
							.preload(iter);

					iter.reset();
					while (iter.hasNext()) {
						LaborResource res = (LaborResource) iter.next();
						ExtIterator projiter = ProjectHash
								.loadAssignmentsAt(ResourceDistrView.this.sandbox,
										ResourceDistrView.this.getProjectIterator(), res, -1, false);

						projiter.reset();
						while (projiter.hasNext()) {
							Project p = (Project) projiter.next();
							beststart = Math.min(beststart, p.getStartDate());
							bestend = Math.max(bestend, p
									.getFinishDate());
						}
						Slot tsslot = ResourceDistrView.this.sandbox.getTimesheetPeriods().getSlot(
								res, 3);
						if (tsslot != null) {
							beststart = Math.min(beststart, tsslot
									.getStart());
							bestend = Math.max(bestend, tsslot.getEnd());
						}
					} // each resource in filter

					// When nothing set the bounds, beststart is still Long.MAX_VALUE, greater than
					// bestend, and the range collapses to today. Otherwise the end is capped at a
					// fixed upper limit.
					if (beststart <= bestend)
						this.dateRange = new Slot(beststart, Math.min(
								bestend,
								4102488000000L));
					else {
						long today = getSandbox().getToday();
						this.dateRange = new Slot(today, today);
					}
				}
				// The start is floored to the time scale: with a weekly scale, a range starting
				// mid-week begins at the floor of that week.
				this.dateRange.setStart(getViewOptions().getTimeScale().floorTime(
						getSandbox().getCalendar(), this.dateRange.getStart()));
				return this.dateRange;
			}

			return this.dateRange;
		} // getslot

		@Override
		public boolean isCellEditable(int row, int col) {
			// A cell must pass the superclass check and the view's isEditable rule.
			if (super.isCellEditable(row, col))
				return ResourceDistrView.this.isEditable(this, row, col);
			return false;
		}

		public DistrDataModel(Sandbox sb) {
			// Message 19 and the view's object type are passed to the superclass, and the model
			// refreshes once on creation.
			super(sb, 19, ResourceDistrView.this.objectTypeId);
			refresh();
		}

		/**
		 * The renderer cache is cleared before every refresh so graph cells are rebuilt for the
		 * new data.
		 */
		@Override
		public void refresh(boolean expand) {
			// Reinitialize the cached renderers
			if (ResourceDistrView.this.distrGrid != null)
				ResourceDistrView.this.distrGrid.rendererCache.clear();
			super.refresh(expand);

			// For object type 1 the date range mode follows the timescale flag: 0 with a
			// timescale, 1 without.
			if (objectTypeId == 1L) {
				getDateRangeModel().setMode(
						isTimescale() ? 0 : 1);
			}
		}

		@Override
		public void scrolled(ScrollEvent scrollEvent) {
			// A horizontal scroll event with xOffset 1 invalidates the renderer cache; the whole
			// view is repainted only when invalidate reports a change.
			if (scrollEvent.xOffset == 1 && ResourceDistrView.this.distrGrid.rendererCache.invalidate()) {
				ResourceDistrView.this.repaint();
			}

			super.scrolled(scrollEvent);
		}

		public ResFDP getRow(int row) {
			// Returns null when the model has no indexer yet.
			IteratorIndexer indexer = getIndexer();
			if (indexer != null)
				return (ResFDP) indexer
						.get(row);
			return null;
		}

		@Override
		public Field getField(int row, int col, FieldDataProvider f) {
			// A non-null provider is replaced by the row's own provider before the column field is
			// looked up; a null provider is passed through unchanged.
			if (f != null)
				f = getRow(row).provider;
			return super.getField(row, col, f);
		}

		@Override
		public FieldDataProvider getProvider(int row, int col, boolean forceload) {
			// The row's ResFDP gives the column field, and getCellProvider then picks the row
			// provider or a related one for it.
			ResFDP rfdp = getRow(row);
			if (rfdp != null && rfdp.provider != null) {
				return ResourceDistrView.this.getCellProvider(rfdp, super.getField(row, col,
						rfdp.provider));
			}
			return null;
		}

		public ExtIterator getRowValueIterator(ExtIterator rowIterator, Field field,
				FieldDataProvider fieldDataProvider) {
			// a graph field with several fields gets one iterator per field
			if (field instanceof GraphField) {
				GraphField groupField = (GraphField) field;
				// A GraphField with more than one field gets one iterator per member, built
				// recursively and combined in a MultiIterator.
				if (groupField.getFieldCount() > 1) {
					GraphField.MultiIterator result = new GraphField.MultiIterator();
					ExtIterator fields = groupField.iterateFields();
					fields.reset();
					while (fields.hasNext()) {
						Field oneField = (Field) fields.next();
						result.addIterator(getRowValueIterator(rowIterator,
								oneField, fieldDataProvider));
					}
					return result;
				}
			}

			if (fieldDataProvider != null) {
				// The shared field iterator provider is prepared with the row's context before
				// building, so the iterator reflects this row's resource, project and provider.
				ResourceDistrView.this.prepareIterators((ResFDP) rowIterator.current(),
						fieldDataProvider);
				return ResourceDistrView.this.fieldIteratorProvider.buildIterator(fieldDataProvider,
						field.getProviderId(), null);
			}
			return null;
		}

		@Override
		public ExtIterator getIterator(int row, int col, Field field,
				FieldDataProvider fdp) {
			// advanceTo positions the indexer at the row; its current element is the ResFDP that
			// getRowValueIterator reads.
			return getRowValueIterator(getIndexer().advanceTo(row), field, fdp);
		}
	}

	class DistrGrid extends ResourceDistrGrid {

		private Color submittedColor = new Color(0, 130, 0);
		private Color rowBackground = new Color(255, 255, 220);

		/**
		 * Created in the constructor after the superclass has run, so setBounds and refresh may
		 * see it null before then.
		 */
		public GraphCellRendererCache rendererCache = null;

		@Override
		public void setBounds(int x, int y, int width, int height) {
			// The cache is invalidated only when the width changes; a move or height change keeps
			// it.
			if (width != getWidth())
				rendererCache.invalidate();
			super.setBounds(x, y, width, height);
		}

		@Override
		public GridCellRenderer getCellRenderer(int r, int c, Object v) {
			// Only graph and axis data use the cached renderers; every other value gets the
			// superclass renderer.
			if (!(v instanceof FieldYAxisData)
					&& !(v instanceof FieldGraphData)) {
				return super.getCellRenderer(r, c, v);
			}
			return this.rendererCache.getRenderer(this, ResourceDistrView.this.distrDataModel,
					ResourceDistrView.this.viewPreference.distrOptions, r);
		}

		@Override
		public void configureRendererWithValue(int rowIndex, int columnIndex, GridCellRendererInfo info,
				Object value) {
			super.configureRendererWithValue(rowIndex, columnIndex, info, value);

			// Colors are applied in layers, each able to override the previous: row background,
			// timesheet status, filtered colors and darkening outside the timesheet slot. Selected
			// or editing cells keep their default colors.
			if (rowIndex >= 0 && columnIndex >= 0 && !info.isSelected()
					&& !info.isEditing()) {
				DistrViewRowIterator rowIterator = (DistrViewRowIterator) ResourceDistrView.this.distrDataModel
						.getIndexer().advanceTo(rowIndex);
				ResFDP rfdp = (ResFDP) rowIterator.current();
				FieldDataProvider fdp = rfdp != null ? rfdp.provider : null;
				if (fdp != null) {
					if (fdp.getFieldDataProviderId() == 6) {
						// Only entry 0 of a resource or project row gets the row background;
						// further entries of the same provider keep the default.
						if (rowIterator.getEntryIndex() == 0)
							info.setBackground(rowBackground);
					} else if (fdp.getFieldDataProviderId() == 1) {
						if (rowIterator.getEntryIndex() == 0)
							info.setBackground(rowBackground);
					} else {
						Field col = super.dataModel.getField(info.getRow(), info.getColumn(), fdp);
						// Task rows showing field id 12 of provider 14 are colored by the status
						// of the timesheet slots of the resource's assignment that overlap the
						// cell's slot.
						if (col != null && col.getProviderId() == 14
								&& col.getId() == 12) {
							Slot slot = super.dataModel.getSlot(info.getRow(), info
									.getColumn());
							if (slot != null) {
								Assignment asgn = ((Task) fdp).getAssignment(rfdp.resource,
										null);
								if (asgn != null) {
									// color by the status of the timesheet slots
									TimesheetObject tsasgn = getSandbox().getTimesheetHash()
											.findObjectForAssignment(asgn);
									if (tsasgn != null) {
										TimesheetSlotList templatelist = tsasgn
												.ensureSlotList(false);
										if (templatelist != null
												&& templatelist.intersects(slot
														.getStart(), slot
														.getEnd())) {
											int status = templatelist
													.getRangeStatus(slot.getStart(), slot.getEnd());
											// Status 5 or above shows green, 3 or 4 gray and 2
											// red; lower statuses keep the default foreground.
											if (status >= 5)
												info.setForeground(submittedColor);
											else if (status >= 3)
												info.setForeground(Color.gray);
											else if (status == 2)
												info.setForeground(Color.red);

										}
									}
								}
							}
						}
					}
				}

				// Filtered colors apply to scrollable columns only, and only to entries the
				// distribution options define for the provider; the first matching color item sets
				// foreground and background.
				if (columnIndex >= getFirstScrollableColumn()
						&& rowIterator.getEntryIndex() < ResourceDistrView.this.viewPreference.distrOptions
								.countEntriesFor(fdp)) {
					Object value2 = ResourceDistrView.this.viewPreference.distrOptions.getEntryFor(fdp,
							rowIterator.getEntryIndex());
					if (value2 instanceof FilteredColorField) {
						FilteredColorField fcf = (FilteredColorField) value2;
						if (!fcf.getColorList().isEmpty()) {
							Field innerField = fcf.getField();
							FieldDataProvider rowfdp = ResourceDistrView.this.distrDataModel.getProvider(rowIndex,
									columnIndex, false);
							ExtIterator iter = ResourceDistrView.this.distrDataModel.getIterator(rowIndex,
									columnIndex, innerField, rowfdp);
							Slot columnSlot = ResourceDistrView.this.distrDataModel.getSlot(rowIndex, columnIndex);
							FilteredColorItem filteredColor = fcf.getColorList().findMatch(sandbox, rowfdp,
									columnSlot, iter);
							if (filteredColor != null) {
								if (filteredColor.getForeground() != null)
									info.setForeground(filteredColor.getForeground());
								if (filteredColor.getBackground() != null)
									info.setBackground(filteredColor.getBackground());
							}
						}
					}
				}

				// darken the columns outside the timesheet slot
				if (ResourceDistrView.this.distrDataModel.getTimesheetSlot() != null) {
					// A column lies outside the timesheet slot when it starts at or after the
					// slot's end or ends at or before its start. With a slot for one week, the
					// column of the following Monday is darkened, and so is a column ending
					// exactly at the slot's start.
					Slot theSlot = super.dataModel.getSlot(rowIndex,
							columnIndex);
					if (theSlot != null
							&& (theSlot.getStart() >= ResourceDistrView.this.distrDataModel.getTimesheetSlot()
									.getEnd() || theSlot.getEnd() <= ResourceDistrView.this.distrDataModel
									.getTimesheetSlot().getStart()))
						info.setBackground(info.getBackground().darker());
				}
			}
		}

		public DistrGrid(Sandbox sb, ExtActionDelegator action,
				ResourceDistrView view,
				FieldGridDistrDataModel f, GridRowModel r,
				GridColumnModel c) {
			super(sb, action, view, f, r, c, ResourceDistrView.this.objectTypeId);
			// help
			setGridName("gridResourceDistrDistr");
			// The cache is created with the size argument 30.
			this.rendererCache = new GraphCellRendererCache(30);
		}

		class OverallocatedRenderer extends FieldGridTextRenderer {
			@Override
			public Component prepareRenderer(GridCellRendererInfo info, Object object) {
				Component result = super.prepareRenderer(info, object);
				// Renders text in red on top of the default text renderer's setup.
				result.setForeground(Color.red);
				return result;
			}
		}
	}

	class FieldDataModel extends
			ResourceGridDataModel {

		public ResFDP getRow(int row) {
			IteratorIndexer indexer = getIndexer();
			if (indexer != null)
				return (ResFDP) indexer
						.get(row);
			return null;
		}

		@Override
		public FieldDataProvider getProvider(int row, int col, boolean forceload) {
			// Same row-and-related-provider lookup as DistrDataModel.getProvider, using this
			// model's column field.
			ResFDP rfdp = getRow(row);
			if (rfdp != null && rfdp.provider != null) {
				return ResourceDistrView.this.getCellProvider(rfdp, super.getField(row, col,
						rfdp.provider));
			}
			return null;
		}

		@Override
		public Field getField(int row, int col, FieldDataProvider f) {
			// As in DistrDataModel, a non-null provider is swapped for the row's own provider; a
			// null provider is passed through.
			if (f != null)
				f = getRow(row).provider;
			return super.getField(row, col, f);
		}

		@Override
		public ExtIterator getIterator(int row, int col, Field field,
				FieldDataProvider fdp) {
			// Returns null without a provider. Otherwise the shared field iterator provider is
			// reset to this row's context and builds the iterator.
			if (fdp != null) {
				ResourceDistrView.this.prepareIterators(getRow(row), fdp);
				return ResourceDistrView.this.fieldIteratorProvider
						.buildIterator(fdp, field.getProviderId(), null);
			}
			return null;
		}

		/**
		 * Gets the slot of a cell; columns that use the timesheet date range
		 * take the timesheet slot in approval mode.
		 */
		@Override
		public Slot getSlot(int row, int col) {
			// In approval mode, a column flagged to use the timesheet date range takes the
			// distribution model's timesheet slot. The column is cast to UseTimesheetDateRange,
			// which RPTFieldColumn implements.
			if (ResourceDistrView.this.viewPreference.timesheetMode == 1
					&& ((UseTimesheetDateRange) ResourceDistrView.this.viewPreference.columnModel.getColumn(col))
							.getUseTimesheetDateRange())
				return ResourceDistrView.this.distrDataModel.getTimesheetSlot();
			return super.getSlot(row, col);
		}

		@Override
		public ExtIterator getRowIterator() {
			// Passes true as the third argument where DistrDataModel passes false; both wrap the
			// same display list.
			return new DistrViewRowIterator(displayList.getIterator(),
					ResourceDistrView.this.viewPreference.distrOptions, true);
		}

		@Override
		public ExtIterator getBackingIterator() {
			return new DistrViewRowIterator(
					new GridDisplayList.GDLCriteriaExtIterator(displayList.getUnfilteredIterator(),
							new FilterCriteria(), false,
							ResourceDistrView.this.outliner), ResourceDistrView.this.viewPreference.distrOptions,
					true);
		}

		/**
		 * Sorts on a single column.
		 * 
		 * @param column
		 *            the column, on which to sort.
		 */
		@Override
		public void sortByColumn(int column) {
			Field field = this.getColumnModel().getField(column);
			ResourceDistrView.this.viewPreference.sortBy(field, true);
			// The four sort edits change the active preference and broadcast 123 with a null
			// source; onMessage's preference case then rebuilds the rows with the new sorts.
			getSandbox().getMessageDispatcher().sendMessage(
					(Object) null,
					123);
		}

		/**
		 * Adds the column to the sort list.
		 */
		@Override
		public void addSortColumn(int column) {
			Field field = this.getColumnModel().getField(column);
			ResourceDistrView.this.viewPreference.alsoSortBy(field, true);
			getSandbox().getMessageDispatcher().sendMessage(
					(Object) null,
					123);
		}

		@Override
		public void removeSortColumn(int column) {
			Field field = this.getColumnModel().getField(column);
			ResourceDistrView.this.viewPreference.removeSort(field);
			getSandbox().getMessageDispatcher().sendMessage(
					(Object) null,
					123);
		}

		@Override
		public void changeSortDirection(int column) {
			Field field = this.getColumnModel().getField(column);
			ResourceDistrView.this.viewPreference.toggleSortDirection(field);
			getSandbox().getMessageDispatcher().sendMessage(
					(Object) null,
					123);
		}

		@Override
		public void reSort() {
			// Only refreshes the model; the display list is not rebuilt.
			refresh();
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			if (super.isCellEditable(row, col))
				return ResourceDistrView.this.isEditable(this, row, col);
			return false;
		}

		public FieldDataModel(Sandbox sb, List x) {
			// Receives the view's resources list and message 101.
			super(sb, ResourceDistrView.this, x, 101, ResourceDistrView.this.objectTypeId);
		}
	} // class FieldDataModel

	class SubmittalSearchListener extends ResourceDistrViewActionListener {

		@Override
		public void applyEnabled(ExtAction ea) {
			// Enabled only while the timesheet tools are open and no submittal search dialog
			// exists; like AllocSearchCommand, the window listener clears the field on close.
			ea.setEnabled(timesheetTools != null && submittalSearchDialog == null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (submittalSearchDialog == null) {
				submittalSearchDialog = new SubmittalSearchDialog(
						sandbox, distrGrid, approvalToolBar);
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
	 * Rebuilds the rows after the timesheet date changes.
	 */
	class TimesheetDateListener extends ResourceDistrViewActionListener {
		@Override
		public void applyEnabled(ExtAction ea) {
			ea.setEnabled(timesheetTools != null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			if (timesheetTools != null) {
				// The new timesheet slot is set before timesheetMap is cleared and the rows
				// rebuilt, so getRowIterator loads timesheets for the new dates.
				distrDataModel.setTimesheetSlot(approvalToolBar.initFocusPainting());
				timesheetMap = null;
				distrDataModel.refresh();
				if (fieldDataModel.displayList != null) {
					FieldSortObjectList[] fs = { viewPreference
							.getResourceSorts(),
							viewPreference.getProjectSorts(),
							viewPreference.getTaskSorts() };
					FilterList[] fl = { viewPreference.getResourceFilters(),
							viewPreference.getProjectFilters(), viewPreference.getTaskFilters() };
					LinkedNodeList scope = new LinkedNodeList();
					scope.add(new Integer(6));
					scope.add(new Integer(1));
					scope.add(new Integer(2));
					fieldDataModel.displayList.rebuild(fs, fl, outliner, getRowIterator(false, false), scope);
				}
				fieldDataModel.refresh();
				fieldGrid.repaint();
				distrGrid.repaint();

			}
		}
	}

	public void syncTimescale(CoscrollDistrDataModel dmd) {
		// The view passes itself as the co-scrollable only while the model is co-scrolling.
		syncTo(dmd.isTimescale(), dmd.isCoscrolling() ? this : null);
	}

	@Override
	public void syncTo(boolean timescale, Coscrollable coScrollable) {
		// The timescale flag drives both the secondary header of the distribution columns and the
		// model's timescale, which is co-scrolled only when the co-scrollable given is this view.
		viewPreference.distrColumnModel.setShowSecondary(timescale);
		distrDataModel.setTimescale(timescale,
				coScrollable == this);
	}

	@Override
	public void addScrollListener(ScrollListener sl) {
		// Scroll listeners are kept by the distribution model, which is also the listener this
		// view exposes for co-scrolling.
		distrDataModel.addScrollListener(sl);
	}

	@Override
	public void removeScrollListener(ScrollListener sl) {
		distrDataModel.removeScrollListener(sl);
	}

	@Override
	public ScrollListener getScrollListener() {
		return distrDataModel;
	}

	@Override
	public void addPropertyChangeListener2(PropertyChangeListener pcl) {
		// Property listeners go to the split pane, so other co-scrolled panes hear its divider and
		// "co-split" events.
		splitPane.addPropertyChangeListener(pcl);
	}

	@Override
	public void removePropertyChangeListener2(PropertyChangeListener pcl) {
		splitPane.removePropertyChangeListener(pcl);
	}

	@Override
	public PropertyChangeListener getPropertyChangeListener() {
		return this;
	}

	@Override
	public void finishAttach() {
		// The divider change is sent again so that co-scrolled panes follow it, and the
		// date scroll is reported again.
		splitPane.firePropertyChange("dividerLocation", 0, splitPane
				.getDividerLocation());
		distrDataModel.fireDateScroll();
	}

	@Override
	public GridColumnModel getColumnModel() {
		return distrColumnModel;
	}

	@Override
	public void setColumnModel(GridColumnModel columnModel) {
		// A null model removes the override and restores the view's own distribution column model.
		this.overrideDistrColumnModel = columnModel;
		if (this.overrideDistrColumnModel != null) {
			distrGrid.setColumnModel(this.overrideDistrColumnModel);
		} else {
			distrGrid.setColumnModel(distrColumnModel);
		}
	}

	public void updateFieldGridExtent() {
		// The field grid fills its viewport when the divider sits at the far right. With a view
		// 800 wide and an 8-pixel divider, a divider location of 792 leaves the distribution grid
		// no room.
		int dividerLocation = splitPane.getDividerLocation();
		int width = getWidth() - splitPane.getDividerSize();
		fieldGrid.setFillsViewport(dividerLocation == width);
	}

	@Override
	public DateRangeDataModel getDateRangeModel() {
		return distrDataModel.getDateRangeModel();
	}

	@Override
	public void setDateRangeModel(DateRangeDataModel model) {
		distrDataModel.setDateRangeModel(model);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();
		// A divider change of this pane is saved and announced as "co-split". A "co-split" from
		// another pane aligned with this view is copied here with int events suppressed, then
		// saved.
		if (source == splitPane) {
			if (ExtJSplitPane.isDividerEvent(event)) {
				saveSplitterMetrics();
				splitPane.firePropertyChange("co-split", null, new Coscrollable.SplitProperty(splitPane, this));
			}
		} else if (event.getPropertyName().equals("co-split")
				&& ((Coscrollable.SplitProperty) event.getNewValue()).isAlignedWith(this)) {
			// follow the divider of the co-scrolled pane
			splitPane.suppressEvents = true;
			// Reads the metrics from the event source, which is assumed to be an ExtJSplitPane.
			splitPane.applyMetrics(((ExtJSplitPane) source).getMetrics());
			splitPane.suppressEvents = false;
			saveSplitterMetrics();
		}
	}

	@Override
	public void scrollTo(int type, Field field) {
		// Only type 6 is handled: the matching column is selected if found, and the selection is
		// scrolled into view either way.
		if (type == 6) {
			int column = FieldGridColumnModel.Utilities.indexOfField(fieldColumnModel, field);
			if (column >= 0) {
				fieldGrid.setSelectedColumn(column);
			}
			fieldGrid.scrollSelectionIntoView();
			distrGrid.repaint();
		}
	}

	public void showPreferenceDialog(int tab, Point point) {
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		// Opens the options dialog at this view's preference. When the node uses
		// ViewPreferencePlugin, the given tab is selected and, with a point, the field grid column
		// under it is selected in the column panel.
		UserOptionsTreeNode node = dialog.selectNodeByItem(viewPreference);
		if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
			ViewPreferencePlugin dialogPlugin = (ViewPreferencePlugin) node.getDialogPlugin();
			dialogPlugin.setSelectedIndex(tab);
			if (point != null) {
				int column = fieldGrid.columnAtPoint(point);
				if (column >= 0) {
					((DistrViewPrefPlugin) dialogPlugin).columnModelPanel.selectColumn(column);
				}
			}
		}
		dialog.showDialog();
	}

	@Override
	public boolean handleDoubleClick(MouseEvent e) {
		// Field grid double-clicks open tab 0 with the clicked column preselected.
		showPreferenceDialog(0, e.getPoint());
		return true;
	}

	public ExtIterator getResourceIterator() {
		// Walks the loaded resources through PerformingOrgCriteria.
		return new CriteriaExtIterator(resources, new PerformingOrgCriteria());
	}

	public ExtIterator getProjectIterator() {
		// With all projects shown, every cached project of the object type passes through
		// ProjectFilterCriteria; otherwise only the active project is returned, without filtering.
		if (viewPreference.allProjects) {
			return new CriteriaExtIterator(sandbox.getProjectCache().iterateProjects(objectTypeId),
					new ProjectFilterCriteria(sandbox, objectTypeId, preferenceManager, projectFilterManager));
		}
		return new OneObjectExtIterator(sandbox.getActiveProject(objectTypeId));
	}

	public ExtIterator getTaskIterator(Project project) {
		// A project's tasks pass through TaskFilterCriteria with the task filter manager.
		return new CriteriaExtIterator(project.getTasks(), new TaskFilterCriteria(sandbox, taskFilterManager,
				objectTypeId));
	}

	public boolean isEditable(FieldGridDataModel model, int row, int col) {
		// Only rows whose cell provider is not a labor resource are editable, and never for object
		// type 1.
		FieldDataProvider provider = model.getProvider(row, col, false);
		if (provider != null && !(provider instanceof LaborResource) && objectTypeId != 1L) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the provider of the field in a row: the row's provider or a
	 * related one.
	 */
	public FieldDataProvider getCellProvider(ResFDP fdp, Field field) {
		// A non-global field belonging to another provider is served by a related provider. When
		// the RELATED table marks the row provider's id against the field's provider id, that
		// related object is used; for a task row, the task's assignment for the row resource is
		// tried the same way. Otherwise, or when nothing matches, the row provider itself is
		// returned.
		if (field != null && !field.isGlobal() && fdp.provider != null
				&& fdp.provider.getFieldDataProviderId() != field.getProviderId()) {
			if (FieldListProvider.RELATED[fdp.provider.getFieldDataProviderId()][field.getProviderId()] == 1) {
				return FieldIteratorProvider.getRelated(sandbox, fdp.provider, field.getProviderId());
			}
			if (fdp.provider.getFieldDataProviderId() == 2) {
				Assignment assignment = ((Task) fdp.provider).getAssignment(fdp.resource, null);
				if (assignment != null
						&& FieldListProvider.RELATED[assignment.getFieldDataProviderId()][field.getProviderId()] == 1) {
					return FieldIteratorProvider.getRelated(sandbox, assignment, field.getProviderId());
				}
			}
		}
		return fdp.provider;
	}

	public void prepareIterators(ResFDP fdp, FieldDataProvider provider) {
		// The iterator provider is shared by both data models, so it is reset on each call. It is
		// restricted to the active project unless all projects are shown, then given the resource,
		// the task's project, the row provider and the cell provider as context.
		fieldIteratorProvider.reset();
		fieldIteratorProvider.setIterator(viewPreference.isShowAllProjects() ? null
				: new OneObjectExtIterator(sandbox.getActiveProject(objectTypeId)));
		fieldIteratorProvider.setContext(6, fdp.resource);
		if (fdp.provider instanceof Task) {
			fieldIteratorProvider.setContext(1, (Object) ((Task) fdp.provider).getProject());
		}
		fieldIteratorProvider.setContext(fdp.provider.getFieldDataProviderId(), (Object) fdp.provider);
		fieldIteratorProvider.setContext(provider.getFieldDataProviderId(), (Object) provider);
	}

	// Listen to the field grid and right grid
	@Override
	public void onSelectionChanged(GridSelectionEvent gse) {
		// A selection event of type 1 selects both the row's resource and its provider in the
		// field grid.
		if (gse.type == 1) {
			ResFDP resfdp = fieldDataModel.getRow(gse.row);
			if (resfdp != null) {
				fieldGrid.selectProvider((FieldDataProvider) resfdp.resource);
				fieldGrid.selectProvider(resfdp.provider);
			}
		}
		// mirror the selection in the other grid while the timesheet tools are open
		if ((gse.type == 4 || gse.type == 1) && timesheetTools != null) {
			// While the timesheet tools are open, the selection of one grid is copied to the
			// other. Rectangles are walked from last to first: the first one visited sets the
			// selected row, and every one is added as a selection.
			boolean rows = false;
			if (gse.getSource() == fieldGrid) {
				ExtIterator iter = fieldGrid.getSelectionRects(false);
				for (iter.resetToEnd(); iter
						.hasPrevious();) {
					Rectangle rc = (Rectangle) iter.previous();
					if (!rows) {
						distrGrid.setSelectedRow(rc.y,
								false);
						rows = true;
					}
					distrGrid.addSelection(rc, false);
				}
			} else if (gse.getSource() == distrGrid) {
				ExtIterator iter = distrGrid.getSelectionRects(false);
				for (iter.resetToEnd(); iter
						.hasPrevious();) {
					Rectangle rc = (Rectangle) iter.previous();
					if (!rows) {
						fieldGrid.setSelectedRow(rc.y,
								false);
						rows = true;
					}
					fieldGrid.addSelection(rc, false);
				}
			}
		}
	}

	@Override
	public ExtIterator getIterator() {
		// an iterator over a set of assignments.
		HashSet asgns = new HashSet();
		// Collects the assignments behind whole-row selections, marked by x == -1, into a set so
		// each assignment appears once.
		int lastrow = -1;
		ExtIterator iter = distrGrid.getSelectionRects(true);
		for (iter.reset(); iter.hasNext();) {
			Rectangle rc = (Rectangle) iter.current();
			// whole rows are selected
			if (rc.x == -1) {
				int row = rc.y;
				for (int n = 0; n < rc.height; n++) {
					// lastrow skips rows already handled. With rectangles covering rows 2 to 4 and
					// then 3 to 6, the second rectangle processes only rows 5 and 6.
					if (row > lastrow) {
						FieldDataProvider fdp = distrDataModel.getProvider(row, -1, false);
						if (fdp != null) {
							ExtIterator acisIter = outliner
									.assignmentsAt(distrDataModel.getIndexer(), fdp, row, addedAssignments, false);

							if (acisIter != null) {
								acisIter
										.reset();
								while (acisIter.hasNext())
									asgns.add(acisIter
											.next());
							}
						}
						lastrow = row;
					}
					row++;
				}

			}
			// The iterator is advanced at the end of each pass because the body reads it through
			// current.
			iter.next();
		}

		return new CollectionExtIterator(asgns);
	}

	/**
	 * Supplies the tasks under one project for a NestedIterator, for the resource given at
	 * construction, filtered by the task filter manager; the hashed flag is passed on to
	 * loadTaskIteratorFor.
	 */
	class TaskIterFromProjProvider implements NestedIterator.IteratorProvider {
		public LaborResource resource;

		public boolean hashed;

		public TaskIterFromProjProvider(LaborResource res, boolean hashed) {
			resource = res;
			this.hashed = hashed;
		}

		@Override
		public boolean isOuterKeyed() {
			return true;
		}

		private ExtIterator filter(ExtIterator iter) {
			return new CriteriaExtIterator(iter,
					new TaskFilterCriteria(ResourceDistrView.this.sandbox, ResourceDistrView.this.taskFilterManager,
							ResourceDistrView.this.objectTypeId));
		}

		@Override
		public ExtIterator getIterator(Object parent) {
			// The parent may be an iterator positioned at a project or the project itself;
			// anything else fails Verify.check.
			Project proj = null;
			if (parent instanceof ExtIterator)
				proj = (Project) ((ExtIterator) parent).current();
			else if (parent instanceof Project)
				proj = (Project) parent;
			else
				Verify.check(false, "Unexpected object type");

			return filter(ProjectHash.loadTaskIteratorFor(ResourceDistrView.this.sandbox, new OneObjectExtIterator(
					proj), resource, hashed));
		}

	}

	class ProjIterFromResProvider implements NestedIterator.IteratorProvider {
		public ProjIterFromResProvider() {

		}

		@Override
		public boolean isOuterKeyed() {
			return true;
		}

		private ExtIterator filter(ExtIterator iter) {
			return new CriteriaExtIterator(iter,
					new ProjectFilterCriteria(ResourceDistrView.this.sandbox, ResourceDistrView.this.objectTypeId,
							ResourceDistrView.this.preferenceManager, ResourceDistrView.this.projectFilterManager));
		}

		@Override
		public ExtIterator getIterator(Object parent) {
			LaborResource res = null;
			if (parent instanceof ExtIterator)
				res = (LaborResource) ((ExtIterator) parent).current();
			else if (parent instanceof LaborResource)
				res = (LaborResource) parent;
			else
				Verify.check(false, "Unexpected object type");

			// For object types other than 2, 4 and 32768, the resource's own project hash is used,
			// and a resource with an empty hash yields null.
			if (ResourceDistrView.this.objectTypeId != 2L
					&& ResourceDistrView.this.objectTypeId != 4L
					&& ResourceDistrView.this.objectTypeId != 32768L) {
				if (!res.getProjectHash(ResourceDistrView.this.sandbox).isEmpty()) {
					TaskIterFromProjProvider provider = new TaskIterFromProjProvider(
							res, false);
					return new NestedIterator(filter(res.getProjectHash(ResourceDistrView.this.sandbox)
							.allProjects(ResourceDistrView.this.sandbox.getTransactionMode(), false)), provider, true);
				}
				return null;
			}
			// For object types 2, 4 and 32768, assignments are loaded over getProjectIterator and
			// tasks are then read hashed.
			TaskIterFromProjProvider provider = new TaskIterFromProjProvider(
					res, true);
			return new NestedIterator(filter(ProjectHash.loadAssignments(ResourceDistrView.this.sandbox,
					ResourceDistrView.this.getProjectIterator(), res, true)), provider, true);
		}

	}

	public static ValidateRequirements getValidateRequirements(Sandbox sb, HashMap ht) {
		ValidateRequirements requirements = null;

		// The map holds, per key, a map of lists of timesheet objects. Every resource id not found
		// among the loaded labor resources is added once. Null is returned when all are loaded.
		for (HashMap work : (Collection<HashMap>) ht.values()) {
			Iterator prjIter = work.values().iterator();
			while (prjIter.hasNext()) {
				for (TimesheetObject req : (LinkedNodeList<TimesheetObject>) prjIter.next()) {
					// the resource of the timesheet object is not loaded
					if (sb.getLaborResources().find(req.resourceId) == null) {
						if (requirements == null)
							requirements = new ValidateRequirements();
						requirements.addIdTwoIfAbsent(req.resourceId, sb);
					}
				}
			}
		}

		return requirements;
	}

	/**
	 * Builds the rows: resources, and with the timesheet tools or the
	 * projects/tasks option, their projects and tasks.
	 */
	@Override
	public ExtIterator getRowIterator(boolean forced, boolean outline) {
		// Builds the row list in one of three modes, chosen by whether the timesheet tools are
		// open and by showProjectsTasks. addedAssignments is reset first so interim assignments
		// from a previous build are not reused.
		ExtIterator resiter = getResourceIterator();
		ResFDPList resrows = new ResFDPList();
		addedAssignments = null;
		Object o = null;
		// The project hash is refreshed before any projects or assignments are read for the rows.
		ProjectHash.refresh(sandbox);
		if (timesheetTools != null) {

			ExtIterator projiter = getProjectIterator();

			// Timesheets are loaded only when the map was cleared. This reads the timesheet slot
			// set by openTimesheetTools or TimesheetDateListener.
			if (timesheetMap == null) {
				timesheetMap = new HashMap();

				Slot tsSlot = distrDataModel.getTimesheetSlot();
				PlainDate startdate = new PlainDate(sandbox.getCalendar(),
						tsSlot.getStart());
				PlainDate enddate = new PlainDate(sandbox.getCalendar(),
						tsSlot.getEnd());

				TimesheetTools.loadTimesheets(sandbox, timesheetMap, projiter,
						startdate, enddate,
						viewPreference.isUnreadNote());
				ValidateRequirements requirements = getValidateRequirements(
						sandbox, timesheetMap);
				// Resources referenced by timesheets but not loaded are validated into the
				// sandbox, and the resources are reloaded so they get rows in this build.
				if (requirements != null) {
					sandbox.validate(requirements, true);
					// reload the resources
					loadResources();
					resiter = getResourceIterator();
				}
			}

			resiter.reset();
			boolean success;
			// In approval mode a resource row appears only when some project has timesheets for
			// it, and a project or task row only when it has matching timesheets. A resource with
			// timesheets in project P on task T1 alone yields the rows resource, P, T1.
			while (resiter.hasNext()) {
				success = false;
				LaborResource res = (LaborResource) resiter
						.next();
				projiter.reset();
				while (projiter.hasNext()) {
					Project proj = (Project) projiter.next();

					HashMap orgMap = TimesheetTools.filterByResource(timesheetMap, proj, res);
					if (orgMap != null) {
						if (!success) {
							resrows.addEntry(res);
							success = true;
						}

						resrows.addEntry(proj);
						ExtIterator taskiter = getTaskIterator(proj);
						taskiter.reset();
						while (taskiter.hasNext()) {
							Task task = (Task) taskiter.next();
							LinkedNodeList taskassignments = TimesheetTools
									.getTaskList(orgMap, task);
							if (taskassignments != null) {
								resrows.addEntry((FieldDataProvider) task);

								ExtIterator iter = taskassignments.extIterator();
								iter.reset();
								while (iter.hasNext()) {
									TimesheetObject tpab = (TimesheetObject) iter
											.next();
									sandbox.getTimesheetHash()
											.add(tpab);
									// create an interim assignment for a timesheet without one
									if (task
											.findAssignment(sandbox.getLaborResources().find(tpab.resourceId), null) == null) {
										// A timesheet whose resource has no assignment on the task
										// gets an interim AddedLaborAssignment, added to the
										// resource's project hash and recorded in
										// addedAssignments.
										LaborResource lreso = sandbox.getLaborResources().find(tpab.resourceId);
										if (lreso != null) {
											AddedLaborAssignment asgn = new AddedLaborAssignment(
													sandbox,
													task, lreso);
											lreso
													.getProjectHash(sandbox)
													.addAssignment(asgn, proj
															.getVersion());
											if (addedAssignments == null)
												addedAssignments = new HashMap();
											addedAssignments
													.put(new ResFDP(
															lreso,
															task),
															asgn);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else if (viewPreference.isShowProjectsTasks()) {

			// Resources, projects and tasks come out nested in one flat sequence; a project found
			// here is asserted not to be deleted.
			ExtIterator projiter = new NestedIterator(resiter,
					new ProjIterFromResProvider(), true);

			projiter.reset();
			while (projiter.hasNext()) {
				Object o1 = projiter.next();
				if (o1 instanceof Project)
					Verify.assertTrue(!((Project) o1).isDeleted());
				resrows.addEntry((FieldDataProvider) o1);
			}
		}
		else {
			// just the resources
			resiter.reset();
			while (resiter.hasNext()) {
				// Plain resource rows cannot be expanded, and outline wrapping is turned off for
				// them.
				resrows.addEntry((FieldDataProvider) resiter.next()).expandable = false;
			}
			outline = false;
		}

		ExtIterator resultiter = resrows.entryIterator();
		// Only outlined builds pass through the outliner, which applies its collapsed and expanded
		// state.
		if (outline)
			resultiter = new OutlinerIterator(outliner,
					resultiter, null, false);

		return resultiter;
	}

	/**
	 * Applies the stored splitter metrics to the split pane.
	 */
	public void applySplitterMetrics() {
		// Copies the preference's metrics into the split pane; onMessage detaches the view as
		// listener around this call so the change is not saved back.
		this.splitPane.applyMetrics(this.viewPreference.splitterMetrics);
	}

	/**
	 * Called when the divider moves, either by the user or to follow a co-scrolled pane.
	 */
	private void saveSplitterMetrics() {
		// A shared item (outside corporate preference mode) is replaced by a user copy that is
		// saved. Otherwise the metrics go straight into the preference.
		if (!Client.isCorporatePrefsMode() && !viewPreference.isPersonal()) {
			viewPreference = (ViewPreference) preferenceManager.copyItem(viewPreference, true);
			viewPreference.splitterMetrics = splitPane.getMetrics();
			preferenceManager.save();
		} else {
			viewPreference.splitterMetrics = splitPane.getMetrics();
		}
	}

	@Override
	public void onMessage(Object source, int message) {

		// Cases fall through on purpose: 110 clears the outline and continues into the resource
		// reload of 102 and its group, which continues into the rebuild of 19 and its group.
		// Message 19 thus only rebuilds, while 110 does all three steps.
		switch (message) {
		case 4:
		case 12:
		case 16:
		case 105:
		case 108:
		case 210:
		case 212:
		case 213:
		case 214:
		case 215:
		case 216:
			// Field-change messages refresh both grids only when FiltersUseField says a changed
			// field matters to this view.
			if (MessageNotifyHelper.isAffected(sandbox,
					new FiltersUseField(), message)) {
				fieldDataModel.refresh();
				fieldGrid.repaint();
				distrDataModel.refresh();
				distrGrid.repaint();
			}
			break;
		case 110:
			// Date range refresh and clearing of collapsed nodes happen only for 110, before
			// falling through.
			if (approvalToolBar != null)
				approvalToolBar.refreshDateRange();
			outliner.collapsedNodes.clear();
			//$FALL-THROUGH$
		case 102:
		case 104:
		case 113:
		case 163:
			// Performing organizations are recreated for object types 2, 4 and 32768, resources
			// reloaded and timesheets dropped before the rebuild below.
			if (objectTypeId == 2L || objectTypeId == 4L || objectTypeId == 32768L)
				performingOrgs = PerformingOrgs.create(sandbox.getOrganizations(objectTypeId));
			loadResources();
			timesheetMap = null;
			//$FALL-THROUGH$
		case 19:
		case 40:
		case 101:
		case 103:
		case 107:
		case 158:
		case 164:
		case 165:
		case 218:
			// The display list is rebuilt from the preference's sorts and filters, then both
			// models refresh and both grids repaint.
			if (fieldDataModel.displayList != null) {
				FieldSortObjectList[] fs = { viewPreference
						.getResourceSorts(), viewPreference.getProjectSorts(),
						viewPreference.getTaskSorts() };
				FilterList[] fl = {
						viewPreference.getResourceFilters(), viewPreference.getProjectFilters(),
						viewPreference.getTaskFilters() };
				LinkedNodeList scope = new LinkedNodeList();
				scope.add(new Integer(6));
				scope.add(new Integer(1));
				scope.add(new Integer(2));
				fieldDataModel.displayList.rebuild(fs, fl, outliner, getRowIterator(false, false), scope);
			}
			fieldDataModel.refresh();
			fieldGrid.repaint();
			distrDataModel.refresh();
			distrGrid.repaint();
			break;
		case 25:
		case 45:
			// Messages 25 and 45 reload resources and refresh only for object type 1.
			if (objectTypeId == 1L) {
				loadResources();
				fieldDataModel.refresh();
				fieldGrid.repaint();
				distrDataModel.refresh();
				distrGrid.repaint();
			}
			break;
		case 39:
		case 124:
			// Messages 39 and 124 refresh both grids only while the distribution is in timescale
			// mode.
			if (distrDataModel.isTimescale()) {
				fieldDataModel.refresh();
				fieldGrid.repaint();
				distrDataModel.refresh();
				distrGrid.repaint();
			}
			break;
		case 42:
			fieldDataModel.refresh();
			fieldGrid.repaint();
			distrDataModel.refresh();
			distrGrid.repaint();
			break;
		// In approval mode a selection message coming from one of this view's own grids is ignored
		// so the selected cell stays. Otherwise each grid that did not send the message refreshes
		// its selection.
		case 100:
			// keep the selected cell in approval mode
			if (approvalToolBar != null
					&& (source == fieldGrid || source == distrGrid)) {
				break;
			}
			if (source != fieldGrid)
				fieldGrid.refreshSelection();
			if (source != distrGrid)
				distrGrid.refreshSelection();
			break;
		// After an optional refresh, each grid that did not send the message selects the sandbox's
		// selected labor resource, passing its own focus state.
		case 106:
			if (MessageNotifyHelper.isAffected(sandbox,
					new FiltersUseField(), message)) {
				fieldDataModel.refresh();
				fieldGrid.repaint();
				distrDataModel.refresh();
				distrGrid.repaint();
			}
			if (approvalToolBar != null
					&& (source == fieldGrid || source == distrGrid)) {
				break;
			}
			if (source != fieldGrid)
				fieldGrid.setSelectedRow(fieldDataModel.indexOf(sandbox.getLaborResources()
						.getSelected(), new ResFDPEqualator()), fieldGrid
						.hasFocus());
			if (source != distrGrid)
				distrGrid.setSelectedRow(distrDataModel.indexOf(sandbox.getLaborResources().getSelected(),
						new ResFDPEqualator()), distrGrid
						.hasFocus());
			break;
		case 109:
		case 123:
		case 140: {
			// Reapplies the whole preference. It activates the preference, updates outliner
			// recursion, timesheet tools and rows, column models, header and row heights and
			// splitter metrics, then broadcasts 114.
			ActivatePreferenceHelper.activate(this, this, message,
					140);

			// Outline recursion follows the show-all-projects setting; object type 1 also reloads
			// resources here.
			outliner.setRecursive(viewPreference.allProjects);
			if (objectTypeId == 1L)
				loadResources();
			updateTimesheetTools();
			if (fieldDataModel.displayList != null) {
				FieldSortObjectList[] fs = { viewPreference.getResourceSorts(), viewPreference
						.getProjectSorts(), viewPreference.getTaskSorts() };
				FilterList[] fl = { viewPreference.getResourceFilters(), viewPreference.getProjectFilters(),
						viewPreference.getTaskFilters() };
				LinkedNodeList scope = new LinkedNodeList();
				scope.add(new Integer(6));
				scope.add(new Integer(1));
				scope.add(new Integer(2));
				fieldDataModel.displayList.rebuild(fs, fl, outliner, getRowIterator(false, false), scope);
			}
			timesheetMap = null;
			fieldColumnModel.updateModel(viewPreference);

			fieldGrid.setFrozenColumns(viewPreference.columnModel.getSelectedIndex());
			fieldGrid.setHeaderHeight(viewPreference.columnModel.getHeaderHeight());
			fieldGrid.setRowHeight(viewPreference.columnModel.getRowHeight());

			// keep an overriding column model installed
			boolean overridden = (distrGrid.getColumnModel() == overrideDistrColumnModel);
			// Whether the override was showing is checked before updateModel, and the override is
			// reinstalled afterwards.
			distrColumnModel.updateModel(viewPreference);
			if (overridden)
				distrGrid.setColumnModel(overrideDistrColumnModel);

			distrGrid.setHeaderHeight(viewPreference.distrColumnModel.getHeaderHeight());
			distrGrid.setRowHeight(viewPreference.distrColumnModel.getRowHeight());
			fieldDataModel.refresh();
			distrDataModel.refresh();
			rowModel.invalidateCache();
			syncTimescale(distrDataModel);
			// The view stops listening while the metrics are applied, so propertyChange does not
			// save or rebroadcast this programmatic divider change.
			splitPane.removePropertyChangeListener(this);
			applySplitterMetrics();
			splitPane.addPropertyChangeListener(this);
			fieldGrid.repaint();
			distrGrid.repaint();

			// Message 114 tells other listeners that this view applied a preference; this view
			// ignores its own 114.
			sandbox.getMessageDispatcher().sendMessage(this,
					114);
			break;
		}
		case 114:
			// Another view's 114 makes this one refresh and repaint both grids.
			if (source != this) {
				fieldDataModel.refresh();
				distrDataModel.refresh();
				fieldGrid.repaint();
				distrGrid.repaint();
			}
			break;
		default:
			break;
		} // switch
	} // handlemessage

	private void updateTimesheetTools() {
		boolean refreshpage = false;

		// Mode 1 opens the tools, mode 0 closes them, and any other mode leaves them as they are.
		// The grids refresh only when the tools actually opened for the first time or closed.
		if (this.viewPreference.timesheetMode == 1)
			refreshpage = openTimesheetTools();
		else if (this.viewPreference.timesheetMode == 0)
			refreshpage = closeTimesheetTools();
		if (refreshpage) {
			this.timesheetMap = null;
			this.fieldDataModel.refresh();
			this.distrDataModel.refresh();
			this.fieldGrid.repaint();
			this.distrGrid.repaint();
		}
	}

	// closes the approval toolbar if it is open
	private boolean closeTimesheetTools() {
		// Closing restores selection mode 0 on both grids after the tools and toolbar are removed.
		if (timesheetTools != null) {
			removeTimesheetTools();
			this.fieldGrid
					.setSelectionMode(0, true, true);
			this.distrGrid
					.setSelectionMode(0, true, true);
			return true;
		}
		return false;
	}

	// opens the approval toolbar; returns true if it was not open
	private boolean openTimesheetTools() {
		boolean forceRefresh = false;
		// An open set of tools is removed and rebuilt, so reopening picks up a changed toolbar
		// preference.
		if (timesheetTools == null)
		{
			forceRefresh = true;
		} else
			removeTimesheetTools();

		// add the bar
		approvalToolBar = new ApprovalToolBar(sandbox, this.viewPreference
				.getToolBarPreference(), true);
		// The date range and search buttons are routed to the listeners created in the
		// constructor; removeTimesheetTools detaches the same two.
		approvalToolBar.addActionListener(ApprovalToolBar.DATE_RANGE_ID, timesheetDateListener);
		approvalToolBar.addActionListener(ApprovalToolBar.SEARCH_ID, submittalSearchListener);
		this.add(approvalToolBar, BorderLayout.NORTH);

		timesheetTools = new TimesheetTools(sandbox, this, this,
				objectTypeId);
		timesheetTools.attach(approvalToolBar);

		// Approval mode sets the date range mode to 0 and puts both grids in selection mode 1.
		// removeTimesheetTools sets the mode to 20, and closeTimesheetTools sets the selection
		// mode back to 0.
		distrDataModel.getDateRangeModel().setMode(0);
		this.fieldGrid.setSelectionMode(
				1, true, true);
		this.distrGrid.setSelectionMode(
				1, true, true);

		// set the slot of the timesheet date toolbar
		this.distrDataModel.setTimesheetSlot(approvalToolBar.initFocusPainting());

		// The timesheet slot from the toolbar is set last, so getRowIterator can read it once the
		// tools exist.
		return forceRefresh;
	}

	// remove the toolbar and the timesheet tools.
	private void removeTimesheetTools() {
		// Does nothing when no tools are open. Otherwise it detaches listeners and tools, clears
		// the timesheet slot, sets date range mode 20 and removes the toolbar from the view.
		if (timesheetTools != null) {
			approvalToolBar
					.removeActionListener(ApprovalToolBar.DATE_RANGE_ID, timesheetDateListener);
			approvalToolBar.removeActionListener(ApprovalToolBar.SEARCH_ID, submittalSearchListener);
			timesheetTools.detach(approvalToolBar);
			this.distrDataModel.setTimesheetSlot((Slot) null);
			this.distrDataModel.getDateRangeModel().setMode(
					20);

			// remove the bar
			this.remove(approvalToolBar);
			this.timesheetTools = null;
			this.approvalToolBar = null;
		}
	}

	@Override
	public FieldGrid getGrid() {
		return this.fieldGrid;
	}

	public static String getRequiredRightName() {
		// The key joins the planner label and the view label (as CostItemDistrView.getActionKey).
		return Rights.plannerLabel + ":" + ResourceDistrAction.resourceUtilLabel;
	}

	@Override
	public String getKey() {
		return getRequiredRightName();
	}

	@Override
	public PagePrinter.PageSetupOwner getPageSetupOwner() {
		return viewPreference;
	}

	@Override
	public void dispose() {
	}

	@Override
	public PrintPageIterator[] getPrintPageIterators(PageSetupPreference psp) {
		// The field grid's table is printed before the distribution grid's table.
		return new PrintPageIterator[] { this.fieldGrid.getTable(),
				this.distrGrid.getTable() };
	}

	@Override
	public boolean hasPreview() {
		return false;
	}

	@Override
	public Component getFocusComponent() {
		// Focus goes to the field grid's focus component.
		return this.fieldGrid.getFocusComponent();
	}

	/**
	 * Kept so column models stored before version 5 can be read; ViewPreference.readExternal
	 * converts these columns to RPTFieldColumn.
	 */
	private static class ResFieldColumn extends MultiFieldColumn {
		public static final long serialVersionUID = 1L;

		public ResFieldColumn() {
		}
	}

	private static class RPTFieldColumn extends MultiFieldColumn implements
			UseTimesheetDateRange {
		public static final long serialVersionUID = 1L;
		/**
		 * The flag is saved with the column; FieldDataModel.getSlot reads it in approval mode to
		 * give the column the timesheet slot.
		 */
		private boolean useTimesheetDateRange = false;

		public RPTFieldColumn() {
		}

		public RPTFieldColumn(Field field) {
			super(field);
		}

		public RPTFieldColumn(RPTFieldColumn orig) {
			super(orig);
			this.useTimesheetDateRange = orig.useTimesheetDateRange;
		}

		public RPTFieldColumn(ResFieldColumn orig) {
			super(orig);
		}

		@Override
		public Object clone() {
			return new RPTFieldColumn(this);
		}

		@Override
		public void writeExternal(ObjectOutput out)
				throws IOException {
			// Written as a version 0 marker, the superclass state, then the timesheet flag, which
			// readExternal reads in the same order.
			out.writeInt(0);
			super.writeExternal(out);
			out.writeBoolean(useTimesheetDateRange);
		}

		@Override
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			useTimesheetDateRange = in.readBoolean();
		}

		@Override
		public boolean keepForSandbox(FieldSandbox fs) {
			// Columns converted from version 1 streams carry a negative width until the first
			// successful sandbox check, which turns it back into a real width.
			if (super.keepForSandbox(fs)) {
				// restore the width of a converted column and fill in its fields
				if (this.getWidth() < 0) {
					this.setWidth(-this.getWidth() - 1);
					this.setField(this.getField());
				}

				return true;
			}
			return false;
		}

		@Override
		public FieldListProvider[] getProviders(FieldSandbox fs) {
			Sandbox sb = (Sandbox) fs;
			// Columns may take fields from resource, project and task field lists.
			return new FieldListProvider[] { sb.getResourceFieldList(),
					sb.getProjectFieldList(), sb.getTaskFieldList() };
		}

		@Override
		public int getFieldId(Field field) {
			// Fields of provider 14 or 5 always take id 2. All other fields use the
			// inherited id.
			if (field.getProviderId() != 14
					&& field.getProviderId() != 5)
				return super.getFieldId(field);
			return 2;
		}

		@Override
		public boolean getUseTimesheetDateRange() {
			return useTimesheetDateRange;
		}

		@Override
		public void setUseTimesheetDateRange(boolean use) {
			this.useTimesheetDateRange = use;
		}
	}

	/**
	 * Column model of the field grid. New columns are created as RPTFieldColumn, so they carry the
	 * timesheet date range flag that FieldDataModel.getSlot expects.
	 */
	public static class ResGridColumnModel extends
			DefaultFieldGridColumnModel implements FieldsByCategoryEditDialog.RowFLPsProvider {
		public static final long serialVersionUID = 1L;
		public Sandbox sandbox;

		public ResGridColumnModel() {
		}

		public ResGridColumnModel(Sandbox sb,
				DefaultFieldListProvider dflp, int[] defaultColumns) {
			super(dflp, defaultColumns);
			this.sandbox = sb;
		}

		public ResGridColumnModel(ResGridColumnModel orig) {
			super(orig);
			this.sandbox = orig.sandbox;
		}

		@Override
		public Object clone() {
			return new ResGridColumnModel(
					this);
		}

		@Override
		public FieldColumn createColumn(Field field) {
			return new RPTFieldColumn(field);
		}

		@Override
		public boolean resolve(FieldSandbox fs) {
			// The sandbox is stored before the superclass resolves, so getProviders has a sandbox
			// if it is called during resolution.
			sandbox = (Sandbox) fs;
			return super.resolve(fs);
		}

		@Override
		public FieldListProvider[] getProviders() {
			return new FieldListProvider[] { sandbox.getResourceFieldList(), sandbox.getProjectFieldList(),
					sandbox.getTaskFieldList() };
		}
	}

	static class ToolBarsPanel extends ExtJTabbedPane {
		/**
		 * Edits the toolbar preference of the given ViewPreference; apply saves the edit panel
		 * back into it.
		 */
		public ToolBarEditPanel editPanel = new ToolBarEditPanel();

		public ToolBarsPanel(Sandbox sandbox, ViewPreference preference) {
			editPanel.populate(new ApprovalToolBar.ToolBarMap(sandbox, true), null,
					new ToolBarPreference[] { preference.getToolBarPreference() });
			addBundleTab(ResourceDistrView.bundle, "Timesheet", editPanel);
		}

		public void apply() {
			editPanel.save();
		}
	}

	static class ViewPreferencePlugin extends DistrViewPrefPlugin implements ChangeListener {
		public transient ViewPreference preference;
		public transient JPanel projectsPanel;
		public transient ToolBarsPanel toolBarsPanel;
		private PageSetupChooserPanel pageSetupPanel;
		private DefaultFieldSortListProvider projectSortProvider;
		private DefaultFieldSortListProvider taskSortProvider;
		private DefaultFieldSortListProvider resourceSortProvider;

		public ViewPreferencePlugin(ViewPreference pref, FieldListProvider[] providers,
				FieldListProvider[] distrProviders, long licenserId) {
			// For tab ids other than 1, the AllProjectsPanel tab is replaced at the same index by
			// one tab holding that panel and the show-projects-tasks checkbox, and a toolbar tab
			// is added. Tab 1 gets a tab with only the checkbox. Both end with a page setup tab.
			super(pref, providers, distrProviders, licenserId);
			this.preference = pref;
			columnModelPanel.setGridName("gridResourceDistrFieldGridColModel");
			setName("tbp" + ResourceDistrView.getViewName() + "PrefPlugin");
			approvalModePanel.addChangeListener(this);
			if (pref.getTabId() != 1L) {
				// put the projects panel and the indent option on one tab
				int i = 0;
				while (i < getTabCount()) {
					Component componentAt = getComponentAt(i);
					if (!(componentAt instanceof AllProjectsPanel)) {
						i++;
						continue;
					}
					removeTabAt(i);
					projectsPanel = new JPanel();
					projectsPanel.setLayout(new ExtGridBagLayout());
					projectsPanel.add(componentAt,
							new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 18, 2, new Insets(0, 6, 0, 6), 0, 0));
					projectsPanel.add(new ShowProjectsTasksCheckBox((ViewPreference) workingPreference),
							new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 18, 2, new Insets(6, 6, 6, 6), 0, 0));
					insertBundleTab(ResourceDistrView.bundle, "Projects_Tasks", projectsPanel, i);
					break;
				}
				toolBarsPanel = new ToolBarsPanel(workingPreference.getSandbox(),
						(ViewPreference) workingPreference);
				addBundleTab(ResourceDistrView.bundle, "Toolbars", toolBarsPanel);
			} else {
				projectsPanel = new JPanel();
				projectsPanel.setLayout(new ExtGridBagLayout());
				projectsPanel.add(new ShowProjectsTasksCheckBox((ViewPreference) workingPreference),
						new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 18, 2, new Insets(6, 6, 6, 6), 0, 0));
				addBundleTab(ResourceDistrView.bundle, "Project_Tasks", projectsPanel);
			}
			// The page setup panel starts from the working preference; reset copies its choice
			// back.
			pageSetupPanel = new PageSetupChooserPanel(null,
					((ViewPreference) workingPreference).getPageSetupPreference());
			appendBundleTab(ResourceDistrView.bundle, "Page_Setup", pageSetupPanel);
		}

		@Override
		public ViewPrefFilterListProvider[] getFilterProviders() {
			// Filters are edited on the working preference in the order project, resource, task.
			Sandbox sb = workingPreference.getSandbox();
			return new ViewPrefFilterListProvider[] {
					new ProjectViewPrefFilterListProvider(sb,
							((ViewPreference) workingPreference).getProjectFilters()),
					new LaborResourceViewPrefFilterListProvider(sb,
							((ViewPreference) workingPreference).getResourceFilters()),
					new TaskViewPrefFilterListProvider(sb,
							((ViewPreference) workingPreference).getTaskFilters()) };
		}

		@Override
		public FieldSortListProvider[] getSortProviders() {
			// The sort providers are created once and kept, because getOutliner compares them
			// by reference.
			if (projectSortProvider == null)
				projectSortProvider = new DefaultFieldSortListProvider(
						((ViewPreference) workingPreference).getProjectSorts(),
						workingPreference.getSandbox().getProjectFieldList(),
						(ViewPreference) workingPreference);
			if (taskSortProvider == null)
				taskSortProvider = new DefaultFieldSortListProvider(
						((ViewPreference) workingPreference).getTaskSorts(),
						workingPreference.getSandbox().getTaskFieldList(),
						(ViewPreference) workingPreference);
			if (resourceSortProvider == null)
				resourceSortProvider = new DefaultFieldSortListProvider(
						((ViewPreference) workingPreference).getResourceSorts(),
						workingPreference.getSandbox().getResourceFieldList(),
						(ViewPreference) workingPreference);
			return new FieldSortListProvider[] {
					resourceSortProvider, projectSortProvider, taskSortProvider };
		}

		/**
		 * Describes a fixed three-level tree for the sort editor: resource sorts contain project
		 * sorts, which contain task sorts. The nodes are the provider objects kept by
		 * getSortProviders, compared by identity.
		 */
		@Override
		public Outliner getOutliner() {
			// resources contain projects, projects contain tasks
			return new Outliner() {
				@Override
				public Object getParentOf(Object object) {
					if (object == ViewPreferencePlugin.getTaskSortProvider(ViewPreferencePlugin.this))
						return ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this);
					if (object == ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this))
						return ViewPreferencePlugin.getResourceSortProvider(ViewPreferencePlugin.this);
					return null;
				}

				@Override
				public int getLevelOf(Object fdp) {
					if (fdp == ViewPreferencePlugin.getTaskSortProvider(ViewPreferencePlugin.this))
						return 2;
					if (fdp == ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this))
						return 1;
					return 0;
				}

				@Override
				public boolean isExpandable(Object fdp) {
					return fdp == ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this)
							|| fdp == ViewPreferencePlugin.getResourceSortProvider(ViewPreferencePlugin.this);
				}

				@Override
				public boolean hasChildrenOf(Object parent) {
					// The tree has no expandable state of its own: setExpanded does nothing and
					// hasChildrenOf reports false, while childrenOf still lists the single child.
					return false;
				}

				@Override
				public void setExpanded(Object parent, boolean collapsed) {
				}

				@Override
				public ExtIterator childrenOf(Object parent) {
					if (parent == ViewPreferencePlugin.getResourceSortProvider(ViewPreferencePlugin.this)) {
						LinkedNodeList list = new LinkedNodeList();
						list.add(ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this));
						return list.extIterator();
					}
					if (parent == ViewPreferencePlugin.getProjectSortProvider(ViewPreferencePlugin.this)) {
						LinkedNodeList list = new LinkedNodeList();
						list.add(ViewPreferencePlugin.getTaskSortProvider(ViewPreferencePlugin.this));
						return list.extIterator();
					}
					return null;
				}
			};
		}

		@Override
		public FieldGridColumnModelEditPanel createColumnPanel(FieldSandbox sb,
				DistrViewPreference pref, FieldListProvider[] defaultProviders) {
			return new ApprovalFieldGridColumnModelEditPanel(sb, pref,
					defaultProviders);
		}

		@Override
		public void reset() {
			// Toolbar edits and the chosen page setup are written into the working preference
			// before super.reset runs; then 123 is broadcast so views reapply the preference.
			if (toolBarsPanel != null) {
				toolBarsPanel.apply();
			}
			((ViewPreference) workingPreference).setPageSetup(pageSetupPanel.getSelectedPreference());
			super.reset();
			preference.getSandbox().getMessageDispatcher().sendMessage(this, 123);
		}

		@Override
		public String getHelpTabId() {
			// Help keys depend on the tab id and on which panel is selected; tab 1 has no approval
			// panel entry, and an unmatched panel gives null.
			if (preference.getTabId() == 1L) {
				if (getSelectedComponent() == columnModelPanel) {
					return "dlgOptions.cmpResources.modResourceUtilization.tabSpreadsheet";
				}
				if (getSelectedComponent() == distrViewPanel) {
					return "dlgOptions.cmpResources.modResourceUtilization.tabDistribution";
				}
				if (getSelectedComponent() == commonPanel) {
					return "dlgOptions.cmpResources.modResourceUtilization.tabSpreadsheetFonts";
				}
				if (getSelectedComponent() == projectsPanel) {
					return "dlgOptions.cmpResources.modResourceUtilization.tabProjectsTasks";
				}
			} else {
				if (getSelectedComponent() == columnModelPanel) {
					return "dlgOptions.cmpPlanner.modResourceUtilization.tabSpreadsheet";
				}
				if (getSelectedComponent() == distrViewPanel) {
					return "dlgOptions.cmpPlanner.modResourceUtilization.tabDistribution";
				}
				if (getSelectedComponent() == projectsPanel) {
					return "dlgOptions.cmpPlanner.modResourceUtilization.tabProjects";
				}
				if (getSelectedComponent() == commonPanel) {
					return "dlgOptions.cmpPlanner.modResourceUtilization.tabSpreadsheetFonts";
				}
				if (getSelectedComponent() == approvalModePanel) {
					return "dlgOptions.cmpPlanner.modResourceUtilization.tabApproval";
				}
			}
			return null;
		}

		@Override
		public void stateChanged(ChangeEvent event) {
			// A change in the approval mode panel relays out the column panel.
			columnModelPanel.refreshLayout();
		}

		/**
		 * Static accessors used by the anonymous outliner; each returns null until
		 * getSortProviders has created the provider.
		 */
		public static DefaultFieldSortListProvider getTaskSortProvider(ViewPreferencePlugin plugin) {
			return plugin.taskSortProvider;
		}

		public static DefaultFieldSortListProvider getProjectSortProvider(ViewPreferencePlugin plugin) {
			return plugin.projectSortProvider;
		}

		public static DefaultFieldSortListProvider getResourceSortProvider(ViewPreferencePlugin plugin) {
			return plugin.resourceSortProvider;
		}
	}

}
