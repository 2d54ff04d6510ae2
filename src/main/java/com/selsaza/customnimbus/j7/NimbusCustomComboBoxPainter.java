package com.selsaza.customnimbus.j7;

import java.awt.Graphics2D;
import java.awt.Color;

import javax.swing.JComponent;

/**
 * Background of undecorated combo boxes (in grid cells): a plain field, flat. State 1 draws the
 * quiet field; the pressed and editable states (14 and up, as Nimbus numbers them) the field of
 * the editor.
 */
public final class NimbusCustomComboBoxPainter extends NimbusStatePainter
{
    public NimbusCustomComboBoxPainter(int state)
    {
        super(state);
    }

    @Override
    protected int flags()
    {
        return state >= 14 ? PRESSED : 0;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        g.setColor(is(PRESSED) ? color("TextField.background", Color.white) : c.getBackground());
        g.fillRect(0, 0, width, height);
    }
}
