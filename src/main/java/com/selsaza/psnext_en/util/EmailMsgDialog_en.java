/*
 * Supplies English texts for an email message dialog: buttons, field labels, a title, and messages
 * for blank content, a blank subject or a missing password tag.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.EmailMsgDialog.
 */
public class EmailMsgDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are case-sensitive, so Title and title would be separate entries. Calling getString on
     * an absent key throws MissingResourceException.
     */
    static final Object[][] contents = {
        { "Blank_content", "Blank content" },
        { "Blank_subject", "Blank subject" },
        { "Cancel", "Cancel" },
        { "Email_content_label", "Email content label" },
        { "Email_subject_label", "Email subject label" },
        { "Force_password_change", "Force password change" },
        { "Help", "Help" },
        { "Missing_password_tag", "Missing password tag" },
        { "OK", "OK" },
        { "Title", "Title" },
    };
}
