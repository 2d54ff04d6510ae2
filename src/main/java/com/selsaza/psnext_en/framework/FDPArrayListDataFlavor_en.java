/*
 * Maps the one key Association to the same English word, which ResourceBundle returns for that
 * exact key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FDPArrayListDataFlavor.
 */
public class FDPArrayListDataFlavor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Association", "Association" },
    };
}
