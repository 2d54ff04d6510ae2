/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import java.text.NumberFormat;
import java.util.Locale;
import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.AxisScale;

/** Round number marks over a range of numbers (1, 2 or 5 times a power of ten apart). */
public class MathAxisScale implements AxisScale {
    protected final AxisMapperRange range;
    protected final int depth;
    private double step, first;
    private int count;

    public MathAxisScale(AxisMapperRange range) {
        this(range, 0);
    }

    protected MathAxisScale(AxisMapperRange range, int depth) {
        this.range = range;
        this.depth = depth;
    }

    private void compute() {
        double min = range.getMinimum(), max = range.getMaximum();
        double span = max - min;
        if (!(span > 0)) {
            step = 1;
            first = min;
            count = 1;
            return;
        }
        double raw = span / (depth == 0 ? 6 : 30);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / mag;
        step = (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * mag;
        first = Math.ceil(min / step - 1e-9) * step;
        count = (int) Math.floor((max - first) / step + 1e-9) + 1;
    }

    public int getMarkCount() {
        compute();
        return Math.max(0, count);
    }

    public double getMarkValue(int i) {
        compute();
        return first + i * step;
    }

    public double mapMark(int i) {
        double span = range.getMaximum() - range.getMinimum();
        return span > 0 ? (getMarkValue(i) - range.getMinimum()) / span : 0.5;
    }

    public int findNearestMark(double position) {
        compute();
        double v = range.getMinimum() + position * (range.getMaximum() - range.getMinimum());
        return (int) Math.round((v - first) / step);
    }

    public String formatKey(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(step < 1 ? (int) Math.ceil(-Math.log10(step)) : 0);
        return nf.format(value);
    }

    public String getLabelAt(int i) {
        return formatKey(getMarkValue(i));
    }

    public String getLabelAt(int i, Locale locale) {
        return getLabelAt(i);
    }

    public AxisScale getSubScale() {
        return depth > 0 ? null : new MathAxisScale(range, depth + 1);
    }
}
