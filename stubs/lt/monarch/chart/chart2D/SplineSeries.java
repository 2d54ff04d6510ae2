/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.PlaneMapper;

/** A smooth line through the points (Catmull-Rom curve). */
public class SplineSeries extends ConnectedSeries {
    public SplineSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
    }

    protected GeneralPath path(Point[] p) {
        GeneralPath path = new GeneralPath();
        if (p.length == 0)
            return path;
        path.moveTo(p[0].x, p[0].y);
        for (int i = 0; i < p.length - 1; i++) {
            Point p0 = p[Math.max(0, i - 1)], p1 = p[i], p2 = p[i + 1], p3 = p[Math.min(p.length - 1, i + 2)];
            path.curveTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f, p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y);
        }
        return path;
    }
}
