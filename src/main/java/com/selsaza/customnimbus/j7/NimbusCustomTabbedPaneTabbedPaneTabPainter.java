package com.selsaza.customnimbus.j7;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;

import javax.swing.JComponent;

/**
 * Background of the tabs of tabbed panes: a box rounded at the top, open at the bottom. States as
 * Nimbus numbers them: 1 enabled, 2 over, 3 pressed, 4 disabled, 5 disabled selected, 6 selected,
 * 7 over selected, 8 pressed selected, 9 focused selected, 10 focused over selected, 11 focused
 * pressed selected.
 */
public final class NimbusCustomTabbedPaneTabbedPaneTabPainter extends NimbusStatePainter
{
    private static final int[] FLAGS = { 0, 0, MOUSE_OVER, PRESSED, DISABLED, DISABLED | SELECTED, SELECTED,
            MOUSE_OVER | SELECTED, PRESSED | SELECTED, FOCUSED | SELECTED, FOCUSED | MOUSE_OVER | SELECTED,
            FOCUSED | PRESSED | SELECTED };

    public NimbusCustomTabbedPaneTabbedPaneTabPainter(int state, Insets insets, Dimension canvas)
    {
        super(state, insets, canvas);
    }

    @Override
    protected int flags()
    {
        return state >= 0 && state < FLAGS.length ? FLAGS[state] : 0;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        // the box runs below the bottom so its lower corners are not drawn: the tab opens onto
        // its page
        Shape clip = g.getClip();
        g.clipRect(0, 0, width, height);
        paintBox(g, 0, 0, width, height + 8, 8);
        g.setClip(clip);
    }
}
