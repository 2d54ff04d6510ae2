/*
 * Provides the English texts used when reporting errors: general and out-of-memory messages,
 * concurrency notices and database backup or restore notices, version labels, and the buttons of
 * an error details window. Some values are fragments meant to be joined: those that start with a
 * newline, those that end in a colon and a space, and origExcMsg and is_not_apparent, which begin
 * with a space.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ErrorProcessing.
 */
public class ErrorProcessing_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The slots differ from text to text. custCommandError and You_may_be_able_to_avoid take {0},
     * _n_Internal_location_1_ uses only {1}, and seeDetailError takes three. If formatted with
     * MessageFormat, seeDetailError with A, [ and ] gives "AFor more information, see [the
     * details]".
     */
    static final Object[][] contents = {
        { "A_problem_occurred", "A problem occurred." },
        { "An_internal_check", "An internal check failed" },
        { "An_unexpected_error", "An unexpected error occurred" },
        { "Client_Version_", "Client Version: " },
        { "Close", "Close" },
        { "Concurrency_alert", "Concurrency Alert" },
        { "Copy_to_Clipboard", "Copy to Clipboard" },
        { "Dont_Display_this_Error", "Don't display this error again" },
        { "Help", "Help" },
        { "Out_of_Memory_Err", "The program ran out of memory." },
        { "Out_of_Memory_Error_detected", "Out of memory error detected." },
        { "PSNext_Error", "Program Error" },
        { "Save_to_File", "Save to File" },
        { "Saved_to_", "Saved to: " },
        { "Servlet_Version_", "Servlet Version: " },
        { "The_data_that_you_re_attempting", "The data you are trying to change was changed by another user. Refresh it and try again." },
        { "The_database_is_being_backed", "The database is being backed up. Please try again later." },
        { "The_database_is_being_restored", "The database is being restored. Please try again later." },
        { "Unknown", "Unknown" },
        { "You_may_be_able_to_avoid", "You may be able to avoid this by giving the program more memory; see {0}." },
        { "_n_Additional_information_", "\nAdditional information: " },
        { "_n_Internal_location_1_", "\nInternal location {1}" },
        { "custCommandError", "The custom command failed: {0}" },
        { "detailTitle", "Error Details" },
        { "generalError", "An error occurred." },
        { "is_not_apparent", " whose cause is not apparent." },
        { "obsolete_client", "This client is older than the server. Close the client now?" },
        { "origExcMsg", " Cause: " },
        { "seeDetailError", "{0}For more information, see {1}the details{2}" },
    };
}
