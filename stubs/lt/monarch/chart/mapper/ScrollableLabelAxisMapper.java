/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleAxisMapperRange;

/** A category mapper whose visible part can be scrolled. */
public class ScrollableLabelAxisMapper extends LabelAxisMapper implements ScrollableAxisMapper {
    protected final AxisMapperRange viewRange = new SimpleAxisMapperRange(0, 1);

    public ScrollableLabelAxisMapper() {
    }

    public ScrollableLabelAxisMapper(Object[] labels) {
        super(labels);
    }

    public ScrollableLabelAxisMapper(java.util.Collection labels) {
        super(labels == null ? null : labels.toArray());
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
