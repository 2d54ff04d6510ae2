package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.ProjectAction;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FdpCreatedListener;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.AlertMsgDialog;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The grid view for the list of projects.
 */

public class ProjectView extends SchedulerFieldGrid
    implements MessageListener, ActiveItemPreferenceListProvider,
	Cloner, GridSelectionListener,
	FocusListener, FdpCreatedListener,
	PagePrinter.PrintPageIteratorProvider, FDPScrollListener,
	ViewPreferences.IndexProvider,
	ActivePreferenceItemProvider, Plugin, PagePrinter.PageSetupOwnerProvider
{
	/**
	 * Instantiate a ProjectView.
	 *
	 * @param sandbox the current sandbox
	 * @param actionDelegator the ExtActionDelegator
	 * @param containerProjectID the id whose projects are shown
	 */

	public ProjectView(Sandbox sandbox, ExtActionDelegator actionDelegator, long containerProjectID)
	{
		super(sandbox, actionDelegator, null, null, null, true, true);

		this.projectId = containerProjectID;
		initialize(sandbox, actionDelegator);
	}

	private void initialize(Sandbox sandbox, ExtActionDelegator actionDelegator)
	{
		printHelper = new PagePrinter.PrintCommandHelper(actionDelegator, this);
		lastOutsideFocus = null;

		setGridId("gridProject");
		this.sandbox = sandbox;
		this.actionDelegator = actionDelegator;

		InstanceState instanceState = ((DockableComponent)actionDelegator).getInstanceState();
		// Preference slot 0 is per container id, so each container keeps its own view preferences,
		// while filter slot 1 is shared.
		preferenceManager = instanceState.createPreferenceManager(0, projectId);
		filterManager = instanceState.createFilterManager(1);

		// The active item must be set before the models are built, because createGridModel and the
		// grid setup below read it.
		setActivePreferenceItem(preferenceManager.getActiveItem());

		rowModel = new SimpleRowModel(this);
		columnModel = new ActiveItemFieldGridColumnModel(preferenceManager, this);
		gridModel = createGridModel(sandbox, columnModel);
		setDataModel((GridDataModel) gridModel);

		setColumnModel(columnModel);
		setRowModel(rowModel);

		// set some properties of the Grid, using values from the preference item.
		// (see also onMessage)

		setSelectedIndex(viewPreference.columnModel.getSelectedIndex());
		setShowHorizontalGridLines(viewPreference.columnModel.isShowHorizontalGridLines());
		setShowVerticalGridLines(viewPreference.columnModel.isShowVerticalGridLines());

		getGridPane().addFocusListener(this);

		// The model listens for its own grid data changes, so edits trigger recalculation and a
		// 102 broadcast.
		addGridDataListener((GridDataListener) gridModel);
		gridModel.addCreatedListener(this);
		addGridSelectionListener((GridSelectionListener) this);
	}

	/**
	 * Make a new ProjectView for the same sandbox, delegator and project id.
	 */

	@Override
	public Object clone()
	{
		// A clone is a new view built from the same sandbox, delegator and id; it starts from the
		// preference that is active then, not from this view's grid state.
		return new ProjectView(sandbox, actionDelegator, projectId);
	}

	/**
	 * Initialize the ProjectView.
	 */

	@Override
	public void init()
	{
		sandbox.getMessageCenter().addMessageListener(this);

		if (actionDelegator != null) {
			deleteAction = new DeleteCommand();
			sortAction = new SortListener();

			actionDelegator.addListener(ExtActionIDs.DELETE, deleteAction);
			actionDelegator.addListener(ExtActionIDs.SORT, sortAction);

			printHelper.register();

			// Primes the view as if messages 110 and 109 had arrived: the display list is rebuilt
			// and the active preference applied before the scroll state is restored.
			onMessage((Object) this, 110);
			onMessage((Object) this, 109);

			ViewPreferenceList list = (ViewPreferenceList)getPreferenceList();
			// The scroll state captured when the view was last started is restored before focusing
			// the current project's row.
			list.scrollState.restore(this);

			Project current = sandbox.getCurrentProject(projectId);
			if (current !=null) {
				// Get the index of a current project and scroll there
				int index = gridModel.indexOf(current);
				// Get the focus column index and move focus there
				int fcol = list.scrollState.getFocusColumn();
				// When the current project is filtered out, indexOf presumably returns a negative
				// index; that value is passed on unchanged.
				setFocusCell(index, fcol, false /* hasFocus */);
			}

			getGridPane().requestFocus();
		}
	}

	/**
	 * For implementation of com.selsaza.psnext.framework.Plugin.
	 */

	@Override
	public boolean isEnabled3()
	{
		return true;
	}

	/**
     * For implementation of com.selsaza.psnext.framework.Plugin.
	 */

	@Override
	public void start()
	{
		// This undoes the registration in init; despite its name, start acts as the teardown step.
		if (actionDelegator != null) {
			actionDelegator.removeListener(ExtActionIDs.DELETE, deleteAction);
			actionDelegator.removeListener(ExtActionIDs.SORT, sortAction);

			printHelper.unregister();

			ViewPreferenceList list = (ViewPreferenceList)getPreferenceList();
			// Captures the scroll position so init can restore it when the view is shown again;
			// this runs only when there is a delegator, matching the registration in init.
			list.scrollState.capture(this);
		}

		sandbox.getMessageCenter().removeMessageListener(this);
	}

	/**
	 * For implementation of com.selsaza.psnext.framework.Plugin.
	 */

	@Override
	public boolean isActive()
	{
		return true;
	}

	/**
	 * Stop the ProjectView.  Does nothing.
	 */

	@Override
	public void stop()
	{
	}

	/**
	 * Unload the component &emdash; This method does nothing
	 */

	@Override
	public void unload()
	{
	}

	/** For implementation of ActiveItemPreferenceListProvider.
	 */

	@Override
	public ActiveItemPreferenceList getPreferenceList()
	{
		return preferenceManager.getList();
	}

	/** For implementation of com.selsaza.psnext.util.ActivePreferenceItemProvider.
	 */

	@Override
	public void setActivePreferenceItem(PreferenceItem preferenceItem)
	{
		viewPreference = (ViewPreference) preferenceItem;
	}

	/** For implementation of com.selsaza.psnext.util.ActivePreferenceItemProvider.
	 */

	@Override
	public PreferenceItem getPreferenceItem()
	{
		return viewPreference;
	}

	/**
	 * Refresh the ProjectView.
	 */

	@Override
	public void refresh()
	{
		sandbox.getMessageCenter().broadcast(this, 121);
	}

	/**
	 * Get the id used for selecting views in the ViewsMenu.
	 * 
	 * @return always 0
	 */

	@Override
	public int getIndex()
	{
		return 0;
	}

	public ProjectGridFieldModel createGridModel(Sandbox sandbox, FieldGridColumnModel column_model)
	{
		return new ProjectGridFieldModel((ViewPreference) getPreferenceItem(), sandbox, column_model);
	}

	private Icon fieldIcon(Field field)
	{
		if (field == null)
			return null;
		ViewPreference head = (ViewPreference) getPreferenceItem();
		return head.getSortList().getIcon(field);
	}

	@Override
	public GridCellRenderer getHeaderRenderer(int type, Object value)
	{
		GridCellHeaderRenderer r = (GridCellHeaderRenderer) super.getHeaderRenderer(type, value);
		Field field = ((FieldGridColumnModel) getColumnModel()).getField(type);
		// A header for a column without a field gets no sort icon.
		r.setHeaderIcon(fieldIcon(field));
		return r;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		Component old_owner = e.getOppositeComponent();
		// The broadcast of 100 and the selection replay happen only when focus comes from outside
		// this view, and not from the component it last lost focus to, so returning from a child
		// popup does not retrigger them.
		if (!isAncestorOf(old_owner) && (lastOutsideFocus == null || lastOutsideFocus != old_owner)) {
			sandbox.getMessageCenter().broadcast(this, 100);
			GridSelectionEvent e1 = new GridSelectionEvent(this , 1, getFocusRow(), getFocusColumn());
			onSelectionChanged(e1);
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Remember the opposite component only when it lies outside this view; focus moving
		// within the view clears it.
		lastOutsideFocus = e.getOppositeComponent();
		if (isAncestorOf(lastOutsideFocus))
			lastOutsideFocus = null;
	}

	// --------------------------------------------------------------------
	// ----- Inner Classes --------------------------------------------
	// --------------------------------------------------------------------

	/**
	 * Tells whether the active filters use a given field.
	 */

	class FiltersUseField implements FieldUser {

		public FiltersUseField()
		{
		}

		@Override
		public boolean acceptsField(Field field)
		{
			return filterManager.usesField(field, projectId);
		}
	}

	@Override
	public void onMessage(Object source, int msgType)
	{
		switch (msgType)
		{
			case 4:
			case 12:
			case 16:
			case 105:
			case 106:
			case 108:
			case 210:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
				if (MessageNotifyHelper.affectsFields(sandbox, new FiltersUseField(), msgType)) {
					ProjectGridFieldModel.updateDisplayList(gridModel);
					gridModel.invalidate();
					repaint();
				}
				break;
			case 100:
				// Editing is cancelled only when another view gained focus.
				if (source != this) {
					cancelEditing();
				}
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 110:
			case 113:
			case 157:
			case 158:
			case 163:
			case 218:
				ProjectGridFieldModel.updateDisplayList(gridModel);
				gridModel.invalidate();
				gridModel.sortRows();
				// Reselection follows only for another view's message, so this view's own
				// selection is not overridden.
				if ((msgType == 113 || msgType == 104) && source != this)
					selectRow(gridModel.indexOf(sandbox.getCurrentProject(projectId)));
				repaint();
				break;
			case 107:
				if (source != this)
					scrollToRow(gridModel.indexOf(sandbox.getCurrentProject(projectId)));
				break;
			case 109:
			case 121:
			case 138:
				// Makes the preference item that is now active current before the column model and
				// grid options are reapplied from viewPreference.
				ActivatePreferenceHelper.activate(this, this, msgType, 138);
				// Row heights are reset before the column model changes, so stale heights do not
				// carry over to the new layout.
				rowModel.invalidateCache();
				columnModel.updateModel(viewPreference);
				setSelectedIndex(viewPreference.columnModel.getSelectedIndex());
				setShowHorizontalGridLines(viewPreference.columnModel.isShowHorizontalGridLines());
				setShowVerticalGridLines(viewPreference.columnModel.isShowVerticalGridLines());
				ProjectGridFieldModel.updateDisplayList(gridModel);
				gridModel.invalidate();
				repaint();
				break;
			default:
				break;
		}
	}

	@Override
	public GridPopupMenu createPopupMenu(Grid grid_data, GridDataModel grid_model, int row, int col)
	{
		GridPopupMenu f = super.createSchedulerPopupMenu(grid_data, grid_model, row, col, (ViewPreference) getPreferenceItem());

		f.addAction(new ReopenReadWriteAction(false));
		if (Client.isSysAdmin())
			f.addAction(new ReopenReadWriteAction(true));
		return f;
	}

	public void setProject(Project project)
	{
		// The message is broadcast only on a real change, which avoids a loop between this view
		// and listeners that reselect the current project.
		if (project !=null && project != getSandbox().getCurrentProject(projectId)) {
			getSandbox().setCurrentProject(projectId, project);
			getSandbox().getMessageCenter().broadcast(this, 107);
		}
	}

	// --------------------------------------------------------------------
	// FDPCreatedListener implementation. When a project is focused and
	// the FDP is created, tell the sandbox so that other views can show the
	// prereq/detail information
	// --------------------------------------------------------------------

	@Override
	public void onFieldDataProviderCreated(FieldDataProvider fdp, int row, int column)
	{
		if (fdp instanceof Project) {
			// The 113 broadcast goes out after the current project changes; onMessage then
			// reselects the row only in other views, because the source is this one.
			setProject((Project) fdp);
			getSandbox().getMessageCenter().broadcast(this, 113);
			invalidateCells(row, -1, -1, -1);
		}
	}

	// --------------------------------------------------------------------
	// GridSelectionListener
	// --------------------------------------------------------------------

	@Override
	public void onSelectionChanged(GridSelectionEvent e)
	{
		// Only follow the selection while this view (or the component it
		// last lost focus to) owns the focus.
		if (e.type == 1) {
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			// Selection follows only while this view, one of its children, or the remembered inner
			// component owns keyboard focus, so programmatic selection changes in a hidden view do
			// not change the current project.
			if (focusOwner == this || focusOwner == lastOutsideFocus || isAncestorOf(focusOwner)) {
				// The provider is fetched with creation disabled; a blank row yields null, and
				// setProject ignores null.
				Project project = (Project) gridModel.getFieldDataProvider(e.row, e.column, false /* dont create */);
				setProject(project);
			}
		}
	}

	@Override
	public void scrollTo(int operation, Field field)
	{
		if (operation == 1) {
			int i = FieldGridColumnModel.Utilities.indexOfField(columnModel, field);
			if (i >= 0) {
				// The field's column, when shown, takes the focus; the focus is then scrolled
				// into view.
				setFocusColumn(i);
			}
			scrollToFocus();
		}
	}

	@Override
	public boolean handleDoubleClick(MouseEvent e)
	{
		UserOptionsMasterDialog dlog = new UserOptionsMasterDialog();
		UserOptionsTreeNode n = dlog.selectNodeByItem(viewPreference);
		if (n != null) {
			UserOptionsDialogPlugin pi = n.getDialogPlugin();
			if (pi instanceof ViewPreferencePlugin) {
				ViewPreferencePlugin plugin = (ViewPreferencePlugin) n.getDialogPlugin();
				int selected = columnAtPoint(e.getPoint());
				// A click outside every column opens the dialog without preselecting a row.
				if (selected >= 0) {
					plugin.columnsPanel.selectRow(selected);
				}
			}
		}
		dlog.restoreWindowState();

		return true;
	}

	// --------------------------------------------------------------------
	// ----- Inner Classes --------------------------------------------
	// --------------------------------------------------------------------

	/**
	 * Custom displayed project model.
	 */

	public class ProjectGridFieldModel extends IndexerFieldGridDataModel implements GridDataListener
	{
		/** Constructor
		 */

		public ProjectGridFieldModel(ViewPreference pi, Sandbox sandbox, FieldGridColumnModel column_model)
		{
			super(sandbox, column_model);

			FieldSortObjectList[] orders = { pi.getSortList() };
			FilterList[] filters = { pi.getFilterList() };
			LinkedNodeList included_fields = new LinkedNodeList();
			// Only field 1 is included in the display list; refreshDisplayList passes the same
			// value so the two stay alike.
			included_fields.add(new Integer(1));
			displayList = new GridDisplayList(orders, filters,
				null, sandbox.getProjectList().getProjects(projectId), sandbox, included_fields);
		}

		/** For implementation of GridDataModel.
		 * Get an iterator for the set of row header elements.
		 *
		 * @return the desired ExtIterator.
		 */

		@Override
		public ExtIterator getRowIterator()
		{
			// Rows are iterated unsorted here, while getBackingIterator uses the sorted order
			// filtered by criteria.
			return displayList.iterateUnsorted();
		}

		/** Get an iterator for the items in the backing store that pass the filters.
		 *
		 * @return the desired ExtIterator.
		 */

		@Override
		public ExtIterator getBackingIterator()
		{
			return new CriteriaExtIterator(displayList.iterateSorted(), criteria);
		}

		/** For implementation of AbstractGridFieldModel
		 * Refresh the model.
		 *
		 * @param update_layout passed on to the superclass.
		 */

		@Override
		public void refresh(boolean update_layout)
		{
			super.refresh(update_layout);
			try {
				CursorMgr.pushWaitCursor();
				// The wait cursor is popped in finally so a failed refresh does not leave it
				// stuck.
				displayList.refresh(false, false);
			}
			finally {
				CursorMgr.popCursor();
			}
		}

		private void refreshDisplayList()
		{
			// Nothing happens before the constructor has built the display list.
			if (displayList !=null) {
				FieldSortObjectList[] orders = { viewPreference.getSortList() };
				FilterList[] filters = { viewPreference.getFilterList() };
				LinkedNodeList included_fields = new LinkedNodeList();
				included_fields.add(new Integer(1));

				displayList.update(orders, filters,
					null, ProjectView.this.sandbox.getProjectList().getProjects(projectId), included_fields);
			}
		}

		/** A project's row shows the project's own values, not a summary over its tasks.
		 */

		@Override
		public ExtIterator getIterator(int row, int column, Field field, FieldDataProvider provider)
		{
			return null;
		}

		/** Get the data for a particular cell, creating a new project if allowed.
		 * @param row the row number of the desired cell.
		 * @param column the column number of the desired cell.
		 * @param create_ok whether a missing project may be created.
		 * @return the project shown in the specified row.
		 */

		@Override
		public FieldDataProvider getProvider(int row, int column, boolean create_ok)
		{
			Project project = (Project)super.getFieldDataProvider(row, column, create_ok);
			if (project == null && create_ok) {
				// The container id 32768 marks the template container, so new rows there are
				// created with kind 6 instead of 1.
				boolean is_template = projectId == 32768L;
				project = new Project(getSandbox(), true, is_template
					? 6 : 1);
				// The new project is reset so it does not start out as modified before the user
				// edits it.
				project.setModified(false);
				project.getAccess().grantFullAccess();
				getSandbox().getProjectList().addProject(project);
			}
			return project;
		}

		/** Remove the given project from the project list.
		* @param iRow the row number of the cell.
		* @param iColumn the column number of the cell.
		* @param objValue the project to remove.
		*/

		public void removeRow(
			int iRow,
			int iColumn,
			FieldDataProvider objValue)
		{
			getSandbox().getProjectList().deleteProject((Project) objValue);
			getSandbox().getUndoManager().requestKillUndo();
		}

		/** For implementation of GridDataModel.
		 * Get the actual number of rows currently in the model.
		 * @return int count of rows.
		*/

		@Override
		public int getNumRows()
		{
			int count = super.getNumRows();

			// one row less without the right
			if (count > 0 && !Client.getRights().hasRight(Rights.defaultRightsSet))
				count--;

			return count;
		}

		/** For implementation of GridDataListener
		 * Called when a GridDataEvent occurs.
		 * @param o the event when cell data is changed.
		 */

		@Override
		public void onDataChanged(GridDataEvent o)
		{
			// ensure that calculated fields are correct after a change.
			invalidate();

			ProjectView.this.invalidateCells(o.row, -1, -1, -1);

			// Status 42 combined with a cell that is no longer editable means the edit just moved
			// the item to a state that forbids further changes, so the user is warned once.
			if (((Project) getCellProvider(o.row, o.column, false)).getStatus() == 42 && !isCellEditable(o.row, o.column)) {
				MessageDialog.showWarning((Grid) o.getSource(), bundle, "WorkFlowNoLongerModifyMsg");
			}

			getSandbox().getProjectList().notifyChanged();
			// The event source is used as the sender, so views compare it against themselves when
			// they react to 102.
			getSandbox().getMessageCenter().broadcast(o.getSource(), 102);
		}

		//-------------------------------------------------------------------
		// FieldGridComparator implementation
		//-------------------------------------------------------------------

		/** Get the GridComparator for the model.
		* @return the FieldGridComparator.
		*/

		@Override
		public FieldGridComparator getComparator()
		{
			return viewPreference.getSortList();
		}

		/** Sort the project list with the given comparator.
		* @param comparator the FieldGridComparator.
		*/

		public void setComparator(FieldGridComparator comparator)
		{
			getSandbox().getProjectList().sort(comparator);
			recordUndo();
		}

		// ---------------------------------------------------------------------
		// FieldGridRowModel Implementation
		// ----------------------------------------------------------------------

		/** Set the sort on the model field in a particular column.
		 * @param column the column number.
		 */

		@Override
		public void sortByColumn(int column)
		{
			Field field = getColumnModel().getField(column);
			if (field != null) {
				viewPreference.getSortList().setSort(field, true, false, ProjectView.this.sandbox);
				// A null sender means every view, including this one, reapplies the preference.
				getSandbox().getMessageCenter().broadcast((Object) null, 121);
			}
		}

		/** Add a column sort to the current sorts.
		 * @param column the column number.
		 */

		@Override
		public void addSortColumn(int column)
		{
			Field field = getColumnModel().getField(column);
			if (field != null) {
				viewPreference.getSortList().addSort(field, true, false, ProjectView.this.sandbox);
				getSandbox().getMessageCenter().broadcast((Object) null, 121);
			}
		}

		/** Toggle the sort on the field in the given column.
		 * @param column the column number.
		 */

		@Override
		public void changeSortDirection(int column)
		{
			Field field = getColumnModel().getField(column);
			if (field != null) {
				viewPreference.getSortList().toggleSort(field, ProjectView.this.sandbox);
				getSandbox().getMessageCenter().broadcast((Object) null, 121);
			}
		}

		/** Remove the field in the given column from the sort.
		 */

		@Override
		public void removeSortColumn(int column)
		{
			// The field is not checked for null here, unlike in the other sort methods.
			Field field = getColumnModel().getField(column);
			viewPreference.getSortList().removeField(field);
			getSandbox().getMessageCenter().broadcast((Object) null, 121);
		}

		/** For implementation of GridDataModel.
		 * Does not sort the rows.
		 *
		 * @see IndexerFieldGridDataModel
		 */

		public void sortRows()
		{
			// Returns without sorting in every case; the displayed order comes from the display
			// list's own sort, not from this model.
			if (viewPreference.getSortList() == null || viewPreference.getSortList().isEmpty())
				return;
		}

		private void recordUndo()
		{
			// An undo entry is added only inside an active sequence; a sort made outside one
			// leaves no undo.
			if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
				ExtUndoManager.getActiveManager().addUndo(new ArchiveData("ProjectView ArchiveData"));
		}

		public static void updateDisplayList(ProjectGridFieldModel model)
		{
			model.refreshDisplayList();
		}

		/** Undo item recorded when the project list is sorted.
		 */

		class ArchiveData extends ExtUndo
		{
			public ArchiveData(String Name)
			{
				super(Name);
			}

			private void captureState()
			{
			}

			@Override
			public void undo()
			{
				super.undo();
				// captureState is empty, so undo and redo do only what ExtUndo does.
				captureState();
			}

			@Override
			public void redo()
			{
				super.redo();
				captureState();
			}
		}

		private GridDisplayList displayList;
		public FilterCriteria criteria = new FilterCriteria();
	}

	class FilterCriteria implements Criteria
	{
		public FilterCriteria()
		{
		}

		@Override
		public boolean accepts(Object o)
		{
			if (o instanceof Project) {
				Project project = (Project) o;
				return filterManager.accepts(sandbox, project, null, projectId);
			}

			// Non-project rows such as blank or header rows always pass the filter.
			return true;
		}

		@Override
		public Object clone()
		{
			return new FilterCriteria();
		}

	}

	class ReopenReadWriteAction extends ExtAction
	{
		public ReopenReadWriteAction(boolean forced)
		{
			super(bundle, forced
				? "ForceReopen"
				: "Reopen",
				null);
			forceReopen = forced;
			setEnabled(isRowSelection());
		}

		private String projectNames(LinkedNodeList projects)
		{
			StringBuffer buff = new StringBuffer();
			ExtIterator iter = projects.iterate();
			for (iter.reset(); iter.hasNext();) {
				Project proj = (Project) iter.next();
				if (buff.length() > 0)
					buff.append(", ");
				buff.append(proj.getName());
			}
			return buff.toString();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ExtIterator iter = gridModel.iterateRows(getSelection(true), true);
			boolean some_not_full = false;
			boolean some_dont_have_write_perms = false;
			boolean some_already_open = false;
			boolean some_modified = false;
			for (iter.reset(); iter.hasNext();) {
				Project proj = (Project) iter.next();
				// The flags collected here only decide which warnings appear; the second pass
				// skips these projects anyway.
				if (!proj.isTemplateFlag())
					some_not_full = true;
				if (!proj.hasPermission(1))
					some_dont_have_write_perms = true;
				if (!proj.isReady())
					some_already_open = true;
				else if (proj.isModified())
					some_modified = true;
			}

			// Zero means the user confirmed. Each check runs only while earlier ones were
			// accepted, so the first refusal ends the action with nothing reopened.
			int choice = 0;
			if (choice == 0 && some_not_full) {
				choice = MessageDialog.confirm(ProjectView.this, bundle, "SomeNotFullyLoadedMsg");
			}
			if (choice == 0 && some_dont_have_write_perms) {
				choice = MessageDialog.confirm(ProjectView.this, bundle, "NoWritePermissionsMsg");
			}
			if (choice == 0 && some_already_open) {
				choice = MessageDialog.confirm(ProjectView.this, bundle, "SomeAlreadyOpenMsg");
			}
			if (choice == 0 && some_modified) {
				choice = MessageDialog.confirm(ProjectView.this, bundle, "SomeModifiedMsg");
			}
			if (choice == 0) {
				int n_opened = 0;
				LinkedNodeList could_not_open = new LinkedNodeList();
				LinkedNodeList could_not_open_full = new LinkedNodeList();
				for (iter.reset(); iter.hasNext();) {
					Project proj = (Project) iter.next();
					if (!proj.isTemplateFlag())
						continue;

					if (!proj.hasPermission(1))
						continue;

					if (!proj.isReady())
						continue;

					// Result 0 means the project could not be locked, 1 means it was only partly
					// locked because work packages are held by others, and 2 means it was locked
					// fully and is reloaded read/write.
					int result = proj.lockProject(forceReopen, true);
					if (result == 0) {
						could_not_open.add(proj);
					}
					else if (result == 1) {
						could_not_open_full.add(proj);
					}
					else if (result == 2) {
						Project new_proj = Project.openClientProjectDefault(Util.getClientContext(),
							sandbox, proj.getInternalId(), proj.getVersion(), true);
						if (new_proj != null) {
							// A project that is still ready after reopening is flagged by a failed
							// check but is still copied over and counted.
							if (new_proj.isReady())
								Verify.check(false, "Project was re-opened for read/write, but is still read-only.");
							proj.restoreFrom(new_proj);
							n_opened++;
						}
					}
				}
				MessageDialog.showInfo(ProjectView.this, bundle, "NProjsReopenedMsg", new Object[] {
					new Integer(n_opened)});
				if (could_not_open.size() > 0) {
					String message = bundle.getString("These_projects_cannot_be_locked");
					String proj_names = projectNames(could_not_open);
					MessageDialog.showWarningText(ProjectView.this, message + proj_names);
				}
				if (could_not_open_full.size() > 0) {
					String proj_names = projectNames(could_not_open_full);
					String baselineProjectName =
						bundle.getString("ProjsCannotBeFullyLockedMsg") + proj_names;
					EmailSetupObject emailSetup = sandbox.getEmailSetup();
					// Users holding the work packages can be messaged only on a normal, unforced
					// reopen, and only in admin mode or when email is disabled; otherwise a plain
					// warning is shown.
					if (!forceReopen && (Client.isSysAdmin() || !emailSetup.isEmailEnabled())) {
						int result = MessageDialog.confirmText(ProjectView.this,
							baselineProjectName +
							bundle.getString("LikeToSendMsgQuesry"));
						if (result == 0) {
							AlertMsgDialog dialog = new AlertMsgDialog(
								Client.getFrame(), emailSetup,
								bundle.getString("UsersWithLockedWPMsg"),
								bundle.getString("DefaultUserSubject"),
								bundle.getString("DefaultUserMsg") + proj_names);

							dialog.setBundleTitle(bundle, "PSNext");
							dialog.setHelpKey("dlgMessageToUsersWithLockedWorkPackages");
							dialog.setSize(400, 400);
							dialog.show();
							int resul = dialog.getResult();

							String msg = null;
							if (resul == 1) {
								msg = dialog.getMessage();
							}

							if (msg != null && msg.length() > 0) {
								HashSet userIds = new HashSet();
								ExtIterator iter2 = could_not_open_full.iterate();
								for (iter2.reset(); iter2.hasNext();) {
									Project proj = (Project) iter2.next();
									userIds.addAll(proj.getLockedWorkPackages().values());
								}
								// The current user is not notified about their own locks.
								userIds.remove(new Long(Client.getUser().getInternalId()));
								LinkedNodeList userList = new LinkedNodeList();
								userList.addAll(userIds);
								try {
									if (dialog.isAlertSelected()) {
										UserProcessor.alertUsersAndShowErrors(msg, userList);
									}
									if (dialog.isEmailSelected()) {
										String sub = dialog.getSubject();
										UserProcessor.emailUsersAndShowErrors(sub, msg, userList);
									}
								} catch (Throwable ex) {
									ErrorProcessing.report(ex);
								}
							}
						}
					}
					else {
						MessageDialog.showWarningText(ProjectView.this, baselineProjectName);
					}
				}
				repaint();

				// Other views refresh only when at least one project was actually reopened.
				if (n_opened > 0) {
					sandbox.getMessageCenter().broadcast(ProjectView.this, 102);
				}
			}
		}

		public boolean forceReopen;
	}

	class ProjectViewActionListener extends ExtActionListenerAdapter
	{
		public ProjectViewActionListener()
		{
		}

		@Override
		public Component getFocusComponent()
		{
			return ProjectView.this;
		}

		@Override
		public Container getContainer()
		{
			return ProjectView.this;
		}

	}

	/**
	 * The Grid "Delete" Command Listener
	 */

	class DeleteCommand extends ProjectViewActionListener
	{
		public DeleteCommand()
		{
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			boolean multiple = isRowSelection();
			boolean deleted = false;  // Did anything actually get deleted?
			// Row deletion broadcasts 104, which makes other views reselect the current project;
			// clearing cells uses 102 as the undo value.
			int code = multiple
				? 104
				: 102;
			if (multiple) {
				ExtIterator iter = gridModel.iterateRows(getSelection(true), true);
				// The count stops at 2, because the prompt only needs to know whether several
				// projects are involved.
				boolean more_than_one = false;
				int count = 0;
				for (iter.reset(); iter.hasNext();) {
					count++;
					iter.next();
					if (count > 1) {
						more_than_one = true;
						break;
					}
				}
				MessageDialog.Prompt prompt = new MessageDialog.Prompt(more_than_one ? 1 : 0);
				for (iter.reset(); iter.hasNext();) {
					Project p = (Project) iter.next();
					// Declining the close prompt for one project stops the loop, so later projects
					// are kept as well.
					if (!CloseAction.confirmClose(p, null, prompt, projectId))
						break;
					if (sandbox.getProjectList().deleteProject(p)) {
						deleted = true;
						// Removing a project cannot be undone, so any pending undo history is
						// dropped.
						sandbox.getUndoManager().requestKillUndo();
					}
				}
			}
			else { // Clears the selected cells
				sandbox.getUndoManager().startUndoWithValue("Clear", code);
				if (!clearSelectedCells()) {
					// If no cell changed, the empty undo step is discarded, but endUndo still runs
					// to close the sequence opened above.
					sandbox.getUndoManager().eraseUndo(); // don't add the Undo...
				}
				sandbox.getUndoManager().endUndo();
			}
			if (deleted) {
				sandbox.getMessageCenter().broadcast(ProjectView.this, code);
			}
		}
	}

	/**
	 * The Grid "Sort" Command Listener.
	 */

	class SortListener extends ProjectViewActionListener
	{
		public SortListener()
		{
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			SortDialog.Options o = sandbox.getDialogOptions().getSortOptions();
			SortDialog sd = new SortDialog(sandbox, sandbox.getProjectFields(), o);

			if (sd.isAccepted()) {
				// Sorting the shared project list is wrapped in one undo sequence, so recordUndo
				// inside setComparator adds its entry to it.
				sandbox.getUndoManager().startUndoWithValue("Sort_Projects",
					102);
				gridModel.setComparator(o);
				sandbox.getUndoManager().endUndo();
				sandbox.getMessageCenter().broadcast(this, 102);
			}
		}
	}

	/** Get the PageSetupOwner for ProjectView (allows printing).
	 */

	@Override
	public PagePrinter.PageSetupOwner getPageSetupOwner()
	{
		return viewPreference;
	}

	public void dispose()
	{
	}

	/** Creates an array with only one element, the GridIterator.
	 */

	@Override
	public PrintPageIterator[] createIterators(PageSetupPreference arg0)
	{
		return new PrintPageIterator[] { getGridPane()};
	}

	public static String rightsKey()
	{
		// The key combines the view right and the project action key, separated by a colon.
		return Rights.plannerLabel + ":" + ProjectAction.projectsLabel;
	}

	@Override
	public String getKey()
	{
		return rightsKey();
	}

	public boolean isRemovable()
	{
		return false;
	}

	// --------------------------------------------------------------------
	// ----- Variables ------------------------------------------------
	// --------------------------------------------------------------------

	public long projectId;
	public InstanceState.PreferenceManager preferenceManager = null;
	public InstanceState.FilterManager filterManager = null;

	public ViewPreference viewPreference;
	public Sandbox sandbox;
	public ExtActionDelegator actionDelegator;
	public ProjectGridFieldModel gridModel;

	private ExtActionListener deleteAction;
	private ExtActionListener sortAction;

	private PagePrinter.PrintCommandHelper printHelper;

	private ActiveItemFieldGridColumnModel columnModel;
	private SimpleRowModel rowModel;

	private Component lastOutsideFocus;

	class SimpleRowModel extends DefaultGridRowModel
	{
		public SimpleRowModel(Grid grid)
		{
			super(grid, true /*fixed_rows*/, false /*single_tier*/);
		}

		@Override
		public void setRowHeight(int row, int height)
		{
			super.setRowHeight(row, height);
			// Row -1 holds the pinned count rather than a real row height; it is stored in the
			// preference, and the 121 broadcast makes every view reapply it.
			if (row == -1) {
				viewPreference.columnModel.setPinnedCount(height);
				sandbox.getMessageCenter().broadcast(this, 121);
			}
		}
	}

	// --------------------------------------------------------------------
	// ----- Static Variables -----------------------------------------
	// --------------------------------------------------------------------

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ProjectView");

	// --------------------------------------------------------------------
	// Inner Class: ViewPreferenceList
	// --------------------------------------------------------------------

	/**
	 * Class that holds a list of preferences for <code>ProjectView</code>
	 * objects.
	 */

	public static class ViewPreferenceList extends ActiveItemPreferenceList
	{
		/**
		 * Constructor
		 * @param sandbox encapsulates data and mediates between Client server requests and grids.
		 * @param projectControl whether the list is used for Project Control
		 */
		public ViewPreferenceList(Sandbox sandbox, boolean projectControl)
		{
			this(sandbox, defaultName, projectControl);
		}

		/**
		 * Constructor used by de-serialization.
		 */

		public ViewPreferenceList()
		{
			// A deserialized list has no sandbox until isValid supplies one.
			projectControl = false;
		}

		/**
		 * Constructor.
		 */

		public ViewPreferenceList(Sandbox sandbox, String name, boolean projectControl)
		{
			super(name);
			this.sandbox = sandbox;
			this.projectControl = projectControl;
		}

		/**
		 * Constructor.
		 */

		public ViewPreferenceList(ViewPreferenceList parent, Criteria accepter, boolean copy_items)
		{
			// The filtered copy keeps the parent's sandbox and scroll position, which are
			// transient and so not copied by serialization.
			super(parent, accepter, copy_items);
			this.sandbox = parent.sandbox;
			this.scrollState.copyFrom(parent.scrollState);
		}

		/**
		 * Copy this list's contents into a new list, skipping items
		 * which do not pass the given filter.
		 * 
		 * @param accepter filter that indicates which items to include in the copy
		 * @param copy_items whether to copy each item included in the filtered list
		 */

		@Override
		public PreferenceList copyFiltered(Criteria accepter, boolean copy_items)
		{
			return new ViewPreferenceList(this, accepter, copy_items);
		}

		/**
		 * Override method to change visibility.
		 * <p>Sets the name for the list.
		 * @param name name for list
		 */

		@Override
		public void setName8(String name)
		{
			super.setName8(name);
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog opt, UserOptionsTreeNode currentNode)
		{
			if (projectControl) {
				return "dlgOptions.cmpProjectControl.modProjectControl.ItemList";
			}
			else {
				return "dlgOptions.cmpPlanner.modProject.ItemList";
			}
		}

		/**
		 * Method to write the contents of this object, at version 1.
		 */

		@Override
		public void writeExternal(ObjectOutput s) throws java.io.IOException
		{
			// Bump this version if fields are added after projectControl.
			s.writeInt(1);
			super.writeExternal(s);
			s.writeBoolean(projectControl);
		}

		/**
		 * Method to read in external file.
		 */

		@Override
		public void readExternal(ObjectInput s)
			throws IOException, ClassNotFoundException
		{
			// The version is written before the superclass data, so it must be read first, before
			// super.readExternal.
			int version = s.readInt();
			super.readExternal(s);

			// Version 0 had no projectControl flag; it then keeps the false from the
			// deserialization constructor.
			if (version >= 1) {
				projectControl = s.readBoolean();
			}
			// The stored name is replaced by the localized default on every load.
			setName8(defaultName);
		}

		@Override
		public boolean isValid(Sandbox sandbox)
		{
			// The transient sandbox is set here, after loading, because createItem and the
			// broadcasts rely on it.
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}

		@Override
		public PreferenceItem createItem()
		{
			return new ViewPreference(sandbox, makeUniqueName((String)null));
		}

		/**
		 * Show the options dialog for the new item.
		 * 
		 * @param newItem
		 * @return always true
		 */

		@Override
		public boolean insertItem(PreferenceItem newItem)
		{
			UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
			dlg.selectNodeByItem(newItem);
			dlg.restoreWindowState();

			return true;
		}

		@Override
		public void reset()
		{
			sandbox.getMessageCenter().broadcast(this, 121);
		}

		@Override
		public void refresh()
		{
			sandbox.getMessageCenter().broadcast(this, 138);
		}

		private transient Sandbox sandbox;
		private boolean projectControl; // is this for Project Control or a regular Project View?

		public transient GridScrollState scrollState = new GridScrollState();

		public static final long serialVersionUID = -3744441320973020791L;
		public static final String defaultName =
			ExtResourceBundle.forBaseName("projectplanner.ProjectView").getString("Project");

	}

	// --------------------------------------------------------------------
	// Inner Class: ViewPreference
	// --------------------------------------------------------------------
	// The set of preferences for the project view.

	public static class ViewPreference
		extends DefaultWithGridPreferenceItem
		implements Externalizable, FieldGridColumnModelProvider,
		FieldSortListProvider, ViewPrefFilterListProvider,
		Criteria, ViewPreferences.IndexProvider, ItemReferencer
	{

		/**
		 * Constructor used by de-serializer.
		 */

		public ViewPreference()
		{
			// Deserialization overwrites this list for streams of version 1 or later; version 0
			// keeps this empty list.
			sortList = new FieldSortObjectList(1);
		}

		/**
		 * Constructor
		 */

		public ViewPreference(Sandbox sandbox, String name)
		{
			super(name);

			this.sandbox = sandbox;

			// The default columns are field indices in the sandbox field list, in display order.
			int[] fields = { 0, 1, 2, 3, 4, 5, 7, 8, 10, 11 };
			sortList = new FieldSortObjectList(1);
			columnModel = new DefaultFieldGridColumnModel(sandbox.getProjectFields(), fields);
		}

		/**
		 * Copy constructor.
		 */

		public ViewPreference(ViewPreference source)
		{
			// The copy constructor clones the column model, filters and sort list, so edits in the
			// dialog's working copy do not reach the source before reset applies them.
			copyFrom(source);
		}

		public void copyFrom(ViewPreference source)
		{
			super.copyFrom(source);
			sandbox = source.sandbox;
			columnModel = (DefaultFieldGridColumnModel) source.columnModel.clone();
			filters  = (FilterList) source.filters.clone();
			sortList = (FieldSortObjectList) source.sortList.clone();
			// The cloned sort list is resolved again against the sandbox so that its field
			// references point into it.
			sortList.resolveAll(sandbox, false);
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin()
		{
			return new ViewPreferencePlugin(this);
		}

		@Override
		public Object clone()
		{
			return new ViewPreference(this);
		}

		/**
		 * Method to write the contents of this object, at version 4.
		 */

		@Override
		public void writeExternal(ObjectOutput s) throws IOException
		{
			// Bump this number whenever the layout below changes, and teach readExternal to skip
			// or read the older layouts.
			s.writeInt(4);
			super.writeExternal(s);
			s.writeObject(columnModel);
			s.writeObject(filters);
			s.writeObject(sortList);
		}

		/**
		 * Method to read in external file.
		 * Versions up to 3 also hold the fonts, version 2 the grid display options.
		 */

		@Override
		public void readExternal(ObjectInput s)
			throws IOException, ClassNotFoundException
		{
			int version = s.readInt();
			super.readExternal(s);

			columnModel = (DefaultFieldGridColumnModel) s.readObject();

			// Versions 3 and below also stored the bold and plain fonts right after the column
			// model; they must be read here to keep the stream aligned.
			if (version <= 3) {
				setBoldFont(Util.copyFont((Font) s.readObject()));
				setPlainFont(Util.copyFont((Font) s.readObject()));
			}
			// Version 0 stored no filters or sort list, so the defaults from field initialisation
			// or the no-arg constructor stay in place.
			if (version > 0) {
				filters = (FilterList) s.readObject();
				sortList = (FieldSortObjectList) s.readObject();
			}

			// Only version 2 wrote the grid display options, and they come last in the stream.
			if (version == 2) {
				super.displayOptions = (GridDisplayOptions) s.readObject();
			}
		}

		/**
		 * Id used for the ViewsMenu.
		 */

		@Override
		public int getIndex()
		{
			return 0;
		}

		/** The view this item belongs to: its index. */
		@Override
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public long getTabId()
		{
			return 4L;
		}

		@Override
		public FieldGridColumnModel getFieldGridColumnModel()
		{
			return columnModel;
		}

		/**
		 * Resolve the references of this item after it is loaded.
		 * 
		 * @return false if the column model is not valid for the sandbox
		 */

		@Override
		public boolean isValid(Sandbox sandbox)
		{
			// The superclass result is ignored; only a column model that fails validation makes
			// the item invalid.
			super.isValid(sandbox);
			this.sandbox = sandbox;
			if (!columnModel.isValid(sandbox))
				return false;
			filters.resolveAll(sandbox);
			sortList.resolveAll(sandbox, false);

			return true;
		}

		/**
		 * Return true if the given field is referenced anywhere here.
		 */

		@Override
		public boolean acceptsField(Field field)
		{
			return referencesItem(field);
		}

		/**
		 * @see ItemReferencer#referencesItem(Object)
		 */

		@Override
		public boolean referencesItem(Object item)
		{
			boolean result = super.referencesItem(item) || columnModel.referencesItem(item);
			if (!result && item instanceof Field) {
				Field f = (Field) item;
				result = filters.containsFieldReference(f) || sortList.containsField(f);
			}
			return result;
		}

		@Override
		public void sort()
		{
			markChanged();
		}

		//----------------------------------------------------------------------
		// FieldSortListProvider
		//----------------------------------------------------------------------

		@Override
		public FieldSortObjectList getSortList()
		{
			return sortList;
		}

		// -------------------------------------------------------------------
		// FilterList Implementation
		// -------------------------------------------------------------------

		/**
		 * The factory method to create the FieldListProvider for the
		 * ActiveFilterDialog.
		 */

		@Override
		public FieldListProvider createListProvider(Sandbox sandbox)
		{
			return sandbox.getProjectFields();
		}

		/**
		 * Return the options that control the filter dialog.
		 */

		@Override
		public ActiveFilterDialog.Options getOptions()
		{
			return sandbox.getDialogOptions().getFilterOptions();
		}

		/**
		 * The accessor method for the ActiveFilterList.
		 */

		@Override
		public FilterList getFilterList()
		{
			return filters;
		}

		@Override
		public String getName2()
		{
			return bundle.getString("Project");
		}

		public static FieldSortObjectList sortListOf(ViewPreference preference)
		{
			return preference.sortList;
		}

		// -------------------------------------------------------------------
		// FieldListProvider Implementation
		// -------------------------------------------------------------------

		/** Factory method to create a FieldListProvider.
		 * @param sandbox the Sandbox(contains the fields available for filtering).
		 */

		@Override
		public SampleFieldListProvider createFieldListProvider(Sandbox sandbox)
		{
			return sandbox.getProjectFields();
		}

		// --------------------------------------------------------------------
		// Criteria implementation
		// --------------------------------------------------------------------

		/**
		 * @return true if the filters reference the given field.
		 */

		@Override
		public boolean accepts2(Field field)
		{
			return filters.containsFieldReference(field);
		}

		/**
		 * For implementation of com.selsaza.psnext.util.Criteria.
		 * @return true if the item is not a project or the project passes the filters.
		 */

		@Override
		public boolean accepts(Object item)
		{
			// Anything that is not a project passes, so the filters affect only project rows.
			if (!(item instanceof Project))
				return true;
			return filters.accepts(sandbox, (Project) item);
		}

		public DefaultFieldGridColumnModel columnModel;
		private FilterList filters = new FilterList();
		private FieldSortObjectList sortList;
		public transient Sandbox sandbox;

		public static final long serialVersionUID = 3444275237520844415L;

	}

	// --------------------------------------------------------------------
	// ViewPreferencePlugin
	// --------------------------------------------------------------------
	// Plugin for the tabbed modify view preferences dialog

	public static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin
	{

		/**
		 * Constructor
		 * 
		 * @param preference the edited object if accepted
		 */

		public ViewPreferencePlugin(ViewPreference preference)
		{
			masterDialog = null;

			this.preference = preference;
			// The panels edit a clone; the original changes only when reset copies the clone back.
			workingCopy = (ViewPreference) preference.clone();
			Sandbox sandbox = workingCopy.sandbox;

			columnsPanel = new FieldGridColumnModelEditPanel(sandbox,
				workingCopy.columnModel, workingCopy.sandbox.getProjectFields());
			columnsPanel.setGridName("gridProjectFieldGridColModel");

			fontsPanel = workingCopy.getEditPanel();
			filtersPanel = new FiltersAndSortingOptionsPanel(sandbox, workingCopy, workingCopy);

			pageSetupPanel = new PageSetupChooserPanel(null, workingCopy.getPageSetupPreference());

			addBundleTab(bundle, "Spreadsheet_Contents", columnsPanel);
			addBundleTab(bundle, "Filters_and_Sorting", filtersPanel);
			addBundleTab(fontsPanel.getResourceBundle(), fontsPanel.getTitle(), (Component) fontsPanel);
			addBundleTab(bundle, "Page_Setup", pageSetupPanel);

			addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					updateHelpTopic();
				}
			});
		}

		/**
		 * For implementation of com.selsaza.psnext.framework.UserOptionsDialogPlugin.
		 */

		@Override
		public void attachDialog(UserOptionsMasterDialog parent)
		{
			masterDialog = parent;
			// The dialog always opens on the first tab, the spreadsheet contents.
			getModel().setSelectedIndex(0);
			updateHelpTopic();
		}

		/** For implementation of com.selsaza.psnext.framework.UserOptionsDialogPlugin.
		 */

		@Override
		public boolean isAvailable()
		{
			return true;
		}

		/**
		 * For implementation of com.selsaza.psnext.framework.UserOptionsDialogPlugin.
		 * 
		 * <p>Transfer copied data to the original object.
		 */

		@Override
		public void reset()
		{
			columnsPanel.applyChanges();

			fontsPanel.apply();
			workingCopy.setPageSetup(pageSetupPanel.getSelectedPreference());

			// The original name is kept, so the comparison below ignores a renamed copy and
			// copyFrom does not rename the preference.
			workingCopy.setLocalizableString(preference.getLocalizableString());
			// The preference is marked modified only when it belongs to the sandbox and its
			// serialized form actually changed.
			if (workingCopy.sandbox.containsItem((Object) preference)
				&& !SerializableMatcher.isSerializedEqual(preference, workingCopy)) {
				workingCopy.sandbox.markModified(preference);
			}
			preference.copyFrom(workingCopy);

			// After copyFrom, the sort list is resolved against the target's sandbox before the
			// 121 broadcast makes views reapply it.
			ViewPreference.sortListOf(preference).resolveAll(preference.sandbox, false);

			preference.sandbox.getMessageCenter().broadcast(this, 121);
		}

		/** For implementation of com.selsaza.psnext.framework.UserOptionsDialogPlugin.
		 */

		@Override
		public Component asComponent()
		{
			return this;
		}

		@Override
		public String getHelpKey(UserOptionsTreeNode node)
		{
			treeNode = node;
			return currentHelpTopic();
		}

		@Override
		public void onOptionChanged(UserOptionItem o)
		{
			updateHelpTopic();
		}

		public void updateHelpTopic()
		{
			if (masterDialog != null) {
				masterDialog.setHelpKey(currentHelpTopic());
			}
		}

		public String currentHelpTopic()
		{
			// Nodes under the portfolio branch use the project control help keys; other tabs get
			// no key and return null.
			if (masterDialog != null && treeNode != null
				&& treeNode.isNodeAncestor(masterDialog.portfolioNode)) {
				if (getSelectedComponent() == columnsPanel) {
					return "dlgOptions.cmpProjectControl.modProjectControl.tabSpreadsheetContents";
				}
				else if (getSelectedComponent() == fontsPanel) {
					return "dlgOptions.cmpProjectControl.modProjectControl.tabSpreadsheetFonts";
				}
			}
			else {
				if (getSelectedComponent() == columnsPanel) {
					return "dlgOptions.cmpPlanner.modProject.tabSpreadsheetContents";
				}
				else if (getSelectedComponent() == fontsPanel) {
					return "dlgOptions.cmpPlanner.modProject.tabSpreadsheetFonts";
				}
			}
			return null;
		}

		private ViewPreference preference;
		private ViewPreference workingCopy;

		public FieldGridColumnModelEditPanel columnsPanel;
		private EditPanel fontsPanel;
		private FiltersAndSortingOptionsPanel filtersPanel;
		private PageSetupChooserPanel pageSetupPanel;

		private UserOptionsMasterDialog masterDialog = null;

		private UserOptionsTreeNode treeNode = null;
	}
}
