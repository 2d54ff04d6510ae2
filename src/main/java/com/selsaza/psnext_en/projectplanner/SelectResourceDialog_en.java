/*
 * Supplies the English labels, filter captions and validation messages of the resource selection
 * dialog. ResourceBundle.getBundle loads this class for English locales, ListResourceBundle reads
 * the pairs from getContents once, and each later getString call finds its text by key; keys
 * missing here are looked up in the parent bundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SelectResourceDialog.
 */
public class SelectResourceDialog_en extends ListResourceBundle
{
    /**
     * The array is returned as is; ListResourceBundle copies the pairs into its own lookup map on
     * first use.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values with {0} or {1} are patterns: MessageFormat.format("The value {0} is not a valid",
     * "abc") yields "The value abc is not a valid", while In_the_spreadsheet_above_1 needs a
     * second argument, because with only one the text "{1}" stays in the output.
     * Resources_must_match_the_classification and its 1 variant share the same text under separate
     * keys. Lookups go by key, so reordering pairs has no effect.
     */
    static final Object[][] contents = {
        { "Availability", "Availability" },
        { "Cancel", "Cancel" },
        { "Filter", "Filter" },
        { "Filter_by_job_classification", "Filter by job classification" },
        { "Filter_by_skills", "Filter by skills" },
        { "Filter_on_availability", "Filter on availability" },
        { "Help", "Help" },
        { "Job_Classification", "Job Classification" },
        { "OK", "OK" },
        { "OrgBox", "Org Box" },
        { "OrgFilterBtn", "Org Filter" },
        { "ResMatchOrg", "Resource Match Org" },
        { "ResMatchParentOrg", "Resource Match Parent Org" },
        { "Resources_must_have_all_skills", "Resources must have all skills" },
        { "Resources_must_have_at_least", "Resources must have at least" },
        { "Resources_must_match_the_classification", "Resources must match the classification" },
        { "Resources_must_match_the_classification1", "Resources must match the classification" },
        { "Results", "Results" },
        { "Skills", "Skills" },
        { "The_value_0_is_not_a_valid", "The value {0} is not a valid" },
        { "The_value_0_is_not_a_valid1", "The value {0} is not a valid1" },
        { "The_value_0_is_not_a_valid2", "The value {0} is not a valid2" },
        { "The_value_0_is_not_a_valid3", "The value {0} is not a valid3" },
        { "tfAvailability", "Tf Availability" },
        { "tfFromDate", "Tf From Date" },
        { "tfJobClass", "Tf Job Class" },
        { "tfOrg", "Tf Org" },
        { "tfSkills", "Tf Skills" },
        { "tfToDate", "Tf To Date" },
        { "to", "to" },
        { "within_date_range_", "Within date range" },
        { "In_the_spreadsheet_above_", "In the spreadsheet above" },
        { "In_the_spreadsheet_above_1", "In the spreadsheet above {1}" },
        { "Select_Cost_Item", "Select Cost Item" },
        { "Select_Resource", "Select Resource" },
    };
}
