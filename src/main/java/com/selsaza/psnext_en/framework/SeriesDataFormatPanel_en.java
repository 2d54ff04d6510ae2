/*
 * Maps English labels for the series data format panel through a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SeriesDataFormatPanel.
 */
public class SeriesDataFormatPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The cb keys resolve to their own names split into capitalized words, spelling unchanged. N_A
     * resolves to "N A".
     */
    static final Object[][] contents = {
        { "N_A", "N A" },
        { "cbPercisionFormat", "Cb Percision Format" },
        { "cbSeriesFieldFormat", "Cb Series Field Format" },
        { "cbTimescale", "Cb Timescale" },
    };
}
