/*
 * English strings for capturing the log of open projects: the menu label, two descriptions, the
 * short name and the default reference field name Project, served through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.LogCaptureAction.
 */
public class LogCaptureAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Capture_data_in_open_projects", "Capture data in open projects" },
        { "LogCaptureDesc", "Capture the log of the open projects" },
        { "LogCaptureMnu", "Log Capture" },
        { "SimpleName", "Log Capture" },
        { "defaultRefFieldName", "Project" },
    };
}
