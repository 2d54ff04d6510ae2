/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel3D;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** Circles at x, y whose area follows the third value. */
public class BubbleSeries extends AbstractChartSeries {
    protected int bubbleStyle = 0;
    /** The series' data (hides the general model field). */
    protected ChartDataModel3D model;
    protected double minRadiusValue = Double.NaN, maxRadiusValue = Double.NaN;
    protected boolean selectionEnabled = false;
    protected Color selectionMarkerColor = Color.gray;

    /** The range of the third values the bubble sizes are scaled over. */
    public void setBubblesRadiusRange(double min, double max) {
        minRadiusValue = min;
        maxRadiusValue = max;
    }

    public void setSelectionEnabled(boolean b) {
        selectionEnabled = b;
    }

    public void setSelectionMarkerColor(Color c) {
        selectionMarkerColor = c;
    }

    public BubbleSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
        this.model = model instanceof ChartDataModel3D ? (ChartDataModel3D) model : null;
    }

    public BubbleSeries(ChartDataModel model, Axis2D xAxis, Axis2D yAxis) {
        this(model, new PlaneMapper2D(), xAxis.getMapper(), yAxis.getMapper());
    }

    public void setBubbleStyle(int s) {
        bubbleStyle = s;
    }

    public void draw(Graphics g) {
        if (model == null)
            return;
        ChartDataModel3D m = model;
        Graphics2D g2 = (Graphics2D) g;
        double max = Double.isNaN(maxRadiusValue) ? 0 : Math.abs(maxRadiusValue);
        if (max == 0)
            for (int i = 0; i < m.getValueCount(); i++)
                max = Math.max(max, Math.abs(value(m.getZValueAt(i))));
        java.awt.Rectangle area = chart().projector().getProjectionArea();
        double maxR = Math.max(4, Math.min(area.width, area.height) / 10.0);
        NormalizedPoint p = new NormalizedPoint();
        for (int i = 0; i < m.getValueCount(); i++) {
            double z = Math.abs(value(m.getZValueAt(i)));
            if (Double.isNaN(z))
                continue;
            Point c = chart().projector().project(mapper.map(mapX(m.getXValueAt(i), i), mapY(m.getYValueAt(i)), p));
            double r = max > 0 ? Math.max(2, maxR * Math.sqrt(z / max)) : 4;
            Ellipse2D e = new Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r);
            Color col = getFillColor();
            g2.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), 170));
            g2.fill(e);
            g2.setColor(selectionEnabled && isSelected(i) ? selectionMarkerColor : col.darker());
            g2.draw(e);
            addHotSpot(e, i);
        }
        drawMarkers(g);
    }

    /** The selected bubble, one for all bubble series: its point index and its series' hash code (-1 none). */
    protected static int selectedPoint = -1, selectedSeriesHash = -1;

    /** Selects the point of the series with the given hash code; (-1, -1) clears the selection. */
    public static void setSelectedEntity(int index, int seriesHash) {
        selectedPoint = index;
        selectedSeriesHash = seriesHash;
    }

    protected boolean isSelected(int index) {
        return index == selectedPoint && hashCode() == selectedSeriesHash;
    }
}
