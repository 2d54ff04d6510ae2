/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import lt.monarch.chart.AxisMapper;

/** The category axis along the bottom of a 3D chart. */
public class Axis3DX extends Axis3D {
    public Axis3DX(AxisMapper mapper) {
        super(mapper, true);
    }
}
