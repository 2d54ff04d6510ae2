/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.NormalizedPoint;

/** The value axis along the left of a 3D chart. */
public class Axis3DZ extends Axis3D {
    public Axis3DZ(AxisMapper mapper) {
        super(mapper, false);
    }

    /** Up the height (z) of the chart. */
    protected NormalizedPoint at(double v) {
        return new NormalizedPoint(0, 0, v);
    }
}
