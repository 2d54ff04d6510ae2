package com.selsaza.customnimbus.j7;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The thumb of scroll bars: a rounded box. States as Nimbus numbers them: 1 enabled, 3 over, 12
 * pressed (others enabled).
 */
public final class NimbusCustomScrollBarThumbPainter extends NimbusStatePainter
{
    public NimbusCustomScrollBarThumbPainter(int state)
    {
        super(state);
    }

    @Override
    protected int flags()
    {
        switch (state) {
        case 3:
            return MOUSE_OVER;
        case 12:
            return PRESSED;
        default:
            return 0;
        }
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        paintBox(g, 1, 1, width - 2, height - 2, Math.min(8, Math.min(width, height) - 2));
    }
}
