/*
 * Supplies English text for editing a fiscal calendar: date range, naming, label prefix and
 * suffix, a repeating pattern and fill actions. It also holds validation messages for bad dates,
 * counts and patterns.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FiscalTimeScaleEditDialog.
 */
public class FiscalTimeScaleEditDialog_en extends ListResourceBundle
{
    /**
     * Returns the static table without copying it; ListResourceBundle loads it into its own map
     * once.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with numeric suffixes, such as OK1, OK2, Cancel1 and Cancel2, are separate entries with
     * the same text, so each can be changed on its own. No row here has a {0} placeholder.
     */
    static final Object[][] contents = {
        { "4w_4w_5w", "4w 4w 5w" },
        { "Bad_create_count", "Bad create count" },
        { "Bad_end_date", "Bad end date" },
        { "Bad_pattern_data", "Bad pattern data" },
        { "Bad_start_date", "Bad start date" },
        { "BlankNameMsg", "The name cannot be blank." },
        { "Cancel", "Cancel" },
        { "Cancel1", "Cancel" },
        { "Cancel2", "Cancel" },
        { "Close", "Close" },
        { "Created", "Created" },
        { "Delete", "Delete" },
        { "Edit_Fiscal_Calendar", "Edit Fiscal Calendar" },
        { "End_date_", "End date" },
        { "Fill_Dates", "Fill Dates" },
        { "Fill_Labels", "Fill Labels" },
        { "Fill_dates_", "Fill dates" },
        { "Fill_labels_", "Fill labels" },
        { "Help", "Help" },
        { "Inspect_Fiscal_Calendar", "Inspect Fiscal Calendar" },
        { "Label", "Label" },
        { "Label_prefix_", "Label prefix" },
        { "Label_suffix_", "Label suffix" },
        { "Make_label_matches_corresponding", "Make label matches corresponding" },
        { "Make_label_matches_next_date", "Make label matches next date" },
        { "Name_", "Name" },
        { "Number_the_dates", "Number the dates" },
        { "OK", "OK" },
        { "OK1", "OK" },
        { "OK2", "OK" },
        { "Pattern_", "Pattern" },
        { "Repeat", "Repeat" },
        { "Start_date_", "Start date" },
        { "TimeScale_", "Time scale" },
        { "UniqueNameError", "The name must be unique." },
        { "Until", "Until" },
        { "bEndDateCal", "B End Date Cal" },
        { "bStartDateCal", "B Start Date Cal" },
        { "dates", "dates" },
        { "tfCreate", "Tf Create" },
        { "tfEndDate", "Tf End Date" },
    };
}
