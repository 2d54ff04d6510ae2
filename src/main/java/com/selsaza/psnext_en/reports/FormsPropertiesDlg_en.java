/*
 * Provides English labels for a forms properties dialog, covering fonts, fields, folder, headers,
 * name, an info check box and targets.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.FormsPropertiesDlg.
 */
public class FormsPropertiesDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with and without a trailing underscore, such as Fields_ and Folder, are distinct, so
     * lookups must match the spelling exactly.
     */
    static final Object[][] contents = {
        { "Default_fonts", "Default fonts" },
        { "Description", "Description" },
        { "Fields_", "Fields" },
        { "Folder", "Folder" },
        { "Forms_Properties", "Forms Properties" },
        { "Headers_", "Headers" },
        { "Name", "Name" },
        { "New_Info_Checkbox_Label", "New Info Checkbox" },
        { "Targets", "Targets" },
    };
}
