/*
 * Draws a one-pixel grey horizontal line through the vertical middle of a separator, with a fixed
 * paint context of its own rather than the state-based painter.
 */
package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.nimbus.AbstractRegionPainter;

/**
 * Tool bar separators: a grey line across the middle.
 */
public final class NimbusCustomToolBarSeparatorPainter extends AbstractRegionPainter
{
    /**
     * Insets of 1 above and below, on a 38x7 canvas, not inverted.
     */
    private final PaintContext ctx = new PaintContext(new Insets(1, 0, 1, 0), new Dimension(38, 7), false, null, 1.0, 1.0);

    @Override
    protected PaintContext getPaintContext()
    {
        return ctx;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        g.setColor(new Color(110, 110, 110));
        g.drawLine(0, height / 2, width, height / 2);
    }
}
