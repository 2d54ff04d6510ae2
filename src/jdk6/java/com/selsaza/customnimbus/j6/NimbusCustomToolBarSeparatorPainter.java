package com.selsaza.customnimbus.j6;

import com.sun.java.swing.plaf.nimbus.AbstractRegionPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;

public final class NimbusCustomToolBarSeparatorPainter extends AbstractRegionPainter
{
    private static final int SPACE = 3;
    private static final int INSET = 2; 

	@Override
    public PaintContext getPaintContext(){
        // A new PaintContext is made on every call; the 1.0 maximum scales mean the 38x7 canvas is
        // not enlarged.
        return new PaintContext(new Insets(1, 0, 1, 0), new Dimension(38, 7), false, null, 1.0, 1.0);
    }

	@Override
    public void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
	{
		g.setColor(new Color(110,110,110));
		// The line is centred vertically; with an even height, for example 8, it falls at row 4.
		g.drawLine(0, height/2, width, height/2);
    }
}
