package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * Keeps a list of ScrollListeners and notifies them of a ScrollEvent.
 *
 * @see ScrollEvent
 * @see ScrollListener
 */
public class ScrollNotifier extends LinkedNodeList {

   /**
    * Adds a ScrollListener to the list passed to listeners when
    * a scroll event occurs.
    * Note that the order of the listeners in the list is effectively the order in which they are
    * added in <code>addScrollListener</code> by a component.
    *
    * @param listener a <code>ScrollListener</code> to be notified
    * when a scroll event occurs
    *
    * @see #removeScrollListener
    */
  public void addScrollListener(ScrollListener listener) {
      addLast2(listener);
  }

  /**
   * Removes a listener from the list of <code>ScrollListener</code>s
   * to be notified when a
   * scroll event occurs.
   *
   * @param listener the <code>ScrollListener</code> to be removed from the
   *    list of listeners
   *
   * @see #addScrollListener
   */
  public void removeScrollListener(ScrollListener listener) {
      remove(listener);
  }

  /**
   * Passes a <code>ScrollEvent</code> to each listener in the list of
   * <code>ScrollListener</code>s.
   *
   * @param event the ScrollEvent to be passed to the listener.
   *
   */
  public void fireScroll(ScrollEvent event) {
    // Listeners are called in the order they were added, and an exception from one listener stops
    // the calls to the rest.
    ExtListIterator li = extListIterator();
    // The loop uses li.first and li.current to read the item under the cursor before li.next
    // advances it.
    for(li.first(); li.hasNext(); li.next()) {
        ScrollListener listener = (ScrollListener)li.current();
        listener.scrolled(event);
    }
  }
}
