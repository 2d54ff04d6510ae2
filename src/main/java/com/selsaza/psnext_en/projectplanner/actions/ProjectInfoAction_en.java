package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ProjectInfoAction.
 */
public class ProjectInfoAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "DialogTextWhenNoFormDefined", "Dialog Text When No Form Defined" },
        { "Get_Project_Info", "Get Project Info" },
        { "Project_Info", "Project Info" },
    };
}
