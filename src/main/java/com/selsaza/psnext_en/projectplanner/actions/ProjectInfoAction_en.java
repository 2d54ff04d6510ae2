/*
 * English strings for the project info command, served through ListResourceBundle.
 */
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

    /**
     * The fallback dialog text takes four arguments, name, version, ID and last-saved time in that
     * order, with a blank line before the note.
     */
    static final Object[][] contents = {
        { "DialogTextWhenNoFormDefined", "Project: {0}\nVersion: {1}\nID: {2}\nLast saved: {3}\n\nNo project form is defined; forms are made in the setup." },
        { "Get_Project_Info", "Get Project Info" },
        { "Project_Info", "Project Info" },
    };
}
