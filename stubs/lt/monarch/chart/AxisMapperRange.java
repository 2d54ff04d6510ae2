/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.util.ArrayList;
import java.util.List;

/** A range of values (minimum to maximum) whose changes are told to listeners. */
public class AxisMapperRange {
    protected double minimum = 0, maximum = 1;
    protected boolean adjusting = false;
    private final List listeners = new ArrayList();

    public AxisMapperRange() {
    }

    public AxisMapperRange(double min, double max) {
        minimum = min;
        maximum = max;
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public double getLength() {
        return maximum - minimum;
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    public void setAdjusting(boolean b) {
        adjusting = b;
        for (Object l : listeners.toArray())
            ((AxisMapperRangeListener) l).rangeAdjusting(this);
    }

    public void setRange(double min, double max) {
        boolean shift = max - min == maximum - minimum;
        minimum = min;
        maximum = max;
        for (Object l : listeners.toArray()) {
            if (shift)
                ((AxisMapperRangeListener) l).rangeShifted(this);
            ((AxisMapperRangeListener) l).rangeChanged(this);
        }
    }

    public void addListener(AxisMapperRangeListener l) {
        listeners.add(l);
    }

    public void removeListener(AxisMapperRangeListener l) {
        listeners.remove(l);
    }
}
