/*
 * English strings for the file-open command: the dialog title, description and the file-type names
 * for MPX and XML files, served through ListResourceBundle lookups.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.FileOpenAction.
 */
public class FileOpenAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "File_Open", "File Open" },
        { "MPX_Files", "MPX Files" },
        { "Open_MPX_Msg", "Open MPX" },
        { "Open_Project_File", "Open Project File" },
        { "Open_a_file", "Open a file" },
        { "XML_Files", "XML Files" },
    };
}
