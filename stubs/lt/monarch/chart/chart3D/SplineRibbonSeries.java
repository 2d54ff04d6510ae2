/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.PlaneMapper;

/** A ribbon along a smooth curve through the points. */
public class SplineRibbonSeries extends RibbonSeries {
    public SplineRibbonSeries(ChartDataModel model, PlaneMapper front, PlaneMapper back, AxisMapper xMapper, AxisMapper yMapper) {
        super(model, front, back, xMapper, yMapper);
    }

    protected double[][] line() {
        double[][] p = super.line();
        if (p.length < 3)
            return p;
        int steps = 8;
        double[][] out = new double[(p.length - 1) * steps + 1][];
        int k = 0;
        for (int i = 0; i < p.length - 1; i++) {
            double[] p0 = p[Math.max(0, i - 1)], p1 = p[i], p2 = p[i + 1], p3 = p[Math.min(p.length - 1, i + 2)];
            for (int s = 0; s < steps; s++) {
                double t = s / (double) steps, t2 = t * t, t3 = t2 * t;
                double[] q = new double[2];
                for (int d = 0; d < 2; d++)
                    q[d] = 0.5 * (2 * p1[d] + (-p0[d] + p2[d]) * t + (2 * p0[d] - 5 * p1[d] + 4 * p2[d] - p3[d]) * t2 + (-p0[d] + 3 * p1[d] - 3 * p2[d] + p3[d]) * t3);
                q[1] = Math.max(0, Math.min(1, q[1]));
                out[k++] = q;
            }
        }
        out[k] = p[p.length - 1];
        return out;
    }
}
