/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel3D;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.marker.DotMarker;

/** Markers at the points, without lines. */
public class ScatterSeries extends AbstractChartSeries {
    /** The series' data (hides the general model field). */
    protected ChartDataModel3D model;

    public ScatterSeries(ChartDataModel model, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, mapper, xMapper, yMapper);
        this.model = model instanceof ChartDataModel3D ? (ChartDataModel3D) model : null;
        marker = new DotMarker();
    }

    public ScatterSeries(ChartDataModel model, Axis2D xAxis, Axis2D yAxis) {
        this(model, new PlaneMapper2D(), xAxis.getMapper(), yAxis.getMapper());
    }

    public void draw(Graphics g) {
        drawMarkers(g);
    }

    /** Markers at the x and y of each point. */
    public void drawMarkers(Graphics g) {
        if (marker == null || model == null)
            return;
        lt.monarch.chart.NormalizedPoint p = new lt.monarch.chart.NormalizedPoint();
        for (int i = 0; i < model.getValueCount(); i++) {
            if (model.getXValueAt(i) == null || model.getYValueAt(i) == null)
                continue;
            marker.reset();
            marker.setLocation(chart().projector(), mapper.map(mapX(model.getXValueAt(i), i), mapY(model.getYValueAt(i)), p));
            marker.setEntity(getMarkerEntity(i));
            marker.prepare(g);
            marker.draw(g);
            addHotSpot(marker.getBounds(), i);
        }
    }
}
