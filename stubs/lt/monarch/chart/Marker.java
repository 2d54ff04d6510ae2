/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

/** The mark drawn at a point of a series. */
public interface Marker {
    void setLocation(Projector p, NormalizedPoint location);

    void setEntity(ChartEntity entity);

    void prepare(Graphics g);

    void draw(Graphics g);

    Rectangle getBounds();

    void reset();
}
