/*
 * English strings for saving a project to a file, including the XML file-type name and a message
 * for when no project is current.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.FileSaveAsAction.
 */
public class FileSaveAsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "File_Save_As", "File Save As" },
        { "No_Current_Project", "No Current Project" },
        { "Save_Project_As", "Save Project As" },
        { "Save_a_file", "Save a file" },
        { "XML_Files", "XML Files" },
    };
}
