/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.Marker;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;

/** A marker of a fixed size, filled and outlined. */
public abstract class SimpleMarkerBase implements Marker {
    protected Point location = new Point();
    protected ChartEntity entity;
    protected Color fillColor = Color.white;
    protected Color outlineColor = Color.darkGray;
    protected int size = 7;

    public void setLocation(Projector p, NormalizedPoint np) {
        location = p.project(np);
    }

    public void setEntity(ChartEntity e) {
        entity = e;
    }

    public ChartEntity getEntity() {
        return entity;
    }

    public void prepare(Graphics g) {
    }

    public Rectangle getBounds() {
        return new Rectangle(location.x - size / 2, location.y - size / 2, size, size);
    }

    public void reset() {
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setOutlineColor(Color c) {
        outlineColor = c;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }
}
