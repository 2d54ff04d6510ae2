/*
 * Gives English tab names, attachment kinds and file error messages for composing email content
 * with attachments and pictures.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.EmailContentsPanel.
 */
public class EmailContentsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * File_too_large_0 expects one argument for {0}; filled with 5 MB it reads File too large 5
     * MB. No other row takes an argument.
     */
    static final Object[][] contents = {
        { "Attachment_tab", "Attachment tab" },
        { "File_Not_Found", "File Not Found" },
        { "File_does_not_exist", "File does not exist" },
        { "File_empty", "File empty" },
        { "File_too_large_0", "File too large {0}" },
        { "HTML_Images_tab", "HTML Images tab" },
        { "Insert_Picture", "Insert Picture" },
        { "Invalid_File", "Invalid File" },
        { "Picture_files", "Picture files" },
        { "System_attachment", "System attachment" },
        { "User_Attachment_tab", "User Attachment tab" },
        { "User_defined_attachment", "User defined attachment" },
    };
}
