package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

/**
 * Notifies listeners of a change in scrolling.
 *
 * @see ScrollNotifier
 * @see ScrollListener
 */
public class ScrollEvent extends EventObject {

  /**
   * The horizontal scroll offset.
   */
  public int xOffset;

  /**
   * The vertical scroll offset.
   */
  public int yOffset;

  /**
   * Constructs a new scroll event.
   *
   * @param source the object broadcasting the event
   * @param xOffset the horizontal scroll offset
   * @param yOffset the vertical scroll offset
   */
  public ScrollEvent(Object source, int xOffset, int yOffset) {

    // Both offsets are fields the listeners can write to, and each listener sees the same event
    // object.
    super(source);
    this.xOffset = xOffset;
    this.yOffset = yOffset;
  }

}
