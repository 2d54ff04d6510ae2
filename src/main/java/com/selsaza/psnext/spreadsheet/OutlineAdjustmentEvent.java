/*
 * Event for an outline adjustment, optionally carrying the AWT event behind it; the one-argument
 * constructor leaves that null.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.AWTEvent;
import java.util.EventObject;

public class OutlineAdjustmentEvent extends EventObject {
  
  public AWTEvent originalEvent;

  public OutlineAdjustmentEvent(Object source, AWTEvent originalEvent) {
    super(source);
    this.originalEvent = originalEvent; 
  }

  public OutlineAdjustmentEvent(Object source) {
    this(source, null);   
  }

 
}
