/*
 * Supplies two English failure messages for validation rules; FailReqMsg has slots {0} to {2} and
 * FailTaskInProjMsg {0} to {4}, and the escaped quotes become literal double quotes around names.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectValidationRule.
 */
public class ProjectValidationRule_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FailReqMsg", "The {0} \"{1}\" does not meet the requirement \"{2}\"." },
        { "FailTaskInProjMsg", "The {0} \"{1}\" in the {2} \"{3}\" does not meet the requirement \"{4}\"." },

    };
}
