/*
 * Paints one GanttSymbol inside the panel's insets, centred horizontally, or only the background
 * when no symbol is set. The grid uses it as the surface for both rendering and editing the symbol
 * column, setting the symbol before each use.
 */
package com.selsaza.psnext.projectplanner;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

//**********************************************************************************************

public class GanttSymbolPanel extends JPanel
{
	private GanttSymbol symbol;

	public GanttSymbolPanel()
	{
		// Opaque, so that super.paint fills the background before the symbol is drawn over it.
		setOpaque(true);
		setDoubleBuffered(false);
		symbol = null;
	}
	
	//--------------------------------------------------------------------------------------------------

	public void setSymbol(GanttSymbol symbol)
	{
		this.symbol = symbol;
	}

	//--------------------------------------------------------------------------------------------------

	public GanttSymbol getSymbol()
	{
		return symbol;
	}

	//--------------------------------------------------------------------------------------------------

	public void paint(Graphics g)
	{
		super.paint(g);
		if (symbol != null)
		{
			Insets insets = getInsets();
			int width = getWidth() - (insets.left + insets.right);
			int height = getHeight() - (insets.top + insets.bottom);
			// Passes the horizontal centre, a top offset of one tenth of the inner height, and
			// eight tenths of that height as the size. Example: with no insets and an inner area
			// of 60 by 30, this gives x 30, y 3 and size 24, drawn unselected.
			symbol.draw(g, insets.left + width / 2, insets.top + height / 10, 8 * height / 10, false);
		}
	}

	//--------------------------------------------------------------------------------------------------
}
//**********************************************************************************************
