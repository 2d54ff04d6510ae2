package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * The chain delink action type causes the chain link connected to the selected
 * gate or phase to be removed.
 */
public class ChainDelinkAction extends ExtAction {
  
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.ChainDelinkAction");

  public ChainDelinkAction() {
    super(bundle, "ChainDelinkMnu", "ChainDelinkMnuDesc", ImageUtil.loadMenuIcon("unlinkcmd.png"));
    // Disabled by default; the call below then enables it right away when the client can write.
    this.setDefaultEnabled(false);
    this.setPrimaryText("tbactionChainDelink");
    setEnabled(Client.isWriteEnabled());
  }
}
