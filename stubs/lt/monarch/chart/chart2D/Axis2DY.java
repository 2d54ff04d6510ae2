/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.AxisMapper;

/** The vertical axis. */
public class Axis2DY extends Axis2D {
    public Axis2DY(AxisMapper mapper) {
        super(mapper, 2);
    }
}
