/*
 * Holds the English texts for a dialog that picks a responsible person, as key-value pairs that
 * ListResourceBundle serves by key.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ResponsibleChooserDialog.
 */
public class ResponsibleChooserDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Callers look texts up by the first column, and the second column is what users see.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Loading_person_names_", "Loading person names..." },
        { "OK", "OK" },
        { "Responsible", "Responsible" },
        { "_Responsible_", "Responsible:" },
    };
}
