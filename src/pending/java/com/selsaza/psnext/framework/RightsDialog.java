package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ScrollableTreeDialog;

import java.util.ResourceBundle;

/**
 * dialog box to set access rights.
 */

public class RightsDialog extends ScrollableTreeDialog {
  // Standard messages
  public static ResourceBundle messages = ExtResourceBundle.getBundle ("framework.RightsDialog");
}
