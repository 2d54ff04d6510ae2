/*
 * Supplies the calendar report fields as a field list. initialize builds seven fields from
 * CalendarInputs against the given sandbox and registers them with the provider, and toString
 * gives the list's display name from the bundle.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.EmailFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * A field list provider for the report fields related to calendars.
 *
 */
public class SampleCalendarInputs extends EmailFieldListProvider {
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.SampleCalendarInputs");
	private static final long serialVersionUID = 1L;

	/**
	 * These references stay null until initialize runs, which sets all seven anew on each call.
	 */
	public CalendarInputs.OwnerField ownerField = null;
	public CalendarInputs.OwnerIDField ownerIdField = null;
	public CalendarInputs.OrgField orgField = null;
	public Field statusField = null;
	public Field prevStatusField = null;
	public Field reasonField = null;
	public Field period = null;
	
	@Override
	public int getFieldDataProviderId() {
		return 24;
	}
	
	@Override
	public String toString() {
		return resourceBundle.getString("Calendar");
	}
	
	@Override
	public void initialize(Sandbox sandbox) {
		ownerField = new CalendarInputs.OwnerField(sandbox);
		ownerIdField = new CalendarInputs.OwnerIDField(sandbox);
		orgField = new CalendarInputs.OrgField(sandbox);		
		statusField = new CalendarInputs.StatusField(sandbox);		
		prevStatusField = new CalendarInputs.PrevStatusField(sandbox);		
		reasonField = new CalendarInputs.ReasonField(sandbox);		
		period = new CalendarInputs.PeriodField(sandbox);
		
		// Registration order differs from construction order: the owner ID field is built second
		// but added last.
		addField(ownerField);
		addField(orgField);		
		addField(statusField);
		addField(prevStatusField);		
		addField(reasonField);
		addField(period);
		addField(ownerIdField);
	}
}
