/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** A line drawn as a ribbon between two planes of different depth. */
public class RibbonSeries extends AbstractChartSeries {
    protected final PlaneMapper backMapper;
    protected int ribbonType = 0;

    public RibbonSeries(ChartDataModel model, PlaneMapper front, PlaneMapper back, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, front, xMapper, yMapper);
        this.backMapper = back;
    }

    protected Color wallColor;

    /** Color of the ribbon's edges (its walls). */
    public void setWallColor(Color c) {
        wallColor = c;
    }

    public void setRibbonType(int t) {
        ribbonType = t;
    }

    /** The points of the line, as (x, y) pairs in 0..1; a spline ribbon adds points between. */
    protected double[][] line() {
        ChartDataModel2D m = (ChartDataModel2D) model;
        double[][] pts = new double[m.getValueCount()][];
        for (int i = 0; i < pts.length; i++)
            pts[i] = new double[] { mapX(m.getXValueAt(i), i), Math.max(0, Math.min(1, mapY(m.getYValueAt(i)))) };
        return pts;
    }

    public void draw(Graphics g) {
        if (!(model instanceof ChartDataModel2D))
            return;
        Graphics2D g2 = (Graphics2D) g;
        double[][] pts = line();
        NormalizedPoint p = new NormalizedPoint();
        Color c = getFillColor();
        for (int i = 0; i + 1 < pts.length; i++) {
            Point a = chart().projector().project(mapper.map(pts[i][0], pts[i][1], p));
            Point b = chart().projector().project(mapper.map(pts[i + 1][0], pts[i + 1][1], p));
            Point bb = chart().projector().project(backMapper.map(pts[i + 1][0], pts[i + 1][1], p));
            Point ab = chart().projector().project(backMapper.map(pts[i][0], pts[i][1], p));
            Polygon poly = new Polygon(new int[] { a.x, b.x, bb.x, ab.x }, new int[] { a.y, b.y, bb.y, ab.y }, 4);
            g2.setColor(pts[i + 1][1] >= pts[i][1] ? c.brighter() : c);
            g2.fill(poly);
            g2.setColor(wallColor != null ? wallColor : c.darker());
            g2.draw(poly);
            addHotSpot(poly, i);
        }
    }
}
