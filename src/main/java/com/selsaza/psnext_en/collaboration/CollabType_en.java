/*
 * Holds English texts for setting up collaboration types, including warnings about workflow states
 * that lack permissions.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollabType.
 */
public class CollabType_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Workflow_states_with_no_permissions ends in a newline and _not_found begins with a space, so
     * text joined to either stays separated.
     */
    static final Object[][] contents = {
        { "Permissions", "Permissions" },
        { "Responsible", "Responsible" },
        { "Type_using_WF_with_missing_state_permissions", "Type using WF with missing state permissions" },
        { "Workflow_Optional_", "Workflow Optional:" },
        { "Workflow_states_with_no_permissions", "These workflow states have no permissions; give the type permissions or give each state permissions:\n" },
        { "_not_found", " not found" },
        { "Hide_Details", "Hide Details" },
        { "Icons", "Icons" },
        { "Simple_Topic", "Simple Topic" },
    };
}
