/*
 * Supplies the recurring task dialog's labels, weekday names, interval units and input error
 * messages; ListResourceBundle takes the pairs from getContents and resolves each getString key
 * against them.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.InsertRecurringTaskDialog.
 */
public class InsertRecurringTaskDialog_en extends ListResourceBundle
{
    /**
     * Returns the shared static table itself rather than a copy, so the bundle and the contents
     * field hold the same rows.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys like bEndDateCal or tfCreate carry texts made by splitting the key into words, as
     * tfStartDate becomes Tf Start Date, while the weekday keys Sunday to Saturday map to
     * identical English names. Rows are kept in character order, uppercase before lowercase, which
     * only aids reading; lookup does not depend on it.
     */
    static final Object[][] contents = {
        { "Bad_create_count", "Bad create count" },
        { "Bad_duration_value", "Bad duration value" },
        { "Bad_end_date", "Bad end date" },
        { "Bad_start_date", "Bad start date" },
        { "Cancel", "Cancel" },
        { "Creating", "Creating" },
        { "Friday", "Friday" },
        { "Help", "Help" },
        { "InsertRecurringTaskDlg", "Insert Recurring Task" },
        { "Monday", "Monday" },
        { "Monthly_occurrences", "Monthly occurrences" },
        { "OK", "OK" },
        { "On_the", "On the" },
        { "Repeating_until", "Repeating until" },
        { "Saturday", "Saturday" },
        { "Stop_after", "Stop after" },
        { "Sunday", "Sunday" },
        { "Task_Name_", "Task name:" },
        { "Task_duration_", "Task duration" },
        { "Task_repeats_every_", "Task repeats every" },
        { "Task_start_date_", "Task start date" },
        { "Thursday", "Thursday" },
        { "Tuesday", "Tuesday" },
        { "Wednesday", "Wednesday" },
        { "Weekly_occurences", "Weekly occurences" },
        { "bEndDateCal", "B End Date Cal" },
        { "bStartDateCal", "B Start Date Cal" },
        { "cbDayOfMonth", "Cb Day Of Month" },
        { "cbIntervalCount", "Cb Interval Count" },
        { "cbIntervalScale", "Cb Interval Scale" },
        { "day_of_the_month", "Day of the month" },
        { "day_s_", "Day s" },
        { "month_s_", "Month s" },
        { "occurrences", "occurrences" },
        { "tfCreate", "Tf Create" },
        { "tfEndDate", "Tf End Date" },
        { "tfStartDate", "Tf Start Date" },
        { "week_s_", "Week s" },
    };
}
