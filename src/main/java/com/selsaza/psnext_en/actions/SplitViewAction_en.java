/*
 * English text for two keys; SplitUnsplitMnu gives a short label with a slash, and
 * SplitUnsplitToolTip gives a full sentence.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.SplitViewAction.
 */
public class SplitViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "SplitUnsplitMnu", "Split/Unsplit View" },
        { "SplitUnsplitToolTip", "Split the view in two or join it again" },
    };
}
