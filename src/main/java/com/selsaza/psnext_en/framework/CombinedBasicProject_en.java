/*
 * Holds two progress messages with placeholders; filling {0} with 2 and {1} with 5 in
 * Updating_project_0_of_1_ gives Updating project 2 of 5.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CombinedBasicProject.
 */
public class CombinedBasicProject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Project_Name_0_", "Project Name {0}" },
        { "Updating_project_0_of_1_", "Updating project {0} of {1}" },
    };
}
