package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.AbstractRegionPainter;

/**
 * Painter for the TabbedPane tab area
 */
public final class NimbusCustomTabbedPaneTabbedPaneTabAreaPainter
            extends AbstractRegionPainter {

    /**
     * Built once in the constructor and returned for every paint.
     */
    private AbstractRegionPainter.PaintContext ctx;

    /**
     * Color of the tab area line, taken from the UIManager
     */
    private Color blackLineBottomColor = UIManager
            .getColor("nimbusBorder");

    public NimbusCustomTabbedPaneTabbedPaneTabAreaPainter() {
        // The insets and the 5 by 24 base size set the scale that decodeX and decodeY use in
        // doPaint.
        ctx = new AbstractRegionPainter.PaintContext(new Insets(
                0, 5, 6, 5), new Dimension(5, 24), false,
                null,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * Draws only a single border colored line and fills nothing, so the area behind it stays as it
     * was.
     */
    @Override
    protected void doPaint(Graphics2D g, JComponent c,
            int width, int height, Object[] extendedCacheKeys) {
        // use the property to decide if the line
        // should be on the bottom of the component (true is yes).
            Boolean bool = (Boolean) c
                .getClientProperty("Selsaza.TabAreaLineAtBottom");

        g.setPaint(blackLineBottomColor);
        // A missing or false property falls back to the line at the decoded default position.
        if (bool != null && bool) {
            // The line sits 1 pixel above the bottom, so it stays inside the component. With a
            // height of 30 it is drawn at y 29.
            int hi = c.getHeight() - 1;
            int wi = c.getWidth();

            g.drawLine(0, hi, wi, hi);
        } else {
            g.drawLine((int) decodeX(0f), (int) decodeY(2.1666667f),
                    (int) decodeX(3f), (int) decodeY(2.1666667f));
        }
    }

    @Override
    protected final PaintContext getPaintContext() {
        return ctx;
    }
}
