/*
 * Supplies the English text of the tracking options dialog: tracking source, submittal schedule,
 * weekday names, estimate handling and buttons. ResourceBundle.getBundle loads this class for
 * English locales, ListResourceBundle reads the pairs from getContents once, and each getString
 * call then finds its text by key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TrackingOptionsDialog.
 */
public class TrackingOptionsDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this on first lookup and keeps its own map of the pairs, so the
     * static array is returned without copying.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Lookups go by key, not by position, so the seven weekday entries keep no order the code
     * relies on. Value_0_is_not_a_valid_date_ is the only pattern: MessageFormat.format with
     * "13/45" gives "Value 13/45 is not a valid date". Every key and value must be non-null, or
     * loading throws NullPointerException.
     */
    static final Object[][] contents = {
        { "ActsFromTrackSource", "Acts From Track Source" },
        { "Allow_Actual_Effort_entry", "Allow Actual Effort entry" },
        { "Allow_Completed_Date_entry", "Allow Completed Date entry" },
        { "Allow_Estimated_Start_entry_", "Allow Estimated Start entry" },
        { "Allow_timesheet_remaining", "Allow timesheet remaining" },
        { "Assignment_List", "Assignment List" },
        { "Assignment_Timesheet", "Assignment Timesheet" },
        { "Cancel", "Cancel" },
        { "Clear_Timesheet_estimates", "Clear Timesheet estimates" },
        { "Clear_all_Timesheet_estimates_", "Clear all Timesheet estimates" },
        { "Data_may_be_submitted_upto", "Data may be submitted upto" },
        { "Friday", "Friday" },
        { "Help", "Help" },
        { "Interpret_Remaining_Estimate", "Interpret Remaining Estimate" },
        { "Keep_all_Timesheet_estimates_", "Keep all Timesheet estimates" },
        { "Managed_Task_List", "Managed Task List" },
        { "Monday", "Monday" },
        { "Monthly_occurrences", "Monthly occurrences" },
        { "Multistage_Tracking", "Multistage Tracking" },
        { "None", "None" },
        { "OK", "OK" },
        { "On_the", "On the" },
        { "Remaining_Estimate_entries", "Remaining Estimate entries" },
        { "Remaining_Estimates_and_Publishing", "Remaining Estimates and Publishing" },
        { "Saturday", "Saturday" },
        { "Submittal_Start_Date_", "Submittal Start Date" },
        { "Submittals", "Submittals" },
        { "Submittals_required_every", "Submittals required every" },
        { "Sunday", "Sunday" },
        { "Tasks_may_be_started_up_to", "Tasks may be started up to" },
        { "Thursday", "Thursday" },
        { "Timesheet_Estimates_and_Publishing_", "Timesheet Estimates and Publishing" },
        { "Tracking_Options", "Tracking Options" },
        { "Tracking_Source_", "Tracking Source" },
        { "Tuesday", "Tuesday" },
        { "Use_Estimated_Finish_instead", "Use Estimated Finish instead" },
        { "Value_0_is_not_a_valid_date_", "Value {0} is not a valid date" },
        { "Wednesday", "Wednesday" },
        { "Weekly_occurences", "Weekly occurences" },
        { "When_the_project_is_published_", "When the project is published" },
        { "btnSubmitStart", "Submit start" },
        { "cbEstStartApplyTo", "Cb Est Start Apply To" },
        { "cbIntervalScale", "Cb Interval Scale" },
        { "clear_all_estimates_or_clear", "Clear all estimates or clear" },
        { "day_of_the_month", "Day of the month" },
        { "day_s_", "Day s" },
        { "days_early", "Days early" },
        { "has_been_updated_since_you", "Has been updated since you" },
        { "month_s_", "Month s" },
        { "week_s_", "Week s" },
    };
}
