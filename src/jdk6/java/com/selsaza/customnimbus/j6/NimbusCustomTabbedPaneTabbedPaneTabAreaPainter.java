package com.selsaza.customnimbus.j6;

import com.sun.java.swing.plaf.nimbus.AbstractRegionPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public final class NimbusCustomTabbedPaneTabbedPaneTabAreaPainter extends AbstractRegionPainter
{
    /**
     * The colour is read once when the painter is built, so changing "nimbusBorder" afterwards has
     * no effect on it.
     */
    private Color blackLineBottomColor = UIManager.getColor("nimbusBorder");
    
    public NimbusCustomTabbedPaneTabbedPaneTabAreaPainter()
	{
        super();
        // The infinite maximum scale factors let the region stretch without limit, and the 6-pixel
        // bottom inset keeps the line's row from being stretched.
        paintContext = new PaintContext(new Insets(0, 5, 6, 5), new Dimension(5, 24), false, null, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
	
    @Override
    public void doPaint(Graphics2D g, JComponent c, int width, int height, Object[] extendedCacheKeys)
	{
        // When the client property is Boolean.TRUE, the line goes on the component's last pixel
        // row; when it is missing, false or not a Boolean, the line goes at the default decoded
        // height.
        final Boolean clientProperty = (Boolean)c.getClientProperty("Selsaza.TabAreaLineAtBottom");
		g.setPaint(blackLineBottomColor);
		if (clientProperty!=null && clientProperty.booleanValue())
		{
			final int y = c.getHeight()-1;
			// This uses the component size, not the width and height passed in, so it draws on the
			// real bottom edge.
			g.drawLine(0, y, c.getWidth(), y);
		}
		else
		{
			g.drawLine((int)decodeX(0), (int)decodeY(2.1666667f), (int)decodeX(3.0f), (int)decodeY(2.1666667f));
		}
    }
	
    private AbstractRegionPainter.PaintContext paintContext;
    @Override
    public final AbstractRegionPainter.PaintContext getPaintContext()
	{
        return paintContext;
    }
}
