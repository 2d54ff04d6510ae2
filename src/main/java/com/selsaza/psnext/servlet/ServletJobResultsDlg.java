/*
 * Shows the run history of one servlet job definition in a modal dialog. The constructor keeps the
 * sandbox and the definition's internal id, and jbInit lays out the results grid above the Purge,
 * Close and Help buttons. The inner grid is its own data model: refresh loads the result records
 * for that id from the database and sorts them newest first, and the cells show start time,
 * status, duration and detail text. Double-clicking a row, or pressing the button in the details
 * cell, opens the full text. Purge deletes the selected records and reloads.
 */
package com.selsaza.psnext.servlet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * dialog for displaying the results of servlet job execution
 */
public class ServletJobResultsDlg extends ExtJDialog {
	public static ResourceBundle res = ExtResourceBundle.forBaseName(
			"servlet.ServletJobResultsDlg");
	
	/**
	 * Column indices used by columnInfo, the getCellValue switch and the editor/renderer switches;
	 * NUM_COLS must equal the number of columns.
	 */
	public static final int STARTED_COL = 0;
	public static final int STATUS_COL = 1;
	public static final int DURATION_COL = 2;
	public static final int RESULTS_COL = 3;
	public static final int NUM_COLS = 4;
  
	/**
	 * Filled once by the static block from bundle keys; getColumnHeaderValue and
	 * getColumnHeaderHelpInfo index into it by column.
	 */
	private static final GridColHeaderInfo[] columnInfo = new GridColHeaderInfo[NUM_COLS];
	static {
		columnInfo[STARTED_COL] = new GridColHeaderInfo(res, "Started"); 
		columnInfo[STATUS_COL] = new GridColHeaderInfo(res, "Status"); 
		columnInfo[DURATION_COL] = new GridColHeaderInfo(res, "Duration"); 
		columnInfo[RESULTS_COL] = new GridColHeaderInfo(res, "Details"); 
	}

	public JPanel panel1 = new JPanel();
	public BorderLayout borderLayout1 = new BorderLayout();
	private ResultsGrid gridPanel = null;

	private ExtJButton okButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton purgeButton = new ExtJButton();

	/**
	 * Copied from jd.internalId in the constructor; refresh uses it to pick which result rows to
	 * load.
	 */
	public long id;
	public Sandbox sandbox;
	public ServletJobDefinition jd;
	
	/**
	 * constructor
	 * @param sandbox the current sandbox
	 * @param jd servlet job definition
	 * @param hidePurge if true, don't show "purge" button
	 */
	public ServletJobResultsDlg(Sandbox sandbox, ServletJobDefinition jd, boolean hidePurge) {
		// The last argument makes the dialog modal over the base frame.
		super(Client.getBaseFrame(), res, "Servlet_Job_Results_Log", true);
		this.jd = jd;
		this.sandbox = sandbox;
		id = jd.internalId;
		// Any exception from jbInit is only printed, so the dialog is still created and may be
		// partly built.
		try {
			jbInit();
			if (hidePurge)
				purgeButton.setVisible(false);
			setSize(500,300);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception {
		setName("dlgServletJobResults");
		panel1.setLayout(new GridBagLayout());

		okButton.setBundleText(res, "Close");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 ServletJobResultsDlg.this.dispose();
			}
		});

		// The action reads gridPanel only when it is clicked, by which time the assignment further
		// down this method has run.
		ExtAction purgeAction = new ExtAction(res, "Purge", null, null) {
			public void actionPerformed(ActionEvent e) {
				gridPanel.purge();
			}
		};
		purgeAction.setKeepFocus(true);
		purgeAction.setResourceKey("Purge");
		purgeButton.installAction(purgeAction);

		helpButton.setBundleText(res, "Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openHelp("dlgServletJobResultsLog");
			}
		});

		gridPanel = new ResultsGrid();		
		
		getContentPane().add(panel1);
		// The grid spans all four layout columns and takes all spare space; the empty label in
		// column 0 takes the spare width of the button row and pushes the three buttons to the
		// right.
		panel1.add(gridPanel,    new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		panel1.add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 7), 0, 0));
		panel1.add(purgeButton,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 7), 0, 0));
		panel1.add(okButton,     new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 7), 0, 0));
		panel1.add(helpButton,   new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 7), 0, 0));
	}
	
	/**
	 * Serves as the table, its own GridDataModel and the listener for the details cell button.
	 */
	class ResultsGrid extends PopupMenuGrid implements GridDataModel, ActionListener {
		/**
		 * ServletJobResults records loaded by refresh, in display order, so row numbers index
		 * straight into it.
		 */
		public ArrayList data;
		private ExtSimpleDateFormat sdf;
		private GridCellTextEditor resultsTextEditor;
		private GridCellWithButtonEditor resultsEditor;
		private GridCellWithButtonRenderer resultsRenderer;
		
		public ResultsGrid() {
			super(null, null, null, false, true);
			
			this.data = new ArrayList();
			this.sdf = new ExtSimpleDateFormat();
			this.resultsTextEditor = new GridCellTextEditor();			
			this.resultsEditor = new GridCellWithButtonEditor(this.resultsTextEditor);			
			this.resultsRenderer = new GridCellWithButtonRenderer(new GridCellTextRenderer());

			setGridName("gridResults");

			// The model is set before refresh so the grid reads the loaded rows, and the fit calls
			// come after the rows are loaded.
			setDataModel(this);
			setFillColumn(RESULTS_COL);
			refresh();
			fitColumnWidth(STARTED_COL);
			fitColumnWidth(STATUS_COL);
			fitColumnWidth(DURATION_COL);
			// Makes the details cell read-only, so editing it only gives access to the button.
			resultsTextEditor.getTextComponent().setEditable(false);
			resultsEditor.getButton().addActionListener(this);
		}

		// implementation of ActionListener
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == resultsEditor.getButton())
				popDlg();
		}
		
		public void popDlg() {
			// Uses the current row as an index into data. The dialog type argument is 0 when the
			// status is 2 and 1 otherwise.
			ServletJobResults sjr = (ServletJobResults)data.get(getCurrentRow());
			if (sjr != null)
				ScrollableMsgDlg.showMessage(this, sjr.plainTextResults, 
						MessageFormat.format(res.getString("Detail_Results_for_0_1_"), new Object[] {
							sdf.format(sjr.runDate),
							ServletJobDefinition.getStatusText(sjr.status)	}),
						sjr.status == 2 ? 0 : 1,
					false);
			// Ends editing of the details cell once the message dialog has been shown.
			stopEditing();			
		}

		public GridCellEditor getCellEditor(int row,int col,Object v) {
			switch (col) {
				case RESULTS_COL :
					return resultsEditor;
				default :
					return super.getCellEditor(row,col,v);
			}
		}

		public GridCellRenderer getCellRenderer(int row,int col,Object v) {
			switch (col) {
				case RESULTS_COL :
					return resultsRenderer;

				default :
					return super.getCellRenderer(row,col,v);
			}
		}



		// --------------------------------------------
		// Editing
		// --------------------------------------------

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				Point pt = new Point(e.getX(),e.getY());
				if (getRowAt(pt) >= 0) { // double-clicked below column header
					int col = getColumnAt(pt);
					// Since && binds tighter than ||, this opens the details either when the
					// double-click is in the current details column, or whenever exactly one row
					// is selected.
					if (col == RESULTS_COL && getCurrentColumn() == col || getSelectedRows(true).length == 1) {
						popDlg();
					}
				}
			}
		}

		public boolean isCellEditable(int row,int col) {
			return col == RESULTS_COL;
		}

		public void refresh() {
			data.clear();
			// With id 42 this gives "WHERE <full name of JobDefID> = 42"; the column name is
			// qualified for the sandbox's database.
			String where = "WHERE " + ServletJobResultsTableDef.jobDefId.getFullName(sandbox.getDatabaseInfo()) + " = " + Long.toString(id);
			// data is cleared first so a repeated refresh, such as after a purge, does not
			// duplicate rows.
			PersistentObject.selectBlobFromDB(sandbox, data, where, ServletJobResultsTableDef.resultsObj, false);

			Comparator odc =  new Comparator()  {
					public int compare(Object o1, Object o2) {
						if (o1 instanceof ServletJobResults && o2 instanceof ServletJobResults) {
							ServletJobResults dcp1 = (ServletJobResults)o1;
							ServletJobResults dcp2 = (ServletJobResults)o2;

							// let's sort by date
							long diff = 0;

							// Takes the second date minus the first, so later runs sort first. For
							// example, o1 at 10:00 and o2 at 11:00 give a positive diff, so the
							// result is 1 and o1 goes after o2. Objects that are not
							// ServletJobResults compare as equal.
							diff = dcp2.runDate.getTime() - dcp1.runDate.getTime();
							if (diff ==0) // Same date? Sort by completion date.
								diff = dcp2.doneDate.getTime() - dcp1.doneDate.getTime();
							
							// Maps the long difference to -1 or 1 instead of casting it to int,
							// which could overflow for large millisecond gaps.
							if (diff < 0)    return -1;
							if (diff > 0)    return  1;
						}
						return 0;
					};
				};
			Collections.sort(data,odc);
		}			

		// --------------------------------------------
		// Implementation of GridDataModel
		// --------------------------------------------
	
		public Object getRowHeaderValue(int row) { return null; }
		public int getNumRows() { return data.size(); }
		public int getNumColumns() { return NUM_COLS; }	
		/**
		 * An out-of-range column gets an empty header text and null help info.
		 */
		public Object getColumnHeaderValue(int col) { return col >= 0 && col < getNumColumns() ? columnInfo[col].text : ""; }
		public HelpInfo getColumnHeaderHelpInfo(int col) { return col >= 0 && col < getNumColumns() ? new HelpInfo(columnInfo[col]) :  null; }
		
		public Object getCellValue(int row,int col) {
			ServletJobResults res = (ServletJobResults)data.get(row);
			switch (col) {
				case STARTED_COL :
					return sdf.format(res.runDate);
				case STATUS_COL : 
					return ServletJobDefinition.getStatusText(res.status);
				case RESULTS_COL : 
					return res.plainTextResults;
				case DURATION_COL :
					// The elapsed time in milliseconds. It is rescaled to minutes when it exceeds
					// one minute tick, and then to hours when it exceeds one hour tick, so a
					// 90-minute run gets both calls and the hour scale applied last.
					long aTime = res.doneDate.getTime() - res.runDate.getTime();
					// show the duration in the largest unit it exceeds
					FieldEffortData aValue = new FieldEffortData(Util.getSandbox(), aTime, TimeScale.second);
					if (aTime > TimeScale.minute.getTickLength())
						aValue.scaleFrom(TimeScale.minute);
					if (aTime > TimeScale.hour.getTickLength())
						aValue.scaleFrom(TimeScale.hour);
					
					return aValue.format2((FieldFormat)null);
			}
			// Columns outside 0 to 3 show an empty string.
			return "";
		}

		/**
		 * The model is read-only, so value changes and clears are refused.
		 */
		public boolean setCellValue(Object value,int row,int col) { return false; }
		public boolean clear( int row, int col ) { return false; }

		public void purge() {
			// Selected row indices, which match positions in data.
			int[] rowsToDelete = getSelectedRows(true);
			if (rowsToDelete.length == 0) {				
				MessageDialog.showNotice(this, res, "Please_select_which_rows_should");
				return;
			}
			
			// Proceeds only when the confirmation returns 0.
			if (rowsToDelete.length > 0
				&& MessageDialog.showAlertConfirm(this, res,"This_will_permanently_remove", "dlgThisWillRemove") == 0) {
				for (int i=0; i<rowsToDelete.length; i++) {
					ServletJobResults res = (ServletJobResults)data.get(rowsToDelete[i]);
					// Each selected record is given DB state 4 and saved on its own.
					res.setDBstate(4);
					POSaver saver = new POSaver(res);
					saver.save();
				}
				// Reloads from the database after all the saves, then clears the selection, since
				// the old row indices no longer match the reloaded list.
				refresh(); 
				setSelection(-1, -1, -1, -1);
			}
		}
	}	
}
