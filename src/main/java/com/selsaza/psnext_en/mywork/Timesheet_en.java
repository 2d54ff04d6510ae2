/*
 * Maps four keys to English text for timesheets: a title, plus names for the project, resource and
 * task IID fields, with IID kept as written.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.Timesheet.
 */
public class Timesheet_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Timesheet", "Timesheet" },
        { "ProjectIID", "Project IID" },
        { "ResourceIID", "Resource IID" },
        { "TaskIID", "Task IID" },
    };
}
