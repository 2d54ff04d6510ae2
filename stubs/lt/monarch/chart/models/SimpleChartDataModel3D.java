/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.models;

import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartDataModel3D;

/** A list of (x, y, z) points. */
public class SimpleChartDataModel3D extends AbstractChartDataModel implements ChartDataModel3D {
    protected final List xs = new ArrayList(), ys = new ArrayList(), zs = new ArrayList();

    public void add(Object x, Object y, Object z) {
        xs.add(x);
        ys.add(y);
        zs.add(z);
        fireDataChanged();
    }

    public int getValueCount() {
        return xs.size();
    }

    public Object getXValueAt(int i) {
        return xs.get(i);
    }

    public Object getYValueAt(int i) {
        return ys.get(i);
    }

    public Object getZValueAt(int i) {
        return zs.get(i);
    }
}
