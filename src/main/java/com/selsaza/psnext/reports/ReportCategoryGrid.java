/*
 * Presents the maintenance panel's reports as an editable grid with one row per report, a name
 * column, a shared-flag column and one Boolean column per category. The grid is its own data
 * model. It reads reports, their count and the categories straight from the panel's public fields
 * on every call, so the row and column counts follow the panel without copying. An edit locks the
 * report through the panel, wraps the change in an undo group on the report list, and then
 * notifies the panel. Five can-action hooks run panel operations directly and return whether
 * anything changed.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.RotatedHeaderGrid;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;

import java.util.ResourceBundle;

public class ReportCategoryGrid extends RotatedHeaderGrid 
	implements GridDataModel, ReportMaintPanel.MaintGrid
{
	/**
	 * The header table below resolves its column titles and tips from this bundle.
	 */
	static public ResourceBundle resourceBundle =
		ExtResourceBundle.forBaseName("reports.ReportCategoryGrid"); 

	/**
	 * Entries 0 and 1 title the name and shared columns; entry 2 has no title and only supplies
	 * the tooltip shared by every category column.
	 */
	private static final GridColHeaderInfo [] columnHeaders =
		new GridColHeaderInfo[]
	{
		new GridColHeaderInfo(resourceBundle,
			"Report_NameColHeader"),
		new GridColHeaderInfo(resourceBundle,
			"Reserved_ColHeader"),
		new GridColHeaderInfo(resourceBundle,
			null,
			"Categories_Tip"),
	};

	public ReportMaintPanel maintPanel;

	//--------------------------------------------------------------
	public ReportCategoryGrid(ReportMaintPanel maintPanel)
	{
		// Passes 1 to the rotated-header base class.
		super(1);
		this.maintPanel = maintPanel;
		
		// The grid answers its own data-model calls, so every value comes from the panel fields
		// read by the helpers at the bottom.
		setDataModel(this);
		// Keeps the report-name column fixed.
		setFixedColumnCount(1);

		setColumnOptions(0,true,true);
	}

	//--------------------------------------------------------------
	public boolean dirty = true;

	//--------------------------------------------------------------
	@Override
	public void onChange(int bitmask)
	{
		// Bits 1 and 8 of the change mask each only mark the grid dirty, and the rebuild waits for
		// the next refresh call; other bits are ignored.
		if ((bitmask & 1) != 0)
		{
			dirty = true;
		}
		if ((bitmask & 8) != 0)
		{
			dirty = true;
		}
	}

	//--------------------------------------------------------------
	@Override
	public void refresh()
	{
		if (dirty)
		{
			// cleared first: the header renderer sets a row model, which refreshes the grid again
			dirty = false;

			// Rebuilds the rotated headers from the current category list, then resets the sizing
			// of the name and shared columns.
			super.createHeaderRenderer();

			setColumnSizing(0,2);
			setColumnSizing(1,2);
		}
	}

	//--------------------------------------------------------------
	@Override
	public MasterReport [] getSelectedReports()
	{
		// Returns null rather than an empty array when no row is selected, so callers must check
		// for null; otherwise each selected row index maps to the report at that index in the
		// panel.
		int [] selected = getSelectedRows(true);
		if (selected.length > 0)
		{
			MasterReport [] reports = new MasterReport[selected.length];
			
			for (int r = 0; r < selected.length; r++)
				reports[r] = getReport(selected[r]);
			
			return reports;
		}
		return null;
	}

	//--------------------------------------------------------------
	@Override
	public int getNumRows()
	{
		return getReportCount();
	}

	//--------------------------------------------------------------
	@Override
	public int getNumColumns()
	{
		// Two fixed columns plus one per category. With three categories there are five columns,
		// and columns 2 to 4 map to categories 0 to 2. A null category array leaves only the two
		// fixed columns.
		if (getCategories() != null)
			return 2 + getCategories().length;
		else
			return 2;
	}

	//--------------------------------------------------------------
	// Column Headers
	//--------------------------------------------------------------
	@Override
	public Object getColumnHeaderValue(int colIndx)
	{
		if (colIndx >= 0 && colIndx <= 1)
			return columnHeaders[colIndx].text;
		
		// A category column returns the category object itself as its header value, offset by the
		// two fixed columns.
		Object cat = 
			getCategories()[colIndx-2];

		return cat;
	}
	
	 //--------------------------------------------------------------
	 @Override
	 public HelpInfo getColumnHeaderHelpInfo(int colIndx)
	 {
		if (colIndx >= 0 && colIndx <= 1)
			return new HelpInfo(columnHeaders[colIndx]);
		
		// Every category column shares the tip-only third header, and a negative index falls
		// through to null.
		if (colIndx > 1)	// all category columns
			return new HelpInfo(columnHeaders[2]);

		return null;
	}

	//--------------------------------------------------------------
	// Row Headers
	//--------------------------------------------------------------
	@Override
	public Object getRowHeaderValue (int rowIndx)
	{
		return null;
	}
	 
	//--------------------------------------------------------------
	@Override
	public boolean isCellEditable(int rowIndx, int colIndx)
	{
		// A shared report's name is read-only, the shared column needs object right 14 from the
		// client permissions, and category cells are always editable.
		if (colIndx == 0)
			return !getReport(rowIndx).isShared();
		else if (colIndx == 1)
			return Client.getPermissions().hasObjectRight(14);
		else
			return true;
	}

	 //--------------------------------------------------------------
	 @Override
	 public Object getCellValue(int rowIndx, int colIndx)
	 {
		// A negative row has no report and yields null.
		if (rowIndx < 0)
			return null;

		MasterReport report = getReport(rowIndx);
		
		if (colIndx == 0)
		{
			return report.getTitleText(); 
		}
		else if (colIndx == 1)
		{
			return new Boolean( report.isShared() );
		}

		// A category cell shows whether the report carries the category for its column, again
		// offset by two.
		MasterReport.ReportCategory cat = 
			(MasterReport.ReportCategory) getCategories()[colIndx-2];

		return new Boolean( report.hasCategory(cat) );
	 }

	//--------------------------------------------------------------
	@Override
	public boolean setCellValue(Object val, int rowIndx, int colIndx)
	{
		// A null value is rejected before any lock is requested.
		if (val != null)
		{
			MasterReport report = getReport(rowIndx);

			// When the panel cannot lock the report, nothing changes and no undo group is started.
			if (!maintPanel.lockReport(report))
				return false;
				
			
			if (colIndx == 0)	// edit name
			{
				maintPanel.reportList.getUndoManager().beginUndo
					("UndoReportNameChange");
				report.recordPropertiesUndo();

				boolean renamed = report.rename(getSandbox(),val);

				// A failed rename discards the recorded undo before the group is closed, and
				// beginUndo and endUndo stay paired either way.
				if (!renamed)
					maintPanel.reportList.getUndoManager()
						.discardUndo();

				maintPanel.reportList.getUndoManager()
					.endUndo();

				// The panel is notified with mask 1 even when the rename failed, which marks the
				// grids dirty through onChange.
				maintPanel.notifyGrids(1);

				return renamed;
			}
			else if (val instanceof Boolean)
			{
				// Column 0 has already taken the rename branch, so only columns 1 and up reach
				// here with a Boolean; any other value type returns false.
				if (colIndx == 1) // set shared
				{
					maintPanel.reportList.getUndoManager().beginUndo
						("UndoReportReservedChange");
					report.recordPropertiesUndo();
					
					report.setShared( ((Boolean) val).booleanValue() );
				}
				else
				{
					maintPanel.reportList.getUndoManager().beginUndo
						("UndoReportCategoryChange");
					report.recordPropertiesUndo();
					
					report.setCategory((MasterReport.ReportCategory)(getCategories()[colIndx - 2]),
									   ((Boolean) val).booleanValue());
				}

				maintPanel.reportList.getUndoManager().endUndo();

				// After the undo group is closed, a category edit also has the panel reset its
				// flag for that category; a shared-flag edit skips this.
				if (colIndx > 1)
				{
					maintPanel.resetCategoryFlag
						((MasterReport.ReportCategory)(getCategories()[colIndx - 2]));
				}
				
				return true;
			}
		}
		
		return false;
	}

	//--------------------------------------------------------------
	@Override
	public boolean clear(int rowIndx, int colIndx)
	{
		return false;
	}

	//--------------------------------------------------------------
	@Override
	public boolean canFill()
	{
		return false;
	}

	//--------------------------------------------------------------
	@Override
	public boolean canReset()
	{
		// Runs the panel's alphabetize and returns its result.
		return maintPanel.alphabetize();
	}

	//--------------------------------------------------------------
	@Override
	public boolean canInsert()
	{
		// Moves the selected reports down through the panel and returns the panel's result.
		return maintPanel.moveReportsDown(this);
	}

	//--------------------------------------------------------------
	@Override
	public boolean canClear()
	{
		// Moves the selected reports up through the panel and returns the panel's result.
		return maintPanel.moveReportsUp(this);
	}

	//--------------------------------------------------------------
	@Override
	public boolean canRemove()
	{
		// Java evaluates getReportCount() before the deletion runs, so this is true when the value
		// the panel returns differs from the count read beforehand.
		return getReportCount() != maintPanel.deleteSelectedReports(this);
	}

	//--------------------------------------------------------------
	@Override
	public boolean canPaste()
	{
		// Same pattern as canRemove: true when the panel's returned value differs from the report
		// count read before adding.
		return getReportCount() != maintPanel.addReport(this);
	}

	//--------------------------------------------------------------
	@Override
	public boolean supportsAction(int action)
	{
		// Action 1 needs any selection, actions 2 and 3 also need the panel sorted by category,
		// action 4 needs that sort with no rows or all rows selected, action 5 needs exactly one
		// selected row, actions 0 and 9 are always supported, and any other action is not.
		switch (action)
		{
			case 1:
			{
				int [] selected = getSelectedRows(true);
				
				return (selected != null && selected.length > 0);
			}

			case 2:
			case 3:
			{
				if (!maintPanel.sortedByCategory)
					return false;

				int [] selected = getSelectedRows(true);
				
				return (selected != null && selected.length > 0);
			}
			
			case 4:
			{
				if (!maintPanel.sortedByCategory)
					return false;

				int [] selected = getSelectedRows(true);
				
				return (selected == null 
						|| selected.length == 0 
						|| (selected.length == getReportCount()));
			}

			case 5:
			{
				int [] selected = getSelectedRows(true);
				
				return (selected != null && selected.length == 1);
			}
			case 0:
			case 9:
			{
				return true;
			}
			
			default:
				return false;
		}
	}

	//--------------------------------------------------------------
	private Sandbox getSandbox()
	{
		return maintPanel.fieldProvider.getSandbox();
	}

	//--------------------------------------------------------------
	private MasterReport getReport(int index)
	{
		// The index must lie within the panel's reports array; callers pass grid row indices,
		// which getNumRows keeps below reportCount.
		return maintPanel.reports[index];
	}

	//--------------------------------------------------------------
	private int getReportCount()
	{
		return maintPanel.reportCount;
	}

	//--------------------------------------------------------------
	private Object[] getCategories()
	{
		return maintPanel.categories;
	}
}
