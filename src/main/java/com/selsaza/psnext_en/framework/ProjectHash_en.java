/*
 * Maps the keys for assignment loading progress, interruption and warnings, and the assignment
 * kinds, to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ProjectHash.
 */
public class ProjectHash_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys wrapped in underscores such as "_Hard_Assignment_" return the bare words, e.g. "Hard
     * Assignment".
     */
    static final Object[][] contents = {
        { "Assignment_Load_Interrupted", "Assignment Load Interrupted" },
        { "Loading_Assignment_data_", "Loading Assignment data" },
        { "SELECT_warning_s_reported", "SELECT warning s reported" },
        { "_Assignment_", "Assignment" },
        { "_Hard_Assignment_", "Hard Assignment" },
        { "_Soft_Assignment_", "Soft Assignment" },
    };
}
