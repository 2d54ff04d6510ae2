package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.ExternalCommandEditDialog.
 */
public class ExternalCommandEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AvailableToLabel", "AvailableToLabel" },
        { "BlankNameMsg", "BlankNameMsg" },
        { "CancelBtn", "CancelBtn" },
        { "CloseBtn", "CloseBtn" },
        { "EditDlg", "EditDlg" },
        { "Executable_FilesDescription", "Executable FilesDescription" },
        { "Graphics_FilesDescription", "Graphics FilesDescription" },
        { "HelpBtn", "HelpBtn" },
        { "InspectDlg", "InspectDlg" },
        { "NameLabel", "NameLabel" },
        { "OKBtn", "OKBtn" },
        { "UniqueNameMsg", "UniqueNameMsg" },
        { "ValueTitle", "ValueTitle" },
        { "bAvailCompDotDotDot", "B Avail Comp Dot Dot Dot" },
        { "bIconResourceDotDotDot", "B Icon Resource Dot Dot Dot" },
        { "formula", "formula" },
        { "iconLabel", "Icon Label" },
        { "launchLabel", "Launch Label" },
        { "none", "none" },
        { "parameters", "parameters" },
        { "selectedMenu", "Selected Menu" },
        { "text", "text" },
        { "tooltipLabel", "Tooltip Label" },
    };
}
