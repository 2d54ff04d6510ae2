/*
 * Gives English labels for view definition fields: workflow states and votes, user-defined fields,
 * and the IID captions for each kind of record.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.ViewDefinition. */
public class ViewDefinition_en extends ListResourceBundle {
    /**
     * Most IID captions end in a colon and a space so that a value can follow, as "Task IID: "
     * followed by the number. _Unique_IID has no colon, and only Workflows takes a {0} slot.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "UDBField", "User Database Field" },
            { "Workflow", "Workflow" },
            { "WorkflowState", "Workflow State" },
            { "WorkflowStates", "Workflow States" },
            { "WorkflowVoteState", "Workflow Vote State" },
            { "Workflows", "Workflows: {0}" },
            { "_Document_IID_", "Document IID: " },
            { "_Issue_IID_", "Issue IID: " },
            { "_JobClass_IID_", "JobClass IID: " },
            { "_Org_IID_", "Org IID: " },
            { "_Portfolio_IID_", "Portfolio IID: " },
            { "_Project_IID_", "Project IID: " },
            { "_Res_IID_", "Res IID: " },
            { "_Task_IID_", "Task IID: " },
            { "_Unique_IID", "Unique IID" },
            { "_Version_ID_", "Version ID: " },
            { "UDFField", "UDF Field" },
            { "WorkFlowField", "Work Flow Field" },
            { "WorkFlowVoteField", "Work Flow Vote Field" },
            { "WorkflowStateField", "Workflow State Field" },
        };
    }
}
