/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.ChartDataModel1D;

/** A closed line through the values on the spokes of a radar. */
public class RadarSeries extends AbstractChartSeries {
    protected final RadarMapper radarMapper;
    /** The radar's mapper (hides the series' plane mapper). */
    protected RadarMapper mapper;
    protected boolean active = true;

    public RadarSeries(RadarMapper mapper, ChartDataModel1D model) {
        super(model, mapper, null, mapper.getAxisMapper());
        this.radarMapper = mapper;
        this.mapper = mapper;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void draw(Graphics g) {
        ChartDataModel1D m = (ChartDataModel1D) model;
        int n = m.getValueCount();
        if (n == 0)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Polygon poly = new Polygon();
        for (int i = 0; i < n; i++) {
            double v = yMapper == null ? value(m.getValueAt(i)) : yMapper.map(m.getValueAt(i));
            Point p = chart().projector().project(radarMapper.map(i, Double.isNaN(v) ? 0 : v));
            poly.addPoint(p.x, p.y);
        }
        if (fillColor != null) {
            g2.setColor(new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 90));
            g2.fill(poly);
        }
        g2.setColor(getLineColor());
        g2.setStroke(stroke != null ? stroke : new java.awt.BasicStroke(2f));
        g2.draw(poly);
        g2.setStroke(new java.awt.BasicStroke(1f));
        for (int i = 0; i < n; i++) {
            java.awt.Rectangle r = new java.awt.Rectangle(poly.xpoints[i] - 3, poly.ypoints[i] - 3, 7, 7);
            if (marker != null) {
                marker.reset();
                marker.setLocation(chart().projector(), radarMapper.map(i, yMapper == null ? value(m.getValueAt(i)) : yMapper.map(m.getValueAt(i))));
                marker.setEntity(getMarkerEntity(i));
                marker.prepare(g);
                marker.draw(g);
            }
            addHotSpot(r, i);
        }
    }
}
