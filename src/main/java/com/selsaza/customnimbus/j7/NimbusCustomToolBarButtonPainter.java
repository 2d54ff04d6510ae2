package com.selsaza.customnimbus.j7;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Background of tool bar buttons: flat when idle, a rounded box when over, pressed or focused.
 * States as Nimbus numbers them: 1 enabled, 2 focused, 3 over, 4 focused over, 5 pressed, 6
 * focused pressed.
 */
public final class NimbusCustomToolBarButtonPainter extends NimbusStatePainter
{
    private static final int[] FLAGS = { 0, 0, FOCUSED, MOUSE_OVER, FOCUSED | MOUSE_OVER, PRESSED, FOCUSED | PRESSED };

    public NimbusCustomToolBarButtonPainter(int state)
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
