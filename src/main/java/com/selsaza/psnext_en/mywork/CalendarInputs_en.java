/*
 * Maps nine keys to English status and field labels for ResourceBundle lookup, all plain text
 * without format slots.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.CalendarInputs.
 */
public class CalendarInputs_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a key with its text; a null in either place makes loading throw
     * NullPointerException.
     */
    static final Object[][] contents = {
        { "Approved", "Approved" },
        { "Organization", "Organization" },
        { "Owner", "Owner" },
        { "OwnerID", "Owner ID" },
        { "Period", "Period" },
        { "Reason", "Reason" },
        { "Rework", "Rework" },
        { "Submitted", "Submitted" },
        { "Working", "Working" },
    };
}
