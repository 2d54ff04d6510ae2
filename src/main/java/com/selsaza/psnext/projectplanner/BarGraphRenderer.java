/*
 * Draws a grid cell's numeric value as a vertical bar scaled against a maximum from a provider or
 * a fixed fallback. The part of the value above 1.0 is painted red.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;

public class BarGraphRenderer extends JPanel implements GridCellRenderer
{
	private double value;
	private double fallbackMax;
	private Color overColor, barColor;

 	public interface MaxValueProvider
 	{
 		double getMaxValue();
 	}
 	  
	private MaxValueProvider maxProvider;
	
	public BarGraphRenderer(MaxValueProvider maxProvider, double fallbackMax)
	{
		this.maxProvider = maxProvider;
		this.fallbackMax = fallbackMax;
	}

	@Override
	public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value)
	{
		GridCellComponent.applyStyle(rendererInfo, this);
		overColor = Color.RED;
		barColor = Color.GREEN.darker();
		if (rendererInfo.isHighlighted())
		{
			overColor = overColor.darker();
			barColor = barColor.darker();
		}
		// The cell value must be a FieldDoubleData; any other type raises ClassCastException.
		this.value = ((FieldDoubleData)value).getDoubleValue();
		return this;		
	}

	public double getMaxValue() {
		if (maxProvider != null)
			return maxProvider.getMaxValue();
		else
			return fallbackMax;
	}
	
	
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		double maxValue = getMaxValue();
		// bar rendering
		int width = getWidth();
		int height = getHeight()-1;
		// h100 is the pixel height of value 1.0: with height 99 and maximum 2 it is 49, and a
		// value of 1.5 gives hvalue 74. The red fill is then overdrawn by green over the bottom 49
		// pixels, so red shows only above them.
		int h100 = (int) ((height) / maxValue);
		int hvalue = (int)(Math.min(value, maxValue) / maxValue * height);
		// at least one pixel of overflow for values above 1.0
		if (value > 1.0) hvalue = Math.max(hvalue, h100+1);
		
		if (hvalue > h100) {
			g.setColor(overColor);
			g.fillRect(0, height-hvalue+1, width, height-h100); 
			hvalue = h100; 
		}
		g.setColor(barColor);
		g.fillRect(0, height-hvalue+1, width, hvalue); 
	}


}
