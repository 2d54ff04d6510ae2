/*
 * Supplies English message text for the reorganization processor as a list-based resource bundle
 * whose only data is the key and text table below.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ReOrganizationProcessor.
 */
public class ReOrganizationProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a lookup key with its English text. A {0} marks a MessageFormat-style
     * argument slot, so formatting the Cost_Category_0_Currently text with the argument Labor
     * gives "Cost Category Labor Currently".
     */
    static final Object[][] contents = {
        { "A_mismatch_in_the_mapping", "A mismatch in the mapping" },
        { "Cost_Category_0_Currently", "Cost Category {0} Currently" },
        { "Cost_Item_0_Currently", "Cost Item {0} Currently" },
        { "Entire_Organization", "Entire Organization" },
        { "Entire_Organization1", "Entire Organization" },
        { "Person_0_Currently_in", "Person {0} Currently in" },
        { "The_following_items_could", "The following items could" },
        { "_0_has_been_removed_from", "{0} has been removed from" },
        { "_n_nPlease_correct_these_items", "n nPlease correct these items" },
    };
}
