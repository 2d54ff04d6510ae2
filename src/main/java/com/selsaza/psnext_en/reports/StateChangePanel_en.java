/*
 * English messages, titles and HTML fragments for a workflow state-change panel. They cover votes,
 * withdrawing a request, disallowed changes and workflows not in use.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.StateChangePanel.
 */
public class StateChangePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The HTML pieces form valid markup only when joined in nesting order: open html and bold,
     * close bold, open bold red font before the requested text, close font and bold, then close
     * html. Swing renders text as HTML only when it starts with the html tag. The keys ending in
     * for_ keep a trailing space so a name can follow directly; their shorter twins have none.
     */
    static final Object[][] contents = {
        { "Button_condition_title", "Button condition title" },
        { "Cast_vote_for_", "Cast vote for" },
        { "Error_during_filter_check_", "Error during filter check" },
        { "No_further_action_", "No further action" },
        { "No_further_action_for_", "No further action for " },
        { "Revert_workflow_message", "You have already requested this action. Withdraw your request?" },
        { "Revert_workflow_title", "Withdraw Request" },
        { "State_change_not_allowed_", "State change not allowed" },
        { "Workflow_not_in_use", "Workflow not in use" },
        { "Workflow_not_in_use_for_", "Workflow not in use for " },
        { "_B_", "</b>" },
        { "_B_FONT_COLOR_RED_Requested", "<b><font color=red> Requested: " },
        { "_FONT_B_", "</font></b>" },
        { "_HTML_", "</html>" },
        { "_HTML_B_", "<html><b>" },
        { "_workflow_state_change_", "Workflow state change" },
    };
}
