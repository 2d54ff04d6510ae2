/*
 * Supplies English labels, status prefixes and HTML fragments for a dialog that lists responsible
 * people and organizations, looked up by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ResponsiblePeopleDialog.
 */
public class ResponsiblePeopleDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the shared static table, which ListResourceBundle reads once per bundle instance
        // to build its key map.
        return contents;
    }

    /**
     * The "_HTML_FONT_COLOR_FF0000_" value opens HTML with red text and "Permission_FONT_HTML_"
     * closes it, so neither piece is complete markup on its own. For example, opening + "Missing "
     * + closing gives "<HTML><FONT COLOR=#FF0000>Missing Permission</FONT></HTML>", which a Swing
     * component renders in red. The leading spaces in values such as " No permitted users:" are
     * part of the text.
     */
    static final Object[][] contents = {
        { "All_Responsible_People", "All Responsible People" },
        { "Display_", "Display:" },
        { "Help", "Help" },
        { "Individual_names_only", "Individual names only" },
        { "No_responsible_persons_no", "No responsible persons no" },
        { "OK", "OK" },
        { "Organization", "Organization" },
        { "Organization1", "Organization" },
        { "Organizations_and_individuals", "Organizations and individuals" },
        { "Organizations_and_individuals1", "Organizations and individuals" },
        { "Permission_FONT_HTML_", "Permission</FONT></HTML>" },
        { "Permission_FONT_HTML_1", "Permission</FONT></HTML>" },
        { "Project", "Project" },
        { "Project1", "Project" },
        { "Responsible_Person_s_", "Responsible Person s:" },
        { "Work_Package_or_Project", "Work Package or Project" },
        { "Work_Package_or_Project1", "Work Package or Project" },
        { "_Empty_organization_", " Empty organization:" },
        { "_HTML_FONT_COLOR_FF0000_", "<HTML><FONT COLOR=#FF0000>" },
        { "_HTML_FONT_COLOR_FF0000_1", "<HTML><FONT COLOR=#FF0000>" },
        { "_Missing", "Missing" },
        { "_Missing1", "Missing" },
        { "_No_permitted_users_", " No permitted users:" },
        { "_Partial_", "Partial:" },
    };
}
