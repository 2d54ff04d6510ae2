/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.Projector;

/** Bars from the axis (or from the top of the stacked series below) to each value. */
public class BarSeries extends AbstractChartSeries {
    protected BarSeries stackBase;
    protected float barSpacing = 0.3f;
    protected int orientation = 0;
    protected boolean showNullValues = false;
    /** Place of this series among the series side by side, and their number. */
    public int slot = 0, slots = 1;

    public BarSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
    }

    public void setStackBaseSeries(BarSeries base) {
        stackBase = base;
    }

    /** Sets the space between the bar groups of a chart (share of a category's width). */
    public static void setBarSpacing(lt.monarch.chart.Chart chart, float spacing) {
        chart.style.setObject("barSpacing", Float.valueOf(spacing));
    }

    protected float spacing() {
        Object o = chart() != null ? chart().style.getObject("barSpacing") : null;
        return o instanceof Float ? ((Float) o).floatValue() : barSpacing;
    }

    public void setOrientation(int o) {
        orientation = o;
    }

    public void setShowNullValues(boolean b) {
        showNullValues = b;
    }

    /** The top of the bar at the index, stacked series included. */
    protected double top(int i) {
        ChartDataModel2D m = (ChartDataModel2D) model;
        double v = value(m.getYValueAt(i));
        if (Double.isNaN(v))
            v = 0;
        return v + (stackBase != null && i < stackBase.model.getValueCount() ? stackBase.top(i) : 0);
    }

    protected double bottom(int i) {
        return stackBase != null && i < stackBase.model.getValueCount() ? stackBase.top(i) : 0;
    }

    public void draw(Graphics g) {
        if (!(model instanceof ChartDataModel2D))
            return;
        ChartDataModel2D m = (ChartDataModel2D) model;
        Graphics2D g2 = (Graphics2D) g;
        Projector pr = chart().projector();
        int n = Math.max(1, m.getValueCount());
        double width = (1.0 - spacing()) / n;
        NormalizedPoint p = new NormalizedPoint();
        for (int i = 0; i < m.getValueCount(); i++) {
            Object y = m.getYValueAt(i);
            if (y == null && !showNullValues)
                continue;
            double x = mapX(m.getXValueAt(i), i);
            double x0 = x - width / 2 + width * slot / slots, x1 = x0 + width / slots;
            double y0 = yMapper == null ? bottom(i) : yMapper.map(Double.valueOf(bottom(i)));
            double y1 = yMapper == null ? top(i) : yMapper.map(Double.valueOf(top(i)));
            y0 = Math.max(0, Math.min(1, y0));
            y1 = Math.max(0, Math.min(1, y1));
            // orientation 1: horizontal bars, the categories run along y and the values along x
            Point a = pr.project(orientation == 1 ? mapper.map(y0, x0, p) : mapper.map(x0, y0, p));
            Point b = pr.project(orientation == 1 ? mapper.map(y1, x1, p) : mapper.map(x1, y1, p));
            Rectangle r = new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(1, Math.abs(b.x - a.x)), Math.max(1, Math.abs(b.y - a.y)));
            Color c = getFillColor();
            g2.setColor(i == selectedIndex ? c.brighter() : c);
            g2.fill(r);
            g2.setColor(c.darker());
            g2.draw(r);
            addHotSpot(r, i);
        }
    }
}
