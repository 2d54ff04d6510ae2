/*
 * Event that carries only its source; the nested listener interface declares no methods.
 */
package com.selsaza.psnext.spreadsheet;

import java.util.EventListener;
import java.util.EventObject;

public class GridCheckEvent extends EventObject {

  public GridCheckEvent(Object source) {
    super(source);
  }

  public interface Listener extends EventListener {
  }
}
