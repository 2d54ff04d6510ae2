/*
 * Supplies English field labels and validation messages for task links, such as circular links,
 * links across projects, duplicate links and summary-task restrictions. ResourceBundle.getBundle
 * loads this class for English locales, and each getString call finds its text by key.
 */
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

    /**
     * No value has a placeholder, so each message can be shown exactly as getString returns it.
     * TaskLinkName appears here and in the SampleTaskLink bundle with the same text; each bundle
     * is looked up on its own. The pairs must all be non-null, or ListResourceBundle throws
     * NullPointerException on first lookup.
     */
    static final Object[][] contents = {
        { "CCResLinkFld", "CCRes Link" },
        { "CircleLinkMsg", "This link would close a circle: the successor already comes before the predecessor." },
        { "InterProjLinkMsg", "The tasks are in different projects: join them with an inter-project link." },
        { "InvalidLogicFieldValue", "The logic must be FS, SS or FF." },
        { "LeadLagFld", "Lead Lag" },
        { "LinkExistsMsg", "These tasks are already linked." },
        { "LogicFld", "Logic" },
        { "ParentNoFFSuccMsg", "A summary task cannot be the successor of a finish-to-finish link." },
        { "ParentNoSSPredMsg", "A summary task cannot be the predecessor of a start-to-start link." },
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
        { "TaskNoExistMsg", "There is no such task." },
    };
}
