/*
 * Supplies English button labels and descriptions for the approval toolbar, covering apply,
 * approve, rework, map and search. Most entries come paired with an _inputs variant.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ApprovalToolBar.
 */
public class ApprovalToolBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each _inputs key reads as its base text plus "inputs", so "Apply_both_inputs" gives "Apply
     * both inputs". "SearchBtn" and "SearchDesc" share the text "Search", but every key is looked
     * up on its own.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "ApplyMapBtn", "Apply Map" },
        { "ApplyMapDesc", "Apply the map" },
        { "Apply_both", "Apply both" },
        { "Apply_both_inputs", "Apply both inputs" },
        { "Apply_inputs", "Apply inputs" },
        { "Apply_rem", "Apply rem" },
        { "Apply_rem_inputs", "Apply rem inputs" },
        { "Approve", "Approve" },
        { "Approve_inputs", "Approve inputs" },
        { "Rework", "Rework" },
        { "Rework_inputs", "Rework inputs" },
        { "SearchBtn", "Search" },
        { "SearchDesc", "Search" },
    };
}
