/*
 * Puts one component in a JViewport between two arrow buttons laid out along the chosen axis. Each
 * arrow has a MousePressTimer that fires a ScrollTimerListener, which moves the view position 16
 * pixels back or forward within the scrollable range. Every viewport change calls updateButtons.
 * It shows the arrows only when the view is larger than the viewport on that axis, and enables
 * each arrow only when it can still move.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A scroll strip is a strip (horizontal or vertical) that can scroll a single
 * component that may not be entirely visible.
 */
public class ScrollStrip extends JPanel {

    private Component view;
    private boolean horizontal;
    private JButton forwardButton;
    private JViewport viewport;
    private JButton backButton;
    /**
     * Used only for the bottom line drawn in paint.
     */
    public final Color borderColor = new Color(146, 151, 161);
    private boolean drawBorder = false;

    public ScrollStrip(Component view) {
        this(view, 0, false);
    }

    public ScrollStrip(Component view,
            int orientation,
            boolean drawBorder) {
        super();
        this.view = view;
        this.drawBorder = drawBorder;
        int backDirection;
        int forwardDirection;
        String arrowPlacementBack;
        String arrowPlacementForward;
        // orientation 0 is horizontal, anything else vertical
        if (orientation == 0) {
            horizontal = true;
            backDirection = SwingConstants.WEST;
            forwardDirection = SwingConstants.EAST;
            arrowPlacementBack = BorderLayout.WEST;
            arrowPlacementForward = BorderLayout.EAST;
        } else {
            horizontal = false;
            backDirection = SwingConstants.NORTH;
            forwardDirection = SwingConstants.SOUTH;
            arrowPlacementBack = BorderLayout.NORTH;
            arrowPlacementForward = BorderLayout.SOUTH;
        }
        backButton = new BasicArrowButton(backDirection);
        backButton.setVisible(false);
        // Back moves by -16 and forward by +16 along whichever axis the strip uses.
        MousePressTimer backTimer = new MousePressTimer(backButton, 400, new ScrollTimerListener(-16), 30);
        backTimer.setInitialDelay(0);

        forwardButton = new BasicArrowButton(forwardDirection);
        forwardButton.setVisible(false);
        MousePressTimer forwardTimer = new MousePressTimer(forwardButton, 400, new ScrollTimerListener(16), 30);
        forwardTimer.setInitialDelay(0);

        viewport = new JViewport();
        viewport.setView(view);
        viewport.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateButtons();
            }
        });
        setLayout(new BorderLayout());
        add(backButton, arrowPlacementBack);
        add(viewport, BorderLayout.CENTER);
        add(forwardButton, arrowPlacementForward);
        // Before layout both sizes are zero, so 0 > 0 is false and the arrows stay hidden; they
        // appear once a later viewport change runs the listener again.
        updateButtons();
    }

    /**
     * Based on the relation between the view panel size and its viewport,
     * set scrolling arrows visible or not. Don't leave an arrow enabled if it 
     * can't do anything.
     */
    public void updateButtons() {
        boolean visible;
        if (horizontal) {
            visible = view.getWidth() > viewport.getWidth();
        } else {
            visible = view.getHeight() > viewport.getHeight();
        }
        // Relayout happens only when visibility actually flips, so ordinary scrolling does not
        // revalidate.
        if (visible != forwardButton.isVisible() || visible != backButton.isVisible()) {
            forwardButton.setVisible(visible);
            backButton.setVisible(visible);
            validate();
        }
        if (visible) {
            Point point = viewport.getViewPosition();
            if (horizontal) {
                backButton.setEnabled(point.x > 0);
                // The largest reachable offset is view size minus viewport size: a 500-wide view
                // in a 300-wide viewport scrolls from 0 to 200, so back is disabled at 0 and
                // forward is disabled at 200.
                forwardButton.setEnabled(point.x < view.getWidth() - viewport.getWidth());
            } else {
                backButton.setEnabled(point.y > 0);
                forwardButton.setEnabled(point.y < view.getHeight() - viewport.getHeight());
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // Nothing is painted while an error is being handled, and a failure during painting is
        // passed to handleFatal.
        if (!ErrorProcessing.isHandlingError()) {
            try {
                super.paint(g);
                // The bottom line is drawn only when the strip was built with drawBorder and
                // Util.isLookAndFeel(4) holds; bounds.height - 1 is the last pixel row.
                if (Util.isLookAndFeel(4) && drawBorder) {
                    g.setColor(borderColor);
                    Rectangle bounds = getBounds();
                    g.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1); // bottom
                }
            } catch (Throwable e) {
                ErrorProcessing.handleFatal(e, "Error during ScrollStrip paint operation.");
            }
        }
    }

    @Override
    public Dimension getMinimumSize() {
        // Across the axis the strip needs the view's own minimum thickness; along the axis it
        // keeps the panel's minimum, so it can be shorter than the view and scroll.
        Dimension dim = super.getMinimumSize();
        Component comp = view;
        if (comp != null) {
            if (horizontal) {
                dim.height = comp.getMinimumSize().height;
            } else {
                dim.width = comp.getMinimumSize().width;
            }
        }
        return dim;
    }

    /**
     * Clamps the new offset between 0 and the largest reachable one: in the 500-in-300 case, x=190
     * with delta 16 gives 206, which is cut to 200.
     */
    private class ScrollTimerListener implements ActionListener {

        public int delta;

        public ScrollTimerListener(int delta) {
            this.delta = delta;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Point point = viewport.getViewPosition();
            if (ScrollStrip.isHorizontal(ScrollStrip.this)) {
                point.x += delta;
                point.x = Math.max(point.x, 0);
                point.x = Math.min(point.x,
                        ScrollStrip.getView(ScrollStrip.this).getWidth() - ScrollStrip.getViewport(ScrollStrip.this).getWidth());
            } else {
                point.y += delta;
                point.y = Math.max(point.y, 0);
                point.y = Math.min(point.y,
                        ScrollStrip.getView(ScrollStrip.this).getHeight() - ScrollStrip.getViewport(ScrollStrip.this).getHeight());
            }
            viewport.setViewPosition(point);
        }
    }

    /**
     * These static accessors are what ScrollTimerListener reads.
     */
    public static JViewport getViewport(ScrollStrip se) {
        return se.viewport;
    }

    public static boolean isHorizontal(ScrollStrip se) {
        return se.horizontal;
    }

    public static Component getView(ScrollStrip se) {
        return se.view;
    }
}
