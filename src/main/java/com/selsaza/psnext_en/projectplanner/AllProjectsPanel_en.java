/*
 * Maps three keys to English labels for choosing between all projects and the current one; the key
 * "AllProjBtn" reads "All Project", in the singular.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AllProjectsPanel.
 */
public class AllProjectsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AllProjBtn", "All Project" },
        { "CurrProjBtn", "Current Project" },
        { "ProjectsBox", "Projects Box" },
    };
}
