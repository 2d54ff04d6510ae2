package com.selsaza.customnimbus.j7;

import com.selsaza.customnimbus.common.PainterProvider;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Background of buttons, also used by the program's own buttons (PainterProvider). States as
 * Nimbus numbers them: 1 default, 2 default focused, 3 default over, 4 default focused over, 5
 * default pressed, 6 default focused pressed, 7 disabled, 8 enabled, 9 focused, 10 over, 11
 * focused over, 12 pressed, 13 focused pressed.
 */
public final class NimbusButtonPainter extends NimbusStatePainter implements PainterProvider.ButtonPainter
{
    private static final int[] FLAGS = { 0, 0, FOCUSED, MOUSE_OVER, FOCUSED | MOUSE_OVER, PRESSED,
            FOCUSED | PRESSED, DISABLED, 0, FOCUSED, MOUSE_OVER, FOCUSED | MOUSE_OVER, PRESSED, FOCUSED | PRESSED };

    public NimbusButtonPainter(int state)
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
        paintBox(g, 1, 1, width - 2, height - 2, 8);
    }

    @Override
    public void paintButton(Graphics2D g, JComponent c, int w, int h)
    {
        paint(g, c, w, h);
    }
}
