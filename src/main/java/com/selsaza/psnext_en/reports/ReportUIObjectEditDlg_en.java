/*
 * Maps the keys used by the ReportUIObjectEditDlg code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle selects it for an English locale and reads every row through
 * getContents into its key lookup.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportUIObjectEditDlg.
 */
public class ReportUIObjectEditDlg_en extends ListResourceBundle
{
    /**
     * Returns the shared static rows. A null key or value among them would stop the lookup from
     * loading.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The eight compass directions and "_Center" each have a key starting with an underscore,
     * apart from the plain "Left", "Right", "Top" and "Bottom" keys. All values are fixed text
     * with no placeholders. The rows at the end are not in alphabetical order, which does not
     * matter because lookup is by key, not by position.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Bottom", "Bottom" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Commands", "Commands" },
        { "Condition", "Condition" },
        { "Display_the_form", "Display the form" },
        { "Extend_to_Edge", "Extend to Edge" },
        { "Extras", "Extras" },
        { "Form", "Form" },
        { "Form_filters_and_permissions", "Form filters and permissions" },
        { "Help", "Help" },
        { "Hide_form_show_text", "Hide form show text" },
        { "Ignore_always_display_form", "Ignore always display form" },
        { "Insets", "Insets" },
        { "Left", "Left" },
        { "OK", "OK" },
        { "Object_type", "Object type" },
        { "Reflection", "Reflection" },
        { "Right", "Right" },
        { "Show_object_hide_form", "Show object hide form" },
        { "Skip_go_to_next_object", "Skip go to next object" },
        { "Text", "Text" },
        { "Text_obj_pos", "Text obj pos" },
        { "Top", "Top" },
        { "_Center", "Center" },
        { "_Default_", "Default" },
        { "_East", "East" },
        { "_No_forms_available_", "Noforms available" },
        { "_North", "North" },
        { "_Northeast", "Northeast" },
        { "_Northwest", "Northwest" },
        { "_South", "South" },
        { "_Southeast", "Southeast" },
        { "_Southwest", "Southwest" },
        { "_West", "West" },
        { "cdDispalyForms", "Cd Dispaly Forms" },
        { "Attributes", "Attributes" },
        { "Background", "Background" },
        { "Edit_Popup", "Edit Popup" },
        { "Edit_Report_Object", "Edit Report Object" },
    };
}
