/*
 * Holds English texts for a panel that shows one forum post: the delete confirmation, reply and
 * edit actions, lock warnings and the pieces of the posted-by line.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumMessagePanel.
 */
public class ForumMessagePanel_en extends ListResourceBundle
{
    /**
     * Returns the shared array that the bundle turns into its key map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The values for On, at and posted_ carry leading or trailing spaces, and these spaces are the
     * only separation they get when joined to other text. The _nYou_cannot_delete_this values
     * begin with a newline, which puts that sentence on its own line after the text before it.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_want", "Are you sure you want to delete this post?" },
        { "Confirm_Post_Deletion", "Confirm Post Deletion" },
        { "Delete_Message", "Delete Message" },
        { "Edit_Message", "Edit Message" },
        { "On", "On " },
        { "PSNext_was_unable_to_verify", "The program was unable to verify" },
        { "Posted_by", "Posted by" },
        { "Re_", "Re:" },
        { "Reply_to_Message", "Reply to Message" },
        { "The_Notes_you_are_attempting", "The Notes you are attempting" },
        { "The_file_that_contains_the", "The file that contains the" },
        { "The_issue_you_are_attempting", "The issue you are attempting" },
        { "The_post_you_are_attempting", "The post you are attempting" },
        { "The_topic_you_are_attempting", "The topic you are attempting" },
        { "These_Notes_are_currently", "These Notes are currently" },
        { "This_document_is_currently_locked", "This document is currently locked" },
        { "This_issue_is_currently_locked", "This issue is currently locked" },
        { "This_topic_is_currently_locked", "This topic is currently locked" },
        { "_nYou_cannot_delete_this", "\nYou cannot delete this" },
        { "_nYou_cannot_delete_this1", "\nYou cannot delete this" },
        { "_nYou_cannot_delete_this2", "\nYou cannot delete this" },
        { "at", " at " },
        { "posted_", " posted:" },
    };
}
