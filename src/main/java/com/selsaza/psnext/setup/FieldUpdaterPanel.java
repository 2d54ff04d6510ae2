package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FieldUpdaterGrid;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Panel for editing a list of field updates (the Approval Update tab)
 * 
 */
public class FieldUpdaterPanel extends ExtJTitledPanel implements GridDataListener
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.FieldUpdaterPanel");
	private ExtAction insertAction = null;
	private ExtAction deleteAction;
	private ExtAction moveDownAction;
	private ExtAction moveUpAction;

	public UpdaterGrid grid;
	public FieldUpdaterGrid.TargetFieldColumn targetColumn;
	public FieldUpdaterGrid.SourceFieldColumn sourceColumn;
	public FieldUpdaterGrid.SourceSummaryColumn sourceSummaryColumn;

	public Sandbox sandbox;
	private SetupPlugin setupPlugin;
	private Vector fieldUpdaters;
	private boolean initialized = false;
	public String title;
	public String description;

	/**
	 * Basic constructor
	 */
	public FieldUpdaterPanel()
	{
		sandbox = Util.getCurrentSandbox();
		FieldListProvider[] targetProviders = { sandbox.getPrimaryTargetFields(), sandbox.getSecondaryTargetFields() };
		FieldUpdaterGrid.SourceModel sourceModel = new FieldUpdaterGrid.SourceModel(sandbox)
		{
			@Override
			public FieldListProvider[] getProviders(Object rowObject)
			{
				FieldUpdater fieldMap = (FieldUpdater) rowObject;
				// targets of provider type 2 may also take values from the extra source fields
				return (fieldMap.targetField != null && fieldMap.targetField.getProviderId() == 2) ? new FieldListProvider[] { FieldUpdaterPanel.this.sandbox.getExtraSourceFields(), FieldUpdaterPanel.this.sandbox.getPrimarySourceFields(),
						FieldUpdaterPanel.this.sandbox.getSecondarySourceFields() } : new FieldListProvider[] { FieldUpdaterPanel.this.sandbox.getPrimarySourceFields(), FieldUpdaterPanel.this.sandbox.getSecondarySourceFields() };
			}
		};
		ArrayList columns = new ArrayList();
		targetColumn = new FieldUpdaterGrid.TargetFieldColumn(sandbox, targetProviders, "fldTimeTracking.tabFieldMapping.TargetField");
		sourceColumn = new FieldUpdaterGrid.SourceFieldColumn(sandbox, sourceModel, "fldTimeTracking.tabFieldMapping.FromField");
		sourceSummaryColumn = new FieldUpdaterGrid.SourceSummaryColumn(sandbox, "fldTimeTracking.tabFieldMapping.FromSummary");
		columns.add(new FieldUpdaterGrid.TargetCategoryColumn(targetProviders, "fldTimeTracking.tabFieldMapping.TargetCategory"));
		columns.add(targetColumn);
		columns.add(new FieldUpdaterGrid.SourceCategoryColumn(sourceModel, "fldTimeTracking.tabFieldMapping.FromCategory"));
		columns.add(sourceSummaryColumn);
		columns.add(sourceColumn);
		// fieldUpdaters is still null here; the list is supplied later through initialize or
		// setFieldUpdaters.
		grid = new UpdaterGrid(fieldUpdaters, columns);
		title = "Approval_triggered_field_updates";
		description = "Enter_Fields_to_be_set_when";
	}

	/**
	 * Basic constructor for sandbox Grids
	 * 
	 * @param sandbox
	 * @param fieldUpdaters
	 * @param targetSandbox
	 *            the provider of the source fields besides the sandbox fields
	 * @param withSummary
	 *            whether a summary column is shown
	 * @param isApprovalType
	 *            selects the help texts of the columns
	 */
	public FieldUpdaterPanel(Sandbox sandbox, Vector fieldUpdaters, FieldListProvider targetSandbox, boolean withSummary, boolean isApprovalType)
	{
		this.sandbox = sandbox;
		this.fieldUpdaters = fieldUpdaters;
		FieldListProvider[] targetProviders = { sandbox.getSandboxFields() };
		FieldListProvider[] sourceProviders = { targetSandbox, sandbox.getSandboxFields() };
		ArrayList columns = new ArrayList();
		targetColumn = new FieldUpdaterGrid.TargetFieldColumn(sandbox, targetProviders, null);
		sourceColumn = new FieldUpdaterGrid.SourceFieldColumn(sandbox, sourceProviders, null);
		targetColumn.setHelpText(isApprovalType ? "fldOther.dlgFieldsToUpdateDuringLink.TargetField" : "fldOther.dlgSetData.TargetField");
		sourceColumn.setHelpText(isApprovalType ? "fldOther.dlgFieldsToUpdateDuringLink.FromField" : "fldOther.dlgSetData.FromField");
		// When the extra provider is the sandbox itself, there is only one kind of source, so no
		// category or summary column is added.
		if (targetSandbox == sandbox.getSandboxFields())
		{
			columns.add(targetColumn);
			columns.add(sourceColumn);
		}
		else
		{
			RowObjectGrid.ColumnObject fromCategoryColumn = new FieldUpdaterGrid.SourceCategoryColumn(sourceProviders, null);
			fromCategoryColumn.setHelpText(isApprovalType ? "fldOther.dlgEditReportLoop.tabPreamble.FromCategory" : "fldOther.dlgSetData.FromCategory");
			if (!withSummary)
			{
				columns.add(targetColumn);
				columns.add(fromCategoryColumn);
				columns.add(sourceColumn);
			}
			else
			{
				sourceSummaryColumn = new FieldUpdaterGrid.SourceSummaryColumn(sandbox, null);
				sourceSummaryColumn.setHelpText(isApprovalType ? "fldOther.dlgEditReportLoop.tabPreamble.FromSummary" : "fldOther.dlgSetData.Summary");
				columns.add(targetColumn);
				columns.add(fromCategoryColumn);
				columns.add(sourceSummaryColumn);
				columns.add(sourceColumn);
			}
		}
		grid = new UpdaterGrid(fieldUpdaters, columns);
		title = null;
		description = null;
		initialize(sandbox, null, fieldUpdaters);
	}

	/**
	 * Another basic constructor for sandbox Grids
	 * 
	 * @param sandbox
	 * @param fieldUpdaters
	 * @param sourceProvider
	 *            the provider of the source fields
	 * @param targetProvider
	 *            the provider of the target fields
	 * @param noTeamMember
	 *            whether the sandbox fields are offered as well
	 */
	public FieldUpdaterPanel(Sandbox sandbox, Vector fieldUpdaters, FieldListProvider sourceProvider, FieldListProvider targetProvider, boolean noTeamMember)
	{
		FieldListProvider[] targetProviders;
		// The sandbox fields are added only when noTeamMember is set and the provider id is not 0;
		// a second provider also brings a category column below.
		if (noTeamMember && targetProvider.getFieldDataProviderId() != 0)
		{
			targetProviders = new FieldListProvider[] { targetProvider, sandbox.getSandboxFields() };
		}
		else
		{
			targetProviders = new FieldListProvider[] { targetProvider };
		}
		FieldListProvider[] sourceProviders;
		if (noTeamMember && sourceProvider.getFieldDataProviderId() != 0)
		{
			sourceProviders = new FieldListProvider[] { sourceProvider, sandbox.getSandboxFields() };
		}
		else
		{
			sourceProviders = new FieldListProvider[] { sourceProvider };
		}

		targetColumn = new FieldUpdaterGrid.TargetFieldColumn(sandbox, targetProviders, "fldOther.dlgFieldsToUpdateDuringLink.TargetField");
		sourceColumn = new FieldUpdaterGrid.SourceFieldColumn(sandbox, sourceProviders, "fldOther.dlgFieldsToUpdateDuringLink.FromField");
		ArrayList columns = new ArrayList();
		if (targetProviders.length > 1)
		{
			columns.add(new FieldUpdaterGrid.TargetCategoryColumn(targetProviders, null));
		}
		columns.add(targetColumn);
		if (sourceProviders.length > 1)
		{
			columns.add(new FieldUpdaterGrid.SourceCategoryColumn(sourceProviders, null));
		}
		columns.add(sourceColumn);
		grid = new UpdaterGrid(fieldUpdaters, columns);
		title = null;
		description = null;
		initialize(sandbox, null, fieldUpdaters);
	}

	/**
	 * Initializes the panel called from constructor
	 * 
	 * @param sandbox
	 * @param setupPlugin
	 *            the plugin to notify when the grid is modified
	 * @param fieldUpdaters
	 */
	public void initialize(Sandbox sandbox, SetupPlugin setupPlugin, Vector fieldUpdaters)
	{
		this.setupPlugin = setupPlugin;
		this.fieldUpdaters = fieldUpdaters;
		grid.setRowObjects(fieldUpdaters);
		this.sandbox = sandbox;
		try
		{
			buildLayout();
		}
		catch (Exception ex)
		{
			ErrorProcessing.reportWithContext(ex, "Cannot initialize Approval Update Tab");
			ex.printStackTrace();
		}

	}

	/**
	 * Dirty state lives in the setup plugin; without one it is never set and isDirty is always
	 * false.
	 */
	public void setDirty(boolean isDirty)
	{
		if (setupPlugin != null)
			setupPlugin.onEdited(isDirty);
	}

	public boolean isDirty()
	{
		return setupPlugin != null ? setupPlugin.hasChanges() : false;
	}

	/**
	 * reset the field updates that will be used to display the panel
	 * 
	 * @param fu
	 *            the vector of field updates (FieldUpdater)
	 */
	public void setFieldUpdaters(Vector fu)
	{
		fieldUpdaters = fu;
		grid.setRowObjects(fieldUpdaters);
		if (initialized)
			grid.repaint();
	}

	/**
	 * build the panel layout
	 * 
	 * @throws Exception
	 *             if layout fails
	 */
	private void buildLayout() throws Exception
	{
		// Guarded so the layout and the data listener are added only once, even if initialize is
		// called again.
		if (!initialized)
		{
			setLayout(new ExtGridBagLayout());
			if (title != null)
				setTitleFromBundle(bundle, title);
			if (description != null)
			{
				ExtJLabel d = new ExtJLabel(bundle, description);
				// The description sits in row 1, under the grid in row 0.
				add(d, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 12), 0, 0));
			}
			add(grid, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 12, 12, 12), 0, 0));
			initialized = true;
			grid.addGridDataListener(this);
		}
	}

	// GridDataListener
	@Override
	public void onDataChanged(GridDataEvent ev)
	{
		setDirty(true);
	}

	/**
	 * install actions on the frame toolbar and menu bar
	 * 
	 * @param focusOwnerProvider
	 * @param toolBar
	 * @param docMenu
	 * @param editMenu
	 * @param helpMenu
	 */
	public void installActions(FocusOwnerProvider focusOwnerProvider, ExtJToolBar toolBar, ExtJMenu docMenu, ExtJMenu editMenu, ExtJMenu helpMenu)
	{
		// Actions are made once and reused each time they are installed into another toolbar or
		// menu.
		if (insertAction == null)
		{
			insertAction = new FieldUpdaterInsertAction(focusOwnerProvider);
			deleteAction = new FieldUpdaterDeleteAction(focusOwnerProvider);
			moveDownAction = new FieldUpdaterMoveDownAction();
			moveUpAction = new FieldUpdaterMoveUpAction();
		}
		if (toolBar != null)
		{
			toolBar.addAction(insertAction);
			toolBar.addAction(deleteAction);
			toolBar.addSeparator();
			toolBar.addAction(moveUpAction);
			toolBar.addAction(moveDownAction);
		}
		if (docMenu != null)
		{
			docMenu.insertActionItem(insertAction, 0);
		}
		if (editMenu != null)
		{
			editMenu.setEnabled(true);
			editMenu.addActionItem(deleteAction);
		}
		if (helpMenu != null)
		{
			helpMenu.insertActionItem(moveUpAction, 0);
			helpMenu.insertActionItem(moveDownAction, 1);
			helpMenu.insertSeparator(2);
		}
		updateActionStates();
	}

	/**
	 * update the panel to reflect changes in selection and panel state (enabled, disabled)
	 */
	public void updateActionStates()
	{
		// Does nothing until the layout is built and the actions exist, since both are used below.
		if (!initialized || insertAction == null)
			return;
		grid.repaint();

		// Editing is blocked while the plugin is read-only (not in edit mode) or no updater list is set.
		boolean enabled = (setupPlugin == null || !setupPlugin.isReadOnly()) && fieldUpdaters != null;
		boolean activeRow = false;
		int selectedRow = -1;
		boolean selected = false;
		Object selectedObject = null;

		// Only the first selected row drives the move and delete states.
		int[] selRows = grid.getSelectedRows(true);
		if (selRows.length > 0)
		{
			selected = true;
			selectedRow = selRows[0];
			selectedObject = fieldUpdaters.get(selectedRow);
		}
		activeRow = selected && enabled;

		setEnabled(enabled);
		grid.setEnabled(enabled);

		insertAction.setEnabled(enabled);

		if (selectedObject != null)
			deleteAction.setEnabled(activeRow);
		else
			deleteAction.setEnabled(false);

		moveUpAction.setEnabled(activeRow && (selectedRow > 0));
		// Down is allowed only when the first selected row is not the last row.
		moveDownAction.setEnabled(activeRow && (selectedRow > -1) && (selectedRow < fieldUpdaters.size() - 1));
	}

	public void removeInvalidUpdaters()
	{
		// Ends any pending cell edit first so a half-edited row is judged on its committed values.
		grid.stopEditing();
		// Uses the iterator's remove so the vector can be pruned while it is walked.
		Iterator i = fieldUpdaters.iterator();
		while (i.hasNext())
		{
			FieldUpdater fu = (FieldUpdater) i.next();
			if (fu.targetField == null || fu.sourceField == null)
			{
				i.remove();
			}
		}
	}

	/**
	 * Action that inserts a new field updater after the selection
	 *  
	 */
	class FieldUpdaterInsertAction extends ExtAction
	{
		public FieldUpdaterInsertAction(FocusOwnerProvider focusOwnerProvider)
		{
			super(FieldUpdaterPanel.bundle, "_New_", "Insert_After_Selection", ImageUtil.loadMenuIcon("insertafter.png"), focusOwnerProvider);
			setResourceKey("UpdaterInsertAfter");
			setPrimaryText("tbactionSystemInsertRowAfter");
		}

		/**
		 * Adds a new updater to the grid
		 * 
		 * @param ev
		 *            the triggering event
		 */
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FieldUpdaterPanel.this.insertUpdater();
			FieldUpdaterPanel.this.setDirty(true);
		}

	}

	public void insertUpdater()
	{
		grid.stopEditing();

		int[] selRows = grid.getSelectedRows(true);
		// Only the first selected row is used as the anchor when several are selected.
		if (selRows.length > 1)
		{
			int selRow = selRows[0];
			selRows = new int[1];
			selRows[0] = selRow;
		}
		FieldUpdater fu = new FieldUpdater();
		int rowToSelect = -1;
		// With no selection the last row is copied and the new row is appended; with an empty list
		// nothing is copied and defaults are used.
		if (selRows.length > 0)
			rowToSelect = selRows[0];
		else if (fieldUpdaters.size() > 0)
			rowToSelect = fieldUpdaters.size() - 1;
		if (rowToSelect != -1)
		{
			FieldUpdater selectedFU = (FieldUpdater) fieldUpdaters.get(rowToSelect);
			fu.targetField = selectedFU.targetField;
			// A source with a negative field id is cloned so the new row does not share a mutable
			// field object with the copied row; other sources are shared.
			if (selectedFU.sourceField != null && selectedFU.sourceField.getFieldId() < 0)
				fu.sourceField = (Field) selectedFU.sourceField.clone();
			else
				fu.sourceField = selectedFU.sourceField;
		}

		// Defaults apply only when no target could be copied, so a copied source is not
		// overwritten.
		if (fu.targetField == null)
		{
			fu.targetField = targetColumn.findField(fu);
			fu.sourceField = sourceColumn.findField(fu);
			if (sourceSummaryColumn != null)
				sourceSummaryColumn.validateOperator(fu);
		}
		if (selRows.length > 0)
		{
			// The new row goes just after the anchor, and that index becomes the new selection.
			selRows[0]++;
			fieldUpdaters.add(selRows[0], fu);
		}
		else
		{
			selRows = new int[1];
			selRows[0] = fieldUpdaters.size();
			fieldUpdaters.add(fu);
		}
		grid.setSelectedRows(selRows);
		grid.ensureCellVisible(selRows[0], 0);
	}

	/**
	 * Action that deletes the selected field updaters
	 *  
	 */
	class FieldUpdaterDeleteAction extends ExtAction
	{
		public FieldUpdaterDeleteAction(FocusOwnerProvider focusOwnerProvider)
		{
			super(FieldUpdaterPanel.bundle, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), focusOwnerProvider);
			setResourceKey("UpdaterDelete");
			setPrimaryText("tbactionSystemDelete");
		}

		/**
		 * Deletes row(s) from the grid
		 * 
		 * @param ev
		 *            the triggering event
		 */
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FieldUpdaterPanel.this.deleteSelected();
			FieldUpdaterPanel.this.setDirty(true);
		}
	}

	public void deleteSelected()
	{
		grid.stopEditing();

		int[] selRows = grid.getSelectedRows(true);
		// Removes from the highest selected index down so earlier removals do not shift the
		// indices still to be removed.
		for (int i = selRows.length - 1; i >= 0; i--)
		{
			fieldUpdaters.remove(selRows[i]);
		}
		grid.repaint();
	}

	/**
	 * Action that moves the selected field updaters up
	 *  
	 */
	class FieldUpdaterMoveUpAction extends ExtAction
	{
		public FieldUpdaterMoveUpAction()
		{
			super(FieldUpdaterPanel.bundle, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), (FocusOwnerProvider) null);
			setResourceKey("UpdaterMoveUp");
			setPrimaryText("tbactionSystemMoveUp");
		}

		/**
		 * Moves selected grid row(s) up one row
		 * 
		 * @param ev
		 *            the triggering event
		 */
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FieldUpdaterPanel.this.moveUp();
			FieldUpdaterPanel.this.setDirty(true);
		}
	}

	public void moveUp()
	{
		grid.stopEditing();

		int[] selRows = grid.getSelectedRows(true);
		for (int i = 0; i < selRows.length; i++)
		{
			// A row moves up only if unselected rows lie above it: the i-th selected row cannot
			// rise above index i. Example: rows {0,1,3} become {0,1,2}, so a block at the top
			// stays put.
			if (selRows[i] > i)
			{
				int fromIndex = selRows[i];
				Object obj = fieldUpdaters.get(fromIndex);
				fieldUpdaters.set(fromIndex, fieldUpdaters.get(fromIndex - 1));
				fieldUpdaters.set(fromIndex - 1, obj);
				selRows[i] = fromIndex - 1;
			}
		}
		grid.setSelectedRows(selRows);

		updateActionStates();
	}

	/**
	 * Action that moves the selected field updaters down
	 */
	class FieldUpdaterMoveDownAction extends ExtAction
	{
		public FieldUpdaterMoveDownAction()
		{
			super(FieldUpdaterPanel.bundle, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), (FocusOwnerProvider) null);
			setResourceKey("UpdaterMoveDown");
			setPrimaryText("tbactionSystemMoveDown");
		}

		/**
		 * Moves selected grid row(s) down one row
		 * 
		 * @param ev
		 *            the triggering event
		 */
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FieldUpdaterPanel.this.moveDown();
			FieldUpdaterPanel.this.setDirty(true);
		}
	}

	public void moveDown()
	{
		grid.stopEditing();

		int[] selRows = grid.getSelectedRows(true);
		// Walks the selection from the bottom so each swap lands on a row not yet moved; going
		// top-down would swap adjacent selected rows with each other.
		for (int i = selRows.length - 1; i >= 0; i--)
		{
			// A row moves down only while the rows below it leave room for every later selected
			// row. Example: size 5, rows {3,4} selected; 4 < 5-2+1=4 fails and 3 < 3 fails, so the
			// block stays at the bottom instead of the last row swapping out of range.
			if (selRows[i] < fieldUpdaters.size() - selRows.length + i)
			{
				int fromIndex = selRows[i];
				Object obj = fieldUpdaters.get(fromIndex);
				fieldUpdaters.set(fromIndex, fieldUpdaters.get(fromIndex + 1));
				fieldUpdaters.set(fromIndex + 1, obj);
				selRows[i] = fromIndex + 1;
			}
		}
		grid.setSelectedRows(selRows);

		updateActionStates();
	}

	/**
	 * Grid override for the Approval Updater Grid control
	 *  
	 */
	class UpdaterGrid extends FieldUpdaterGrid implements GridSelectionListener
	{
		/**
		 * Constructor called by instantiator of Approval Updater Grid control
		 * 
		 * @param data
		 *            the list of field updates (FieldUpdater)
		 * @param columns
		 *            the list of columns for the control
		 */
		public UpdaterGrid(List data, List columns)
		{
			super(data, columns);
			addGridSelectionListener(this);
			// Selection unit and policy values are passed as the grid expects; the row-based
			// actions rely on whole rows being selected.
			setSelectionUnit(0);
			setSelectionPolicy(2);
		}

		/**
		 * Called when the grid selection changes
		 * 
		 * @param ev
		 *            the selection event
		 */
		@Override
		public void onSelectionChanged(GridSelectionEvent ev)
		{
			FieldUpdaterPanel.this.updateActionStates();
		}

		// compatible pairs of target and source provider ids
		public boolean isCompatible(FieldUpdater fu)
		{
			// Any other target provider, or a missing source, is reported incompatible, so a
			// category change on such a row always resets the source.
			if (fu.sourceField == null)
				return false;
			switch (fu.targetField.getProviderId())
			{
				case 2:
					return fu.sourceField.getProviderId() == 16
							|| fu.sourceField.getProviderId() == 18;
				case 5:
					return fu.sourceField.getProviderId() == 18 || fu.sourceField.getProviderId() == 14;
				default:
					return false;
			}
		}

		@Override
		public int getNumRows()
		{
			// The base grid reports one row more than the field updaters hold; dropping it keeps
			// row indices aligned with the vector used by the actions.
			return super.getNumRows() - 1;
		}

		/**
		 * Sets the value of a given cell
		 * 
		 * @param obj
		 *            the cell new value
		 * @param iRow
		 *            the row of the cell
		 * @param iCol
		 *            the column of the cell
		 * @return true if the value has been successfully updated
		 */
		@Override
		public boolean setCellValue(Object obj, int iRow, int iCol)
		{
			if (super.setCellValue(obj, iRow, iCol))
			{
				FieldUpdater fu = (FieldUpdater) getRowObject(iRow);
				// After a category change an incompatible source is replaced by the column
				// default; otherwise the source is kept only while it suits the target's data.
				if (getColumnObject(iCol) instanceof FieldUpdaterGrid.TargetCategoryColumn && !isCompatible(fu))
				{
					fu.sourceField = FieldUpdaterPanel.this.sourceColumn.findField(fu);
					// Refreshes every column of the row, since changing the source can change the
					// category and summary cells too.
					refreshCells(iRow, -1, iRow, -1);
				}
				else
				{
					FieldUpdaterGrid.DataCompatableWithTarget filter = new FieldUpdaterGrid.DataCompatableWithTarget(fu);
					if (!filter.accepts(fu.sourceField))
					{
						fu.sourceField = FieldUpdaterPanel.this.sourceColumn.findField(fu);
						refreshCells(iRow, -1, iRow, -1);
					}

				}
				// The summary is re-derived on every successful edit so it always follows the
				// current source.
				if (FieldUpdaterPanel.this.sourceSummaryColumn != null)
					FieldUpdaterPanel.this.sourceSummaryColumn.validateOperator(fu);
				return true;
			}
			return false;
		}
	}
}
