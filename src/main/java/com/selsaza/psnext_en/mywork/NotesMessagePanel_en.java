/*
 * Provides English labels and message pieces for ResourceBundle lookup; the at value carries
 * spaces on both sides so it can sit between two other strings.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.NotesMessagePanel.
 */
public class NotesMessagePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * For example, a name, then at, then 10:00 joined together give name at 10:00 with single
     * spaces around at.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_want", "Are you sure you want" },
        { "Confirm_Post_Deletion", "Confirm Post Deletion" },
        { "Delete_Message", "Delete Message" },
        { "Edit_Message", "Edit Message" },
        { "On", "On" },
        { "Posted_by", "Posted by" },
        { "Re_", "Re:" },
        { "Reply_to_Message", "Reply to Message" },
        { "at", " at " },
        { "posted_", "Posted:" },
    };
}
