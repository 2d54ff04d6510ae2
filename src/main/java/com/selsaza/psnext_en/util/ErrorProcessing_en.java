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

    static final Object[][] contents = {
        { "A_problem_occurred", "A problem occurred" },
        { "An_internal_check", "An internal check" },
        { "An_unexpected_error", "An unexpected error" },
        { "Client_Version_", "Client Version: " },
        { "Close", "Close" },
        { "Concurrency_alert", "Concurrency alert" },
        { "Copy_to_Clipboard", "Copy to Clipboard" },
        { "Dont_Display_this_Error", "Dont Display this Error" },
        { "Help", "Help" },
        { "Out_of_Memory_Err", "Out of Memory Err" },
        { "Out_of_Memory_Error_detected", "Out of Memory Error detected" },
        { "PSNext_Error", "The program Error" },
        { "Save_to_File", "Save to File" },
        { "Saved_to_", "Saved to: " },
        { "Servlet_Version_", "Servlet Version: " },
        { "The_data_that_you_re_attempting", "The data that you re attempting" },
        { "The_database_is_being_backed", "The database is being backed" },
        { "The_database_is_being_restored", "The database is being restored" },
        { "Unknown", "Unknown" },
        { "You_may_be_able_to_avoid", "You may be able to avoid" },
        { "_n_Additional_information_", "\nAdditional information: " },
        { "_n_Internal_location_1_", "\nInternal location {1}" },
        { "custCommandError", "Cust Command Error" },
        { "detailTitle", "Detail Title" },
        { "generalError", "General Error" },
        { "is_not_apparent", "Is not apparent" },
        { "obsolete_client", "Obsolete client" },
        { "origExcMsg", "Orig Exc Msg" },
        { "seeDetailError", "See Detail Error" },
    };
}
