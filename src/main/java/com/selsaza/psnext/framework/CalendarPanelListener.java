/*
 * Callback for being told a calendar's date changed.
 */
package com.selsaza.psnext.framework;

public interface CalendarPanelListener {

   public void dateChanged();
}
