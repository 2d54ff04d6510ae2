/*
 * Supplies English texts for a page setup dialog: buttons, tips, labels, and a warning about
 * making a setup the default.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PSNextPageSetupDlg.
 */
public class PSNextPageSetupDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * DefaultSetupWarningFormat takes a setup name in {0} and an owner in {1}. The other three
     * DefaultSetupWarning texts start with a newline, so text joined after it begins on a new
     * line. If formatted with MessageFormat, DefaultComboBoxItem with Letter gives "Default
     * (Letter)".
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Close", "Close" },
        { "DefaultComboBoxItem", "Default ({0})" },
        { "DefaultSetupWarningFormat", "Make \"{0}\" the default page setup of {1}?" },
        { "DefaultSetupWarningNoOwner", "\nIt is used wherever this view is printed." },
        { "DefaultSetupWarningOverrideSetup", "\nThe page setup chosen for this item still overrides it." },
        { "DefaultSetupWarningYesOwner", "\nItems with their own page setup keep it." },
        { "Help", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "OK", "OK" },
        { "PSNext_Page_Setup_0", "The program Page Setup {0}" },
        { "Page_Setup_", "Page Setup: " },
        { "Rename_Tip", "Rename" },
        { "Save_Custom_", "Save Custom: " },
        { "Set_As_Default_", "Set As Default: " },
        { "Use_Custom", "Use Custom" },
        { "Use_Page_Setup_", "Use Page Setup: " },
    };
}
