/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleAxisMapperRange;

/** A number mapper whose visible part (view range) can move within the whole range. */
public class ScrollableMathAxisMapper extends MathAxisMapper implements ScrollableAxisMapper {
    protected AxisMapperRange viewRange;

    public ScrollableMathAxisMapper() {
        this(0, 1);
    }

    public ScrollableMathAxisMapper(double min, double max) {
        super(min, max);
        viewRange = new SimpleAxisMapperRange(0, 1);
    }

    public AxisMapperRange getViewRange() {
        return viewRange;
    }

    public double map(Object value) {
        double v = super.map(value);
        double len = viewRange.getMaximum() - viewRange.getMinimum();
        return len > 0 ? (v - viewRange.getMinimum()) / len : v;
    }
}
