/*
 * Shows one row per report held by the maintenance panel: column 0 is the report name, column 1 a
 * combo that picks the report's dataset, and each later column a dataset with per-report field
 * overlap counts. The grid keeps no copy of reports or datasets; it reads and writes the panel's
 * arrays, so sorting here reorders the panel's own data. Edits lock the report, run between the
 * panel undo manager's beginUndo and endEdit, then call notifyGrids with reason bits. onChange
 * turns those bits into the dirty flag that refresh consumes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReportDatasetGrid extends PopupMenuGrid implements ReportMaintPanel.MaintGrid {

	/**
	 * Nine entries keyed in the bundle: 0 and 1 label the two fixed columns, 2 is the format
	 * pattern for every dataset column header, and 3 to 8 give help for dataset columns by
	 * position.
	 */
	private static final GridColHeaderInfo[] columnHeaders;
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportDatasetGrid");
	static {
		columnHeaders = new GridColHeaderInfo[9];
		columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "ReportColName");
		columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "UsedDatasetColName");
		columnHeaders[2] = new GridColHeaderInfo(resourceBundle, "DatasetHdrXML");
		columnHeaders[3] = new GridColHeaderInfo(resourceBundle, "UseFullDataset");
		columnHeaders[4] = new GridColHeaderInfo(resourceBundle, "UseNoneDataset");
		columnHeaders[5] = new GridColHeaderInfo(resourceBundle, "UseBestDataset");
		columnHeaders[6] = new GridColHeaderInfo(resourceBundle, "UseExposedDataset");
		columnHeaders[7] = new GridColHeaderInfo(resourceBundle, "UseMyWorkDataset");
		columnHeaders[8] = new GridColHeaderInfo(resourceBundle, "UserDefinedDataset");
	}
	/**
	 * -1 means no report sort is active, so the next header double-click on any column starts
	 * ascending; a repeat click on the same column flips the sign of sortDirection.
	 */
	public int sortColumn = -1;
	public int sortDirection;
	/**
	 * Same scheme for sorting datasets by the values in one row; the row number is stored here.
	 */
	public int dataSortColumn = -1;
	public int dataSortDirection;
	public ReportMaintPanel maintPanel;
	/**
	 * Starts true so the first refresh loads the grid.
	 */
	public boolean dirty = true;

	public ReportDatasetGrid(ReportMaintPanel maintPanel) {
		super(null, null, null);
		setDataModel(new RDSModel());
		this.maintPanel = maintPanel;
		setSelectionMode(1);
		setRowModel(new DefaultGridRowModel(this) {
			// The header row is three lines high
			@Override
			public int getRowHeight(int r) {
				if (r < 0)
					return super.getRowHeight(r) * 3;
				return super.getRowHeight(r);
			}
		});
	}

	private MasterReport getReport(int r) {
		return maintPanel.reports[r];
	}

	private MasterReport setReport(int r, MasterReport report) {
		maintPanel.reports[r] = report;
		return report;
	}

	private int getReportCount() {
		return maintPanel.reportCount;
	}

	private ReportDataset getDataset(int c) {
		return maintPanel.datasets[c];
	}

	private void setDataset(int c, ReportDataset dataset) {
		maintPanel.datasets[c] = dataset;
	}

	/**
	 * With no dataset array the count is 0, leaving only the name and combo columns.
	 */
	private int getDatasetCount() {
		return maintPanel.datasets != null ? maintPanel.datasets.length : 0;
	}

	private Sandbox getSandbox() {
		return maintPanel.fieldProvider.getSandbox();
	}

	@Override
	public boolean supportsAction(int action) {
		// Action 1 needs at least one selected row and action 5 exactly one; 7 and 10 are always
		// offered and any other action is refused.
		switch (action) {
			case 1:
			{
				int selectedReports[] = getSelectedRows(true);
				return (selectedReports != null)
					&& (selectedReports.length > 0);
			}
			case 5:
			{
				int selectedReports[] = getSelectedRows(true);
				return (selectedReports != null)
					&& (selectedReports.length == 1);
			}
			case 7:
			case 10:
				return true;
		}
		return false;
	}

	@Override
	public void mousePressed(MouseEvent mouseEvent) {
		// Only unconsumed multi-clicks act: a row of -1 means the column header was hit and
		// reports are sorted by that column, a column of -1 means the row header was hit and
		// datasets are sorted by that row. The cast relies on the constructor having installed an
		// RDSModel.
		if (!(mouseEvent.isConsumed()) && (mouseEvent.getClickCount() > 1)) {
			int rnum = getRowAtPoint(mouseEvent.getPoint());
			int cnum = getColumnAtPoint(mouseEvent.getPoint());
			DatasetReportsModel datasetReportsModel = (DatasetReportsModel)getDataModel();
			if (rnum == -1) {
				datasetReportsModel.sortReports(cnum);
				repaintCells(-1, -1, -1, -1);
			} else if (cnum == -1) {
				datasetReportsModel.sortDatasets(rnum);
				repaintCells(-1, -1, -1, -1);
			}
		}
	}

	@Override
	public GridCellEditor getCellEditor(int r, int c, Object value) {
		GridCellEditor editor;
		// The model picks an editor by cell kind first; a null answer falls back to the base
		// grid's editor.
		if (getDataModel() instanceof DatasetReportsModel) {
			editor = ((DatasetReportsModel) getDataModel()).getEditor(r, c, value);
			if (editor != null)
				return editor;
		}
		return super.getCellEditor(r, c, value);
	}

	@Override
	public GridCellRenderer getCellRenderer(int r, int c, Object value) {
		GridCellRenderer renderer;
		if (getDataModel() instanceof DatasetReportsModel) {
			renderer = ((DatasetReportsModel) getDataModel()).getRenderer(r, c, value);
			if (renderer != null)
				return renderer;
		}
		return super.getCellRenderer(r, c, value);
	}

	@Override
	public void refresh() {
		if (dirty) {
			// cleared first: the grid's reload refreshes it again
			dirty = false;
			reload();
		}
	}

	/** Lays the columns out again in the current order. */
	@Override
	public void refreshOrder() {
		rebuildColumns();
	}

	@Override
	public void onChange(int reason) {
		// Bit 1 comes from report renames and bit 2 from dataset changes (3 sets both); either
		// marks the grid for reload. Every call drops both sort columns, so the next header click
		// starts a fresh ascending sort.
		if ((reason & 1) != 0)
			dirty = true;
		if ((reason & 2) != 0)
			dirty = true;
		sortColumn = -1;
		dataSortColumn = -1;
	}

	@Override
	public boolean canReset() {
		return maintPanel.alphabetize();
	}

	@Override
	public boolean canInsert() {
		return false;
	}

	@Override
	public boolean canClear() {
		return false;
	}

	@Override
	public boolean canRemove() {
		// deleteSelectedReports runs here, so calling this has that effect; the result is true
		// when the value it returns differs from the report count read before the call.
		int count = getReportCount();
		int mask = maintPanel.deleteSelectedReports(this);
		return count != mask;
	}

	@Override
	public boolean canPaste() {
		// addReport runs here in the same way, and the result is true when its return value
		// differs from the prior report count.
		int count = getReportCount();
		int max = maintPanel.addReport(this);
		return count != max;
	}

	@Override
	public boolean canFill() {
		return false;
	}

	@Override
	public MasterReport[] getSelectedReports() {
		// Selected row indices map straight to panel reports in selection order; nothing selected
		// gives null rather than an empty array.
		int selectedReports[] = getSelectedRows(true);
		if (selectedReports.length > 0) {
			MasterReport reports[] = new MasterReport[selectedReports.length];
			for (int i = 0; i < selectedReports.length; ++i)
				reports[i] = getReport(selectedReports[i]);
			return reports;
		} else {
			return null;
		}
	}

	public static GridColHeaderInfo[] getColumnHeaders() {
		return columnHeaders;
	}

	/**
	 * Subclasses decide cell kinds through the is...Cell predicates; the renderers, editors and
	 * combo model are built once per model and reused for every cell, with their contents reset on
	 * each request.
	 */
	abstract class DatasetReportsModel implements GridDataModel {
		public AffinityRenderer assignmentRenderer;
		public AffinityRenderer assignmentEditor;
		public GridCellComboBoxRenderer datasetComboRenderer;
		public DefaultComboBoxModel datasetComboModel;
		public GridCellComboBoxEditor datasetComboEditor;

		public DatasetReportsModel() {
			assignmentRenderer = new AffinityRenderer();
			assignmentEditor = new AffinityRenderer();
			datasetComboRenderer = new GridCellComboBoxRenderer();
			datasetComboModel = new DefaultComboBoxModel();
			datasetComboEditor = new GridCellComboBoxEditor(datasetComboModel);
		}

		@Override
		public abstract int getNumRows();

		@Override
		public abstract int getNumColumns();

		public abstract boolean isAssignmentCell(int r, int c);

		public abstract boolean isNameCell(int r, int c);

		public abstract boolean isComboCell(int r, int c);

		public abstract boolean isCountCell(int r, int c);

		public abstract boolean isReportNameCell(int r, int c);

		public abstract ReportDataset getDatasetAt(int r, int c);

		public abstract MasterReport getReportAt(int r, int c);

		@Override
		public abstract Object getColumnHeaderValue(int c);

		@Override
		public abstract HelpInfo getColumnHeaderHelpInfo(int c);

		public abstract void selectDatasetColumn(int dataSetNum);

		public abstract void refreshCell(int r, int c);

		@Override
		public boolean clear(int r, int c) {
			return false;
		}

		/**
		 * Builds a permutation of row indices ordered by each row's value in the sort column, then
		 * writes the reports back in that order. Example: the first double-click on column 0 sets
		 * direction 1 (ascending), a second one sets -1. Arrays.sort on objects is stable, so
		 * equal rows keep their relative order.
		 */
		public void sortReports(int cnum) {
			if (cnum == sortColumn)
				sortDirection = -sortDirection;
			else {
				sortColumn = cnum;
				sortDirection = 1;
			}
			Integer index[] = new Integer[getReportCount()];
			for (int c = 0; c < index.length; ++c)
				index[c] = new Integer(c);
			Arrays.sort(index, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					// Comparable values such as TotalFields compare directly; if compareTo throws
					// on mixed types, both sides fall back to their strings, with null read as "".
					Object value1 = getCellValue((Integer) o1, sortColumn);
					Object value2 = getCellValue((Integer) o2, sortColumn);
					if ((value1 instanceof Comparable)
						&& (value2 instanceof Comparable)) {
						try {
							return ((Comparable) value1).compareTo(value2) * sortDirection;
						} catch (Exception e) {
							// Can't guarantee value1,value2 are same. Use Strings
						}
					}
					if (value1 == null)
						value1 = "";
					if (value2 == null)
						value2 = "";
					return value1.toString().compareTo(value2.toString()) * sortDirection;
				}
			});
			// The reordered copy is needed because writing into the panel array while reading from
			// it would overwrite reports not yet moved.
			MasterReport sorted[] = new MasterReport[getReportCount()];
			for (int c = 0; c < index.length; ++c)
				sorted[c] = getReport(index[c].intValue());
			for (int c = 0; c < getReportCount(); ++c)
				setReport(c, sorted[c]);
		}

		public void sortDatasets(int cnum) {
			// The first three datasets keep their places
			if (getDatasetCount() > 4) {
				if (cnum == dataSortColumn)
					dataSortDirection = -dataSortDirection;
				else {
					dataSortColumn = cnum;
					dataSortDirection = 1;
				}
				Integer index[] = new Integer[getDatasetCount() - 3];
				for (int c = 0; c < index.length; ++c)
					index[c] = new Integer(c);
				Arrays.sort(index, new Comparator() {

					@Override
					public int compare(Object o1, Object o2) {
						// The key is the clicked row's cell in each dataset column: adding 3 skips
						// the fixed datasets and 2 skips the name and combo columns, so dataset 3
						// is read from column 5. When value1 is Comparable it decides alone,
						// whatever value2's type.
						Object value1 =
							getCellValue(
								dataSortColumn,
								((Integer) o1).intValue() + 3 + 2);
						Object value2 =
							getCellValue(
								dataSortColumn,
								((Integer) o2).intValue() + 3 + 2);
						int result;
						if (value1 instanceof Comparable)
							result = ((Comparable) value1).compareTo(value2);
						else {
							if (value1 == null)
								value1 = "";
							if (value2 == null)
								value2 = "";
							result = value1.toString().compareTo(value2.toString());
						}
						return result * dataSortDirection;
					}
				});
				// Only the movable datasets are collected, and they are written back starting at
				// slot 3.
				ReportDataset sorted[] = new ReportDataset[getDatasetCount() - 3];
				for (int c = 0; c < index.length; ++c)
					sorted[c] = getDataset(index[c].intValue() + 3);
				for (int c = 3; c < getDatasetCount(); ++c)
					setDataset(c, sorted[c - 3]);
			}
		}

		/**
		 * One renderer serves every assignment cell, so updateCounts must load this cell's dataset
		 * and report before each use; null lets the grid choose its default.
		 */
		public GridCellRenderer getRenderer(int r, int c, Object value) {
			if (isAssignmentCell(r, c)) {
				assignmentRenderer.updateCounts(getDatasetAt(r, c), getReportAt(r, c));
				return assignmentRenderer;
			}
			if (isComboCell(r, c)) {
				return datasetComboRenderer;
			}
			return null;
		}

		/**
		 * The combo list is rebuilt per edit: a blank first entry, then every dataset in current
		 * order, with the cell's value preselected.
		 */
		public GridCellEditor getEditor(int r, int c, Object value) {
			if (isAssignmentCell(r, c)) {
				assignmentEditor.updateCounts(getDatasetAt(r, c), getReportAt(r, c));
				return assignmentEditor;
			}
			if (isComboCell(r, c)) {
				datasetComboModel.removeAllElements();
				datasetComboModel.addElement("");
				for (int i = 0; i < getDatasetCount(); i++)
					datasetComboModel.addElement(getDataset(i));
				datasetComboModel.setSelectedItem(value);
				return datasetComboEditor;
			}
			return null;
		}

		@Override
		public Object getRowHeaderValue(int r) {
			return "";
		}

		@Override
		public Object getCellValue(int r, int c) {
			// Cells of no known kind show "". Name and combo cells stay blank for reports with no
			// fields; a count cell reads fields/reports, for example "12/3"; an assignment cell
			// returns a new TotalFields, which is what the report sort compares.
			Object value = "";
			if (isNameCell(r, c)) {
				if (getReportAt(r, c).fieldCount != 0)
					value = getDatasetAt(r, c).getName();
			} else if (isReportNameCell(r, c)) {
				value = getReportAt(r, c).toString();
			} else if (isComboCell(r, c)) {
				if (getReportAt(r, c).fieldCount != 0)
					value = getReportAt(r, c).getDataset();
			} else if (isCountCell(r, c)) {
				value = Integer.toString(getDatasetAt(r, c).getFieldCount()) + "/" + Integer.toString(getDatasetAt(r, c).getReportCount());
			} else if (isAssignmentCell(r, c)) {
				return new TotalFields(getReportAt(r, c), getDatasetAt(r, c));
			}
			return value;
		}

		@Override
		public boolean setCellValue(Object value, int r, int c) {
			boolean changed = false;
			if (isNameCell(r, c)) {
				maintPanel.reportList.getUndoManager().beginUndo(
					"UndoDataSetNameChange");
				getDatasetAt(r, c).recordUndoState();
				getDatasetAt(r, c).setName(value.toString());
				maintPanel.reportList.getUndoManager().endEdit();
				maintPanel.notifyGrids(2);
				changed = true;
			} else if (isReportNameCell(r, c)) {
				if (maintPanel.lockReport(getReportAt(r, c))) {
					maintPanel.reportList.getUndoManager().beginUndo(
						"UndoReportNameChange");
					getReportAt(r, c).recordPropertiesUndo();
					if (!getReportAt(r, c).rename(getSandbox(), value)) {
						maintPanel.reportList.getUndoManager().cancelEdit();
					} else {
						maintPanel.notifyGrids(1);
						changed = true;
					}
					maintPanel.reportList.getUndoManager().endEdit();
				}
			} else if (isAssignmentCell(r, c)) {
				MasterReport report = getReportAt(r, c);
				if (!maintPanel.lockReport(report))
					return false;
				ReportDataset newDataset = getDatasetAt(r, c);
				ReportDataset oldDataset = report.getDataset();
				maintPanel.reportList.getUndoManager().beginUndo("UndoDatasetAssign");
				getDatasetAt(r, c).recordUndoState();
				if (!newDataset.attachReport(getSandbox(), report)) {
					maintPanel.reportList.getUndoManager().cancelEdit();
				} else {
					if (oldDataset != null) {
						for (int i = 0; i < getDatasetCount(); i++) {
							if (getDataset(i) == oldDataset) {
								this.selectDatasetColumn(i);
								break;
							}
						}
					}
					changed = true;
				}
				refreshCell(r, c);
				maintPanel.reportList.getUndoManager().endEdit();
				maintPanel.notifyGrids(2);
			} else if (isComboCell(r, c)) {
				MasterReport report = getReportAt(r, c);
				if (!maintPanel.lockReport(report))
					return false;
				maintPanel.reportList.getUndoManager().beginUndo("UndoDatasetAssign");
				// Identity comparison: a value other than a dataset, such as the blank combo
				// entry, re-attaches the report's current dataset, or attaches nothing when it has
				// none, yet still notifies with both bits and reports a change.
				if (value != report.getDataset()) {
					ReportDataset dataset;
					if (value instanceof ReportDataset)
						dataset = (ReportDataset) value;
					else
						dataset = report.getDataset();
					if (dataset != null) {
						if (dataset.attachReport(getSandbox(), report))
							repaintCells(-1, -1, -1, -1);
					}
					maintPanel.notifyGrids(3);
					changed = true;
				}
				maintPanel.reportList.getUndoManager().endEdit();
			}
			return changed;
		}

		@Override
		public boolean isCellEditable(int r, int c) {
			if (isNameCell(r, c))
				return true;
			else if (isReportNameCell(r, c))
				return !getReportAt(r, c).isShared();
			else if (isComboCell(r, c))
				return getReportAt(r, c).fieldCount > 0;
			else if (isAssignmentCell(r, c))
				return getReportAt(r, c).fieldCount > 0;
			else
				return false;
		}
	}

	/**
	 * Every row is a report, so getReportAt ignores the column; dataset i sits in column i + 2.
	 */
	class RDSModel extends DatasetReportsModel {

		@Override
		public int getNumRows() {
			return getReportCount();
		}

		@Override
		public int getNumColumns() {
			return getDatasetCount() + 2;
		}

		@Override
		public boolean isAssignmentCell(int r, int c) {
			// True for columns 2 up to datasetCount + 1 inclusive.
			return ((c - 2) < getDatasetCount()) && (c >= 2);
		}

		@Override
		public boolean isNameCell(int r, int c) {
			return false;
		}

		@Override
		public boolean isComboCell(int r, int c) {
			return c == 1;
		}

		@Override
		public boolean isCountCell(int r, int c) {
			return false;
		}

		@Override
		public boolean isReportNameCell(int r, int c) {
			return c == 0;
		}

		@Override
		public ReportDataset getDatasetAt(int r, int c) {
			return getDataset(c - 2);
		}

		@Override
		public void selectDatasetColumn(int dataSetNum) {
			repaintCells(-1, dataSetNum + 2, -1, dataSetNum + 2);
		}

		@Override
		public void refreshCell(int r, int c) {
			// Repaints the whole dataset column, whose header and rows show counts, plus this
			// row's combo cell, which shows the assigned dataset.
			repaintCells(-1, c, -1, c);
			repaintCells(r, 1, r, 1);
		}

		@Override
		public MasterReport getReportAt(int r, int c) {
			return getReport(r);
		}

		@Override
		public Object getColumnHeaderValue(int column) {
			String value = "";
			if (column == 0)
				value = getColumnHeaders()[0].text;
			else if (column == 1)
				value = getColumnHeaders()[1].text;
			else if (column >= 2 && (column - 2) < getDatasetCount()) {
				// The pattern from entry 2 receives the XML-escaped dataset name as {0}, its
				// report count as {1} and its field count as {2}; the row passed to getDatasetAt
				// is ignored.
				String ms = getColumnHeaders()[2].text;
				String datasetName = Util.escapeXml(getDatasetAt(0, column).getName());
				value =
					MessageFormat.format(
						ms,
						datasetName,
						Integer.toString(getDatasetAt(0, column).getReportCount()),
					Integer.toString(getDatasetAt(0, column).getFieldCount()));
			}
			return value;
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column) {
			if (column == 0) {
				return new HelpInfo(getColumnHeaders()[column]);
			} else if (column == 1) {
				return new HelpInfo(getColumnHeaders()[column]);
			} else if (column >= 2 && (column - 2) < getDatasetCount()) {
				// Dataset columns take help from entry column + 1 while one exists: columns 2 to 7
				// map to entries 3 to 8, and every later column reuses entry 8.
				if ((column + 1) < getColumnHeaders().length) {
					return new HelpInfo(getColumnHeaders()[column + 1]);
				} else {
					return new HelpInfo(getColumnHeaders()[8]);
				}
			}
			return null;
		}

	}

	/**
	 * Array values go one element per label, extra elements are dropped and leftover labels get "
	 * "; any other non-null value fills only the first label. labels is not filled in here, so it
	 * must hold labels before the first call.
	 */
	public static class MultiLineGridCellHeaderRenderer
		extends JPanel
		implements GridCellRenderer {
		public JLabel labels[];

		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value) {
			int p = 0;
			if (value instanceof String[]) {
				for (p = 0;
					p < ((String[]) value).length && p < labels.length;
					++p)
					labels[p].setText(((String[]) value)[p]);
			} else if (value != null) {
				labels[p++].setText(value.toString());
			}
			for (; p < labels.length; ++p)
				labels[p].setText(" ");
			setForeground(info.getForeground());
			setFont(info.getFont());
			setBackground(info.getBackground());
			return this;
		}
	}

	/**
	 * Counts how a report's fields overlap a dataset's field mask. Example: a report with 10
	 * fields and a dataset with 8, sharing 6, gives used 6, unused 4 and dataset-only 2.
	 */
	static class TotalFields implements Comparable {
		public boolean assigned;
		public int unusedFields;
		public int datasetOnlyFields;
		public int usedFields;

		public TotalFields(MasterReport report, ReportDataset dataset) {
			if (dataset !=null && dataset.isFieldSource()) {
				usedFields =
					report.andFieldBits(dataset.getFieldMask()).cardinality();
				unusedFields = report.fieldCount - usedFields;
				datasetOnlyFields = dataset.getFieldCount() - usedFields;
				// A report with no fields counts as assigned here, as does one that already uses
				// this dataset.
				assigned =
					(unusedFields + usedFields) == 0
						|| (report.getDataset() == dataset);

			} else {
				// With no dataset, or one that is not a field source, every report field counts as
				// used; assigned then means the report's dataset is this one, and for null that
				// means the report has none.
				usedFields = report.fieldCount;
				unusedFields = 0;
				datasetOnlyFields = 0;
				assigned = (report.getDataset() == dataset);
			}
		}

		@Override
		public int compareTo(Object o) {
			if (o instanceof TotalFields) {
				TotalFields td = (TotalFields) o;
				if (unusedFields == td.unusedFields) {
					if (assigned && !td.assigned)
						return +1;
					if (!assigned && td.assigned)
						return -1;
					if (datasetOnlyFields == td.datasetOnlyFields)
						return td.usedFields - usedFields;
					return (datasetOnlyFields - td.datasetOnlyFields);
				}
				if (unusedFields == 0 && assigned)
					return 1;
				if (td.unusedFields == 0 && td.assigned)
					return -1;
				return unusedFields - td.unusedFields;
			}
			return 0;
		}
	}
}
