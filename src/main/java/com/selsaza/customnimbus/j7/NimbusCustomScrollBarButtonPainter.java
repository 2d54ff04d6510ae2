/*
 * Paints a filled triangular arrow on a scroll bar button, with a rounded box behind it while the
 * mouse is over it or it is pressed. flags() turns the state number into flags through FLAGS. The
 * arrow points the way of a BasicArrowButton, else the way of an Integer client property, else
 * east.
 */
package com.selsaza.customnimbus.j7;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The arrow of scroll bar buttons, pointing the button's way. States: 1 enabled, 2 disabled, 3
 * over, 4 pressed.
 */
public final class NimbusCustomScrollBarButtonPainter extends NimbusStatePainter
{
    /**
     * Indexed by state number, so index 0 is unused; flags() gives states outside 0 to 4 no flags.
     */
    private static final int[] FLAGS = { 0, 0, DISABLED, MOUSE_OVER, PRESSED };

    public NimbusCustomScrollBarButtonPainter(int state)
    {
        super(state);
    }

    @Override
    protected int flags()
    {
        return state >= 0 && state < FLAGS.length ? FLAGS[state] : 0;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        Object d = c.getClientProperty("__arrow_direction__");
        int dir = c instanceof BasicArrowButton ? ((BasicArrowButton) c).getDirection()
                : d instanceof Integer ? ((Integer) d).intValue() : SwingConstants.EAST;
        if (is(MOUSE_OVER) || is(PRESSED))
            paintBox(g, 0, 0, width, height, 4);
        // This is the arrow's half-width, at least 3: a 20x15 button gives min 15 / 3 = 5, so the
        // arrow is 10 pixels across and about 5 along its direction.
        int s = Math.max(3, Math.min(width, height) / 3);
        int cx = width / 2, cy = height / 2;
        Polygon p = new Polygon();
        switch (dir) {
        case SwingConstants.NORTH:
            p.addPoint(cx - s, cy + s / 2); p.addPoint(cx + s, cy + s / 2); p.addPoint(cx, cy - s / 2 - 1);
            break;
        case SwingConstants.SOUTH:
            p.addPoint(cx - s, cy - s / 2); p.addPoint(cx + s, cy - s / 2); p.addPoint(cx, cy + s / 2 + 1);
            break;
        case SwingConstants.WEST:
            p.addPoint(cx + s / 2, cy - s); p.addPoint(cx + s / 2, cy + s); p.addPoint(cx - s / 2 - 1, cy);
            break;
        // EAST and any unknown direction draw an arrow pointing right.
        default:
            p.addPoint(cx - s / 2, cy - s); p.addPoint(cx - s / 2, cy + s); p.addPoint(cx + s / 2 + 1, cy);
            break;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A disabled arrow takes the pale border colour; the others take a darkened nimbusBase.
        g.setColor(is(DISABLED) ? borderColor() : color("nimbusBase", new Color(51, 98, 140)).darker());
        g.fillPolygon(p);
    }
}
