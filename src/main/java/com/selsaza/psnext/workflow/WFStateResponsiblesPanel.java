/*
 * Edits the selected node's second ACL (getSecondAcl/setSecondAcl) through the shared state ACL
 * panel. Its label text comes from its own bundle, and its ACL list comes from the owning
 * WorkFlowDialog's getOtherAclList.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

public class WFStateResponsiblesPanel extends WFStateACLPanel {
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("workflow.WFStateResponsiblesPanel");
    public static final String title = bundle.getString("Responsibles");

    public WFStateResponsiblesPanel(Component parent, WFStateTreePanel treePanel, Sandbox sandbox,
                                    WorkFlowItem wflowItem, int stateId, boolean readOnly) {

        super(parent, treePanel, sandbox, wflowItem, stateId, readOnly);

        setName("panelWFStateResp");
    }


    @Override
    public WorkFlowACLList getAclList() {
        // The owner component must be a WorkFlowDialog; otherwise the cast throws
        // ClassCastException.
        return ((WorkFlowDialog)(getOwnerComponent())).getOtherAclList();
    }


    @Override
    public BundleString getLabelText() {
        return new BundleString(bundle,"ACL_label");
    }


    @Override
    public FieldACL getCurrentAcl() {
        // Reads the inherited node without a null check, so a node must be selected first.
        return node.getSecondAcl();
    }


    @Override
    public void setCurrentAcl(FieldACL acl) {
        node.setSecondAcl(acl);
    }


}
