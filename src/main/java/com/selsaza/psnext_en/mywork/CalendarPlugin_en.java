/*
 * Supplies English calendar labels, prompts and sentence fragments for ResourceBundle lookup.
 * Several fragments keep leading or trailing spaces, and two take a {0} slot, so they read
 * correctly only when joined with other text.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.CalendarPlugin.
 */
public class CalendarPlugin_en extends ListResourceBundle
{
    /**
     * Returns the one static array for every instance; ListResourceBundle reads it once per
     * instance to fill its key map.
     */
    @Override
    protected Object[][] getContents()
    {
        // Concatenated in order, X, has_changed_from, adefault_day, to and anon_work_day formatted
        // with Holiday give X has changed from a default day to a Holiday day.
        return contents;
    }

    /**
     * Keys differing only by a trailing underscore differ in text too: adefault_day_ adds a final
     * period and Rework_reason_ adds a colon; case also matters, as Rework_Reason_ is yet another
     * key.
     */
    static final Object[][] contents = {
        { "Active_Calendar", "Active Calendar" },
        { "Any_unsaved_changes_you_have", "Any unsaved changes you have" },
        { "Calendar", "Calendar" },
        { "Close", "Close" },
        { "Discard_Rework_Reason", "Discard Rework Reason" },
        { "Enter_Rework_Reason", "Enter Rework Reason" },
        { "Individual_day", "Individual day" },
        { "LastMod", "Last Mod" },
        { "Manager", "Manager" },
        { "None", "None" },
        { "Pending_Calendar", "Pending Calendar" },
        { "Pending_versus_Active", "Pending versus Active" },
        { "Please_enter_a_reason", "Please enter a reason" },
        { "Re_work", "Rework" },
        { "Rework_Reason_", "Rework Reason:" },
        { "Rework_reason", "Rework reason" },
        { "Rework_reason_", "Rework reason:" },
        { "Save_changes", "Save changes" },
        { "Save_data_as_approved", "Save data as approved" },
        { "Save_data_as_rework", "Save data as rework" },
        { "Save_data_as_working", "Save data as working" },
        { "Status_", "Status:" },
        { "Submit", "Submit" },
        { "Submit_pending_data", "Submit pending data" },
        { "The_Rework_Reason", "The Rework Reason" },
        { "The_changes_made_to", "The changes made to" },
        { "There_was_a_problem_saving", "There was a problem saving" },
        { "Work", "Work" },
        { "Work_week_changes_", "Work week changes:" },
        { "_Approve", "Approve" },
        { "_Save_ctrlS", "Save" },
        { "aday_with_special", "a day with special hours" },
        { "aday_with_the", "a day with the following hours:" },
        { "adefault_day", "a default day" },
        { "adefault_day_", "a default day." },
        { "anon_work_day", "a {0} day" },
        { "anon_work_day_", "a {0} day." },
        { "cap_non_work", "Non-work" },
        { "exception_report", "Exception report" },
        { "has_changed_from", " has changed from " },
        { "non_work", "non-work" },
        { "to", " to " },
        { "CalendarView_Tip", "Calendar View" },
        { "Calendar_Tip", "Calendar" },
        { "_Calendar", "Calendar" },
        { "bReason", "Reason" },
    };
}
