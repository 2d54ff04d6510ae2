/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/** A list of areas and their entities; the last added wins. */
public class SimpleHotSpotMap implements HotSpotMap {
    private final List areas = new ArrayList();
    private final List entities = new ArrayList();

    public void clear() {
        areas.clear();
        entities.clear();
    }

    public void mapEntity(ChartEntity entity, Shape area) {
        if (area == null)
            return;
        areas.add(area);
        entities.add(entity);
    }

    public void mapEntity(ChartEntity entity, Point p) {
        if (p != null)
            mapEntity(entity, new Rectangle(p.x - 3, p.y - 3, 7, 7));
    }

    public ChartEntity findEntityAt(Point p) {
        for (int i = areas.size() - 1; i >= 0; i--)
            if (((Shape) areas.get(i)).contains(p.x, p.y))
                return (ChartEntity) entities.get(i);
        return null;
    }
}
