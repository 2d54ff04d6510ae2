/*
 * Shows a modal month calendar for picking one date, owned by the nearest enclosing dialog or else
 * the main frame. The static factories choose the owner and a starting date, taken from text if it
 * parses fully or else from the sandbox's current date. initialize builds the CalendarPanel,
 * routes Enter and grid selection to selectCell, and focuses the grid. Picking a cell that holds a
 * day stores the date and closes the dialog. The caller then reads getSelectedDate, getFieldData
 * or a formatted string, which give null or -1 if no date was picked.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CalendarDialog extends ExtJDialog implements GridSelectionListener, ExtAction.IgnoreFocusContainer {
		
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.CalendarDialog");
	                                                                             	
	/**
	 * Sandbox time zone taken at construction; the panel uses it, and so does formatting of the
	 * selected date.
	 */
	private TimeZone timeZone;
	
	private CalendarPanel calendarPanel;
	/**
	 * Null until a cell is picked.
	 */
	private PlainDate selectedDate;
	
	public CalendarDialog(Dialog parent, Sandbox sb, WorkSchedule sched, PlainDate sel) {
		super(parent, bundle, "Calendar", true);
		timeZone = sb.getTimeZone();
		initialize(sched, sel);
	}

	public CalendarDialog(Sandbox sb, WorkSchedule sched, PlainDate sel) {
		super(Client.getMainFrame(), bundle, "Calendar", true);
		timeZone = sb.getTimeZone();
		initialize(sched, sel);
	}
	
	public static CalendarDialog createForDate(Component cntr, Sandbox sb, 
			WorkSchedule sched, PlainDate sel) {
		// A null date becomes the sandbox's current date.
		if (sel == null) {
			sel = new PlainDate(sb.getTimeZone(), sb.getCurrentDate(true));
		}
		// Climbs parents until it reaches a Dialog or the top. A null parent ends the loop,
		// because null is not a Component, and the main-frame constructor is then used.
		while ((cntr instanceof Component) && !(cntr instanceof Dialog)) {
			Component parent = cntr.getParent();
			cntr = parent;
		}
		if (cntr instanceof Dialog) {
			return new CalendarDialog((Dialog)cntr, sb, sched, sel);
		} else {
			return new CalendarDialog(sb, sched, sel);
		}
	}

	public static CalendarDialog showFromText(Component cntr, Sandbox sb, 
			WorkSchedule sched, String text, FieldFormat fmt) {
		PlainDate sel = null;
		FieldDateData dateParser = new FieldDateData(sb);
		// text must not be null. Blank text, or text that only partly parses, leaves sel null, so
		// the calendar opens on the current date.
		text = text.trim();
		if (text.length() > 0 && dateParser.parsesFully(text, fmt)) {
			sel = new PlainDate(sb.getTimeZone(), dateParser.getLongValue());
		}
		return createForDate(cntr, sb, sched, sel);
	}

	public static CalendarDialog showFromText(Component cntr, Sandbox sb, 
			WorkSchedule sched, String text) {
		return showFromText(cntr, sb, sched, text, null);
	}

	public static CalendarDialog createDefault(Component cntr, Sandbox sb, WorkSchedule sched) {
		return createForDate(cntr, sb, sched, (PlainDate)null);
	}

	public void initialize(WorkSchedule sched, PlainDate sel) {
		setName("dlgCalendar");
		
		calendarPanel = new CalendarPanel(timeZone, sched, 
				StaticContainer.getCurrentContainer().maxRetries, true);
		calendarPanel.getGrid().addSelectionListener((GridSelectionListener) this);

		// Reset so that a dialog closed without a pick reports no date.
		selectedDate = null;
		
		// Build errors are reported rather than thrown, so the dialog is still created.
		try {
			buildContent();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in CalendarDialog");
		}
		
		// Add an Enter key mapping to ensure that selection happens for the
		// table, as well.
		Action anAction = new EnterAction();
		// Bound at window level, so Enter selects the grid's current cell wherever focus is in the
		// dialog.
		InputMap iMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap aMap = getRootPane().getActionMap();
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 	anAction.getValue(Action.NAME));
		aMap.put(anAction.getValue(Action.NAME), anAction);

		// Set up the selection and current date.
		calendarPanel.setDate(sel, true);
		
		// Set initial focus on the grid.
		calendarPanel.getGrid().getFocusComponent().requestFocus();		
	}
		
	/**
	 * Selects a particular day from the given row and column.
	 * @param row
	 * @param col
	 */
	private void selectCell(int row, int col) {
		// A negative row or column means no cell. getDayForCell results below 1 are also ignored,
		// so such cells leave the dialog open.
		if (row >= 0 && col >= 0) {
			int day = calendarPanel.getDayForCell(row, col);
			if( day >= 1 ) {
				calendarPanel.paintImmediately(calendarPanel.getBounds());
				// Copies the panel's date and replaces its day, so month and year come from the
				// panel and the day from the cell. A cell holding day 14 gives the 14th of the
				// shown month.
				selectedDate = new PlainDate(calendarPanel.getDate());
				selectedDate.setDayOfMonth(day);
				dispose();
			}
		}
	}
	
	/**
	 * Processes Grid selection events.
	 * @param e
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent e) {
		// Only selection events of type 2 pick a date; all others are ignored.
		if( e.type == 2 ) {
			selectCell(e.row, e.column);
		}
	}
	
	/**
	 * Returns the selected date in milliseconds, or -1 if none was selected.
	 */
	public long getFieldData() {
		// Returns -1 when nothing was picked.
		return (selectedDate != null) ? selectedDate.getMillis() : -1;
	}
	
	/**
	 * Returns the selected date.
	 */
	public PlainDate getSelectedDate() {
		return selectedDate;
	}

	public String formatSelectedDate(FieldFormat fmt) {
		return (selectedDate != null)
			? FieldDateData.formatDate(timeZone, selectedDate.getMillis(), fmt)
			: null;
	}

	public String getFormattedDate() {
		// Formats with a null format.
		return formatSelectedDate(null);
	}
	
	/**
	 * Builds the content for the dialog.
	 * @throws Exception
	 */
	private void buildContent() throws Exception {
		getContentPane().setLayout(new ExtGridBagLayout());

		// Add content to this panel.
		getContentPane().add(calendarPanel,
				new GridBagConstraints(
					0,0,1,1, 
					1,1, 
					GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH,
					new Insets(5,5,5,5),0,0));
		// Fixed 240 by 240 size; the panel fills it less 5-pixel margins on each side.
		setSize(240, 240);
	}
	
	/** 
	 * Return the calendar panel.
	 * @param _this
	 */
	public static CalendarPanel getCalendarPanel(CalendarDialog _this) {
		return _this.calendarPanel;
	}
	
	/** 
	 * Select the given row/col.
	 * @param _this
	 */
	public static void selectCell(CalendarDialog _this, int row, int col) {
		_this.selectCell(row, col);
	}
		
	// ---------------------- EnterAction ---------------------------
	
	/**
	 * Selects the current grid cell.
	 */
	class EnterAction extends AbstractAction {
		public EnterAction() {
			putValue(Action.NAME, "calendar.enter");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Enter behaves like a grid pick of the grid's currently selected row and column.
			Grid grid = CalendarDialog.getCalendarPanel(CalendarDialog.this).getGrid();
			selectCell(
					CalendarDialog.this,
					grid.getSelectedRow(),
					grid.getSelectedColumn());
		}
	}
}
