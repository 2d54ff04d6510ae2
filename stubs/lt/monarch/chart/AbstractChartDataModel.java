/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.util.ArrayList;
import java.util.List;

/** Base of the data models: keeps and tells the listeners. */
public abstract class AbstractChartDataModel implements ChartDataModel {
    private final List listeners = new ArrayList();

    public void addListener(ChartDataModelListener l) {
        listeners.add(l);
    }

    public void removeListener(ChartDataModelListener l) {
        listeners.remove(l);
    }

    protected void fireDataChanged() {
        for (Object l : listeners.toArray())
            ((ChartDataModelListener) l).dataChanged(this);
    }
}
