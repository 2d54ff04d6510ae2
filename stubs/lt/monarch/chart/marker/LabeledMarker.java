/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.Marker;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;

/** A marker with the short description of its entity written beside it. */
public class LabeledMarker implements Marker {
    protected Marker marker;
    protected ChartEntity entity;
    protected Point location = new Point();
    protected Color color = Color.black;
    protected Color fillColor;
    protected Color outlineColor;
    protected Font font = new Font("Dialog", Font.PLAIN, 10);
    protected int offsetX = 4, offsetY = -4;
    protected Rectangle textBounds = new Rectangle();

    public LabeledMarker() {
        this(null);
    }

    public LabeledMarker(Marker marker) {
        this.marker = marker;
    }

    public void setColor(Color c) {
        color = c;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public void setOutlineColor(Color c) {
        outlineColor = c;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Color getColor() {
        return color;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public Font getFont() {
        return font;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setLocation(Projector p, NormalizedPoint np) {
        location = p.project(np);
        if (marker != null)
            marker.setLocation(p, np);
    }

    public void setEntity(ChartEntity e) {
        entity = e;
        if (marker != null)
            marker.setEntity(e);
    }

    protected String text() {
        return entity == null ? null : entity.getShortDescription();
    }

    public void prepare(Graphics g) {
        if (marker != null)
            marker.prepare(g);
        String t = text();
        FontMetrics fm = g.getFontMetrics(font);
        textBounds = new Rectangle(location.x + offsetX, location.y + offsetY - fm.getAscent(), t == null ? 0 : fm.stringWidth(t) + 4,
                fm.getHeight());
    }

    public void draw(Graphics g) {
        if (marker != null)
            marker.draw(g);
        String t = text();
        if (t == null)
            return;
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.drawRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
        }
        g.setColor(color);
        g.setFont(font);
        g.drawString(t, textBounds.x + 2, textBounds.y + g.getFontMetrics().getAscent());
    }

    public Rectangle getBounds() {
        Rectangle r = new Rectangle(textBounds);
        if (marker != null)
            r.add(marker.getBounds());
        return r;
    }

    public void reset() {
        if (marker != null)
            marker.reset();
    }
}
