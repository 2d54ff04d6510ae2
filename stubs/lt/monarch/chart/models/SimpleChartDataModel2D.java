/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.models;

import java.util.Vector;
import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartDataModel2D;

/** A list of (x, y) points. */
public class SimpleChartDataModel2D extends AbstractChartDataModel implements ChartDataModel2D {
    protected Vector pointsX = new Vector();
    protected Vector pointsY = new Vector();

    public void add(Object x, Object y) {
        pointsX.add(x);
        pointsY.add(y);
        fireDataChanged();
    }

    public void setValueAt(int i, Object x, Object y) {
        setPoint(i, x, y);
    }

    /** Tells the listeners the data changed. */
    public void fireModelChanged() {
        fireDataChanged();
    }

    public void setPoint(int i, Object x, Object y) {
        pointsX.set(i, x);
        pointsY.set(i, y);
        fireDataChanged();
    }

    public void clear() {
        pointsX.clear();
        pointsY.clear();
        fireDataChanged();
    }

    public int getValueCount() {
        return pointsX.size();
    }

    public Object getXValueAt(int i) {
        return pointsX.get(i);
    }

    public Object getYValueAt(int i) {
        return pointsY.get(i);
    }
}
