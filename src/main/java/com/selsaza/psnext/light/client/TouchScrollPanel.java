package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.ScrollPanel;

/**
 * ScrollPanel that handles touch gestures itself. At the scroll edges it blocks the default
 * behaviour so that dragging the content does not move the whole page.
 */
public class TouchScrollPanel extends ScrollPanel {
  
  /**
   * A value of -1 means no active single-finger gesture. These Java fields are separate from the
   * same-named properties the script stores on the element.
   */
  private int touchStartX = -1;
  private int touchStartY = -1;
  private boolean touching = false;
  
  public  TouchScrollPanel() {
    // The listeners are attached to this panel's own element when it is constructed.
    initTouchHandling(getElement());
  }
  
  /**
   * Touch listeners store their state on the element itself and share $wnd.edgyBounds across all
   * instances. Horizontal moves scroll scrollLeft by hand within its bounds, and vertical moves
   * scroll the event target. Two-finger gestures reset the start coordinates and are left to the
   * browser.
   */
  private native void initTouchHandling(final JavaScriptObject me) /*-{
    $wnd.edgyBounds = "";
    me.addEventListener('touchstart', function(event) {
      me.touchStartX = parseInt(event.changedTouches[0].pageX);
      me.touchStartY = parseInt(event.changedTouches[0].pageY);
      if (typeof (event.targetTouches[0]) == 'object' && me.touchStartX != null && me.touchStartY != null) {

        var s = me.scrollTop;
        var sHeight = me.scrollHeight;
        var oHeight = me.offsetHeight;
        var edgyTop = (me.touchStartY < 50 && s < 2) ? 1 : 0;
        var edgyBottom = me.touchStartY > me.scrollHeight - 50 && (sHeight > oHeight && s + oHeight > sHeight - 2) ? 1 : 0;

        // Remember the element that was touched at its scroll edge for the following moves
        $wnd.edgyBounds = (edgyTop || edgyBottom) ? me : "";
      }
      else {
        me.touchStartX = -1;
        me.touchStartY = -1;
      }
    });

    me.addEventListener('touchmove', function(event) {
      if (event.changedTouches.length != 1 || me.touchStartX == null || me.touchStartY == null || typeof (event.targetTouches[0]) != 'object')
        return;
      var moveX = parseInt(event.changedTouches[0].pageX - me.touchStartX);
      var moveY = parseInt(event.changedTouches[0].pageY - me.touchStartY);
      var axis = (Math.abs(moveX) > Math.abs(moveY)) ? "x" : "y";

      // A second touch on the element means a pinch or two-finger drag
      var twoFinger = (typeof (event.touches[1]) == 'object' && typeof (event.touches[1].identifier) == 'number' && event.touches[1].identifier != me.touchStartX) ? 1 : 0;

      var s = me.scrollTop;
      var sWidth = me.scrollWidth;
      var sHeight = me.scrollHeight;
      var oHeight = me.offsetHeight;
      var scrolledUp = (s <= 0 && moveY > 0);
      var scrolledDown = (sHeight > oHeight && s >= (sHeight - oHeight - 1) && moveY < 0);

      // Ignore small vertical moves on horizontally scrollable content
      if (axis == "y" && sWidth > me.offsetWidth) {
        if ((Math.abs(moveY) < 10))
          return;
      }

      if (scrolledUp || scrolledDown) {
        event.preventDefault();
        return;
      }

      if (!(scrolledUp || scrolledDown) && me == $wnd.edgyBounds) {
        // Clear the reference so the next touchstart check starts fresh
        $wnd.edgyBounds = "";
      }

      if ($wnd.edgyBounds !== "" || $wnd.edgyBounds == me) {
        event.preventDefault();
        return;
      }

      if (axis == "x" || twoFinger) {

        // Diagonal movement: leave it to the browser
        if (axis == "x" && (Math.abs(moveY) / Math.abs(moveX) > 0.4))
          return;

        if (axis == "y" && Math.abs(moveY) > 12)
          return;

        //Pinch/zooming
        if (twoFinger) {
          if (!me.touching) {
            // For a zoom or two-finger drag, mark touching and reset the start values
            me.touching = true;
            me.touchStartX = -1;
            me.touchStartY = -1;
            me.touchStartScrollTop = -1;
          }
          return;
        }

        if (axis == "x") {
          var left = parseInt(me.scrollLeft);
          if ((left - moveX) >= 0 && (left - moveX + me.offsetWidth) <= me.scrollWidth) {
            me.touchStartX = event.changedTouches[0].pageX;
            me.scrollLeft -= moveX;
          }
          event.preventDefault();
        }
      }

      else if (axis == "y") {
        me.touchStartY = event.changedTouches[0].pageY;
        event.target.scrollTop -= moveY;
        event.preventDefault();
      }
    });

    me.addEventListener('touchend', function(e) {
      me.touching = false;
    });

  }-*/;

}
