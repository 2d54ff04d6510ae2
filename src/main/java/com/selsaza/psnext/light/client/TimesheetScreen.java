/*
 * Contract for timesheet screens, plus state shared by all of them. Interface fields are
 * implicitly static and final, so effortByDate and the four buttons are single instances that
 * every screen and task line uses.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface TimesheetScreen {

	/**
	 * Mutable per-day effort totals, as formatted text, that task lines add to while rows are
	 * built.
	 */
	Map<Date, String> effortByDate = new HashMap<Date, String>();

	static CustomButton saveButton = new CustomButton();
	static CustomButton submitButton = new CustomButton();
	static CustomButton cancelButton = new CustomButton();
	static CustomButton resetButton = new CustomButton();

	Widget createWidget();

	void refreshDay(Date day);

	void refreshDayRow(Date day, int dayIndex);

	void save();

	void refresh();

}
