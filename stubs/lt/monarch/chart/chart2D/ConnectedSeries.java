/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

/** A line through the points; as an area down to the axis when its line type is 1. */
public class ConnectedSeries extends AbstractChartSeries {
    protected int lineType = 0;
    protected ConnectedSeries stackBase;

    public ConnectedSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
    }

    public void setLineType(int t) {
        lineType = t;
    }

    public void setStackBaseSeries(ConnectedSeries base) {
        stackBase = base;
    }

    protected double valueAt(int i) {
        double v = value(((ChartDataModel2D) model).getYValueAt(i));
        if (Double.isNaN(v))
            v = 0;
        return v + (stackBase != null && i < stackBase.model.getValueCount() ? stackBase.valueAt(i) : 0);
    }

    protected Point[] points() {
        ChartDataModel2D m = (ChartDataModel2D) model;
        Projector pr = chart().projector();
        NormalizedPoint p = new NormalizedPoint();
        Point[] pts = new Point[m.getValueCount()];
        for (int i = 0; i < pts.length; i++) {
            double y = yMapper == null ? valueAt(i) : yMapper.map(Double.valueOf(valueAt(i)));
            pts[i] = pr.project(mapper.map(mapX(m.getXValueAt(i), i), Math.max(0, Math.min(1, y)), p));
        }
        return pts;
    }

    protected GeneralPath path(Point[] pts) {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < pts.length; i++)
            if (i == 0)
                path.moveTo(pts[i].x, pts[i].y);
            else
                path.lineTo(pts[i].x, pts[i].y);
        return path;
    }

    public void draw(Graphics g) {
        if (!(model instanceof ChartDataModel2D) || model.getValueCount() == 0)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Point[] pts = points();
        GeneralPath path = path(pts);
        if (lineType == 1) {
            Point base0 = chart().projector().project(mapper.map(mapX(((ChartDataModel2D) model).getXValueAt(0), 0), 0));
            Point base1 = chart().projector().project(mapper.map(mapX(((ChartDataModel2D) model).getXValueAt(pts.length - 1), pts.length - 1), 0));
            GeneralPath area = (GeneralPath) path.clone();
            area.lineTo(base1.x, base1.y);
            area.lineTo(base0.x, base0.y);
            area.closePath();
            java.awt.Composite old = g2.getComposite();
            if (fillComposite != null)
                g2.setComposite(fillComposite);
            g2.setColor(getFillColor());
            g2.fill(area);
            g2.setComposite(old);
        }
        g2.setColor(getLineColor());
        g2.setStroke(stroke != null ? stroke : new java.awt.BasicStroke(2f));
        g2.draw(path);
        g2.setStroke(new java.awt.BasicStroke(1f));
        for (int i = 0; i < pts.length; i++)
            addHotSpot(new java.awt.Rectangle(pts[i].x - 3, pts[i].y - 3, 7, 7), i);
        drawMarkers(g);
    }
}
