package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleProject.
 */
public class SampleProject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BaseDuraFld", "Base Dura" },
        { "BaselineDur", "Baseline Dur" },
        { "DefResAssignCostSourceFld", "Def Resource Assign Cost Source" },
        { "DocRefName", "Doc Ref Name" },
        { "DuraFld", "Dura" },
        { "Duration", "Duration" },
        { "IssueRefName", "Issue Ref Name" },
        { "PermissionsName", "Permissions Name" },
        { "ProjectName", "Project Name" },
        { "fldProject.DefaultResourceAssignmentCostSource", "Default Resource Assignment Cost Source" },
    };
}
