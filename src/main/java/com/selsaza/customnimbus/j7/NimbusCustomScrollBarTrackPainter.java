/*
 * Fills the scroll bar track with the control colour mixed toward white and outlines it with the
 * border colour. The disabled state mixes in less white (0.3 against 0.5), so it is darker than
 * the enabled one.
 */
package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The track of scroll bars: a plain band with a border line. States: 1 disabled, 2 enabled.
 */
public final class NimbusCustomScrollBarTrackPainter extends NimbusStatePainter
{
    public NimbusCustomScrollBarTrackPainter(int state)
    {
        super(state);
    }

    @Override
    protected int flags()
    {
        // Any state other than 1 counts as enabled.
        return state == 1 ? DISABLED : 0;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        Color base = color("control", new Color(214, 217, 223));
        g.setColor(is(DISABLED) ? mix(base, Color.white, 0.3f) : mix(base, Color.white, 0.5f));
        g.fillRect(0, 0, width, height);
        g.setColor(borderColor());
        g.drawRect(0, 0, width - 1, height - 1);
    }
}
