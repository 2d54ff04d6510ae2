/*
 * Holds English texts for a dialog that creates a topic: its title, name label, buttons, and the
 * errors for a missing or invalid name.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumNewTopicDialog.
 */
public class ForumNewTopicDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Create", "Create" },
        { "Help", "Help" },
        { "Invalid_Name", "Invalid Name" },
        { "Name_", "Name:" },
        { "New_Topic", "New Topic" },
        { "You_need_to_enter_a", "You need to enter a name." },
    };
}
