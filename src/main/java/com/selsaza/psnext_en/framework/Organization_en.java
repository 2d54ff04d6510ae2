/*
 * Maps organization field keys such as code, preference set and timesheet lock date to English
 * labels.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Organization.
 */
public class Organization_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "OrganizationRefFld" yields "Organization"; a value need not resemble its key.
     */
    static final Object[][] contents = {
        { "Code", "Code" },
        { "OrganizationRefFld", "Organization" },
        { "Preference_Set", "Preference Set" },
        { "Reorganize_To", "Reorganize To" },
        { "Timesheet_Lock_Date", "Timesheet Lock Date" },
    };
}
