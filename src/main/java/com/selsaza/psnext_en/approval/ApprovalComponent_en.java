/*
 * Maps keys to the English labels and tooltip of a control that sets or clears a timesheet filter;
 * any other key goes to the parent bundle, if one is set, and otherwise raises
 * MissingResourceException.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalComponent.
 */
public class ApprovalComponent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Filter_Off", "Filter Off" },
        { "SetFilt", "Set Filter" },
        { "SetFiltTip", "Set a timesheet filter" },
        { "Turn_filter_off", "Turn filter off" },
    };
}
