/*
 * Paints word-wrapped text inside the panel's insets, handing line breaking, measuring and drawing
 * to a LineBreak instance. The setters and public fields only store options and trigger no
 * repaint. Each paint computes a vertical offset from the measured text height and passes all
 * options to LineBreak.drawText. getPreferredSize and fitHeight both depend on the panel already
 * having a laid-out width.
 */
package com.selsaza.psnext.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class WordWrapPanel extends JPanel
{
    private LineBreak lineBreak;
    private String text;
    /**
     * Passed unchanged to drawText as its line limit; this class sets no default other than the
     * int default of zero.
     */
    public int maxLines;
    public boolean justify;
	
	/**
	 * When true and the text fits, the text is drawn one pixel above the top inset instead of
	 * being centered vertically.
	 */
	public boolean noVCenter = false;
	
    public boolean rotated = false;

    public WordWrapPanel()
    {
        lineBreak = new LineBreak();
        setOpaque(true);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setMaxLines(int maxLines)
    {
        this.maxLines = maxLines;
    }

    public void setNoVCenter(boolean noVCenter)
    {
		this.noVCenter = noVCenter;
	}

    public void setJustify(boolean justify)
    {
        this.justify = justify;
    }

    public void setRotated(boolean rotated)
    {
        this.rotated = rotated;
    }

    @Override
    public void paint(Graphics g)
    {
        // Painting is skipped while an error is being handled, and any Throwable from painting
        // goes to the fatal handler, so a failure never leaves Swing's paint call.
        if (ErrorProcessing.isHandlingError())
            return;
        try
        {
            Util.setupGraphics(g, true);
            paintContent(g);
        }
        catch (Throwable ex)
        {
            ErrorProcessing.handleFatal(ex, "Error during WordWrapPanel paint operation.");
        }
    }

    private void paintContent(Graphics g)
    {
        super.paint(g);

        if (text != null)
        {
            Insets insets = getInsets();
            int w = getWidth() - (insets.left + insets.right);
            int h = getHeight() - (insets.top + insets.bottom);

            // Swap width and height for rotated text
            if (rotated)
            {
                // Rotated text is laid out across the panel's height, so the clip is also reduced
                // to the swapped area at the origin.
                int temp = w;
                w = h;
                h = temp;
                g.setClip(new Rectangle(0,0,w,h));
            }

            // Vertically position the text
            int fY = lineBreak.measureHeight(g.getFontMetrics(), w, text);
            int mY = 0;
            // The offset only applies when the text is shorter than the area, so taller text
            // starts at the top inset. Centering example: h 100 and fY 40 give (100 - 40 - 1) / 2
            // = 29.
            if (fY < h)
            {
				if (noVCenter)
				{
					if (rotated)
						mY = -1;
					else
						mY = -1;
				}
				else
				{
					if (rotated)
						mY = (int)((h - fY - 1) / 2);
					else
						mY = (int)((h - fY - 1) / 2);
				}
			}

            // Update the text foreground
            g.setColor(getForeground());
            lineBreak.drawText(g, insets.left, insets.top + mY, w, text, maxLines, justify);
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Enforce no exceptions on a null text string.
        String s = text;
        if (s == null)
            s = "";

        Insets insets = getInsets();
        FontMetrics fontMetrics = getFontMetrics(getFont());

        // Subtract off insets to get the actual drawable area width.
        int availableWidth = getWidth() - (insets.left + insets.right);

        Dimension lineBreakSize;
        if (s.length() == 0)
        {
            // Handle zero string length
            lineBreakSize = new Dimension(0, 0);
        }
        else if (availableWidth <= 0)
        {
            // With no laid-out width yet, a single line of font height is reported instead of
            // measuring against a zero width.
            lineBreakSize = new Dimension(0, fontMetrics.getHeight());
        }
        else
        {
            lineBreakSize = lineBreak.measureSize(fontMetrics, availableWidth, s);
        }

        // Change the width to account for the real string size that will result (when it all fits on one line)
        lineBreakSize.setSize(fontMetrics.stringWidth(s) + insets.left + insets.right, lineBreakSize.getHeight() + insets.top + insets.bottom);

        return lineBreakSize;
    }

    public int fitHeight(int height)
    {
        // Enforce no exceptions on a null text string.
        String s = text;
        if (s == null)
            s = "";

        Insets insets = getInsets();
        FontMetrics fontMetrics = getFontMetrics(getFont());

        // Subtract off insets to get the actual drawable area width.
        int availableWidth = getWidth() - (insets.left + insets.right);

        int availableHeight = 0;
        if (s.length() == 0)
        {
            // Handle zero string length
            availableHeight = 0;
        }
        else if (availableWidth <= 0)
        {
            availableHeight = fontMetrics.getHeight();
        }
        else
        {
            // Rounds the requested height down to whole lines and then adds the top inset,
            // returning 0 if the sum exceeds the request. Example: height 50 with line height 12
            // gives 48, and a top inset of 3 makes 51, so 0 is returned.
            availableHeight = ((int)(height / fontMetrics.getHeight())) * fontMetrics.getHeight();
        }

        availableHeight += insets.top;
        return availableHeight > height ? 0 : availableHeight;
    }
}
