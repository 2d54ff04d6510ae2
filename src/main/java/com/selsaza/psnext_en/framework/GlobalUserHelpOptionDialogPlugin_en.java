/*
 * Supplies English labels for tooltip settings: turning them on, three delay values, and an error
 * for invalid delay input.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GlobalUserHelpOptionDialogPlugin.
 */
public class GlobalUserHelpOptionDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each value is its key with the underscores shown as spaces.
     */
    static final Object[][] contents = {
        { "Dismiss_Delay", "Dismiss Delay" },
        { "Enable_Tooltips", "Enable Tooltips" },
        { "Initial_Delay", "Initial Delay" },
        { "Invalid_delay_input", "Invalid delay input" },
        { "Reshow_Delay", "Reshow Delay" },
        { "Tooltips", "Tooltips" },
    };
}
