package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomCommandEditDialog.
 */
public class CustomCommandEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AvailableToLabel", "AvailableToLabel" },
        { "Base_command_0_has_already", "Base command {0} has already" },
        { "BlankMsg", "BlankMsg" },
        { "BlankNameMsg", "BlankNameMsg" },
        { "CancelBtn", "CancelBtn" },
        { "CloseBtn", "CloseBtn" },
        { "EditDlg", "EditDlg" },
        { "Error_validating_fields_", "Error validating fields" },
        { "File", "File" },
        { "Help", "Help" },
        { "HelpBtn", "HelpBtn" },
        { "InspectDlg", "InspectDlg" },
        { "NameLabel", "NameLabel" },
        { "OKBtn", "OKBtn" },
        { "Tools", "Tools" },
        { "UniqueNameMsg", "UniqueNameMsg" },
        { "ValueTitle", "ValueTitle" },
        { "View", "View" },
        { "actionLabel", "Action Label" },
        { "bAvailCompDotDotDot", "B Avail Comp Dot Dot Dot" },
        { "baseCommandLabel", "Base Command Label" },
        { "blankListener", "Blank Listener" },
        { "calcMemory", "Calc Memory" },
        { "customizedRadio", "Customized Radio" },
        { "disabled", "disabled" },
        { "errorDetails", "Error Details" },
        { "iconLabel", "Icon Label" },
        { "iconerror", "iconerror" },
        { "listenerClassLabel", "Listener Class Label" },
        { "listenererror", "listenererror" },
        { "menuLabel", "Menu Label" },
        { "newRadio", "New Radio" },
        { "newtitle", "newtitle" },
        { "options", "options" },
        { "psnext", "the program" },
        { "replace", "replace" },
        { "restricted", "restricted" },
        { "run_after", "run after" },
        { "run_before", "run before" },
        { "selectedMenu", "Selected Menu" },
        { "tooltipLabel", "Tooltip Label" },
        { "unsignedWarning", "Unsigned Warning" },
        { "urlLabel", "Url Label" },
        { "urlWarning", "Url Warning" },
        { "urlerror1", "urlerror1" },
        { "urlerror2", "urlerror2" },
        { "urlerror3", "urlerror3" },
        { "userDetails", "User Details" },
    };
}
