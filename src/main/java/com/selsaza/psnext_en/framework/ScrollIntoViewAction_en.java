/*
 * Gives English text for the scroll-into-view action, as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ScrollIntoViewAction.
 */
public class ScrollIntoViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * One row is the action's label; the other is a short descriptive phrase.
     */
    static final Object[][] contents = {
        { "Scroll_into_View", "Scroll into View" },
        { "Scroll_view_such", "Scroll view such" },
    };
}
