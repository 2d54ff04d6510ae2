package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Header.
 */
public class Header_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_ApprovalsURLLink", "ApprovalsURLLink" },
        { "_AsgnDueLoopBegin", "AsgnDueLoopBegin" },
        { "_AsgnDueLoopEnd", "AsgnDueLoopEnd" },
        { "_AsgnLoopBegin", "AsgnLoopBegin" },
        { "_AsgnLoopEnd", "AsgnLoopEnd" },
        { "_AsgnOverdueLoopBegin", "AsgnOverdueLoopBegin" },
        { "_AsgnOverdueLoopEnd", "AsgnOverdueLoopEnd" },
        { "_AsgnSummary_", "AsgnSummary" },
        { "_BatchAsgn_", "BatchAsgn" },
        { "_BatchIssue_", "BatchIssue" },
        { "_CollabURLLink", "CollabURLLink" },
        { "_DocsURLLink", "DocsURLLink" },
        { "_IssueDueLoopBegin", "IssueDueLoopBegin" },
        { "_IssueDueLoopEnd", "IssueDueLoopEnd" },
        { "_IssueOpenIconLink", "IssueOpenIconLink" },
        { "_IssueOverdueIconLink", "IssueOverdueIconLink" },
        { "_Issue_", "Issue" },
        { "_LocLineBegin", "LocLineBegin" },
        { "_LocLineEnd", "LocLineEnd" },
        { "_MyWorkURLLink", "MyWorkURLLink" },
        { "_PlannerURLLink", "PlannerURLLink" },
        { "_ProjLineBegin", "ProjLineBegin" },
        { "_ProjLineEnd", "ProjLineEnd" },
        { "_Project_", "Project" },
        { "_TSSummary_", "TSSummary" },
        { "_URLLink", "URLLink" },
    };
}
