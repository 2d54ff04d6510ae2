/*
 * Swing grid listing people whose calendars await approval, with button columns 4 (approve) and 5
 * (rework). ApprovalCalSumGridDataModel supplies the rows from an ApprovalSharedData object that
 * changeStatus also updates. When onDataChanged reports column 4 or 5, changeStatus filters the
 * selected rows and asks for a rework reason where needed. It then saves through
 * ApprovalSaveProcessor and either updates the local statuses and counts or shows the errors,
 * after which the summary plugin's label is refreshed. The selection listener tracks
 * multi-selection and the current period, and a double-click outside the button columns docks the
 * calendar view.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Grid showing the calendar-approval summary of users.
 */
public class ApprovalCalSummaryGrid extends PopupMenuGrid implements GridSelectionListener, GridDataListener, ActionListener {

	private static final long serialVersionUID = 1L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalCalSummaryGrid");

	/**
	 * The red note marks an editable rework cell; the black note marks a disabled rework cell and
	 * the rework header.
	 */
	public static final ImageIcon redNoteIcon = ImageUtil.loadIcon("rednot.png");

	public static final ImageIcon blackNoteIcon = ImageUtil.loadIcon("blacknot.png");

	/**
	 * The bright approve icon marks an editable approve cell; the dark icon marks a disabled cell
	 * and the approve header.
	 */
	public static final ImageIcon approveIcon = ImageUtil.loadIcon("approve.png");

	public static final ImageIcon approveDarkIcon = ImageUtil.loadIcon("approvedark.png");

	public GridButtonRenderer approveRenderer;

	public GridButtonEditor approveEditor;

	/**
	 * A single renderer draws every rework cell, so getCellRenderer resets its icon on each call.
	 */
	public GridButtonRenderer reworkRenderer = new GridButtonRenderer(redNoteIcon);

	public GridButtonEditor reworkEditor = new GridButtonEditor(redNoteIcon);

	private ApprovalCalSumGridDataModel dataModel;

	private ApprovalSharedData sharedData;

	private MyColumnModel columnModel;

	private SummaryPlugin summaryPlugin;

	/**
	 * Constructor.
	 * @param sharedData the shared approval data
	 * @param summaryPlugin the summary plugin notified of status changes
	 */
	public ApprovalCalSummaryGrid(ApprovalSharedData sharedData, SummaryPlugin summaryPlugin) {
		super(null, null, null);
		setSelectionMode(2);
		setScrollPolicy(0);
		// A 15-pixel left border in the background colour indents the grid without drawing a
		// visible line.
		setBorder(BorderFactory.createMatteBorder(0, 15, 0, 0, getBackground()));

		approveRenderer = new GridButtonRenderer(approveIcon); 
		approveEditor = new GridButtonEditor(approveIcon); 
		// Each button editor gets an action that cancels and then ends editing.
		approveEditor.addActionListener2(new ApproveAction()); 
		reworkEditor.addActionListener2(new ReworkAction()); 

		this.summaryPlugin = summaryPlugin;

		// We use a special mouse listener to disable the double-click function
		// on the Approve or Rework columns.
		getGridBody().addMouseListener(new MyMouseListener());  

		// The grid registers itself for both events; the casts pick the listener interface
		// overloads.
		addGridSelectionListener((GridSelectionListener) this);
		addGridDataListener((GridDataListener)this);

		this.sharedData = sharedData;

		// The model reads the same sharedData that changeStatus updates through recountApproved
		// and the person objects, so saved statuses show in the cells.
		dataModel = new ApprovalCalSumGridDataModel(this.sharedData);
		setDataModel(dataModel);

		// Special column model giving the approve and rework columns
		// their own width.
		columnModel = new MyColumnModel();
		setColumnModel(columnModel);
	}

	public void setCurrentPeriod(int t) {
		// Delegates to the data model, which stores the value in the shared data.
		dataModel.setCurrentPeriod(t);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any action event received only triggers a repaint.
		repaint();
	}

	// -------- Implementation of GridSelectionListener ------------------------------

	@Override
	public void onSelectionChanged(GridSelectionEvent evt) {
		int[] rows = getSelectedRows(false); 
		// Repaints only when the multi-selection flag flips: going from 1 to 3 selected rows sets
		// it, and going back to 1 clears it. Only when the flag is unchanged and evt.type is 1
		// does the event's row become the current period.
		if (rows.length > 1 && !dataModel.getMultiSelected()) { 
			dataModel.setMultiSelected(true); 
			repaint();
		} else if (rows.length <=1 && dataModel.getMultiSelected()) { 
			dataModel.setMultiSelected(false); 
			repaint();
		} else if (evt.type == 1){
			setCurrentPeriod(evt.row);
		}
	}

	// Data Listener Methods -------------------------------------------------------------------------------------

	@Override
	public void onDataChanged(GridDataEvent e) {
		// Column 4 approves (status 3, button type 2) and column 5 sends back for rework (status
		// 1, button type 1). Other columns change nothing but still refresh the label and repaint.
		if (e.column == 4) {
			changeStatus(3, 2);
		} else if (e.column == 5) {
			changeStatus(1, 1);
		}
		summaryPlugin.updateNeedingActionLabel();
		repaint();
	}

	/**
	 * Typically called by Approve or Rework buttons in the spreadsheet grid. Sets the calendar status for the currently selected rows in the spreadsheet
	 * (choices of rows come from the selection model) to <code>newStatus</code>.
	 *
	 * @param newStatus either 3 (approve) or 1 (rework, asks for a reason)
	 * @param buttonType 2 = ONLY_APPROVE 1 = ONLY_REWORK
	 *
	 */
	public void changeStatus(int newStatus, int buttonType) {
		try {
			ApprovalPersonList persons = (ApprovalPersonList) dataModel.getPersonList();
			// Keeps only the selected rows that pass the calendar status filter for the current
			// period and the calendar button filter for buttonType. If three rows are selected but
			// only one passes, the list holds one person.
			ApprovalPersonList selectedPersons = persons.filterByIds(getSelectedRows(false),
																	ApprovalPerson.createCalendarStatusFilter(), 
																	dataModel.getCurrentPeriod(),
																	ApprovalPerson.createCalendarButtonFilter(),
																	buttonType);
			// Nothing is saved; the notice wording differs for approve and rework.
			if (selectedPersons.isEmpty()) {
				if (newStatus == 3) {
					MessageDialog.showNotice(bundle, "You_must_select_one", "calDlgYouMustSelectOne"); 
				} else {
					MessageDialog.showNotice(bundle, "You_must_select_one1", "calDlgYouMustSelectOne"); 
				}
			} else {
				String reason = "";
				// Only rework asks for a reason; approval is saved with an empty reason.
				if (newStatus == 1) {
					// show dialog which allows user to enter reason
					TextAreaDialog dialog = new TextAreaDialog(Client.getMainFrame(),
							bundle, "Please_enter_a_reason", ""); 
					dialog.setMessageFromBundle(bundle, "Rework_reason"); 
					dialog.setHelpId("dlgReworkReason"); 
					dialog.setEditable(true);
					dialog.show();
					// Result 1 uses the typed text and 0 abandons the change; any other result
					// continues with the empty reason.
					if (dialog.getResult() == 1) {
						reason = dialog.getText();
					} else if (dialog.getResult() == 0) {
						// cancel button
						return; // don't do this change
					}
				}
				// save the new status for all entries on the list
				List errors = ApprovalSaveProcessor.saveCalendarDataForPersons(selectedPersons, newStatus, reason);
				// A null list means success. Only then are local statuses changed and the approved
				// count recomputed, so a failed save leaves the local data as it was.
				if (errors == null) {
					// if no error returned, update local person data
					for (Iterator i = selectedPersons.iterator(); i.hasNext();) {
						ApprovalPerson person = (ApprovalPerson) i.next();
						person.setStatus(newStatus);
					}
					sharedData.recountApproved();
				} else {
					// Show error messages from the errors list
					String errormessage = bundle.getString("There_was_a_problem_changing"); 
					for (Iterator i = errors.iterator(); i.hasNext();) {
						ApprovalSaveProcessor.SaveError err = (ApprovalSaveProcessor.SaveError) i.next();
						// Each error's person id is looked up in the full list to get a display
						// name for the message.
						String name = persons.findPerson(err.getPersonId()).getPersonName().getDisplayName(); 
						// The database error's formatted message is used in preference to the
						// plain message.
						String errText = err.getDbError() != null ? err
								.getDbError().formatMessage() : err.getMessage(); 
						errormessage += MessageFormat
								.format(bundle.getString("Details_for_user_0_1_n_n"),
                                        name, errText); 
					}
					// All error details are collected first and then shown in a single dialog.
					MessageDialog.showMessage(errormessage,
                                              0); 
				}
			}
		} catch (Throwable e) {
			// Failures are reported and swallowed, so onDataChanged still refreshes the label and
			// repaints.
			ErrorProcessing.report(e);
		}
	}

	@Override
	public GridCellEditor getCellEditor(int aRow, int aCol, Object aValue) {
		// One shared editor serves each button column across all rows.
		if (aCol == 5) {
			return reworkEditor;
		} else if (aCol == 4) {
			return approveEditor;
		} else {
			return super.getCellEditor(aRow, aCol, aValue);
		}
	}

	@Override
	public GridCellRenderer getCellRenderer(int row, int col, Object value) {
		if (col == 5) {
			// The icon follows isCellEditable. Rework cells are red only for status 2 or 3, and
			// approve cells are bright only for status 2, in both cases when the user can approve.
			if (getDataModel().isCellEditable(row, col)) { 
				reworkRenderer.getButton().setIcon(redNoteIcon); 
			} else {
				reworkRenderer.getButton().setIcon(blackNoteIcon); 
			}
			return reworkRenderer;
		} else if (col == 4) {
			if (getDataModel().isCellEditable(row, col)) {
				approveRenderer.getButton().setIcon(approveIcon);
			} else {
				approveRenderer.getButton().setIcon(approveDarkIcon);
			}
			return approveRenderer;
		} else {
			return super.getCellRenderer(row, col, value);
		}
	}

	@Override
	public GridCellRenderer getHeaderRenderer(int col, Object value) {
		// The cast requires the superclass to return a GridCellHeaderRenderer. The icon is set on
		// every call, and null clears it for non-button columns.
		GridCellHeaderRenderer ren = (GridCellHeaderRenderer) super.getHeaderRenderer(col, value); 
		if (col == 4) {
			ren.setHeaderIcon(approveDarkIcon); 
		} else if (col == 5) {
			ren.setHeaderIcon(blackNoteIcon); 
		} else {
			ren.setHeaderIcon(null); 
		}

		return ren;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Column widths are recalculated after the component joins its hierarchy and before the
		// resize mode is set.
		updateColumnWidths();
		setAutoResizeMode(2);
	}

	class MyColumnModel extends DefaultGridColumnModel {
		public MyColumnModel() {
			super();
		}

		@Override
		public boolean isColumnVisible(int col) {
			// Negative indexes report as hidden.
			return col >= 0; 
		}

		@Override
		public int getColumnWidth(int col) {
			if (col != 4 && col != 5) { 
				return super.getColumnWidth(col);
			} else {
				// The button columns keep their own width.
				return super.getColumnWidth(col);
			}
		}
	}

	class ApproveAction implements ActionListener {
		public ApproveAction() {
		}

		public void actionPerformed(ActionEvent e) {
			// Editing is cancelled before it is stopped, in that order, for both button editors.
			ApprovalCalSummaryGrid.this.approveEditor
					.fireEditingCancelled();
			ApprovalCalSummaryGrid.this.approveEditor.stopEditing();
		}
	}

	class ReworkAction implements ActionListener {
		public ReworkAction() {
		}

		public void actionPerformed(ActionEvent e) {
			ApprovalCalSummaryGrid.this.reworkEditor.fireEditingCancelled();
			ApprovalCalSummaryGrid.this.reworkEditor.stopEditing();
		}
	}

	public class MyMouseListener implements MouseListener {

		/**
		 * Switches to the calendar view when a double-click occurs outside the
		 * approve and rework columns. This mouse listener is added to
		 * <code>getGridBody()</code>.
		 * <p>
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
			try {
				Point evtPoint = new Point(e.getX(), e.getY());
				int row = rowAtPoint(evtPoint);
				int col = columnAtPoint(evtPoint);
				// Needs a double-click on a row (-1 means no row was hit) outside the approve and
				// rework columns.
				if (e.getClickCount() > 1 && row != -1 && col != 4 && col != 5) { 
					// only process details view if not clicking on "approve" or "rework" columns 
					CargoProviderPort port = (CargoProviderPort) SwingUtilities.getAncestorOfClass(CargoProviderPort.class, ApprovalCalSummaryGrid.this);
					if (port != null) {
						port.dock(port.getActiveCargo(), "CALENDAR_VIEW", 0); 
					}
				}
			} catch (Throwable ex) {
				// Errors are reported with context rather than passed on to the event thread.
				ErrorProcessing.reportWithContext(ex, "Exception caught in SummaryPlugin.mouseClicked"); 
			}
		}

		/**
		 * The other mouse callbacks are left empty; only clicks matter.
		 */
		public void mousePressed(MouseEvent arg0) {
		}

		public void mouseReleased(MouseEvent arg0) {
		}

		public void mouseEntered(MouseEvent arg0) {
		}

		public void mouseExited(MouseEvent arg0) {
		}

	}
}
