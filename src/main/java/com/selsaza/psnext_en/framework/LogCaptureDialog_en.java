/*
 * Maps the log capture dialog's title, buttons, date label and invalid-date message to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LogCaptureDialog.
 */
public class LogCaptureDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Invalid_date" is plain text without slots, so it reads the same whether or not it goes
     * through MessageFormat.
     */
    static final Object[][] contents = {
        { "Capture", "Capture" },
        { "Capture_date_", "Capture date" },
        { "Close", "Close" },
        { "Help", "Help" },
        { "Invalid_date", "Invalid date" },
        { "Log_Capture", "Log Capture" },
        { "bDateCal", "B Date Cal" },
    };
}
