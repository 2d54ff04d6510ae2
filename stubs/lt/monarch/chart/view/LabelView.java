/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.view;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.chart.AbstractChartObject;

/** A line of text (a chart title). */
public class LabelView extends AbstractChartObject {
    protected String text;
    protected int horizontalAlignment = 0;
    protected Rectangle bounds = new Rectangle();

    public LabelView(String text) {
        this.text = text;
    }

    public void setText(String t) {
        text = t;
    }

    public String getText() {
        return text;
    }

    public void setFont(java.awt.Font f) {
        style.setFont(f);
    }

    /** 0 center, 2 left, 4 right (as SwingConstants). */
    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    public void setBounds(Rectangle r) {
        bounds = r;
    }

    public int getPreferredHeight(Graphics g) {
        return text == null || text.length() == 0 ? 0 : g.getFontMetrics(style.getFont("title")).getHeight() + 4;
    }

    public void draw(Graphics g) {
        if (text == null)
            return;
        g.setFont(style.getFont("title"));
        g.setColor(style.getForeground());
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text);
        int x = horizontalAlignment == 2 ? bounds.x : horizontalAlignment == 4 ? bounds.x + bounds.width - w : bounds.x + (bounds.width - w) / 2;
        g.drawString(text, x, bounds.y + fm.getAscent() + 2);
    }
}
