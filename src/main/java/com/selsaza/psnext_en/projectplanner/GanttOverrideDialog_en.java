/*
 * Supplies English tab, button and title text for a Gantt override dialog, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttOverrideDialog.
 */
public class GanttOverrideDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * OkBtn uses a lower-case k, unlike OKBtn in other dialogs' bundles. Keys are case-sensitive,
     * so a lookup of OKBtn against this bundle would not find it.
     */
    static final Object[][] contents = {
        { "BarTab", "Bar" },
        { "CancelBtn", "Cancel" },
        { "GanttOverrideTitle", "Gantt Overrides" },
        { "HelpBtn", "Help" },
        { "LabelTab", "Label" },
        { "OkBtn", "Ok" },
        { "OverrideBarBtn", "Override Bar" },
        { "OverrideLabelBtn", "Override Label" },
        { "OverrideLabelFontBtn", "Override Label Font" },
        { "OverrideSymbolBtn", "Override Symbol" },
        { "OverrideTextBtn", "Override Text" },
        { "SymbolTab", "Symbol" },
        { "TextTab", "Text" },
    };
}
