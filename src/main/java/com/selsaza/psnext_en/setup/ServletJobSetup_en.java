/*
 * Provides English text for a scheduled job setup screen. It holds job table columns, insert,
 * copy, delete and run-now commands, job state words, and messages for jobs that are disabled,
 * mixed or stalled.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ServletJobSetup. */
public class ServletJobSetup_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this on the first lookup and keeps its own hash table of the rows,
	 * so their order does not matter. A key listed twice would keep the later text.
	 */
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat and 09:00, STALLED_since_0_Started reads STALLED since 09:00 Started.
		// Scheduled_Jobs and Scheduled_Jobs_ share the text Scheduled Jobs but are distinct keys.
		// The ctrlC, DEL and ctrlI suffixes appear only in keys, not in the shown text.
		return new Object[][] {
			{ "Copy_an_Existing_Job", "Copy an Existing Job" },
			{ "Copy_ctrlC", "Copy" },
			{ "Delete_DEL", "Delete" },
			{ "Delete_an_existing_Job", "Delete an existing Job" },
			{ "Description", "Description" },
			{ "History", "History" },
			{ "Insert_a_new_Job", "Insert a new Job" },
			{ "Insert_ctrlI", "Insert" },
			{ "Job_Type", "Job Type" },
			{ "Jobs_may_not_run", "Jobs may not run" },
			{ "Jobs_will_not_run", "Jobs will not run" },
			{ "Never_run", "Never run" },
			{ "New_Job_Description", "New Job Description" },
			{ "NextTrigger", "Next Trigger" },
			{ "Next_Execute", "Next Execute" },
			{ "Num_Intervals", "Num Intervals" },
			{ "Parameters", "Parameters" },
			{ "Refresh", "Refresh" },
			{ "Report_Generation", "Report Generation" },
			{ "Reschedule_Interval", "Reschedule Interval" },
			{ "RunAsSoonAsPossible", "Run As Soon As Possible" },
			{ "Run_Now_Button", "Run Now" },
			{ "Run_Now_Button_Desc", "Run the selected job now" },
			{ "STALLED_since_0_Started", "STALLED since {0} Started" },
			{ "Schedule", "Schedule" },
			{ "Scheduled_Job_data", "Scheduled Job data" },
			{ "Scheduled_Jobs", "Scheduled Jobs" },
			{ "Scheduled_Jobs_", "Scheduled Jobs" },
			{ "Scheduled_Jobs_Disabled", "Scheduled Jobs Disabled" },
			{ "Scheduled_Jobs_Mixed", "Scheduled Jobs Mixed" },
			{ "Scheduled_Jobs_State_Disabled", "Scheduled Jobs State Disabled" },
			{ "Scheduled_Jobs_State_Mixed", "Scheduled Jobs State Mixed" },
			{ "Scheduled_Jobs_Type_Disabled", "Scheduled Jobs Type Disabled" },
			{ "Scheduled_Jobs_ViewDefs_Disabled", "Scheduled Jobs View Defs Disabled" },
			{ "Scheduled_Jobs_ViewDefs_Mixed", "Scheduled Jobs View Defs Mixed" },
			{ "Stopped", "Stopped" },
			{ "Trigger", "Trigger" },
			{ "ViewDef_Jobs_will_not_run", "View Def Jobs will not run" },
			{ "View_Defs_Disabled", "View Defs Disabled" },
			{ "You_have_unsaved_changes_nIf", "You have unsaved changes n If" },
		};
	}
}
