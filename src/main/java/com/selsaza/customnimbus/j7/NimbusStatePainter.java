package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.AbstractRegionPainter;

/**
 * Base of the custom Nimbus painters: a painter draws one state of a region (its number as Nimbus
 * numbers the states of the region), which each painter turns into these flags.
 */
abstract class NimbusStatePainter extends AbstractRegionPainter
{
    static final int DISABLED = 1;
    static final int FOCUSED = 2;
    static final int MOUSE_OVER = 4;
    static final int PRESSED = 8;
    static final int SELECTED = 16;

    protected final int state;
    private final PaintContext ctx;

    protected NimbusStatePainter(int state, Insets insets, Dimension canvas)
    {
        this.state = state;
        ctx = new PaintContext(insets, canvas, false, null, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    protected NimbusStatePainter(int state)
    {
        this(state, new Insets(0, 0, 0, 0), new Dimension(10, 10));
    }

    /** The flags of the painter's state. */
    protected abstract int flags();

    protected final boolean is(int flag)
    {
        return (flags() & flag) != 0;
    }

    @Override
    protected PaintContext getPaintContext()
    {
        return ctx;
    }

    protected static Color color(String key, Color fallback)
    {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    protected static Color mix(Color a, Color b, float f)
    {
        return new Color(Math.round(a.getRed() * (1 - f) + b.getRed() * f),
                Math.round(a.getGreen() * (1 - f) + b.getGreen() * f),
                Math.round(a.getBlue() * (1 - f) + b.getBlue() * f));
    }

    /** The fill of the state: light over, darker pressed or selected, grey disabled. */
    protected Color fillColor()
    {
        Color base = color("control", new Color(214, 217, 223));
        Color sel = color("nimbusSelectionBackground", new Color(57, 105, 138));
        if (is(DISABLED))
            return mix(base, Color.white, 0.3f);
        if (is(PRESSED))
            return mix(base, sel, is(SELECTED) ? 0.45f : 0.35f);
        if (is(SELECTED))
            return mix(base, sel, is(MOUSE_OVER) ? 0.3f : 0.22f);
        if (is(MOUSE_OVER))
            return mix(base, Color.white, 0.45f);
        return base;
    }

    protected Color borderColor()
    {
        Color border = color("nimbusBorder", new Color(146, 151, 161));
        return is(DISABLED) ? mix(border, Color.white, 0.5f) : border;
    }

    /** A rounded box of the state's fill (a light gradient) with its border and focus ring. */
    protected void paintBox(Graphics2D g, int x, int y, int w, int h, int arc)
    {
        if (w <= 1 || h <= 1)
            return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = fillColor();
        g.setPaint(new GradientPaint(x, y, mix(fill, Color.white, 0.35f), x, y + h, fill));
        g.fillRoundRect(x, y, w - 1, h - 1, arc, arc);
        g.setColor(borderColor());
        g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
        if (is(FOCUSED)) {
            g.setColor(color("nimbusFocus", new Color(115, 164, 209)));
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, Math.max(0, arc - 2), Math.max(0, arc - 2));
        }
    }

    /** Nothing but a painted state needs drawing in the enabled, unfocused, unselected state. */
    protected boolean plain()
    {
        return (flags() & (FOCUSED | MOUSE_OVER | PRESSED | SELECTED)) == 0;
    }

    @Override
    protected abstract void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys);
}
