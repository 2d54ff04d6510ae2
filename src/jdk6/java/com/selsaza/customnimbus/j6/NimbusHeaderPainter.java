package com.selsaza.customnimbus.j6;

import com.selsaza.customnimbus.common.PainterProvider;
import com.sun.java.swing.Painter;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class NimbusHeaderPainter implements PainterProvider.HeaderPainter
{
    public Painter plain_painter;
    public Painter hoverOver_painter;
    public Painter selected_painter;

    public NimbusHeaderPainter(boolean rows)
	{
        // The numbers 2, 4 and 6 choose the plain, hover and selected states inside
        // NimbusTableHeaderPainter.
        plain_painter = new NimbusTableHeaderPainter(rows, /*0x2*/2);
        hoverOver_painter = new NimbusTableHeaderPainter(rows, /*0x4*/4);
        selected_painter = new NimbusTableHeaderPainter(rows, /*0x6*/6);
    }
	
	/**
	 * These are state codes for paintHeader; they are not the painter state numbers used above.
	 */
	public static final int PLAIN = 0;
	public static final int HOVER = 1;
	public static final int SELECTED = 2;

	@Override
	public void paintHeader(Graphics2D g, JComponent c, int state)
	{
		final Rectangle b = c.getBounds();
		// Any unknown state falls through without painting.
		switch (state)
		{
			case PLAIN:
				// The painter is given the component's own width and height, not the clip.
				plain_painter.paint(g, c, b.width, b.height);
				break;
			case HOVER:
				hoverOver_painter.paint(g, c, b.width, b.height);
				break;
			case SELECTED:
				selected_painter.paint(g, c, b.width, b.height);
				break;
		}
	}
}
