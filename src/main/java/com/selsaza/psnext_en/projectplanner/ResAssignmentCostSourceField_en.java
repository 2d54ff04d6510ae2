/*
 * Names the English choices for where a resource assignment's cost comes from, plus the error
 * shown when a choice does not apply, through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResAssignmentCostSourceField.
 */
public class ResAssignmentCostSourceField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly, so Org and EffectiveOrg are two distinct entries.
     */
    static final Object[][] contents = {
        { "Assignment", "Assignment" },
        { "EffectiveJobClass", "Effective Job Class" },
        { "EffectiveOrg", "Effective Org" },
        { "JobClass", "Job Class" },
        { "Org", "Org" },
        { "ResAssignSourceErrMsg", "This cost source cannot be used for a resource assignment." },
        { "Resource", "Resource" },
    };
}
