/*
 * Holds two English messages about views, one for none being selected and one for none being
 * available, each found by its key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CargoProviderPort.
 */
public class CargoProviderPort_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "No_views_have_been_selected", "No views have been selected" },
        { "There_are_no_views_available_", "There are no views available" },
    };
}
