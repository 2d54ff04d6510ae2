/*
 * Gives English column headings for a timesheet summary grid model, such as Login ID, Name and
 * Organization, looked up by key.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalTsSumGridDataModel.
 */
public class ApprovalTsSumGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly and case-sensitively.
     */
    static final Object[][] contents = {
        { "Login_ID", "Login ID" },
        { "Name", "Name" },
        { "Non_Project", "Non Project" },
        { "Note", "Note" },
        { "Organization", "Organization" },
        { "Rules", "Rules" },
    };
}
