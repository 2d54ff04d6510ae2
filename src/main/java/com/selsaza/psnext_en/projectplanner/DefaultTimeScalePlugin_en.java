/*
 * Supplies English labels for a default time scale option box, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DefaultTimeScalePlugin.
 */
public class DefaultTimeScalePlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Duration and effort each have a label key and a cb key, which are looked up separately.
     */
    static final Object[][] contents = {
        { "DefaultTimeScaleBox", "Default Time Scale Box" },
        { "DuraScaleLbl", "Duration scale" },
        { "EffortScaleLbl", "Effort Scale" },
        { "cbDuration", "Cb Duration" },
        { "cbEffort", "Cb Effort" },
    };
}
