package com.selsaza.customnimbus.j7;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Background of tool bar toggle buttons: flat when idle, a rounded box when over, pressed,
 * focused or selected. States as Nimbus numbers them: 1 enabled, 2 focused, 3 over, 4 focused
 * over, 5 pressed, 6 focused pressed, 7 selected, 8 focused selected, 9 pressed selected, 10
 * focused pressed selected, 11 over selected, 12 focused over selected, 13 disabled selected.
 */
public final class NimbusCustomToolBarToggleButtonPainter extends NimbusStatePainter
{
    private static final int[] FLAGS = { 0, 0, FOCUSED, MOUSE_OVER, FOCUSED | MOUSE_OVER, PRESSED,
            FOCUSED | PRESSED, SELECTED, FOCUSED | SELECTED, PRESSED | SELECTED, FOCUSED | PRESSED | SELECTED,
            MOUSE_OVER | SELECTED, FOCUSED | MOUSE_OVER | SELECTED, DISABLED | SELECTED };

    public NimbusCustomToolBarToggleButtonPainter(int state)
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
        if (!plain())
            paintBox(g, 1, 1, width - 2, height - 2, 6);
    }
}
