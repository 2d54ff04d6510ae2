/*
 * English texts for a dialog that edits or inspects an external command: buttons, labels,
 * file-type descriptions and name validation messages, served by key through ListResourceBundle.
 */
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

    /**
     * Many keys and texts repeat those of the custom command edit dialog table. Each class is its
     * own bundle, so changing a text here does not change the other one.
     */
    static final Object[][] contents = {
        { "AvailableToLabel", "Available to" },
        { "BlankNameMsg", "The name cannot be blank." },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "EditDlg", "Edit External Command" },
        { "Executable_FilesDescription", "Executable FilesDescription" },
        { "Graphics_FilesDescription", "Graphics FilesDescription" },
        { "HelpBtn", "Help" },
        { "InspectDlg", "External Command" },
        { "NameLabel", "Name" },
        { "OKBtn", "OK" },
        { "UniqueNameMsg", "The name must be unique." },
        { "ValueTitle", "Available To" },
        { "bAvailCompDotDotDot", "B Avail Comp Dot Dot Dot" },
        { "bIconResourceDotDotDot", "B Icon Resource Dot Dot Dot" },
        { "formula", "Formula" },
        { "iconLabel", "Icon:" },
        { "launchLabel", "Launch:" },
        { "none", "None" },
        { "parameters", "Parameters" },
        { "selectedMenu", "Menu:" },
        { "text", "Text" },
        { "tooltipLabel", "Tooltip:" },
    };
}
