/*
 * Holds one English label under ShowVirtAsgns; other keys are answered by the parent bundle or
 * raise MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TrackingParentAsgnPanel.
 */
public class TrackingParentAsgnPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ShowVirtAsgns", "Show Virt Asgns" },
    };
}
