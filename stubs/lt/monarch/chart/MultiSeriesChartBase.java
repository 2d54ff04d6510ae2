/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A chart of several objects (series, grids, axes) drawn in order inside a plot area. */
public class MultiSeriesChartBase extends Chart {
    protected ChartObject[] objects = new ChartObject[0];
    /** Space kept around the plot area for the axes. */
    protected int leftMargin = 50, rightMargin = 15, topMargin = 10, bottomMargin = 35;

    public MultiSeriesChartBase() {
        this(new lt.monarch.chart.chart2D.SimpleProjector2D());
    }

    public MultiSeriesChartBase(Projector projector) {
        super(projector);
    }

    public ChartObject[] getObjects() {
        return objects;
    }

    public void setObjects(ChartObject[] objs) {
        List l = new ArrayList();
        for (ChartObject o : objs)
            if (o != null) {
                o.setChart(this);
                l.add(o);
            }
        objects = (ChartObject[]) l.toArray(new ChartObject[l.size()]);
    }

    public void addObject(ChartObject o) {
        ChartObject[] n = Arrays.copyOf(objects, objects.length + 1);
        n[objects.length] = o;
        o.setChart(this);
        objects = n;
    }

    /** The area the series are drawn in. */
    protected Rectangle plotArea() {
        return new Rectangle(bounds.x + leftMargin, bounds.y + topMargin, Math.max(1, bounds.width - leftMargin - rightMargin),
                Math.max(1, bounds.height - topMargin - bottomMargin));
    }

    protected void setupProjector() {
        if (projector instanceof lt.monarch.chart.chart2D.SimpleProjector2D)
            ((lt.monarch.chart.chart2D.SimpleProjector2D) projector).setProjectionArea(plotArea());
        else if (projector instanceof lt.monarch.chart.chart3D.SimpleProjector3D)
            ((lt.monarch.chart.chart3D.SimpleProjector3D) projector).setProjectionArea(plotArea());
    }

    public void draw(Graphics g) {
        fillBackground(g);
        setupProjector();
        for (ChartObject o : objects)
            o.draw(g);
    }
}
