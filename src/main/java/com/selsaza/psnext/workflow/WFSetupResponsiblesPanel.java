/*
 * Reuses the state responsibles panel for the item's form node, which the constructor hands to the
 * inherited node-change handling once. The overriding onNodeChanged ignores later changes, so the
 * panel stays on that node.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

public class WFSetupResponsiblesPanel extends WFStateResponsiblesPanel {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WFSetupResponsiblesPanel");
  public static final String defaultRespTitle = WFSetupResponsiblesPanel.bundle.getString("Default_Responsibles");

  public WFSetupResponsiblesPanel(Component owner, WFStateTreePanel tree, Sandbox inSandbox,
                                  WorkFlowItem item, int mode, boolean readOnly) {
    super(owner, tree, inSandbox, item, mode, readOnly);
    this.setName("panelWFSetupResp");
    super.onNodeChanged(item.getFormNode());
  }

  /**
   * Called when the current state is changed.
   */
  @Override
  public void onNodeChanged(WorkFlowNode thenode) {
  }
}
