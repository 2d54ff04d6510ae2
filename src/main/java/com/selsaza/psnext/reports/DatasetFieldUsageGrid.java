/*
 * Shows datasets as rows against fields as columns: three fixed columns hold each dataset's name,
 * report count and field count, and each further column is a tri-state check box for one field.
 * The grid keeps no data of its own; it reads and rewrites the maintenance panel's fields,
 * datasets and reports arrays in place. Double clicks sort: a column header reorders the dataset
 * rows, and a row header reorders the field columns by that dataset's usage, then remaps the field
 * indices held by datasets and reports. Editing a field cell toggles that field in the dataset
 * under an undo edit, and delete and paste remove or add whole datasets. onChange sets needsReload
 * so that refresh reloads only after a change.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.RotatedHeaderGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class DatasetFieldUsageGrid extends RotatedHeaderGrid implements ReportMaintPanel.MaintGrid
{
	/**
	 * Headers for the three fixed columns, shared by every instance and filled in the static block
	 * below.
	 */
	private static final GridColHeaderInfo[] headerInfos = new GridColHeaderInfo[3];
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.DatasetFieldUsageGrid");
	/**
	 * A single instance acts as both renderer and editor for every field cell.
	 */
	public BooleanTriStateEditor triStateEditor = new BooleanTriStateEditor();

	public ReportMaintPanel maintPanel;

	/**
	 * Dataset row whose usage last ordered the field columns, with -1 meaning none; sortDirection
	 * cycles through -1, 1 and 0 on repeated clicks.
	 */
	public int sortColumn = -1;
	public int sortDirection = -1;

	/**
	 * Grid column that last ordered the dataset rows, and its direction (1 or -1).
	 */
	public int rowSortColumn = -1;
	public int rowSortDirection = -1;
	/**
	 * Starts true so that the first refresh loads the data.
	 */
	public boolean needsReload = true;

	static
	{
		headerInfos[0] = new GridColHeaderInfo(resourceBundle, "DatasetNameCol");
		headerInfos[1] = new GridColHeaderInfo(resourceBundle, "ReportUsageCol");
		headerInfos[2] = new GridColHeaderInfo(resourceBundle, "FieldsUsageCol");
	}

	public DatasetFieldUsageGrid(ReportMaintPanel maintPanel)
	{
		super(headerInfos.length);
		this.maintPanel = maintPanel;
		super.setDataModel(new DatasetFieldsModel());
		setFixedColumnCount(3);
	}

	/**
	 * These helpers take a field index, which is the grid column minus 3.
	 */
	private Field getField(int col) { return maintPanel.fields[col]; }

	private Field[] getFields() { return maintPanel.fields; }

	/**
	 * A null array counts as zero, so before loading the model reports no field columns and no
	 * rows.
	 */
	private int getFieldCount() { return maintPanel.fields != null ? maintPanel.fields.length : 0; }

	public ReportDataset getDataset(int row) { return maintPanel.datasets[row]; }
	public void setDataset(int i, ReportDataset ds) { maintPanel.datasets[i] = ds; }

	private int getDatasetCount() { return maintPanel.datasets != null ? maintPanel.datasets.length : 0; }

	private MasterReport getMasterReport(int row) { return maintPanel.reports[row]; }

	private Field setField(int c, Field value) { maintPanel.fields[c] = value; return value; }

	/**
	 * The count comes from reportCount rather than the array length, so only that many reports are
	 * remapped when fields are reordered.
	 */
	private int getMasterReportCount() { return maintPanel.reportCount; }

	// A double click on a column header sorts the rows, on a row header the field columns.
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Only multi-clicks that no other listener has consumed trigger a sort.
		if(!e.isConsumed() && e.getClickCount() > 1) {
			int row = rowAtPoint(e.getPoint());
			int col = columnAtPoint(e.getPoint());
			DatasetFieldUsageGrid.DatasetFieldsModel dataModel = (DatasetFieldUsageGrid.DatasetFieldsModel)getDataModel();
			if(row == -1) {
				dataModel.sortByRow(col);
				// The selection is cleared because sorting moves data, so the old indices no
				// longer point at the same cells.
				selectCell(-1, -1, -1, -1);
			} else if(col == -1) {
				dataModel.sortByColumn(row);
				selectCell(-1, -1, -1, -1);
			}
		}
	}

	@Override
	public GridCellRenderer getCellRenderer(int row, int col, Object value)
	{
		// Only columns that map to an existing field get the check box; later columns use the
		// default.
		if(col >= 3 && col - 3 < getFieldCount()) return triStateEditor;
		return super.getCellRenderer(row, col, value);
	}

	@Override
	public GridCellEditor getCellEditor(int row, int col, Object value)
	{
		if(col >= 3 && col - 3 < getFieldCount()) return triStateEditor;
		return super.getCellEditor(row, col, value);
	}

	@Override
	public void configureRendererWithValue(int row, int column, GridCellRendererInfo rendererInfo, Object value)
	{
		super.configureRenderer(row, column, rendererInfo);
		// Number values, which come from the two count columns, get a different alignment from
		// text.
		if(value instanceof Number) rendererInfo.setAlignment(4);
	}

	@Override
	public void refresh()
	{
		if(needsReload) {
			// cleared first: the grid's reload refreshes it again
			needsReload = false;
			super.reloadData();
			revalidateGrid();
			fitColumns(3, 2);
		}
	}

	@Override
	public void onChange(int message)
	{
		// Bit 2 only marks the data stale for the next refresh, while bit 4 also reloads at once
		// if the grid is visible.
		if((message & 2) != 0) needsReload = true;
		if((message & 4) != 0) {
			needsReload = true;
			if(this.isVisible()) super.reloadData();
		}
		// Any change resets both sort columns, so the next double click starts a fresh cycle
		// instead of continuing one based on the old order.
		sortColumn = -1;
		rowSortColumn = -1;
	}

	@Override
	public boolean canReset()
	{
		return false;
	}

	@Override
	public boolean canRemove()
	{
		// Removes the selected datasets and reports true whenever rows were selected, even if none
		// could be removed.
		int[] selectedRows = getSelectedRows(true);
		if(selectedRows.length > 0) {
			maintPanel.reportList.getUndoManager().beginUndo("UndoDatasetDelete");
			maintPanel.recordDatasetChange();
			int newLength = maintPanel.datasets.length;
			boolean warnedAboutEphemeral = false;
			int ri;
			// Walking from the last selected index backwards keeps the earlier indices valid. For
			// example, with selection {1,3} out of 5, entry 4 shifts to 3 (newLength 4); then
			// entries 2 and 3 shift to 1 and 2 (newLength 3).
			for(ri = selectedRows.length - 1; ri >= 0; --ri) {
				int li = selectedRows[ri];
				ReportDataset ds = maintPanel.datasets[li];
				// Ephemeral datasets are kept, and the error appears only once however many of
				// them are selected.
				if(ds.isEphemeral()) {
					if(!warnedAboutEphemeral) {
						warnedAboutEphemeral = true;
						MessageDialog.showError(resourceBundle, "Built_in_data_sets_cannot");
					}
				} else {
					// The dataset's reports are cleared before the entry is dropped from the
					// array.
					ds.clearReports(maintPanel.fieldProvider.getSandbox(), !maintPanel.fieldsDeferred, maintPanel.fields);
					int count = newLength - li - 1;
					if(count > 0) {
						System.arraycopy(maintPanel.datasets, li + 1, maintPanel.datasets, li, count);
					}
					--newLength;
					maintPanel.datasets[newLength] = null;
				}
			}
			// If every selected dataset was ephemeral, the begun undo edit is discarded so no
			// empty undo step remains; endEdit still closes it.
			if(newLength != maintPanel.datasets.length) {
				ReportDataset[] newDatasets = new ReportDataset[newLength];
				if(newLength > 0) {
					System.arraycopy(maintPanel.datasets, 0, newDatasets, 0, newLength);
				}
				maintPanel.setDatasets(newDatasets);
				repaint();
			} else {
				maintPanel.reportList.getUndoManager().discardEdit();
			}
			maintPanel.reportList.getUndoManager().endEdit();
			return true;
		}
		return false;
	}

	@Override
	public boolean canPaste()
	{
		// Prompts for a new dataset's name; a null value means the dialog was cancelled and
		// nothing changes.
		SingleInputDialog dialog = new SingleInputDialog(Client.getMainFrame(), resourceBundle, "NewDatasetDlgTitle", "NewDatasetDlgPrompt");
		dialog.setHelpPage("dlgNewDataSet");
		dialog.show();
		String datasetName = dialog.getValue();
		if(datasetName != null) {
			maintPanel.reportList.getUndoManager().beginUndo("UndoDatasetAdd");
			maintPanel.recordDatasetChange();
			int[] selectedRows = getSelectedRows(true);
			// Without a selection, the new dataset is appended at the end.
			int insertAt = maintPanel.datasets.length;
			if(selectedRows.length > 0) insertAt = Math.max(selectedRows[selectedRows.length - 1], 5);
			ReportDataset[] newDatasets = new ReportDataset[maintPanel.datasets.length + 1];
			if(insertAt > 0) System.arraycopy(maintPanel.datasets, 0, newDatasets, 0, insertAt);
			// Entries from insertAt onward shift one slot right, leaving a gap for the new
			// dataset.
			if(maintPanel.datasets.length > 0) {
				System.arraycopy(maintPanel.datasets, insertAt, newDatasets, insertAt + 1, maintPanel.datasets.length - insertAt);
			}
			newDatasets[insertAt] = new ReportDataset(datasetName);
			maintPanel.setDatasets(newDatasets);
			maintPanel.reportList.getUndoManager().endEdit();
			// The new row is selected and scrolled into view.
			selectRows(new int[]{ insertAt });
			scrollToCell(insertAt, 0);
			repaint();
			return true;
		}
		return false;
	}

	@Override
	public boolean canClear()
	{
		return false;
	}

	@Override
	public boolean canInsert()
	{
		return false;
	}

	@Override
	public boolean canFill()
	{
		return false;
	}

	@Override
	public boolean supportsAction(int action)
	{
		// Actions 0 and 7 are always available; action 1 only when at least one row is selected.
		switch(action) {
			case 0:
			case 7:
				return true;
			case 1:
				int[] selectedRows = getSelectedRows(true);
				return selectedRows != null && selectedRows.length > 0;
		}
		return false;
	}

	@Override
	public MasterReport[] getSelectedReports()
	{
		return null;
	}

	/**
	 * A check box centred in a panel, used for both rendering and editing, so prepareEditor simply
	 * renders. Keys typed on the panel are forwarded to the box, and a toggle fires
	 * actionPerformed, which stops editing and commits the cell at once.
	 */
	public class BooleanTriStateEditor extends AbstractGridCellEditor implements KeyListener, ActionListener, GridCellRenderer
	{
		private JTriStateCheckBox checkBox;
		public JPanel panel = new JPanel();

		public BooleanTriStateEditor()
		{
			panel.setLayout(new ExtGridBagLayout());
			panel.setOpaque(true);
			checkBox = new JTriStateCheckBox(true, false);
			checkBox.setFocusPainted(false);
			checkBox.setHorizontalAlignment(0);
			panel.add(checkBox, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

			panel.addKeyListener(this);
			checkBox.addActionListener(this);
		}

		@Override
		public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value)
		{
			GridCellComponent.applyStyle(rendererInfo, checkBox);
			GridCellComponent.applyStyle(rendererInfo, panel);
			rendererInfo.setFocused(false);
			// setValue3 disables the box for null, but the next lines re-enable it, so rendered
			// cells always look enabled.
			setValue3(value);
			checkBox.setForeground(rendererInfo.getForeground());
			checkBox.setBackground(rendererInfo.getBackground());
			checkBox.setEnabled(true);
			return panel;
		}

		@Override
		public Component prepareEditor(GridCellEditorInfo editorInfo, Object value)
		{
			prepareRenderer((GridCellRendererInfo)editorInfo, value);
			return panel;
		}

		@Override
		public void setValue3(Object value)
		{
			// Null gives a disabled, unchecked box; a State is applied as it is; a Boolean maps to
			// checked or unchecked; any other value, such as the "" of a column past the fields,
			// leaves the previous state.
			checkBox.setEnabled(value != null);
			if(value == null) {
				checkBox.setSelected(false);
			} else if(value instanceof JTriStateCheckBox.State) {
				checkBox.setState((JTriStateCheckBox.State)value);
			} else if(value instanceof Boolean) {
				checkBox.setSelected(((Boolean)value).booleanValue());
			}
		}

		@Override
		public Object getValue3()
		{
			// setCellValue ignores this value and toggles from the dataset's current membership
			// instead.
			return checkBox.getState();
		}

		@Override
		public void focusEditor(EventObject eventObject, Component component, GridCellEditorInfo editorInfo)
		{
			checkBox.setNextFocusableComponent(component);
		}

		@Override
		public boolean shouldStartEdit(EventObject eventObject)
		{
			// Any event starts an edit, so a single click toggles the box.
			return true;
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
			checkBox.dispatchEvent(e);
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			checkBox.dispatchEvent(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			checkBox.dispatchEvent(e);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			stopEditing();
		}
	}

	class DatasetFieldsModel implements GridDataModel
	{
		public DatasetFieldsModel()
		{
		}

		/**
		 * Reorders the field columns by their state in the dataset at row, then rewrites every
		 * stored field index to match.
		 */
		public void sortByColumn(int row)
		{
			// Repeated clicks on the same dataset cycle through -1, 1 and 0 (sort by field name).
			if(row == sortColumn) {
				if(sortDirection == -1) {
					sortDirection = 1;
				} else if(sortDirection == 1) {
					sortDirection = 0;
				} else {
					sortDirection = -1;
				}
			} else {
				sortColumn = row;
				sortDirection = -1;
			}
			Integer[] sortedRows = new Integer[getFieldCount()];
			int r;
			for(r = 0; r < sortedRows.length; ++r) sortedRows[r] = new Integer(r);
			if(sortDirection != 0) {
				Arrays.sort(sortedRows, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2)
					{
						int ri = ((Integer)o1).intValue();
						int rj = ((Integer)o2).intValue();
						// Ranks are 0 for absent, 1 for used and 2 for contained but unused. With
						// direction -1 the higher rank sorts first: unused, then used, then
						// absent.
						int si = (getDataset(sortColumn).containsField(ri) ? (getDataset(sortColumn).usesField(ri) ? 1 : 2) : 0);
						int sj = (getDataset(sortColumn).containsField(rj) ? (getDataset(sortColumn).usesField(rj) ? 1 : 2) : 0);
						return (si - sj) * sortDirection;
					}
				}
				);
			} else {
				// Direction 0 restores field-name order.
				Arrays.sort(sortedRows, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2)
					{
						int ri = ((Integer)o1).intValue();
						int rj = ((Integer)o2).intValue();
						String ni = getField(ri).getName();
						String nj = getField(rj).getName();
						return Util.SORT_COMPARATOR.compare(ni, nj);
					}
				}
				);
			}
			// Reorder the fields and remap the field indices held by datasets and reports.
			Field[] newFields = new Field[getFieldCount()];
			// newIndices maps each old index to its new position. For example, sortedRows [2,0,1]
			// gives newFields [f2,f0,f1] and newIndices [1,2,0], so old field 0 now sits at 1.
			Integer[] newIndices = new Integer[getFieldCount()];
			for(r = 0; r < sortedRows.length; ++r) {
				newFields[r] = getField(sortedRows[r].intValue());
				newIndices[sortedRows[r].intValue()] = new Integer(r);
			}
			// The fields are written back into the panel's own array, so every holder of that
			// array sees the new order.
			for(r = 0; r < getFieldCount(); ++r) {
				setField(r, newFields[r]);
			}
			for(r = 0; r < getDatasetCount(); ++r) {
				getDataset(r).remapFields(newIndices);
			}
			// Reports store field bits by index, so without this remap they would refer to the
			// wrong fields.
			for(r = 0; r < getMasterReportCount(); ++r) {
				getMasterReport(r).remapFieldBits(newIndices);
			}
		}

		/**
		 * Reorders the dataset rows by their values in the given grid column; only row positions
		 * change, so field indices stay as they are.
		 */
		public void sortByRow(int column)
		{
			// The name column starts ascending, all other columns descending.
			if(column == rowSortColumn) {
				// Clicking the same column again reverses the direction.
				rowSortDirection = -rowSortDirection;
			} else {
				rowSortColumn = column;
				if(column == 0) {
					rowSortDirection = 1;
				} else {
					rowSortDirection = -1;
				}
			}
			Integer[] rowNumbers = new Integer[getDatasetCount()];
			int r;
			for(r = 0; r < rowNumbers.length; ++r) {
				rowNumbers[r] = new Integer(r);
			}
			Arrays.sort(rowNumbers, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					int ri = ((Integer)o1).intValue();
					int rj = ((Integer)o2).intValue();
					Object v1 = DatasetFieldsModel.this.getCellValue(ri, rowSortColumn);
					Object v2 = DatasetFieldsModel.this.getCellValue(rj, rowSortColumn);
					int result;
					if(rowSortColumn >= 3) {
						// Field cells rank by identity: SELECTED is 1, INDETERMINATE is 2, and
						// anything else is 0.
						int s1 = v1 == JTriStateCheckBox.SELECTED ? 1 : (v1 == JTriStateCheckBox.INDETERMINATE ? 2 : 0);
						int s2 = v2 == JTriStateCheckBox.SELECTED ? 1 : (v2 == JTriStateCheckBox.INDETERMINATE ? 2 : 0);
						result = s1 - s2;
					} else {
						// Comparable values are compared directly; otherwise their strings are
						// compared, with null treated as "".
						if(v1 instanceof Comparable && v2 instanceof Comparable) {
							result = ((Comparable)v1).compareTo(v2);
						} else {
							if(v1 == null) v1 = "";
							if(v2 == null) v2 = "";
							result = v1.toString().compareTo(v2.toString());
						}
					}
					return result * rowSortDirection;
				}
			}
			);
			ReportDataset[] newDatasets = new ReportDataset[getDatasetCount()];
			for(r = 0; r < rowNumbers.length; ++r) {
				newDatasets[r] = getDataset(rowNumbers[r].intValue());
			}
			// The datasets are written back into the panel's array in place.
			for(r = 0; r < getDatasetCount(); ++r) setDataset(r, newDatasets[r]);
		}

		@Override
		public int getNumRows()
		{
			return getDatasetCount();
		}

		@Override
		public int getNumColumns()
		{
			return getFieldCount() + 3;
		}

		@Override
		public Object getRowHeaderValue(int r)
		{
			return "";
		}

		@Override
		public Object getColumnHeaderValue(int c)
		{
			String result = "";
			// Columns 0 to 2 use the fixed headers, a field column uses the field name, and
			// columns past the fields get empty text.
			if(c >= 0 && c <= 2) {
				result = headerInfos[c].text;
			} else if(c - 3 < getFieldCount()) {
				result = getField(c - 3).getName();
			}
			return result;
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int c)
		{
			if(c >= 0 && c <= 2) {
				return new HelpInfo(headerInfos[c]);
			} else if(c - 3 < getFieldCount()) {
				return new HelpInfo(getField(c - 3));
			} else {
				return null;
			}
		}

		@Override
		public Object getCellValue(int row, int column)
		{
			Object result = "";
			if (column == 0) {
				// Column 0 returns the dataset object itself, not its name.
				result = getDataset(row);
			} else if (column == 1) {
				result = new Integer(getDataset(row).getReportCount());
			} else if (column == 2) {
				result = new Integer(getDataset(row).getFieldCount());
			} else if (column >= 3 && column - 3 < getFieldCount()) {
				// A field that is contained and used shows as SELECTED, contained but unused as
				// INDETERMINATE, and absent as UNSELECTED.
				if (getDataset(row).containsField(column - 3)) {
					if (getDataset(row).usesField(column - 3)) {
						result = JTriStateCheckBox.SELECTED;
					} else {
						result = JTriStateCheckBox.INDETERMINATE;
					}
				} else {
					result = JTriStateCheckBox.UNSELECTED;
				}
			}
			return result;
		}

		@Override
		public boolean setCellValue(Object value, int row, int column)
		{
			if (column == 0) {
				String newName = value.toString();
				// A blank name shows an error and falls through to return false.
				if (newName == null || newName.trim().length() <= 0) {
					MessageDialog.showError(resourceBundle, "BlankNameMsg");
				} else {
					for (int r = 0; r < getDatasetCount(); ++r) {
						// The row being renamed is skipped, so keeping its own name does not count
						// as a duplicate.
						if (r != row && Util.NAME_COMPARATOR.compare(newName, getDataset(r).getName()) == 0) {
							MessageDialog.showFormattedError(resourceBundle, "DuplicateNameMsg", new String[] { newName });
							return false;
						}
					}
					maintPanel.reportList.getUndoManager().beginUndo("UndoDataSetNameChange");
					getDataset(row).recordUndoState();
					getDataset(row).setName(newName);
					maintPanel.reportList.getUndoManager().endEdit();
					// Sends message 2, which onChange treats as needing a reload.
					maintPanel.notifyGrids(2);
					return true;
				}
			} else if (column >= 3) {
				// The edited value is ignored: the cell toggles the field relative to the
				// dataset's current membership.
				int fieldNum = column - 3;
				if (getDataset(row).containsField(fieldNum)) {
					// If reports already use the field, removal needs confirmation; any response
					// other than 0 cancels before the undo edit begins.
					int usageCount = getDataset(row).countReportsUsing(maintPanel.fieldProvider.getSandbox(), fieldNum);
					if (usageCount > 0) {
						Object[] params = { getField(fieldNum).getName(), Integer.toString(usageCount) };
						int response = MessageDialog.showConfirmation(resourceBundle, "RemoveFieldConfirmer", params);
						if (response != 0) return false;
					}
				}
				maintPanel.reportList.getUndoManager().beginUndo("UndoFieldChange");
				getDataset(row).recordUndoState();
				if (getDataset(row).containsField(fieldNum)) {
					getDataset(row).removeField(maintPanel.fieldProvider.getSandbox(), fieldNum, getFields());

				} else {
					getDataset(row).addField(fieldNum, getFields());
				}
				maintPanel.reportList.getUndoManager().endEdit();
				selectCell(row, -1, row, -1);
			}
			return false;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Ephemeral datasets are read-only; for other datasets only the name and field columns
			// can be edited, never the counts.
			if(getDataset(row).isEphemeral()) return false;
			return column == 0 || column >= 3;
		}

		@Override
		public boolean clear(int row, int column)
		{
			return false;
		}
	}
}
