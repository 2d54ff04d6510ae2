/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Graphics;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.chart2D.Axis2D;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;

/** A 2D chart whose series are drawn with depth (3D bars on flat axes). */
public class PseudoChart3D extends MultiSeriesChartBase {
    protected Axis2DX xAxis;
    protected Axis2DY yAxis;

    public PseudoChart3D() {
        super(new SimpleProjector3D());
    }

    public void setXAxis(Axis2DX a) {
        xAxis = a;
        if (a != null) {
            a.setChart(this);
            a.setSide(0);
        }
    }

    public void setYAxis(Axis2DY a) {
        yAxis = a;
        if (a != null) {
            a.setChart(this);
            a.setSide(2);
        }
    }

    public void draw(Graphics g) {
        fillBackground(g);
        for (Axis2D a : new Axis2D[] { xAxis, yAxis })
            if (a != null)
                a.prepare(g);
        bottomMargin = xAxis != null ? xAxis.getHeight() + 8 : 10;
        leftMargin = yAxis != null ? yAxis.getHeight() + 10 : 10;
        setupProjector();
        for (ChartObject o : objects)
            o.draw(g);
        for (Axis2D a : new Axis2D[] { xAxis, yAxis })
            if (a != null)
                a.draw(g);
    }
}
