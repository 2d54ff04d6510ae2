package com.selsaza.customnimbus.j7;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The divider of split panes. States: 1 background, 2 focused background, 3 grip of a
 * horizontal split (dots in a column), 4 grip of a vertical split (dots in a row).
 */
public final class NimbusCustomSplitPaneDividerPainter extends NimbusStatePainter
{
    public NimbusCustomSplitPaneDividerPainter(int state)
    {
        super(state);
    }

    @Override
    protected int flags()
    {
        return state == 2 ? FOCUSED : 0;
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
    {
        Color base = color("control", new Color(214, 217, 223));
        switch (state) {
        case 1:
        case 2:
            g.setColor(base);
            g.fillRect(0, 0, width, height);
            if (is(FOCUSED)) {
                g.setColor(color("nimbusFocus", new Color(115, 164, 209)));
                g.drawRect(0, 0, width - 1, height - 1);
            }
            break;
        default:
            g.setColor(borderColor().darker());
            boolean row = state == 4;
            int cx = width / 2, cy = height / 2;
            for (int i = -2; i <= 2; i++) {
                int x = row ? cx + i * 4 : cx;
                int y = row ? cy : cy + i * 4;
                g.fillRect(x - 1, y - 1, 2, 2);
            }
            break;
        }
    }
}
