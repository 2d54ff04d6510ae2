/*
 * Supplies English labels and descriptions for overriding one style or style sheet with another.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.StyleSheetOverrider.
 */
public class StyleSheetOverrider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * MissingStyleSheetWarningDescription takes two arguments. With Base and Print it reads "Style
     * sheet Base is overridden by a missing style sheet (Print)". OverrideFromToDescription with A
     * and B gives "A is overridden by B".
     */
    static final Object[][] contents = {
        { "From_Style_", "From Style" },
        { "MissingStyleSheetWarningDescription", "Style sheet {0} is overridden by a missing style sheet ({1})" },
        { "OverrideFromToDescription", "{0} is overridden by {1}" },
        { "Override_style", "Override style" },
        { "Style_Override", "Style Override" },
        { "Style_Sheet_Override", "Style Sheet Override" },
        { "There_are_not_enough_styles", "There are not enough styles" },
        { "To_Style_", "To Style" },
    };
}
