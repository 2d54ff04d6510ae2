/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

/** Bars drawn as boxes: front face and, going back to the left plane's depth, top and side. */
public class BarSeries3D extends lt.monarch.chart.chart2D.BarSeries {
    protected PlaneMapper leftPlaneMapper, rightPlaneMapper;
    protected int transparency = 255;
    protected double depth = 0.0, depthBack = 0.6;

    public BarSeries3D(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
    }

    public void setLeftPlaneMapper(PlaneMapper m) {
        leftPlaneMapper = m;
    }

    public void setRightPlaneMapper(PlaneMapper m) {
        rightPlaneMapper = m;
    }

    /** 0 (clear) .. 255 (solid). */
    public void setTransparencyValue(int t) {
        transparency = t;
    }

    private Point at(PlaneMapper m, double x, double y, double fallbackZ, NormalizedPoint p) {
        NormalizedPoint n = m != null ? m.map(x, y, p) : p.set(x, y, fallbackZ);
        return chart().projector().project(n);
    }

    public void draw(Graphics g) {
        if (!(model instanceof ChartDataModel2D))
            return;
        ChartDataModel2D m = (ChartDataModel2D) model;
        Graphics2D g2 = (Graphics2D) g;
        int n = Math.max(1, m.getValueCount());
        double w = 0.6 / n;
        NormalizedPoint p = new NormalizedPoint();
        Color c = getFillColor();
        Color fill = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, transparency)));
        for (int i = 0; i < m.getValueCount(); i++) {
            Object yv = m.getYValueAt(i);
            if (yv == null)
                continue;
            // from the top of the stacked series below (or the axis) to this series' top
            double x = mapX(m.getXValueAt(i), i);
            double y0 = Math.max(0, Math.min(1, yMapper == null ? bottom(i) : yMapper.map(Double.valueOf(bottom(i)))));
            double y = Math.max(0, Math.min(1, yMapper == null ? top(i) : yMapper.map(Double.valueOf(top(i)))));
            double x0 = x - w / 2, x1 = x + w / 2;
            Point f00 = at(leftPlaneMapper, x0, y0, 0, p), f10 = at(leftPlaneMapper, x1, y0, 0, p);
            Point f01 = at(leftPlaneMapper, x0, y, 0, p), f11 = at(leftPlaneMapper, x1, y, 0, p);
            Point b01 = at(rightPlaneMapper, x0, y, 0.1, p), b11 = at(rightPlaneMapper, x1, y, 0.1, p), b10 = at(rightPlaneMapper, x1, y0, 0.1, p);
            int[] topX = { f01.x, f11.x, b11.x, b01.x }, topY = { f01.y, f11.y, b11.y, b01.y };
            int[] sideX = { f11.x, f10.x, b10.x, b11.x }, sideY = { f11.y, f10.y, b10.y, b11.y };
            g2.setColor(fill.darker());
            g2.fillPolygon(sideX, sideY, 4);
            g2.setColor(fill.brighter());
            g2.fillPolygon(topX, topY, 4);
            java.awt.Rectangle front = new java.awt.Rectangle(Math.min(f00.x, f11.x), Math.min(f00.y, f11.y), Math.abs(f11.x - f00.x), Math.abs(f00.y - f11.y));
            g2.setColor(fill);
            g2.fill(front);
            g2.setColor(c.darker());
            g2.draw(front);
            addHotSpot(front, i);
        }
    }
}
