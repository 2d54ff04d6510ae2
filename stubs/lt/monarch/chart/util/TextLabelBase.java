/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.Font;
import java.awt.Graphics;

/** A text label of an axis. */
public abstract class TextLabelBase {
    protected String text;
    protected Font font;
    protected int preferredWidth = -1;

    protected TextLabelBase(String text, Font font) {
        this.text = text;
        this.font = font;
    }

    public void setPreferredWidth(int w) {
        preferredWidth = w;
    }

    public abstract void paint(Graphics g);

    /** Paints the text with the painter inside the rectangle, in the label's font. */
    protected void drawText(Graphics g, java.awt.Rectangle r, lt.monarch.util.TextPainter painter) {
        java.awt.Font old = g.getFont();
        if (font != null)
            g.setFont(font);
        painter.paint(g, r);
        g.setFont(old);
    }
}
