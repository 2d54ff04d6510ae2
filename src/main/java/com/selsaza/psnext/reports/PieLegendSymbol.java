/*
 * Draws a legend symbol as a red ring centred in its box, whose diameter shrinks as value
 * approaches total.
 */
package com.selsaza.psnext.reports;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.monarch.chart.Style;
import lt.monarch.chart.legend.LegendBoxSymbol;
import lt.monarch.chart.util.Graphics2DFallback;

public class PieLegendSymbol extends LegendBoxSymbol
{
    public int total;
    public int value;

    public PieLegendSymbol(int total, int value)
    {
        super(Color.red);

        this.total = total;
        this.value = value;
    }

    @Override
    public void draw(Graphics g, Style style, Rectangle r)
    {
        // draw the reduced dot
        g.setColor(Color.red);

        // The diameter is the unfilled share of the smaller box side, at least 2: with a 20x10
        // box, total 4 and value 1, min(60/4, 30/4) gives 7.
        int w = Math.max(2, Math.min(r.width * (total - value) / total,
            r.height * (total - value) / total));

        BasicStroke bs = new BasicStroke(2.0f);
        Graphics2DFallback.strategy.setStroke(g, bs);
        g.drawOval(r.x + (r.width - w) / 2,
                   r.y + (r.height - w) / 2, w, w);
    }
}
