package com.selsaza.psnext.api;

import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.util.Iterator;

/**
 * WorkFlowAction represent a working action that can be applied to a WorkFlow
 * 
 * @see com.selsaza.psnext.api.WorkFlow
 */
public class WorkFlowAction {

    /**
     * Creates a WorkFlowAction object using an existing WorkFlowAction
     * 
     * @param action
     */
    public WorkFlowAction(com.selsaza.psnext.workflow.WorkFlowAction action) {
        this.action = action;
    }

    /**
     * Returns the action ID
     * 
     * @return the action ID
     */
    public int getActionID() {
        // The action ID is the action's index on the underlying workflow action.
        return this.action.getActionIndex();
    }

    /**
     * Gets a target state of the action. It means that after applying this
     * action the object will be in this state.
     * 
     * @return a string that is a user friendly name of the target state
     */
    public String getToState() {
        WorkFlowNode node =  
            this.action.getNode();
        // An action with no target node returns an empty string instead of null.
        if(node!=null){
            return node.getDisplayName();
        }
        return "";
    }

    /**
     * Gets the action name
     * 
     * @return the action name
     */
    public String getActionName() {
        return this.action.getName();
    }

    /**
     * Returns the rule that can forward the action
     * 
     * @return the rule that can forward the action
     */
    public int getRule() {
        // The rule is the action's assignee type. getRuleName gives the matching assignee name.
        return this.action.getAssigneeType();
    }

    /**
     * Returns the rule that can forward the action a string value
     * 
     * @return returns the rule that can forward the action constant as a string
     */
    public String getRuleName() {
        return this.action.getAssigneeName();
    }

    /**
     * Returns the email to be sent
     * 
     * @return the email to be sent
     */
    public String getEmail() {
        Iterator it = this.action.getCommandList().iterator();
        while (it.hasNext()) {
            WFActionCmdInfo info = (WFActionCmdInfo) it.next();
            // Only the first command that provides email is used. If there is none, an empty
            // string is returned.
            if (info.getCommandProvider() instanceof ParamDlg.MyEmailNamedItem) {
                ParamDlg.MyEmailNamedItem item = 
                    (ParamDlg.MyEmailNamedItem) info.getCommandProvider();
                return item.getName();
            }
        }

        return "";
    }

    public com.selsaza.psnext.workflow.WorkFlowAction getAction() {
        return this.action;
    }

    private com.selsaza.psnext.workflow.WorkFlowAction action;
}
