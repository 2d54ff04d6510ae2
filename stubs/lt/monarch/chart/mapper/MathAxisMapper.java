/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import lt.monarch.chart.AbstractAxisMapper;
import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.SimpleAxisMapperRange;

/** Maps numbers linearly over a range. */
public class MathAxisMapper extends AbstractAxisMapper {
    protected AxisMapperRange range;

    public MathAxisMapper() {
        this(0, 1);
    }

    public MathAxisMapper(double min, double max) {
        range = new SimpleAxisMapperRange(min, max);
    }

    public AxisMapperRange getValueRange() {
        return range;
    }

    public void setRange(double min, double max) {
        range.setRange(min, max);
        scale = null;
    }

    public double map(Object value) {
        double v = toDouble(value);
        double span = range.getMaximum() - range.getMinimum();
        return span != 0 ? (v - range.getMinimum()) / span : 0.5;
    }

    protected AxisScale createScale() {
        return new MathAxisScale(range);
    }
}
