/*
 * Builds the timesheet grid rows for one assignment and wires their widgets. fillRow adds one row
 * for a non-project task, or two rows (planned, then actual) for a project task. The widget
 * factories it calls attach handlers that write edits back into the assignment's actual-effort,
 * daily-note and remaining-estimate maps, refresh totals and enable the shared save and submit
 * buttons. Actual-effort inputs built during fillRow add their saved values to actualEffortTotal
 * and to the shared effortByDate map, so they must be created before the total cell is written.
 * Pinning toggles the task id in a favorites cookie that getFavoriteTaskIds reads back.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.selsaza.psnext.light.shared.TimesheetAssignmentDTO;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used to manage a line of the timesheet. Determine its content and layout
 */
public class TaskLineLarge implements Serializable {

	private static final long serialVersionUID = 6695477546522720904L;

	/**
	 * Cookie name holding the comma-separated favorite task ids; getFavoriteTaskIds reads it and
	 * addFavorite and removeFavorite rewrite it.
	 */
	public static String favoriteTasksCookie = "favoriteTasks";

	/**
	 * Running sum of the nonzero saved actual efforts that createEffortInput adds while a row is
	 * built; fillRow writes it into the total cell only after all inputs exist.
	 */
	private double actualEffortTotal = 0;
	/**
	 * Icon of the most recently built row; the note handlers switch it to the "has notes" image
	 * after an edit.
	 */
	private Image dailyNotesIcon;
	private TimesheetAssignmentDTO assignment;
	private TimesheetLargeScreen screen;
	/**
	 * Controls only enableSaveButtons; whether inputs can be edited comes from
	 * assignment.isReadOnly() instead.
	 */
	private boolean readOnly;

	public TaskLineLarge(TimesheetLargeScreen screen,
			TimesheetAssignmentDTO assignment, boolean readOnly) {
		this.screen = screen;
		this.assignment = assignment;
		this.readOnly = readOnly;
	}

	/**
	 * Appends rows at the grid's current row count and returns the same grid. Columns for a 7-day
	 * week are 0 name, 1 task id, 2 notes icon, 3 effort label, 4 to 10 days, 11 total, 12 status,
	 * 13 remaining estimate and 14 last update. startDate supplies the dates shown in the notes
	 * dialog, while firstDay plus i is the key into the assignment's effort and note maps.
	 */
	public FlexTable fillRow(FlexTable grid, final Date startDate,
			final Date firstDay, final int dayCount) {
		double plannedEffortTotal = 0;

		// Index of the new line; project tasks also use rowCount + 1 for their actual-effort row.
		int rowCount = grid.getRowCount();

		// case of lines associated to non project task
		if (assignment.getProjectId().equals("Non-Project")) {

			// task label
			grid.setWidget(rowCount, 0, createTaskNameWidget());
			grid.getCellFormatter().addStyleName(rowCount, 0, "taskName");

			// set task id
			grid.setText(rowCount, 1, assignment.getTaskId().toString());

			// daily note icon
			grid.setWidget(rowCount, 2,
					createNoteIcon(startDate, firstDay, dayCount, rowCount));

			// label Activity type
			grid.setText(rowCount, 3,
					timesheet.enabled ? timesheet.constants.actualEffortAltLabel()
							: timesheet.constants.actualEffortLabel());
			grid.getCellFormatter().setStyleName(rowCount, 3, "actualEffort");

			// effort per day
			for (int i = 0; i < dayCount; i++) {
				// Offset 4 lets the input handler find this row's total at 4 + dayCount and its
				// last update at 4 + dayCount + 3.
				grid.setWidget(rowCount, 4 + i,
						createEffortInput(grid, firstDay, dayCount, rowCount,
								i, 4));
				grid.getCellFormatter()
						.setStyleName(rowCount, 4 + i, "inputCell");
			}

			// total effort (of actual activity)
			grid.setText(rowCount, 4 + dayCount,
					timesheet.formatDouble(actualEffortTotal));
			grid.getCellFormatter().setStyleName(rowCount, 4 + dayCount,
					"actualEffort");

			// task summarized status
			grid.setText(rowCount, 4 + dayCount + 1,
					assignment.getSummarizedStatus());
			// remaining effort estimate
			grid.setText(rowCount, 4 + dayCount + 2, "");
			// last update
			grid.setText(
					rowCount,
					4 + dayCount + 3,
					(assignment.getLastUpdate() == null ? "" : timesheet.dateFormat
							.format(assignment.getLastUpdate())));
			// This index is the last update cell at 4 + dayCount + 3, as in the project branch.
			grid.getCellFormatter().addStyleName(rowCount, 4 + dayCount + 3,
					"lastUpdate");

			// style associate to row
			grid.getRowFormatter().addStyleName(rowCount, "taskRow");
			grid.getRowFormatter().addStyleName(rowCount, "nonProject");
			grid.getRowFormatter().addStyleName(rowCount, "actualEffort");
		}

		// case of others lines (normal project)
		else {
			// task label
			grid.setWidget(rowCount, 0, createTaskNameWidget());
			grid.getCellFormatter().addStyleName(rowCount, 0, "taskName");

			// set task id
			grid.setText(rowCount, 1, assignment.getTaskId().toString());

			// daily note icon
			grid.setWidget(rowCount, 2,
					createNoteIcon(startDate, firstDay, dayCount, rowCount));

			// labrow planned activity type
			grid.setText(rowCount, 3,
					timesheet.enabled ? timesheet.constants.plannedEffortAltLabel()
							: timesheet.constants.plannedEffortLabel());
			grid.getCellFormatter().setStyleName(rowCount, 3, "plannedEffort");
			grid.getCellFormatter().addStyleName(rowCount, 3,
					"plannedEffortName");

			// planned effort per day
			for (int i = 0; i < dayCount; ++i) {
				// Days with no planned entry leave their cell unset; unparsable entries are still
				// shown but only parsable ones count toward the weekly total.
				String dayPlannedEffort = (String) assignment
						.getPlannedEffort().get(
								DateUtils.addDays(firstDay, i));
				if (dayPlannedEffort != null) {
					grid.setText(rowCount, i + 4, dayPlannedEffort);
					grid.getCellFormatter().setStyleName(rowCount, i + 4,
							"plannedEffort");
					if (timesheet.parseNumber(dayPlannedEffort) != null) {
						plannedEffortTotal += timesheet
								.parseNumber(dayPlannedEffort);
					}
				}
			}

			// planned effort for the week
			grid.setText(rowCount, 4 + dayCount,
					timesheet.formatDouble(plannedEffortTotal));
			grid.getCellFormatter().setStyleName(rowCount, 4 + dayCount,
					"plannedEffort");

			// task summarized status
			grid.setText(rowCount, 4 + dayCount + 1, "");

			// remaining effort estimate
			grid.setWidget(rowCount, 4 + dayCount + 2,
					createRemainingEffortLabel());

			// keep planned row information

			grid.getCellFormatter().setStyleName(rowCount, 4 + dayCount + 2,
					"remainingEffort");

			// last update
			grid.setText(rowCount, 4 + dayCount + 3, "");

			// style row
			grid.getRowFormatter().addStyleName(rowCount, "taskRow");
			if (!assignment.getWorkPackageId().equals("")) {
				grid.getRowFormatter().addStyleName(rowCount, "taskPackage");
			}
			grid.getRowFormatter().addStyleName(rowCount, "plannedEffort");

			// second row with actual effort
			/*
			 * 3 columns merged for a set of 0 label row empty
			 */
			Label r = new Label("");
			// The blank label fills the merged first cell so the actual row lines up under the
			// planned row's name, id and icon columns.
			r.addStyleName("taskHideOutline");
			grid.setWidget(rowCount + 1, 0, r);
			grid.getCellFormatter().addStyleName(rowCount + 1, 0,
					"actualRowTaskLabel");
			// Because the first cell spans three columns, every later cell index on this row is
			// two less than its visual column, which is why days start at 2 and offset 2 is passed
			// to the inputs.
			grid.getFlexCellFormatter().setColSpan(rowCount + 1, 0, 3);

			// labrow real work activity type
			grid.setText(rowCount + 1, 1,
					timesheet.enabled ? timesheet.constants.actualEffortAltLabel()
							: timesheet.constants.actualEffortLabel());
			grid.getCellFormatter().setStyleName(rowCount + 1, 1,
					"actualEffortName");
			grid.getCellFormatter().addStyleName(rowCount + 1, 1,
					"actualEffort");

			// Resets the sum so the actual total counts only this line's inputs; the non-project
			// branch does not reset it.
			actualEffortTotal = 0;
			// effort per day
			for (int i = 0; i < dayCount; i++) {
				// With dayCount 7 the inputs sit in cells 2 to 8, the total in 9, status in 10,
				// estimate in 11 and last update in 12, matching offset 2 in the input handler.
				grid.setWidget(rowCount + 1, 2 + i,
						createEffortInput(grid, firstDay, dayCount,
								rowCount + 1, i, 2));
				grid.getCellFormatter().setStyleName(rowCount + 1, 2 + i,
						"inputCell");
			}
			// total effort (of actual activity)
			grid.setText(rowCount + 1, 2 + dayCount,
					timesheet.formatDouble(actualEffortTotal));
			grid.getCellFormatter().setStyleName(rowCount + 1, 2 + dayCount,
					"actualEffort");

			// task summarized status
			grid.setText(rowCount + 1, 2 + dayCount + 1,
					assignment.getSummarizedStatus());

			// remaining effort estimate
			grid.setWidget(rowCount + 1, 2 + dayCount + 2,
					createEstimateInput());
			grid.getCellFormatter().setStyleName(rowCount + 1, 2 + dayCount + 2,
					"inputCell");

			// last update
			grid.setText(
					rowCount + 1,
					2 + dayCount + 3,
					(assignment.getLastUpdate() == null ? "" : timesheet.dateFormat
							.format(assignment.getLastUpdate())));
			grid.getCellFormatter().addStyleName(rowCount + 1, 2 + dayCount
					+ 3, "lastUpdate");

			// style row
			grid.getRowFormatter().addStyleName(rowCount + 1, "taskRow");
			if (!assignment.getWorkPackageId().equals(""))
				grid.getRowFormatter()
						.addStyleName(rowCount + 1, "taskPackage");
			if (assignment.getProjectId().equals("99999")) {
				grid.getRowFormatter().addStyleName(rowCount + 1, "nonProject");
			}
			grid.getRowFormatter().addStyleName(rowCount + 1, "actualEffort");

		}

		return grid;
	}

	/**
	 * Expects a dialog from createCloseDialog, adds a table of day, saved actual effort, note area
	 * and edit button to it, and then shows it. Row 0 is the header, so day i goes in row i + 1;
	 * for dayCount 7 the grid is 8 by 4.
	 */
	private void buildNotesGrid(final DialogBox dialog, final Date startDate,
			final Date firstDay, final int dayCount) {

		// Placeholder that is replaced by the first day's area so focus lands there; with dayCount
		// 0 the focus call targets this detached area.
		TextArea firstNote = new TextArea();

		dialog.setText(timesheet.constants.dailyNotesTitle());

		Grid tableN = new Grid(dayCount + 1, 4);
		tableN.getRowFormatter().addStyleName(0, "subHeader");
		tableN.getRowFormatter().addStyleName(0, "dailyNotesSubHeader");
		tableN.setText(0, 0, timesheet.constants.dateColumnTitle());
		tableN.setText(0, 1, timesheet.constants.effortColumnTitle());
		tableN.setText(0, 2, timesheet.constants.noteColumnTitle());

		tableN.setCellPadding(0);
		tableN.setCellSpacing(3);

		Map dailyNotes = assignment.getDailyNotes();
		Map actualEffortMap = assignment.getActualEffort();

		for (int i = 0; i < dayCount; i++) {

			final Date dayDate = DateUtils.addDays(startDate, i);
			final Date key = DateUtils.addDays(firstDay, i);
			Label l = new Label(timesheet.dayFormat.format(dayDate));
			// The label shows the date built from startDate, while the effort and note are looked
			// up with the key built from firstDay.
			Label effort = new Label((String) (actualEffortMap.get(key)));
			TextArea sunNote = new TextArea();

			sunNote.setText((String) dailyNotes.get(key));

			if (i == 0) {
				firstNote = sunNote;
			}

			final TextArea areaN = sunNote;
			// Each edit stores the note under this day's key, marks the row icon as having notes
			// and enables saving; openNoteDialog also reaches this handler by setting the value
			// with events.
			sunNote.addValueChangeHandler(new ValueChangeHandler<String>() {
				public void onValueChange(ValueChangeEvent<String> event) {
					LinkedHashMap notes = assignment.getDailyNotes();
					notes.put(key, event.getValue());
					assignment.setDailyNotes(notes);
					dailyNotesIcon.setResource(timesheet.images.getDailyNotesDownImage());
					enableSaveButtons();
				}
			});
			Button edit = new Button("&hellip;", new ClickHandler() {
				public void onClick(ClickEvent event) {
					openNoteDialog(dayDate, key, areaN);
				}
			});

			// insert in table label, time, area and button
			tableN.setWidget(i + 1, 0, l);
			tableN.getCellFormatter().setStyleName(i + 1, 0, "dialogDateCell");

			tableN.setWidget(i + 1, 1, effort);
			tableN.getCellFormatter().setStyleName(i + 1, 1, "dialogTimeCell");

			tableN.setWidget(i + 1, 2, sunNote);
			sunNote.setStyleName("dialogInputNote");
			tableN.getCellFormatter().setStyleName(i + 1, 2, "inputCell");

			tableN.setWidget(i + 1, 3, edit);
			tableN.getCellFormatter().setStyleName(i + 1, 3, "buttonCell");

		}
		VerticalPanel dVPanel = (VerticalPanel) dialog.getWidget();
		int nbWidgets = dVPanel.getWidgetCount();
		// Inserts the table just before the last widget, the close button; the close handler in
		// createCloseDialog removes the widget at that same position.
		dVPanel.insert(tableN, nbWidgets - 1);
		dialog.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Centers the dialog horizontally and places it 25 px from the top: a client width
				// of 1200 and a dialog width of 400 give left 400.
				int left = (Window.getClientWidth() / 2) - (offsetWidth / 2);
				dialog.setPopupPosition(left, 25);
			}
		});
		dialog.show();
		firstNote.setFocus(true);

	}

	/**
	 * Builds an empty, glass-backed dialog that holds only a right-aligned close button;
	 * buildNotesGrid inserts the content above that button.
	 */
	private DialogBox createCloseDialog() {
		// Create a dialog box and set the caption text
		final DialogBox dialog = new ExtendedDialogBox();
		VerticalPanel dialogContents = new VerticalPanel();
		dialogContents.setSpacing(4);
		dialog.setWidget(dialogContents);
		Button close = new Button(timesheet.constants.closeLabel(),
				new ClickHandler() {
					public void onClick(ClickEvent event) {
						dialog.hide();
						VerticalPanel dVPanel = (VerticalPanel) dialog
								.getWidget();
						int nbWidgets = dVPanel.getWidgetCount();
						// Removes the widget just above the close button, which is the table
						// buildNotesGrid inserted.
						dVPanel.remove(nbWidgets - 2);
					}
				});
		dialogContents.add(close);
		dialogContents.setCellHorizontalAlignment(close,
				HasHorizontalAlignment.ALIGN_RIGHT);

		dialog.setGlassEnabled(true);
		dialog.setAnimationEnabled(true);
		return dialog;
	}

	/**
	 * Opens a larger editor for one day's note, seeded from the grid's text area; closing it
	 * writes the text back to the map and to that area.
	 */
	private DialogBox openNoteDialog(final Date dayDate, final Date key,
			final TextArea note) {
		// Create a dialog box and set the caption text
		final DialogBox dialog = new ExtendedDialogBox();
		dialog.addStyleName("noteDialogBox");
		VerticalPanel dialogContents = new VerticalPanel();
		dialogContents.addStyleName("noteDialogContents");
		dialogContents.setSpacing(4);
		dialog.setWidget(dialogContents);

		dialog.setText(timesheet.constants.noteTitle() + " "
				+ timesheet.dateFormat.format(dayDate));

		final TextArea sunNote = new TextArea();
		sunNote.setText(note.getText());
		sunNote.setVisibleLines(10);
		sunNote.setWidth("350px");
		sunNote.addStyleName("noteTextArea");
		dialogContents.add(sunNote);

		Button close = new Button(timesheet.constants.closeLabel(),
				new ClickHandler() {
					public void onClick(ClickEvent event) {
						LinkedHashMap notes = assignment.getDailyNotes();
						notes.put(key, sunNote.getText());
						assignment.setDailyNotes(notes);
						// Passing true fires the area's value change handler, so the icon update
						// and the enabling of saves also happen there.
						note.setValue(sunNote.getText(), true);
						dialog.hide();
					}
				});
		close.addStyleName("noteCloseBtn");
		dialogContents.add(close);
		dialogContents.setCellHorizontalAlignment(close,
				HasHorizontalAlignment.ALIGN_RIGHT);
		dialog.setGlassEnabled(true);
		dialog.setAnimationEnabled(true);
		dialog.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				int left = (Window.getClientWidth() / 2) - (offsetWidth / 2);
				dialog.setPopupPosition(left, 25);
			}
		});
		dialog.show();
		sunNote.setFocus(true);
		return dialog;
	}

	/**
	 * Does nothing in read-only mode; otherwise it enables the save and submit buttons shared
	 * through TimesheetScreen and sets timesheet.loaded.
	 */
	private void enableSaveButtons() {
		if (!readOnly) {
			TimesheetScreen.saveButton.setEnabled(true);
			TimesheetScreen.submitButton.setEnabled(true);
			timesheet.loaded = true;
		}
	}

	/**
	 * A click flips the pin flag, swaps the image, adds or removes the task id in the favorites
	 * cookie, and then calls screen.registerWeekCommands().
	 */
	private Widget createPinButton() {
		final Image pinUnpin = new Image(assignment.isPin() ? timesheet.images
				.getPinnedDownImage() : timesheet.images.getUnpinnedImage());

		pinUnpin.addStyleName("pinUnpin");
		pinUnpin.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				assignment.setPin(!assignment.isPin());
				pinUnpin.setResource(assignment.isPin() ? timesheet.images
						.getPinnedDownImage() : timesheet.images.getUnpinnedImage());
				// compute pinned tasks with cookie
				if (assignment.isPin()) {
					addFavorite();
				} else {
					removeFavorite();
				}
				screen.registerWeekCommands();
			}
		});
		return pinUnpin;
	}

	/**
	 * Blank entries are skipped and repeated ids collapse, so "12,,34,12" yields {12, 34}; a
	 * missing or empty cookie yields an empty set.
	 */
	public static HashSet<Long> getFavoriteTaskIds()
	{
		HashSet<Long> fav = new HashSet<Long>();
		String taskIds = Cookies.getCookie(favoriteTasksCookie);

		if (taskIds != null && taskIds.length() > 0)
		{
			String[] ids = taskIds.split(",");
			for (int i = 0; i < ids.length; ++i)
			{
				if (ids[i] != null && !ids[i].trim().isEmpty())
				{
					fav.add(Long.valueOf(ids[i]));
				}
			}
		}
		return fav;
	}

	/**
	 * Appends this task's id without checking for an existing entry: no cookie gives "12", an
	 * empty cookie gives "12" with no leading comma, and "5" becomes "5,12". The cookie expires
	 * 365 days from now.
	 */
	public void addFavorite()
	{
		String taskIds = Cookies.getCookie(favoriteTasksCookie);
		long tId = assignment.getTaskIid().longValue();

		String newTaskIds;
		if (taskIds == null)
			newTaskIds = new String(String.valueOf(tId));
		else
		{
			if (taskIds.length() > 0)
				taskIds = taskIds.concat(",");
			newTaskIds = taskIds.concat(String.valueOf(tId));
		}
		Cookies.setCookie(favoriteTasksCookie, newTaskIds,
				DateUtils.addDays(new Date(), 365));
	}

	/**
	 * Rebuilds the list without empty entries or any entry equal to this id, so removing 12 turns
	 * "12,5,12" into "5"; the expiry is renewed to 365 days.
	 */
	public void removeFavorite()
	{
		String removedIid = String.valueOf(assignment.getTaskIid().longValue());
		String taskIds = Cookies.getCookie(favoriteTasksCookie);

		String newTaskIds;

		// Each comma-separated entry is compared as a whole id, so 12 does not match 112.
		String[] ids = taskIds.split(",");
		newTaskIds = "";
		for (String id : ids)
			if (id.length() > 0 && !id.equals(removedIid))
				newTaskIds = newTaskIds.length() > 0 ? newTaskIds + "," + id : id;
		Cookies.setCookie(favoriteTasksCookie, newTaskIds,
				DateUtils.addDays(new Date(), 365));
	}

	private Widget createTaskNameWidget() {
		return new TaskNameWidget(createPinButton(), assignment.getTaskName());
	}

	/**
	 * Composite that shows the pin button and the task name next to each other in a flow panel.
	 */
	public static class TaskNameWidget extends Composite
	{

		public TaskNameWidget(Widget pinButton, String taskName)
		{
			FlowPanel vp = new FlowPanel();
			initWidget(vp);
			vp.addStyleName("taskHideOutline");
			pinButton.addStyleName("taskHideOutline");
			vp.add(pinButton);
			Label l = new Label(taskName);
			l.setStyleName("taskHideOutline");
			l.addStyleName("taskNameWidget");
			vp.add(l);
		}
	}

	/**
	 * Stores the icon in dailyNotesIcon so the note handlers can change it; its first image
	 * reflects whether the assignment already has notes. Clicks on read-only assignments do
	 * nothing, and any other click builds a fresh close dialog and fills it.
	 */
	private Widget createNoteIcon(final Date startDate, final Date firstDay,
			final int dayCount, final int rowCount) {
		dailyNotesIcon = new Image(assignment.getDailyNotes().isEmpty() ? timesheet.images
				.getNoDailyNotesImage() : timesheet.images.getDailyNotesDownImage());
		dailyNotesIcon.setStyleName("dailyNotes");

		dailyNotesIcon.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (assignment.isReadOnly())
					return;
				final DialogBox dialog = createCloseDialog();
				buildNotesGrid(dialog, startDate, firstDay, dayCount);
			}
		});
		return dailyNotesIcon;
	}

	/**
	 * A remaining effort of exactly -1.0 is shown as an empty label; any other value is formatted.
	 */
	private Widget createRemainingEffortLabel() {
		// task efforts
		String remainingEstimateString = (assignment.getRemainingEffort()
				.doubleValue() == -1.0 ? "" : timesheet
				.formatNumber(assignment.getRemainingEffort()));
		return new Label(remainingEstimateString).asWidget();
	}

	/**
	 * Builds one day's actual-effort box. row and initialOffset locate the total cell at dayCount
	 * + initialOffset, and the last update cell three cells further on, in the row the handler
	 * updates.
	 */
	private Widget createEffortInput(final FlexTable table, final Date firstDay,
			final int dayCount, final int row, final int dayIndex,
			final int initialOffset) {

		final Date day = DateUtils.addDays(firstDay, dayIndex);
		final TextBox input = new TextBox();
		// numeric keyboard hint for mobile devices
		input.getElement().setAttribute("type", "text");
		input.getElement().setAttribute("pattern", "[0-9]*");

		// A saved value that is missing, unparsable or zero leaves the box empty and adds nothing;
		// a nonzero value is shown and added both to this line's total and to the day's shared
		// total in effortByDate.
		final String savedValue = (String) assignment.getActualEffort().get(day);
		if (savedValue != null) {
			Double dbl = timesheet.parseNumber(savedValue);
			if (dbl != null && dbl != 0) {
				double dayTotal = timesheet.parseNumber(TimesheetScreen.effortByDate.get(day));
				dayTotal += dbl;
				TimesheetScreen.effortByDate.put(day, timesheet.formatDouble(dayTotal));
				actualEffortTotal += dbl;
				input.setValue(savedValue);
			}

		}

		input.addValueChangeHandler(new ValueChangeHandler<String>() {
			public void onValueChange(ValueChangeEvent<String> event) {
				// update task line total and footer
				String value = event.getValue();
				Double dbl = timesheet.parseNumber(value);
				// Only nonblank text that fails to parse is rejected, and the box falls back to
				// the value loaded with the line, not the last accepted edit; blank input passes
				// and is stored as "".
				if (value != null && value.length() > 0 && dbl == null) {
					// invalid input: restore the value loaded with the line
					input.setValue(savedValue);
					Window.alert(timesheet.constants.invalidNumberMessage());
					return;
				}
				value = dbl == null ? "" : timesheet.formatDouble(dbl
						.doubleValue());
				// Writes back the formatted number so the box and the map hold the same normalized
				// text.
				input.setValue(value);
				LinkedHashMap actualEffort = assignment.getActualEffort();
				actualEffort.put(day, value);
				assignment.setActualEffort(actualEffort);

				// Recomputes the line total from the map instead of adjusting it by a difference:
				// with "2" and "3.5" saved and "1" entered on a third day, the total cell shows
				// 6.5.
				double taskTotal = 0;
				for (int i = 0; i < dayCount; i++) {
					String val = (String) actualEffort.get(DateUtils.addDays(
							firstDay, i));
					if (val != null && timesheet.parseNumber(val) != null) {
						taskTotal += timesheet.parseNumber(val);
					}
				}
				// Refreshes the day's column through the screen, then rewrites this row's total
				// cell and last update cell.
				timesheet.screen.refreshDayRow(day, dayIndex);
				table.setText(row, dayCount + initialOffset,
						timesheet.formatDouble(taskTotal));
				table.setText(row, dayCount + initialOffset + 3, timesheet.constants.getLastUpdateText());
				enableSaveButtons();
			}
		});
		input.addStyleName("actualEffort");
		input.setReadOnly(assignment.isReadOnly());
		return input.asWidget();
	}

	/**
	 * Remaining-estimate box; a negative stored estimate is shown as empty.
	 */
	private Widget createEstimateInput() {
		final TextBox estimateInput = new TextBox();
		estimateInput.getElement().setAttribute("type", "text");
		estimateInput.getElement().setAttribute("pattern", "[0-9]*");

		double estimate = assignment.getRemainingEstimate();
		if (estimate < 0) {
			estimateInput.setText("");
		} else {
			estimateInput.setValue(timesheet.formatDouble(estimate));
		}
		estimateInput.addValueChangeHandler(new ValueChangeHandler<String>() {
			public void onValueChange(ValueChangeEvent<String> event) {
				// update task line total and footer
				String value = event.getValue();
				Double dbl = timesheet.parseNumber(value);
				if (value != null && value.length() > 0 && dbl == null) {
					// Invalid text restores the stored estimate in its unformatted toString form
					// rather than the formatted one.
					estimateInput.setValue(assignment.getRemainingEstimate()
							.toString());
					Window.alert(timesheet.constants.invalidNumberMessage());
					return;
				}

				// An empty value passes the check above with dbl null and is stored as unset.
				value = dbl == null ? "" : timesheet.formatDouble(dbl.doubleValue());
				estimateInput.setValue(value);
				// An empty entry is stored as -1.0, the same negative value that shows as empty
				// when the box is rebuilt.
				assignment.setRemainingEstimate(dbl == null ? Double.valueOf(-1.0) : dbl);
				enableSaveButtons();
			}
		});
		estimateInput.addStyleName("remainingEstimate");
		estimateInput.setReadOnly(assignment.isReadOnly());
		return estimateInput.asWidget();
	}
}
