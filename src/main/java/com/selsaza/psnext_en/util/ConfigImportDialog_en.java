/*
 * Supplies the English texts of a configuration import dialog: titles for each kind of item in an
 * imported file, the choices offered when an item already exists, and warnings about collections
 * and patches. Keys fall into groups. OptionTitle_ keys name a section, and Skip_, Rename_,
 * Overwrite_, Replace_ and Update_ keys name per-item choices. Lower-case prefixes such as am_,
 * email_, exposed_ and schedJobs_ hold the fuller wording of the choices for one section. The
 * caller reads these texts by key through the ResourceBundle it loads; nothing here decides which
 * choice applies.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ConfigImportDialog.
 */
public class ConfigImportDialog_en extends ListResourceBundle
{
    /**
     * Returns the shared static array itself, not a copy. ListResourceBundle reads it when it
     * first needs a lookup and builds its own key map from the pairs.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several values have numbered slots. OptionTitle_Patch and OptionTitle_Solution each take
     * one, Solution_Version_Warning takes a name and two versions, and version takes a name plus a
     * major and a minor number. If formatted with MessageFormat, version with Reports, 2 and 5
     * gives "Reports version 2.5". An Integer above 999 placed in a plain slot would gain a
     * grouping separator.
     */
    static final Object[][] contents = {
        { "AddToCorpPrefSet", "Add To Corp Pref Set" },
        { "Add_Items_Used", "Add Items Used" },
        { "Cancel", "Cancel" },
        { "Delete_cat", "Delete cat" },
        { "Delete_form", "Delete form" },
        { "Delete_report", "Delete report" },
        { "Import_cat", "Import cat" },
        { "OK", "OK" },
        { "OptionDescription_NonSolutionItems", "Items in the file that belong to no collection and are already here:" },
        { "OptionTitle_Alias_Maps", "Alias Maps" },
        { "OptionTitle_Data_Views", "Data Views" },
        { "OptionTitle_Email", "Email" },
        { "OptionTitle_Exposed_Fields", "Exposed Fields" },
        { "OptionTitle_Forms", "Forms" },
        { "OptionTitle_NonSolutionItems", "Items Outside Collections" },
        { "OptionTitle_Object_Tags", "Object Tags" },
        { "OptionTitle_Patch", "Patch {0}" },
        { "OptionTitle_Reports", "Reports" },
        { "OptionTitle_Reports_Reserve", "Reserved Reports" },
        { "OptionTitle_SchedJobs", "Scheduled Jobs" },
        { "OptionTitle_Solution", "Collection {0}" },
        { "OptionTitle_Workflow", "Work Flows" },
        { "OptionsWarnings", "Options and Warnings" },
        { "Overwrite", "Overwrite" },
        { "Overwrite_form", "Overwrite form" },
        { "Overwrite_report", "Overwrite report" },
        { "Preferences", "Preferences" },
        { "Prompt_report", "Prompt report" },
        { "Rename_DataView", "Rename Data View" },
        { "Rename_NonSolutionItem", "Rename Non Solution Item" },
        { "Rename_Workflow", "Rename Workflow" },
        { "Rename_form", "Rename form" },
        { "Rename_report", "Rename report" },
        { "Replace_DataView", "Replace Data View" },
        { "Replace_Workflow", "Replace Workflow" },
        { "Reserved_Clear", "Reserved Clear" },
        { "Reserved_Keep", "Reserved Keep" },
        { "Reserved_Set", "Reserved Set" },
        { "Skip", "Skip" },
        { "Skip_DataView", "Skip Data View" },
        { "Skip_NonSolutionItem", "Skip Non Solution Item" },
        { "Skip_Workflow", "Skip Workflow" },
        { "Skip_form", "Skip form" },
        { "Solution_Rights_Warning", "You do not have the rights to import some of these collections." },
        { "Solution_Version_Warning", "The collection \"{0}\" is version {1} here and version {2} in the file." },
        { "Solution_Warning", "Some collections in the file need attention before they are imported." },
        { "Update_DataView", "Update Data View" },
        { "_Help", "Help" },
        { "am_description", "Alias maps in the file that are already here:" },
        { "am_merge", "Merge: add the file's aliases to the existing map" },
        { "am_overwrite", "Overwrite: replace the existing map with the file's" },
        { "am_skip", "Skip: keep the existing map" },
        { "email_overwrite", "Overwrite the existing email with the same name" },
        { "email_rename", "Rename the imported email" },
        { "email_skip", "Skip emails that are already here" },
        { "exposed_ask", "Ask for each exposed field" },
        { "exposed_create", "Create the exposed fields" },
        { "exposed_no_create", "Do not create the exposed fields" },
        { "installedVersion", "Installed Version" },
        { "notInstalled", "Not Installed" },
        { "patchWarning", "This file is a patch: it changes only some of the configuration." },
        { "patchesCollections", "Patches Collections" },
        { "schedJobs_overwrite", "Overwrite the existing job with the same name" },
        { "schedJobs_rename", "Rename the imported job" },
        { "schedJobs_skip", "Skip jobs that are already here" },
        { "version", "{0} version {1}.{2}" },
    };
}
