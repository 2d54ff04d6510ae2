/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.AxisMapper;

/** The horizontal axis. */
public class Axis2DX extends Axis2D {
    protected int maxRowCount = 1, minRowCount = 1;
    protected int preferredWidth = 60;

    public Axis2DX(AxisMapper mapper) {
        super(mapper, 0);
    }

    public void setMaxRowCount(int n) {
        maxRowCount = n;
    }

    public void setMinRowCount(int n) {
        minRowCount = n;
    }

    /** Keeps the fewest rows of labels no more than the most. */
    protected void orderRowCounts() {
        if (minRowCount > maxRowCount) {
            int t = minRowCount;
            minRowCount = maxRowCount;
            maxRowCount = t;
        }
    }
}
