/*
 * A button that paints only its label text, blue and underlined by default, so it looks like a
 * hyperlink; both constructors apply these defaults after the superclass builds the button.
 */
package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ResourceBundle;

public class ExtLinkButton extends ExtJButton
{
	private boolean underlined;

	public ExtLinkButton()
	{
		super();
		applyDefaults();
	}

	public ExtLinkButton(ResourceBundle bundle, String label)
	{
		super(bundle, label);
		applyDefaults();
	}

	/*
	 * Paints only the label text, underlined when requested, so the button looks like a link.
	 */
	public void paintComponent(Graphics graphics)
	{
		final int underlineGap = 1;
		final int topMargin = 5;

		String label = this.getText();
		// The baseline is the font size plus a 5-pixel top margin, so a 12-point font gives y = 17
		// and the underline is drawn at 18.
		int y = topMargin + getFont().getSize();
		graphics.drawString(label, 0, y);

		if (underlined)
		{
			int labelWidth = graphics.getFontMetrics().stringWidth(label);
			graphics.drawLine(0, y + underlineGap, labelWidth, y + underlineGap);
		}
	}

	public void setTextColor(Color color)
	{
		setForeground(color);
	}

	public void setUnderlined(boolean b)
	{
		underlined = b;
	}

	private void applyDefaults()
	{
		setTextColor(Color.blue);
		setUnderlined(true);
	}
}
