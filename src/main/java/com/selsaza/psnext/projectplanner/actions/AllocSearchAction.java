/*
 * Defines the over-allocation search action with its menu text, icon and toolbar text; it starts
 * disabled and has no actionPerformed of its own.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * The allocation search action searches for over-allocations. It is disabled
 * by default.
 */
public class AllocSearchAction extends ExtAction {

  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.AllocSearchAction");

  public AllocSearchAction() {
    super(bundle, "OverAllocSearchMenu", "OverAllocSearchDesc", ImageUtil.loadMenuIcon("overalloc.png"));
    // Starts disabled, so other code must enable it before it can be used.
    this.setDefaultEnabled(false);
    this.setPrimaryText("tbactionSearchForOverallocations");
  }
}
