/*
 * Provides English error and status texts for reading an MPX file, looked up by key through the
 * ListResourceBundle table returned from getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ReadMPX.
 */
public class ReadMPX_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BadRecordNumMsg", "Bad Record Num" },
        { "BaseCalNotFoundMsg", "Base Cal Not Found" },
        { "CostExistsButNoAccess", "Cost Exists But No Access" },
        { "EOFMsg", "Unexpected end of file." },
        { "FldErrMsg", "Line {2}: the value \"{0}\" is not valid for the field {1}." },
        { "ImportTitle", "Import MPX: " },
        { "MPXFileNotFoundMsg", "MPXFile Not Found" },
        { "NewResNumMsg", "New Resource Num" },
        { "NoLockCalMsg", "No Lock Cal" },
        { "NoProjInfoMsg", "No Project Info" },
        { "NoSaveCalMsg", "No Save Cal" },
        { "NoSaveCostMsg", "No Save Cost" },
        { "NoSaveResMsg", "No Save Resource" },
        { "NoSaveUsersMsg", "No Save Users" },
        { "NoUpdateOrgPermissMsg", "No Update Org Permiss" },
        { "PSNext", "The program" },
        { "ReadErrorMsg", "The MPX file could not be read." },
        { "ResExistsButNoAccess", "Resource Exists But No Access" },
        { "ResNoExistsMsg", "Resource No Exists" },
    };
}
