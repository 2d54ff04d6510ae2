package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;

/**
 * A <code>ScrollListener</code> is notified of ScrollEvents by a ScrollNotifier
 * through <code>scrolled</code>.
 *
 * @see ScrollEvent
 * @see ScrollNotifier
 */
public interface ScrollListener extends EventListener {


  /**
   * Called when a ScrollEvent occurs.
   *
   * @param event the <code>ScrollEvent</code> describing the scroll offsets
   *
   */
  public void scrolled(ScrollEvent event);
}
