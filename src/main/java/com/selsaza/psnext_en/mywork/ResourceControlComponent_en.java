/*
 * Maps three keys to short English Next and Prev labels and a field label ending in a colon, read
 * from a static shared table.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.ResourceControlComponent.
 */
public class ResourceControlComponent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "NextRes_Tip", "Next Res" },
        { "PrevRes_Tip", "Prev Res" },
        { "Resource_", "Resource:" },
    };
}
