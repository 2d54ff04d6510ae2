/*
 * Provides English texts for a dialog that sends a message, including its button labels and a
 * subject label.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.AlertMsgDialog.
 */
public class AlertMsgDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The ampersands in the two Send texts are stored as part of the value and reach the caller
     * unchanged.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Send_as_alert", "Send as an &alert" },
        { "Send_as_email", "Send as an &email" },
        { "Subject_", "Subject:" },
    };
}
