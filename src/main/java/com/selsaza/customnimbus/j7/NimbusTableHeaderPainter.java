package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Background of grid headers (of columns, or of rows): a light gradient with a line at the end of
 * the cell. States as Nimbus numbers the table header renderer: 2 plain, 4 over, 6 selected.
 */
public final class NimbusTableHeaderPainter extends NimbusStatePainter
{
    private final boolean forRows;

    public NimbusTableHeaderPainter(boolean forRows, int state)
    {
        super(state);
        this.forRows = forRows;
    }

    @Override
    protected int flags()
    {
        switch (state) {
        case 4:
            return MOUSE_OVER;
        case 6:
            return SELECTED;
        default:
            return 0;
        }
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        Color fill = fillColor();
        if (forRows)
            g.setPaint(new GradientPaint(0, 0, mix(fill, Color.white, 0.5f), width, 0, fill));
        else
            g.setPaint(new GradientPaint(0, 0, mix(fill, Color.white, 0.5f), 0, height, fill));
        g.fillRect(0, 0, width, height);
        g.setColor(borderColor());
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);
    }
}
