/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.AxisMapper;

/** A horizontal axis over a scrollable mapper: it shows the mapper's visible part. */
public class ScrollableAxis2DX extends Axis2DX {
    protected int labelPaintMode = 0;
    protected float relativeLabelPosition = 0.5f;

    public ScrollableAxis2DX(AxisMapper mapper) {
        super(mapper);
    }

    public void setLabelPaintMode(int m) {
        labelPaintMode = m;
    }

    public void setRelativeLabelPosition(float p) {
        relativeLabelPosition = p;
    }
}
