/*
 * Provides English labels for global options: display and icon settings, password and cache
 * actions, printing and performance audit options, currency format, and a document folder prompt.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GlobalOptionDialogPlugin.
 */
public class GlobalOptionDialogPlugin_en extends ListResourceBundle
{
    /**
     * Returns the static table, which ListResourceBundle turns into its lookup map on first use
     * and then reuses.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * AllowSmallEditsMnemonic holds only the letter A, the first letter of the Allow small edits
     * value beside it. Control names like tfMemHintSecs are spelled out as words, and only
     * docDirLabel ends in a colon.
     */
    static final Object[][] contents = {
        { "AllowSmallEdits", "Allow small edits" },
        { "AllowSmallEditsMnemonic", "A" },
        { "Always", "Always" },
        { "Change_Password", "Change Password" },
        { "Clear_Local_Cache", "Clear Local Cache" },
        { "Current_user_locked", "Current user locked" },
        { "Default_Currency_Format_", "Default Currency Format" },
        { "Detailed", "Detailed" },
        { "Enable_memory_hints_Frequency", "Enable memory hints Frequency" },
        { "For_People_Display_ID_with", "For People Display ID with" },
        { "Launch_PDF_Viewer_after_Print", "Launch PDF Viewer after Print" },
        { "Load_inactive_resources_from", "Load inactive resources from" },
        { "MD5_password_error", "MD5 password error" },
        { "Never", "Never" },
        { "None", "None" },
        { "Normal", "Normal" },
        { "Password_instructions_", "Password instructions" },
        { "Performance_Audit_Level", "Performance Audit Level" },
        { "Preferred_Alias_Map", "Preferred Alias Map" },
        { "Prompt", "Prompt" },
        { "UpdateInterLink", "Update interlinks" },
        { "Use_cross_platform_print_dialog", "Use cross platform print dialog" },
        { "Use_large_icons_for_navigation", "Use large icons for navigation" },
        { "Use_large_icons_for_toolbars", "Use large icons for toolbars" },
        { "Use_local_data_cache_for_fast", "Use local data cache for fast" },
        { "docDirBrowse", "Doc Dir Browse" },
        { "docDirLabel", "Document folder:" },
        { "lz_mode", "lz mode" },
        { "lz_ref", "lz ref" },
        { "showNavbarLabels", "Show Navbar Labels" },
        { "skipLoginDialog", "Skip Login Dialog" },
        { "tfMemHintSecs", "Tf Mem Hint Secs" },
    };
}
