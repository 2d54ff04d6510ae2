package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.projectplanner.ExtActionListenerList;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Generalizes a view definition object to be used with OrganizedPO windows.
 */
public abstract class OrganizedPODefinitionView extends JPanel implements
		MessageListener,
		ActiveItemPreferenceListProvider,
		ViewPreferences.IndexProvider,
		OrganizedPOPlugin,
		Plugin,
		RemoveAuditor,
		PortUtilities.BestFocusableComponentProvider,
		PagePrinter.PrintPageIteratorProvider,
		PagePrinter.PageSetupOwnerProvider {
	/**
	 * The resource bundle for this class.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.getBundle("framework.OrganizedPODefinitionView");
	/**
	 * The view ID uniquely identifying this view within its class
	 */

	public abstract long getViewId();

	/**
	 * @return the index into ViewPreferences identifying user events
	 *         corresponding to this view.
	 */
	@Override
	public abstract int getIndex();

	/**
	 * Handles a message sent to this view.
	 * 
	 * @param message
	 *            the message object.
	 * @param type
	 *            the message type.
	 */
	@Override
	public abstract void onMessage(Object message, int type);

	/**
	 * @return the name of this view.
	 */
	public String getViewName() {
		return getName();
	}

	/**
	 * The name of the kind of objects the view lists (views give their own, e.g. "User"); by
	 * default the view's name.
	 */
	public String getTypeName() {
		return getViewName();
	}

	/** Whether the view's objects are shown read only: as its grid is, until the grid exists not. */
	public boolean isReadOnly() {
		return getGrid() != null && getGrid().isReadOnly();
	}

	/**
	 * The View Manager for this view.
	 */
	private OrganizedPOMgr mgr;

	/**
	 * The list of event listeners registered with this view.
	 */
	private ExtActionListenerList actionListeners;

	/**
	 * The manager that handles all the preferences of this view.
	 */
	public InstanceState.PreferenceManager preferenceManager;

	/**
	 * The panel holding the grid.
	 */
	private javax.swing.JPanel centerPanel = new javax.swing.JPanel();

	/**
	 * The BorderLayout of the center panel.
	 */
	private java.awt.BorderLayout centerLayout = new java.awt.BorderLayout();

	/**
	 * The BorderLayout of this view.
	 */
	private java.awt.BorderLayout mainLayout = new java.awt.BorderLayout();

	/**
	 * Helper for the print commands.
	 */
	private PagePrinter.PrintCommandHelper printHelper;

	/**
	 * The grid used by this view.
	 */
	private OrganizedPOGrid grid;

	/**
	 * The data model used by this view.
	 */
	private OrganizedPOGridDataModel dataModel;

	/**
	 * Constructs an OrganizedPO definition view
	 * 
	 * @param viewMgr
	 *            the management object for this view.
	 * 
	 */
	public OrganizedPODefinitionView(OrganizedPOMgr viewMgr) {
		setMgr(viewMgr);
		// Runs while the subclass is still under construction, so getIndex() and getViewId() must
		// not depend on subclass fields; those fields are not yet initialized here.
		preferenceManager = viewMgr.getInstanceState().getPreferenceManager(getIndex(), getViewId());
		// initData() must come before initLayout(), which adds getGrid() to the center panel and
		// would fail on a null grid.
		initData();
		// The print helper is created here, after the manager is set, and is only registered later
		// in addNotify().
		printHelper = new PagePrinter.PrintCommandHelper(getMgr(), this);
		initLayout();

	}

	/**
	 * Common method to create an appropriate dataModel after preferences are
	 * obtained
	 * 
	 * @return the new dataModel. Must be instance of a subclass of {@link OrganizedPOGridDataModel}
	 */
	public abstract OrganizedPOGridDataModel createDataModel();

	/**
	 * Common method to create a grid after preferences are obtained
	 * 
	 * @return the new grid. Must be instance of a subclass of {@link OrganizedPOGrid}
	 */
	public abstract OrganizedPOGrid createGrid(OrganizedPOGridDataModel dataModel);

	/**
	 * @return the View Manager for this view.
	 */
	public OrganizedPOMgr getMgr() {
		return mgr;
	}

	/**
	 * Sets the View Manager for this view.
	 * 
	 * @param newMgr
	 */
	public void setMgr(OrganizedPOMgr newMgr) {
		mgr = newMgr;
	}

	/**
	 * @return the current preference item for this view.
	 */
	public OrganizedPOViewPreferenceItem getPreferenceItem() {
		// Returns null when no preference manager was obtained; callers such as applyColumnModel()
		// and the column and sort methods dereference the result without a check.
		return preferenceManager != null ? (OrganizedPOViewPreferenceItem) preferenceManager
				.getActiveItem()
				: null;
	}

	/**
	 * @return the list of preferences for this view.
	 */
	@Override
	public ActiveItemPreferenceList getPreferenceList() {
		if (preferenceManager != null) {
			return preferenceManager.getList();
		}
		return null;
	}

	/**
	 * @return the grid used by this view.
	 */
	public OrganizedPOGrid getGrid() {
		return grid;
	}

	/**
	 * Sets the grid used by this view.
	 * 
	 * @param newGrid
	 */
	private void setGrid(OrganizedPOGrid newGrid) {
		grid = newGrid;
	}

	/**
	 * @return the Data Model used by this view.
	 */
	public OrganizedPOGridDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Sets the Data Model used by this view.
	 * 
	 * @param newDataModel
	 */
	private void setDataModel(OrganizedPOGridDataModel newDataModel) {
		dataModel = newDataModel;
	}

	/**
	 * Initializes this view's user interface.
	 */
	public void initLayout() {
		this.setLayout(mainLayout);
		getGrid().setBorder(BorderFactory.createEtchedBorder());
		centerPanel.setLayout(centerLayout);
		centerPanel.add(getGrid(), java.awt.BorderLayout.CENTER);
		add(centerPanel, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Reloads the data of this view.
	 */

	public abstract void reloadData();

	/**
	 * Creates the iterators used to print the data of this view.
	 * 
	 * @param pageSetupPreference the preference to use for selecting visible columns
	 * @return the iterators to print the data.
	 */

	@Override
	public abstract PrintPageIterator[] createIterators(
			PageSetupPreference pageSetupPreference);

	/**
	 * Initializes the data model and grid forming the core of this view. This
	 * method can be overridden by a subclass to add additional listeners.
	 */
	public void initData() {
		// The model is created first because createGrid() receives it, and the grid is then handed
		// back to the model so each refers to the other.
		setDataModel(createDataModel());
		setGrid(createGrid(getDataModel()));
		// Until this runs the data model has no grid; subclasses overriding initData() should keep
		// this order.
		getDataModel().setGrid(getGrid());
	}

	/**
	 * @return the list of event listeners for this view.
	 */
	public ExtActionListenerList getActionListenerList() {
		return actionListeners;
	}

	/**
	 * Sets up the initial view settings and actions.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (mgr != null) {
			// Listeners are rebuilt on every addNotify(), so a view that is removed and re-added
			// replaces the previous list after removeNotify() has unregistered it.
			actionListeners = getGrid()
					.buildActionListeners(mgr, this);
			// actions specific to this view
			actionListeners.add(mgr, ExtActionIDs.CANCEL,
					new CancelCommand());
			actionListeners.add(mgr, ExtActionIDs.LOG_CAPTURE,
					new LogCaptureCommand());
			actionListeners.add(mgr, ExtActionIDs.PUBLISH,
					new PublishCommand());
			actionListeners.add(mgr, ExtActionIDs.RESORT_ALL,
					new ResortAllCommand());
			actionListeners.add(mgr, ExtActionIDs.SAVE,
					new SaveCommand());
			// Registration is paired with the unregister call in removeNotify(); both happen only
			// when a manager is set.
			printHelper.register();
		}
		// Focus goes to the grid's table even when no manager is set.
		getGrid().getTable()
				.requestFocus();
	}

	/**
	 * Removes the view settings and actions for this view when removed.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		if (mgr != null) {
			// actionListeners stays null if addNotify() never ran with a manager, so it is checked
			// here.
			if (actionListeners != null) {
				actionListeners.unregisterAll(mgr);
			}
			printHelper.unregister();
		}
	}

	/**
	 * True while {@link #applyColumnModel()} is executing; prevents re-entry
	 * and keeps column and sort changes from marking the preference modified.
	 */
	public boolean refreshing = false;

	/**
	 * Sets the column model of the grid.
	 */
	public void applyColumnModel() {
		// The guard makes a nested call during the refresh a no-op instead of recursing through
		// column-model change events.
		if (!refreshing) {
			refreshing = true;
			try {
				// refresh model
				getDataModel().refreshAll();
				// The active preference's field column model (a view with a distribution grid
				// answers its distribution columns to getColumnModel()); the grid takes its columns.
				DefaultFieldGridColumnModel columnModel = (DefaultFieldGridColumnModel) getPreferenceItem()
						.getFieldColumnModel();
				grid.refreshColumns();
				grid.setFixedColumnCount(columnModel.getLockedColumns());
				this.repaint();
			} finally {
				// Cleared in finally so an exception during the refresh does not leave the view
				// permanently blocking further refreshes.
				refreshing = false;
			}
		}
	}

	/**
	 * Update the view prefs for column addition, resort if necessary and
	 * refresh the display.
	 * 
	 * @param field
	 *            the newly added column.
	 */
	public void addColumn(ComparingField field) {
		// The active preference is marked modified only once, only outside a refresh, and never in
		// read-only mode; the field is added to the preference in every case.
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		// The two flags passed here differ from those in addSort(), which passes true, true for
		// the same call.
		getPreferenceItem().addField(field, true, false);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for column removal, resort if necessary and refresh
	 * the display.
	 * 
	 * @param field
	 *            the column to be removed
	 */
	public void removeColumn(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		getPreferenceItem().removeColumn(field);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for a sort removal, resort if necessary and refresh
	 * the display.
	 * 
	 * @param field
	 *            the sort to be removed
	 */
	public void removeSort(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		// Same call as removeGroup() but with the last flag false, distinguishing a sort from a
		// group.
		getPreferenceItem().removeField(
				field, true, false);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for a new sort, resort if necessary and refresh the
	 * display.
	 * 
	 * @param field
	 *            the new sort
	 */
	public void addSort(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		getPreferenceItem().addField(field, true, true);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for a new filter, resort if necessary and refresh
	 * the display.
	 * 
	 * @param field
	 *            the point to filter on
	 */
	public void addFilter(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		// Filters and groups are both recorded through addCriterion().
		getPreferenceItem().addCriterion(field);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for a new group, resort if necessary and refresh
	 * the display.
	 * 
	 * @param field
	 *            the new group
	 */
	public void addGroup(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		getPreferenceItem().addCriterion(field);
		getDataModel().sortAndRefresh();
	}

	/**
	 * Update the view prefs for a removed group, resort if necessary and
	 * refresh the display.
	 * 
	 * @param field
	 *            the removed group.
	 */
	public void removeGroup(ComparingField field) {
		if (!refreshing && Client.isEditMode()
				&& !preferenceManager.getActiveItem()
						.isModified()) {
			preferenceManager.setModified(preferenceManager
					.getActiveItem(), true);
		}
		getPreferenceItem().removeField(field, true, true);
		getDataModel().sortAndRefresh();
	}

	/**
	 * The currently selected PO, if any.
	 */
	public OrganizedPO selectedPO = null;
	/**
	 * The item dialog
	 */
	public JDialog dialog;

	/**
	 * Override this to serialize any additional data before saving preferences
	 */
	public void onBeforeSave() {
		// The current item may be null, in which case nothing is prepared for serialization.
		if (getDataModel().getCurrentPO() != null) {
			getDataModel().getCurrentPO()
					.prepareForSerialization();
		}
	}

	/**
	 * Refreshes all data of the model.
	 */
	public void onReset() {
		getDataModel().refreshAll();
	}

	/**
	 * Register all listeners associated with this view
	 */
	public void registerListeners() {
		// Assumes a preference manager exists; getPreferenceList() returns null otherwise.
		getPreferenceList()
				.attach(Util.getSandbox());
		Util.getSandbox()
				.getMessageDispatcher()
				.addListener(this);
		Util.getSandbox()
				.getMessageDispatcher()
				.addListener(getDataModel());
		// The data model must implement GridDataListener and GridLockListener; the casts fail
		// otherwise.
		getGrid()
				.addGridDataListener((GridDataListener) getDataModel());
		getGrid()
				.addGridLockListener((GridLockListener) getDataModel());
		// The column model is applied only after the listeners are attached, so the grid then lays
		// out with the preference's locked and scrolling columns.
		applyColumnModel();
		grid.refreshLayout();
	}

	/**
	 * Commit any outstanding edits before saving prefs
	 * 
	 * @return true if all changes are successfully saved
	 */
	public boolean commitChanges() {
		// Ends any cell edit in progress so its value reaches the model before the exit is
		// confirmed.
		getGrid().stopEditing();
		return saveIfModified();
	}

	/**
	 * Unregisters all listeners associated with this view.
	 */
	public void unregisterListeners() {
		// Undoes registerListeners() except the preference list attach and the column model
		// application.
		getGrid()
				.removeGridDataListener((GridDataListener) getDataModel());
		getGrid()
				.removeGridLockListener((GridLockListener) getDataModel());
		Util.getSandbox()
				.getMessageDispatcher()
				.removeListener(this);
		Util.getSandbox()
				.getMessageDispatcher()
				.removeListener(getDataModel());
	}

	/**
	 * @return true if the view may be closed
	 */
	public boolean tryClose() {
		return saveIfModified();
	}

	/**
	 * Called when the view is shown.
	 */
	public void onShow() {
		/* do nothing as a general rule */
	}

	// Plugin: the view listens to the sandbox while its tab is shown (listeners of an earlier docking removed first).

	@Override
	public void init() {
		unregisterListeners();
		registerListeners();
		onShow();
	}

	/** Leaving the tab commits the outstanding edits first. */
	@Override
	public boolean isEnabled3() {
		return commitChanges();
	}

	@Override
	public void start() {
		unregisterListeners();
	}

	@Override
	public boolean isActive() {
		return tryClose();
	}

	@Override
	public void stop() {
	}

	@Override
	public void unload() {
		onReset();
	}

	/**
	 * @return true if all data has been committed
	 */
	@Override
	public boolean canRemove() {
		return commitChanges();
	}

	/**
	 * Confirms the exit with the data model and, if confirmed, releases the
	 * held locks.
	 * 
	 * @return true to allow user to exit
	 */
	public boolean saveIfModified() {
		// Locks are released only when the model confirms the exit; a refusal keeps every item,
		// definition and session lock held.
		boolean confirmed = getDataModel()
				.confirmExit();
		if (confirmed) {
			Util.getSandbox()
					.getItemLocks()
					.releaseAll();
			Util.getSandbox()
					.getDefinitionLocks()
					.releaseAll();
			Util.getSandbox()
					.getSessionLocks()
					.release();
		}
		return confirmed;
	}

	/**
	 * @return the grid, which takes the focus for this view.
	 */
	@Override
	public Component getFocusComponent() {
		return getGrid();
	}

	/**
	 * @return the page setup preference item to use for customizing printing of
	 *         this view.
	 */
	@Override
	public PagePrinter.PageSetupOwner getPageSetupOwner() {
		return getPreferenceItem();
	}

	/**
	 * Unregisters the listeners and disposes the item dialog.
	 */
	public void dispose() {
		// Also called for views that may never have registered, relying on the remove calls
		// tolerating absent listeners.
		unregisterListeners();
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	/**
	 * Called after the current edit has been cancelled.
	 */
	public abstract void initActions();

	/**
	 * @return view flags to determine the set of view preferences to display
	 *         for audit log
	 */
	public abstract int getViewFlags();

	/**
	 * @return the Help Key to help with the audit log dialog
	 */
	public abstract String getHelpKey();

	/**
	 * @param count
	 *            the number of items actually written
	 * @return the String to display in a dialog
	 */
	public abstract String getLabelFor(int count);

	/**
	 * @return the message to display for success
	 */
	public abstract String getSuccessMessage();

	/**
	 * @return the dialog title
	 */
	public abstract String getDialogTitle();

	/**
	 * @return current version number. Items already at this version are
	 *         skipped by the log capture.
	 */
	public abstract int getCurrentVersion();

	/**
	 * Extends a generic preference list with item view specific stuff
	 */
	public abstract static class ViewPreferenceList extends
			ActiveItemPreferenceList {
		public static final long serialVersionUID = -3744441320973020791L;

		/**
		 * The default constructor.
		 */
		public ViewPreferenceList() {
		};

		/**
		 * Constructs a ViewPreferenceList with the specified name.
		 * 
		 * @param nm
		 *            the specified name.
		 */
		public ViewPreferenceList(String nm) {
			super(nm);
		}

		/**
		 * Constructs a clone of the input list
		 * 
		 * @param list
		 *            the ViewPreferenceList to clone.
		 * @param criteria
		 * 
		 * @param ignoreCaption
		 */
		public ViewPreferenceList(ViewPreferenceList list, Criteria criteria,
				boolean ignoreCaption) {
			super(list, criteria, ignoreCaption);
		}

		/**
		 * @param dialog
		 *            the user options dialog
		 * @param node
		 *            the master dialog node
		 * @return the name under which the list is shown in the dialog
		 */
		@Override
		public abstract String getEditorTitle(UserOptionsMasterDialog dialog,
				UserOptionsTreeNode node);
	}

	/**
	 * Extends a generic view preference item with item view specific stuff
	 */
	public abstract static class ViewPreference extends
			OrganizedPOViewPreferenceItem implements ViewPrefFilterListProvider,
			Criteria {
		public static final long serialVersionUID = 3444275237520844415L;

		/**
		 * The default constructor.
		 */
		public ViewPreference() {
			super();
		}

		/**
		 * Constructs a clone of the specified item.
		 * 
		 * @param item
		 *            the specified ViewPreference to clone upon.
		 */
		public ViewPreference(ViewPreference item) {
			super(item);
		}

		/**
		 * Constructs a default version of the preference.
		 * 
		 * @param sandbox
		 *            the Sandbox context for this preference.
		 * @param viewName
		 *            the name of the preference.
		 * @param viewFlags
		 *            the view flags to associate with this preference.
		 * @param pointToKeep
		 *            the field to use as point-to-keep.
		 * @param firstSort
		 *            the first sort field.
		 * @param secondSort
		 *            the second sort field.
		 */
		public ViewPreference(Sandbox sandbox,
				String viewName,
				int viewFlags,
				ComparingField pointToKeep,
				ComparingField firstSort,
				ComparingField secondSort) {
			super(sandbox, viewName, viewFlags, pointToKeep, firstSort,
					secondSort);
		}

		/**
		 * Subclasses override this to return a copy of the preference.
		 * 
		 * @return null
		 */
		@Override
		public Object clone() {
			// Returns null, so a subclass must override this; the plugin constructor casts and
			// uses the clone and would fail on null.
			return null;
		}

		/**
		 * Sets the attributes for <code>this</code> to the same attributes as
		 * those in <code>original</code>.
		 * 
		 * @param original
		 */
		@Override
		public void copyFrom(DefaultPreferenceItem original) {
			super.copyFrom(original);
		}

		/**
		 * @return an appropriate dialog plugin to edit this preference or
		 *         subclass.
		 */
		@Override
		public abstract UserOptionsDialogPlugin getDialogPlugin();

		/**
		 * Five view options each kind of view keeps and streams itself (defaults true, true,
		 * true, false, false): e.g. for costs A/B/C show cost types 1/2/3; for resources A show
		 * unassigned, B capacity, C over-allocated, D inactive, E a read-only view.
		 */
		public abstract boolean isOptionA();

		public abstract void setOptionA(boolean value);

		public abstract boolean isOptionB();

		public abstract void setOptionB(boolean value);

		public abstract boolean isOptionC();

		public abstract void setOptionC(boolean value);

		public abstract boolean isOptionD();

		public abstract void setOptionD(boolean value);

		public abstract boolean isOptionE();

		public abstract void setOptionE(boolean value);

		/** The field list of the objects the view shows. */
		public abstract SampleFieldListProvider getFieldListProvider(Sandbox sandbox);

		/** The columns of a definition view are fields of the objects it shows. */
		@Override
		public SampleFieldListProvider getColumnFieldProvider(Sandbox sandbox) {
			return getFieldListProvider(sandbox);
		}
	}

	/**
	 * Populates the user options dialog with a ViewPreferencePlugin item
	 */
	public abstract static class ViewPreferencePlugin extends ExtJTabbedPane
			implements UserOptionsDialogPlugin {
		private ViewPreference original;
		private ViewPreference working;
		private FieldGridColumnModelEditPanel columnsPanel;
		private OrganizedPOMgrOptionsPanel optionsPanel;
		private EditPanel editPanel;
		private PageSetupChooserPanel pageSetupPanel;
		private UserOptionsMasterDialog masterDialog = null;

		/**
		 * @return the {@link FieldListProvider} to use for this upview.
		 */
		public abstract FieldListProvider getFieldListProvider();

		/**
		 * @return the preference type id
		 */
		public abstract long getPreferenceId();

		/**
		 * @return the type of the preference, i.e. ITEM
		 */
		public abstract String getPreferenceName();

		/**
		 * @return the appropriate key to specify the type of the preference,
		 *         i.e. "Item"
		 */
		public abstract String getPreferenceKey();

		/**
		 * @return the BundleString to use for the first tab label
		 */
		public abstract BundleString getTitleString();

		/**
		 * Refresh data that depends on the edit panel
		 */
		public abstract void onApply();

		/**
		 * Constructs an empty ViewPreferencePlugin.
		 */
		public ViewPreferencePlugin() {
			super();
		}

		/**
		 * Constructs a ViewPreferencePlugin with the specified preference.
		 * 
		 * @param originalPreference
		 *            the specified ViewPreference.
		 */
		public ViewPreferencePlugin(ViewPreference originalPreference) {
			masterDialog = null;
			original = originalPreference;
			// All panels edit this working copy; the original is only changed in reset().
			working = (ViewPreference) original
					.clone();
			Sandbox sb = Util.getSandbox();
			columnsPanel = new FieldGridColumnModelEditPanel(
					sb,
					(DefaultFieldGridColumnModel) working
							.getColumnModel(),
					getFieldListProvider());
			columnsPanel.setGridName(getPreferenceName());
			// The component name is built from the preference key, e.g. key "Item" gives
			// "tbpItemPrefPlugin".
			setName("tbp" + getPreferenceKey() + "PrefPlugin");
			optionsPanel = new OrganizedPOMgrOptionsPanel(sb,
					working, allowsEmpty(), getPreferenceId());
			pageSetupPanel = new PageSetupChooserPanel(null,
					working.getPageSetupPreference());
			editPanel = working.getEditPanel();
			addTab(getTitleString(), columnsPanel);
			addBundleTab(resourceBundle,
					"Filters_and_Sorting",
					optionsPanel);
			addBundleTab(editPanel
					.getResourceBundle(),
					editPanel.getTitle(),
					(Component) editPanel);
			addBundleTab(resourceBundle, "Page_Setup", pageSetupPanel);
			// Any tab switch refreshes the master dialog title.
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					refreshTitle();
				}
			});
		}

		/**
		 * Overrideable and whether the filter criteria can be null.
		 * 
		 * @return true if the criteria set can be left empty/null
		 */
		public boolean allowsEmpty() {
			return true;
		}

		/**
		 * Called each time the dialog is opened to update the dialog item.
		 * 
		 * @param masterDialog
		 *            the user option master dialog.
		 */
		@Override
		public void attachDialog(UserOptionsMasterDialog masterDialog) {
			this.masterDialog = masterDialog;
			// Each time the dialog opens, the first tab is selected again.
			this.getModel()
					.setSelectedIndex(0);
			refreshTitle();
		}

		/**
		 * @return true if the dialog is current available for editing
		 */
		@Override
		public boolean isAvailable() {
			return true;
		}

		/**
		 * Responsible for updating the original preference with the
		 * changed data.
		 */
		@Override
		public void reset() {
			// Every panel first writes its edits into the working copy before it is compared with
			// the original.
			editPanel.apply();
			columnsPanel.applyChanges();
			optionsPanel.applyOptions();
			working.setPageSetup(pageSetupPanel
					.getSelectedPreference());
			// Keeps the original caption so the comparison below ignores it.
			working
					.setLocalizableString(original
							.getLocalizableString());
			// The sandbox marks the original changed only when it holds it and the serialized forms
			// differ, so an unchanged preference is not marked.
			if (Util.getSandbox().contains(original)
					&& !SerializableMatcher.isSerializedEqual(original,
							working)) {
				Util.getSandbox().markChanged(original);
			}
			// The original is updated and stored even when nothing changed.
			original.copyFrom(working);
			original.store(Util.getSandbox());
			onApply();
		}

		/**
		 * @return a component responsible for displaying this plugin
		 */
		@Override
		public Component asComponent() {
			return this;
		}

		/**
		 * @param node
		 *            the master dialog node
		 * @return the help key which provides context sensitive help for this
		 *         particular plugin.
		 */
		@Override
		public String getHelpKey(UserOptionsTreeNode node) {
			return getLabel();
		}

		/**
		 * @return null String.
		 */
		public String getLabel() {
			return null;
		}

		/**
		 * Called to notify that the specified option has changed somehow.
		 * 
		 * @param option
		 *            the specified option.
		 */
		@Override
		public void onOptionChanged(UserOptionItem option) {
			refreshTitle();
		}

		/**
		 * Refreshes the title of the master dialog.
		 */
		public void refreshTitle() {
			if (masterDialog != null) {
				masterDialog
						.updateTitle(getLabel());
			}
		}
	}

	/**
	 * The action for canceling the changes being made to the view.
	 */
	class CancelCommand extends ExtActionListenerAdapter {
		/**
		 * True while the cancel is in progress.
		 */
		private boolean running = false;

		/**
		 * The default constructor.
		 */
		public CancelCommand() {
			super();
		}

		/**
		 * Cancels the current edit and reinitializes the view actions.
		 */
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// The running flag blocks re-entry while the cancel is in progress and disables the
			// action meanwhile; it is not reset if cancelCurrentEdit() or initActions() throws.
			if (!running) {
				running = true;
				getDataModel()
						.cancelCurrentEdit(getGrid());
				initActions();
				running = false;
			}
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(!running
					&& getDataModel().hasCurrentPO());
		}

		@Override
		public Component getFocusComponent() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public Container getContainer() {
			return OrganizedPODefinitionView.this;
		}
	}

	/**
	 * Class defining the save command.
	 */
	class SaveCommand extends ExtActionListenerAdapter {

		/**
		 * The default constructor.
		 */
		public SaveCommand() {
			super();
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// a value still being typed (Save's key leaves the cell editor open) is entered first
			getGrid().stopCellEditing();
			getDataModel().endEdit();
			// Saving ends the edit and then gives up the session lock.
			Util.getSandbox().getSessionLocks().release();
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(getDataModel().hasCurrentPO());
		}

		@Override
		public Component getFocusComponent() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public Container getContainer() {
			return OrganizedPODefinitionView.this;
		}
	}

	class ResortAllCommand extends ExtActionListenerAdapter {
		/**
		 * The default constructor.
		 */
		public ResortAllCommand() {
			super();
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// The wait cursor is pushed inside the try so the finally pop always pairs with it.
			try {
				// resort view
				CursorMgr.pushWaitCursor();
				getDataModel().sortAndRefresh();
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			} finally {
				CursorMgr.popCursor();
			}
		}

		@Override
		public Component getFocusComponent() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public Container getContainer() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(true);
		}
	}

	class PublishCommand extends ExtActionListenerAdapter {
		/**
		 * The default constructor.
		 */
		public PublishCommand() {
			super();
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				CursorMgr.pushWaitCursor();
				getDataModel()
						.onViewChanged();
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			} finally {
				CursorMgr.popCursor();
			}
		}

		@Override
		public Component getFocusComponent() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public Container getContainer() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(true);
		}
	}

	/**
	 * The action for capturing the audit log of the listed items and saving
	 * the changed items.
	 */
	class LogCaptureCommand extends ExtActionListenerAdapter
			implements LogCaptureListener {
		/**
		 * The number of items saved by the last capture.
		 */
		public int savedCount = 0;

		/**
		 * The default constructor.
		 */
		public LogCaptureCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			LogPreferenceList prefs = Util.getSandbox()
					.getLogPreferences(
							getViewFlags());
			// The dialog calls back onCapture(), which counts the saved items; the count is reset
			// before each run.
			savedCount = 0;
			new LogCaptureDialog(getHelpKey(), Util.getSandbox(),
					prefs, this);
			// A single saved item gets the success message; any other count, including zero, uses
			// getLabelFor(count), e.g. 3 gives getLabelFor(3).
			if (savedCount != 1) {
				MessageDialog.showInformation(getLabelFor(savedCount),
						getDialogTitle());
			} else {
				MessageDialog.showInformation(getSuccessMessage(),
						getDialogTitle());
			}
		}

		/**
		 * @param prefs
		 *            the array of user selected LogPreference objects
		 * @param timeCaptured
		 *            the timeStamp of capture
		 */
		@Override
		public void onCapture(Object[] prefs, long timeCaptured) {
			boolean refresh = false;
			getGrid().stopEditing();
			// Clears the current PO selection before iterating so no selected item is held in an
			// edit while it is captured.
			getDataModel()
					.onPOSelectionChanged(null);
			// reset iterator
			ExtIterator iter = getDataModel()
					.listIterator(
							getGrid().getSelection(
									true), false);
			iter.reset();
			while (iter.hasNext()) {
				OrganizedPO pp = (OrganizedPO) iter.next();
				// A null element ends the whole loop, not just that item.
				if (pp == null) {
					break;
				} else if (pp.getVersion() == getCurrentVersion()) {
					// skip items already at the current version
					continue;
				} else if (!pp.isEditable()) {
					String msg = MessageFormat.format(
							resourceBundle.getString("You_do_not_have_write_permission"),
							pp.toString());
					// Items without write permission are reported and skipped; the dialog offers
					// to suppress later messages.
					ScrollableMsgDlg.showMessage(Client.getMainFrame(),
							msg,
							resourceBundle.getString("PSNext"),
							0,
							true,
							resourceBundle.getString("Suppress_subsequent_error"));
				} else if (!Locker.Helper.tryLock((Locker) pp,
						true)) {
					// the item could not be locked; skip it
				} else {
					boolean saveNeeded = false;
					// Every selected log preference captures into the item; any one reporting a
					// change makes the save needed.
					for (int i = 0; i < prefs.length; i++) {
						if (((LogPreference) prefs[i])
								.applyToProvider((FieldDataProvider) pp,
										Util.getSandbox(),
										timeCaptured)) {
							saveNeeded = true;
							refresh = true;
						}
					}
					if (!saveNeeded) {
						continue;
					}
					savedCount++;
					try {
						// The item is marked with DB state 3 before it is saved.
						pp.setDBstate(3);
						saveItem(pp);
					} catch (Throwable ex) {
						ErrorProcessing.report(ex);
						// The first save failure is reported and stops the remaining items; items
						// already saved stay saved and are still counted.
						break;
					}
				}
			}
			// Data is reloaded only if at least one capture changed an item, even if that item's
			// save then failed.
			if (refresh) {
				reloadData();
			}
		}

		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only when the selection yields at least one item and audit log preferences
			// exist.
			action.setEnabled(getDataModel()
					.listIterator(
							getGrid().getSelection(
									true), false).hasNext()
					&& !Util.getSandbox().getAuditLogPreferences().isEmpty());
		}

		@Override
		public Component getFocusComponent() {
			return OrganizedPODefinitionView.this;
		}

		@Override
		public java.awt.Container getContainer() {
			return OrganizedPODefinitionView.this;
		}
	}

	/**
	 * Save the specified PO
	 * 
	 * @param po
	 * @throws Throwable
	 */
	public abstract void saveItem(OrganizedPO po) throws Throwable;
}
