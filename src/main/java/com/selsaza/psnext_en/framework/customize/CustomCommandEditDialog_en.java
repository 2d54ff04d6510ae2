/*
 * English texts for a dialog that creates, edits or inspects a custom command: button captions,
 * field labels, option names, and error or warning messages about the URL, icon and listener
 * class. The strings sit in a static key/text table that ListResourceBundle loads on first use.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomCommandEditDialog.
 */
public class CustomCommandEditDialog_en extends ListResourceBundle
{
    /**
     * Hands over the shared static table. It is read once, so later changes to the array have no
     * effect.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several error texts end in a colon and space (urlerror2, urlerror3) or a trailing space
     * (iconerror), so any detail a caller adds after them reads as a continuation.
     * Base_command_0_has_already leaves {0} for a caller to fill. The psnext key maps to the plain
     * words "the program". Keys are case-sensitive, so Help and HelpBtn are two separate entries,
     * each with its own text.
     */
    static final Object[][] contents = {
        { "AvailableToLabel", "Available to" },
        { "Base_command_0_has_already", "Base command {0} has already" },
        { "BlankMsg", "The URL cannot be blank." },
        { "BlankNameMsg", "The name cannot be blank." },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "EditDlg", "Edit Custom Command" },
        { "Error_validating_fields_", "Error validating fields" },
        { "File", "File" },
        { "Help", "Help" },
        { "HelpBtn", "Help" },
        { "InspectDlg", "Custom Command" },
        { "NameLabel", "Name" },
        { "OKBtn", "OK" },
        { "Tools", "Tools" },
        { "UniqueNameMsg", "The name must be unique." },
        { "ValueTitle", "Available To" },
        { "View", "View" },
        { "actionLabel", "Action:" },
        { "bAvailCompDotDotDot", "B Avail Comp Dot Dot Dot" },
        { "baseCommandLabel", "Base command:" },
        { "blankListener", "Blank Listener" },
        { "calcMemory", "Calc Memory" },
        { "customizedRadio", "Customized Radio" },
        { "disabled", "(disabled)" },
        { "errorDetails", "Error Details" },
        { "iconLabel", "Icon:" },
        { "iconerror", "The icon resource could not be found. " },
        { "listenerClassLabel", "Listener class:" },
        { "listenererror", "The listener class could not be found." },
        { "menuLabel", "Menu text:" },
        { "newRadio", "New Radio" },
        { "newtitle", "New Command" },
        { "options", "Options" },
        { "psnext", "the program" },
        { "replace", "replace" },
        { "restricted", "(restricted)" },
        { "run_after", "run after" },
        { "run_before", "run before" },
        { "selectedMenu", "Menu:" },
        { "tooltipLabel", "Tooltip:" },
        { "unsignedWarning", "The jar file of this command is not signed." },
        { "urlLabel", "URL:" },
        { "urlWarning", "The URL must be reachable from every client." },
        { "urlerror1", "The URL must name a .jar file." },
        { "urlerror2", "The URL could not be opened: " },
        { "urlerror3", "The URL could not be read: " },
        { "userDetails", "User Details" },
    };
}
