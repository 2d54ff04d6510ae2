package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.ScrollListener;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * <p>An interface for making the components a member of a scrolling group
 * by implementing {@link #syncTo}.
 * <P> Every coscrollable component exposes a {@link ScrollListener} and a
 * {@link PropertyChangeListener} so that the group can relay events to it.
 * </p>
 * <P> When joining the group, a second {@link Coscrollable} is passed as the
 * lead object whose state the component follows.
 * </P>
 */
public interface Coscrollable {
    /**
     * This is the primary method called to synchronize the states.
     * Client needs to synchronize the view states here such as scroll locations depending
     * on their implementation specifics.
     *
     * @param sync <code>true</code> to enable the synchronization, or
     * <code>false</code> to leave sync group
     * @param lead the item to be used to reference the state of the group,
     * it is <code>null</code> when leaving the group
     */
    void syncTo(boolean sync, Coscrollable lead);

    /**
     * Adds a listener that receives this component's scroll events.
     *
     * @see ScrollListener
     */
    void addScrollListener(ScrollListener listener);

    /**
     * Removes a listener added with {@link #addScrollListener}.
     */
    void removeScrollListener(ScrollListener listener);

    /**
     * Gets the public delegator object for {@link ScrollListener}.
     */
    ScrollListener getScrollListener();

    /**
     * Adds a listener that receives this component's property changes.
     * @see PropertyChangeListener
     */
    void addPropertyChangeListener2(PropertyChangeListener listener);

    /**
     * Removes a listener added with {@link #addPropertyChangeListener2}.
     */
    void removePropertyChangeListener2(PropertyChangeListener listener);

    /**
     * Gets the public delegator object for {@link PropertyChangeListener}.
     */
    PropertyChangeListener getPropertyChangeListener();

    /**
     * Called on the lead component once the group has been attached.
     */
    void finishAttach();

    /**
     * Sets the column model shared with the lead component of the group.
     * @param columns the column model, or <code>null</code> when detaching
     */
    void setColumnModel(GridColumnModel columns);

    /**
     * Returns the column models for this view.
     * @return the column model
     */
    GridColumnModel getColumnModel();

    /**
     * Sets the date range model shared with the lead component of the group.
     * @param ranges  the date range model, or <code>null</code> when detaching
     */
    void setDateRangeModel(DateRangeDataModel ranges);

    /**
     * Read from the lead and handed to the others only when the column model is also present.
     */
    DateRangeDataModel getDateRangeModel();

    /**
     * Divider location and screen x of a split view, used to tell whether two split views line up.
     */
    public static class SplitProperty {
        public int dividerLocation;
        public int screenX;

        public SplitProperty(int dl, int sx) {
            dividerLocation = dl;
            screenX = sx;
        }

        /**
         * Use this to save off the divider and split screen location.
         * @param splitPane has the divider location
         * @param lead the component whose screen x-coordinate is stored
         */
        public SplitProperty(JSplitPane splitPane, Component lead) {
            // Integer.MIN_VALUE marks a lead that was not showing, because getLocationOnScreen
            // needs a showing component.
            this(splitPane.getDividerLocation(), lead.isShowing() ? lead.getLocationOnScreen().x : Integer.MIN_VALUE);
        }

        /**
         * Helper method to check if the component is roughly aligned with this object alignment anchor
         * @param other the other component used for the anchor
         * @return <code>true</code> if both items have roughly the same screen x-coordinate
         */
        public boolean isAlignedWith(Component other) {
            // An entry without a stored position never counts as aligned.
            if (other.isShowing() && screenX != Integer.MIN_VALUE) {
                // only able to process those close to each other
                return (Math.abs(screenX - other.getLocationOnScreen().x) < 5);
            }

            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Exact comparison with no tolerance, unlike isAlignedWith. hashCode is not overridden
            // to match.
            if (o instanceof SplitProperty) {
                SplitProperty sp = (SplitProperty) o;
                return (dividerLocation == sp.dividerLocation) && (screenX == sp.screenX);
            }

            return false;
        }
    }
}
