package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * The chain link action type links a gate or phase into the project as a new
 * phase or gate, respectively, in the tree hierarchy.
 */
public class ChainLinkAction extends ExtAction {

  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.ChainLinkAction");

  public ChainLinkAction() {
    super(bundle, "ChainLinkMnu", "ChainLnkMnuDesc", ImageUtil.loadMenuIcon("linkcmd.png"));
    // Disabled by default and, unlike delink, not enabled here.
    this.setDefaultEnabled(false);
    this.setPrimaryText("tbactionChainLink");
  }
}
