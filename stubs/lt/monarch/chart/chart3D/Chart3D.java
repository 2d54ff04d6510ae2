/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Graphics;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.Projector;

/** A chart drawn in an oblique 3D projection, with its axes. */
public class Chart3D extends MultiSeriesChartBase {
    protected Axis3D xAxis, yAxis, zAxis;

    public Chart3D() {
        this(new SimpleProjector3D(true));
    }

    public Chart3D(Projector projector) {
        super(projector);
    }

    public void setAxis(Axis3D x, Axis3D y, Axis3D z) {
        xAxis = x;
        yAxis = y;
        zAxis = z;
        for (Axis3D a : new Axis3D[] { x, y, z })
            if (a != null)
                a.setChart(this);
    }

    public void draw(Graphics g) {
        fillBackground(g);
        bottomMargin = xAxis != null ? xAxis.getPreferedMargin(g) : 10;
        // the value axis (z, up) stands at the left
        leftMargin = zAxis != null ? zAxis.getPreferedMargin(g) : yAxis != null ? yAxis.getPreferedMargin(g) : 10;
        setupProjector();
        for (ChartObject o : objects)
            o.draw(g);
        for (Axis3D a : new Axis3D[] { xAxis, yAxis, zAxis })
            if (a != null)
                a.draw(g);
    }
}
