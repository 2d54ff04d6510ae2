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
        { "FailReqMsg", "Fail Req Msg" },
        { "FailTaskInProjMsg", "Fail Task In Proj Msg" },

    };
}
