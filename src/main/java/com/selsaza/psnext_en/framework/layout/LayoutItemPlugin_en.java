/*
 * English labels for editing a layout item: its category, icon, preview image choices, included
 * views, filters and preferences. They are stored as key/text pairs that ListResourceBundle loads
 * on first lookup.
 */
package com.selsaza.psnext_en.framework.layout;

import java.util.ListResourceBundle;

/**
 * English strings of framework.layout.LayoutItemPlugin.
 */
public class LayoutItemPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * _0_Filters, _0_Preferences and _0_View each take one {0} argument. labelIconImage is present
     * with no text, and labelIconImage_Tip holds its tooltip, so a lookup of either key finds an
     * entry rather than throwing MissingResourceException.
     */
    static final Object[][] contents = {
        { "Cannot_recapture_a_layout", "Cannot recapture a layout" },
        { "Category", "Category" },
        { "Control", "Control" },
        { "CustomizeBtn", "Customize..." },
        { "Decorate", "Decorate" },
        { "Description", "Description" },
        { "Displayed_views", "Displayed views" },
        { "Filter", "Filter" },
        { "Filters", "Filters" },
        { "Icon", "Icon" },
        { "Include", "Include" },
        { "Preference", "Preference" },
        { "Preferences_for_non_views", "Preferences for non views" },
        { "Preview", "Preview" },
        { "Recapture", "Recapture" },
        { "SelectBtn", "Select..." },
        { "Show_reflection_effect_for", "Show reflection effect for the icon" },
        { "Use_custom_preview_image", "Use custom preview image" },
        { "Use_default_preview_image", "Use default preview image" },
        { "_0_Filters", "{0} Filters" },
        { "_0_Preferences", "{0} Preferences" },
        { "_0_View", "{0} View" },
        { "_Include_size_and_placement", "Include size and placement" },
        { "_Multiple_", "Multiple" },
        { "labelIconImage", "" },
        { "labelIconImage_Tip", "The icon shown with the workspace" },
    };
}
