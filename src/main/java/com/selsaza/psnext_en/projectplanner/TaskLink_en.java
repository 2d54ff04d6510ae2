package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskLink.
 */
public class TaskLink_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CCResLinkFld", "CCRes Link" },
        { "CircleLinkMsg", "Circle Link" },
        { "InterProjLinkMsg", "Inter Project Link" },
        { "InvalidLogicFieldValue", "Invalid Logic Field Value" },
        { "LeadLagFld", "Lead Lag" },
        { "LinkExistsMsg", "Link Exists" },
        { "LogicFld", "Logic" },
        { "ParentNoFFSuccMsg", "Parent No FFSucc" },
        { "ParentNoSSPredMsg", "Parent No SSPred" },
        { "PredIdFld", "Pred Id" },
        { "PredNumFld", "Pred Num" },
        { "PredTaskFld", "Pred Task" },
        { "Predecessor_Name", "Predecessor Name" },
        { "ProjectFld", "Project" },
        { "SuccIdFld", "Succ Id" },
        { "SuccNumFld", "Succ Num" },
        { "SuccTaskFld", "Succ Task" },
        { "Successor_Name", "Successor Name" },
        { "TaskLinkName", "Task Link" },
        { "TaskNoExistMsg", "Task No Exist" },
    };
}
