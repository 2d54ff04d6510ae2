package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ScrollableTreeDialog;

import java.awt.Frame;
import java.util.ResourceBundle;

/**
 * dialog box to set access rights.
 */

public class RightsDialog extends ScrollableTreeDialog {
  // Standard messages
  public static ResourceBundle messages = ExtResourceBundle.getBundle ("framework.RightsDialog");

  /** The rights tree in a dialog titled from this dialog's messages (titleKey). */
  public RightsDialog(Frame parent, String titleKey, ExtJTree tree, boolean readOnly) {
    super(parent, messages, titleKey, tree, readOnly);
  }
}
