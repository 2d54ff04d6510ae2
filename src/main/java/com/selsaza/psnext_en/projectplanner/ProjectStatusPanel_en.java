/*
 * Supplies English labels and tooltips for stepping between projects and toggling a project
 * filter, read by ListResourceBundle from getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectStatusPanel.
 */
public class ProjectStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each Tip key repeats its button label word for word, so tooltip and label match; ProjLabel's
     * value includes its trailing colon.
     */
    static final Object[][] contents = {
        { "Active_Project", "Active Project" },
        { "NextProjTip", "Next Project" },
        { "Next_Project", "Next Project" },
        { "PrevProjTip", "Previous Project" },
        { "Previous_Project", "Previous Project" },
        { "ProjLabel", "Project:" },
        { "Project_Filter_Off", "Project Filter Off" },
        { "SetProjFilt", "Set Project Filter" },
        { "SetProjFiltTip", "Set Project Filter" },
        { "Turn_project_filter_off", "Turn project filter off" },
    };
}
