/*
 * Gives English captions for processing before and after a save, and a message about the new
 * generation number.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GenerationNumberProcessor.
 */
public class GenerationNumberProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values drop the trailing underscores of their keys.
     */
    static final Object[][] contents = {
        { "Post_Save_Processing_", "Post Save Processing" },
        { "Pre_Save_Processing_", "Pre Save Processing" },
        { "The_new_generation_number", "The new generation number" },
    };
}
