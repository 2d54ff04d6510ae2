/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.marker;

import java.awt.Graphics;
import java.awt.Rectangle;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.Marker;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;

/** Draws nothing (a series without markers). */
public class NullMarker implements Marker {
    private Rectangle bounds = new Rectangle();

    public void setLocation(Projector p, NormalizedPoint np) {
        java.awt.Point pt = p.project(np);
        bounds = new Rectangle(pt.x, pt.y, 0, 0);
    }

    public void setEntity(ChartEntity e) {
    }

    public void prepare(Graphics g) {
    }

    public void draw(Graphics g) {
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void reset() {
    }
}
