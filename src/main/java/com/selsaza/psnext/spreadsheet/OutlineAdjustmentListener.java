/*
 * Listener told through adjustmentChanged when an outline is adjusted.
 */
package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

public interface OutlineAdjustmentListener extends EventListener {
  public void adjustmentChanged(OutlineAdjustmentEvent event);
  
}
