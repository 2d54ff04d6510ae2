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

    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Close", "Close" },
        { "DefaultComboBoxItem", "Default Combo Box Item" },
        { "DefaultSetupWarningFormat", "Default Setup Warning Format" },
        { "DefaultSetupWarningNoOwner", "Default Setup Warning No Owner" },
        { "DefaultSetupWarningOverrideSetup", "Default Setup Warning Override Setup" },
        { "DefaultSetupWarningYesOwner", "Default Setup Warning Yes Owner" },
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
