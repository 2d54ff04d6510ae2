package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ConfigImportDialog.
 */
public class ConfigImportDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AddToCorpPrefSet", "Add To Corp Pref Set" },
        { "Add_Items_Used", "Add Items Used" },
        { "Cancel", "Cancel" },
        { "Delete_cat", "Delete cat" },
        { "Delete_form", "Delete form" },
        { "Delete_report", "Delete report" },
        { "Import_cat", "Import cat" },
        { "OK", "OK" },
        { "OptionDescription_NonSolutionItems", "Option Description Non Solution Items" },
        { "OptionTitle_Alias_Maps", "Option Title Alias Maps" },
        { "OptionTitle_Data_Views", "Option Title Data Views" },
        { "OptionTitle_Email", "Option Title Email" },
        { "OptionTitle_Exposed_Fields", "Option Title Exposed Fields" },
        { "OptionTitle_Forms", "Option Title Forms" },
        { "OptionTitle_NonSolutionItems", "Option Title Non Solution Items" },
        { "OptionTitle_Object_Tags", "Option Title Object Tags" },
        { "OptionTitle_Patch", "Option Title Patch" },
        { "OptionTitle_Reports", "Option Title Reports" },
        { "OptionTitle_Reports_Reserve", "Option Title Reports Reserve" },
        { "OptionTitle_SchedJobs", "Option Title Sched Jobs" },
        { "OptionTitle_Solution", "Option Title Solution" },
        { "OptionTitle_Workflow", "Option Title Workflow" },
        { "OptionsWarnings", "Options Warnings" },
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
        { "am_description", "Am description" },
        { "am_merge", "Am merge" },
        { "am_overwrite", "Am overwrite" },
        { "am_skip", "Am skip" },
        { "email_overwrite", "Email overwrite" },
        { "email_rename", "Email rename" },
        { "email_skip", "Email skip" },
        { "exposed_ask", "Exposed ask" },
        { "exposed_create", "Exposed create" },
        { "exposed_no_create", "Exposed no create" },
        { "installedVersion", "Installed Version" },
        { "notInstalled", "Not Installed" },
        { "patchWarning", "This file is a patch: it changes only some of the configuration." },
        { "patchesCollections", "Patches Collections" },
        { "schedJobs_overwrite", "Sched Jobs overwrite" },
        { "schedJobs_rename", "Sched Jobs rename" },
        { "schedJobs_skip", "Sched Jobs skip" },
        { "version", "{0} version {1}.{2}" },
    };
}
