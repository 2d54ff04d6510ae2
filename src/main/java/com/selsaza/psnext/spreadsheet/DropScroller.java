package com.selsaza.psnext.spreadsheet;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/** The Drop Scroller class is a helper class, used to handle extra scroll actions
 *  during drag and drop operations.
 */
public class DropScroller {
    public Grid.CellPane cellPane;

    public Point lastPoint = null;

    public GridDropTarget dropTarget = null;

    public ScrollTimer scrollTimer = new ScrollTimer();

    public int verticalScroll;
    public int horizontalScroll;

    public DropScroller(Grid.CellPane cellPane) {
        this.cellPane = cellPane;
    }

    /** Attempts to update scroll values if mouse point beyond scroll border
     *  @param  pt            The drop point
     *  @return boolean true  We need to scroll
     */
    public boolean updateScroll(Point pt) {
        verticalScroll = 0;
        horizontalScroll = 0;

        if (pt != null) {
            // Calculate left and right positioning
            int sx = cellPane.getGrid().getColumnWidth(-1);
            // Within 4 px of an edge scrolls 3 per tick, within 10 px scrolls 1.
            if (pt.x < sx+4) {
                horizontalScroll = -3;
            } else if (pt.x < sx+10) {
                horizontalScroll = -1;
            } else if (pt.x > cellPane.getWidth()-4) {
                horizontalScroll = 3;
            } else if (pt.x > cellPane.getWidth()-10) {
                horizontalScroll = 1;
            }
            // Calculate vertical positioning
            sx = cellPane.getGrid().getRowHeight(-1);
            if (pt.y < sx+4) {
                verticalScroll = -3;
            } else if (pt.y < sx+10) {
                verticalScroll = -1;
            } else if (pt.y > cellPane.getHeight()-4) {
                verticalScroll = 3;
            } else if (pt.y > cellPane.getHeight()-10) {
                verticalScroll = 1;
            }
        }

        // The timer runs only while the point is in an edge zone; a null point stops it.
        if (verticalScroll != 0 || horizontalScroll != 0) {
            startScrolling();
            return true;
        } else {
            stopScrolling();
            return false;
        }
    }

    /** Stops the timer.
     */
    public void stopScrolling() {
        scrollTimer.stop();
    }

    /** Starts the timer. If it was already started, returns.
     */
    public void startScrolling() {
        scrollTimer.start();
    }

    /**
     * Calls the DropScroller when scrolling is necessary
     */
    private class ScrollTimer extends Timer implements ActionListener {
        public ScrollTimer() {
            // Ticks every 200 ms after a 600 ms initial delay, so brief passes near an edge do not
            // scroll.
            super(200, null);
            setInitialDelay(600);
            addActionListener(this);
        }

        /** Actual scroll code.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            cellPane.getGrid().scrollBy(verticalScroll, horizontalScroll);
        }

        @Override
        public void start() {
            // Avoids restarting, which would reset the initial delay on every drag event.
            if(!isRunning())
                super.start();
        }
    }
}
