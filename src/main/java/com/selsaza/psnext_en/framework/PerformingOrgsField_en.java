/*
 * Maps the performing organizations field's labels, selection prompt, validation messages and
 * show-button texts to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PerformingOrgsField.
 */
public class PerformingOrgsField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "The_value_0_is_not_a_valid" is a pattern: formatting it with "X9" gives "The value X9 is
     * not a valid". The other values have no slots.
     */
    static final Object[][] contents = {
        { "Performing_OrgRef", "Performing OrgRef" },
        { "Performing_Organizations1", "Performing Organizations" },
        { "Select_performing_entities", "Select performing entities" },
        { "The_value_0_is_not_a_valid", "The value {0} is not a valid" },
        { "There_must_be_at_least_one", "There must be at least one" },
        { "ShowResBtn", "Show resources" },
        { "ShowCostBtn", "Show cost items" },
    };
}
