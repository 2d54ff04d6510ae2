/*
 * Holds one English message for the case where an item would be moved under one of its own
 * descendants.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.OutlineList.
 */
public class OutlineList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "DadIsDescOfChildMsg", "An item cannot be moved under one of its own descendants." },
    };
}
