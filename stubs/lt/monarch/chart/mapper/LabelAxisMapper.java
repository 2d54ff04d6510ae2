/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.AbstractAxisMapper;
import lt.monarch.chart.AxisScale;

/** Maps named keys (categories) to evenly spaced places, in the order they were registered. */
public class LabelAxisMapper extends AbstractAxisMapper {
    protected final List keys = new ArrayList();

    public LabelAxisMapper() {
    }

    public LabelAxisMapper(Object[] labels) {
        if (labels != null)
            for (Object l : labels)
                registerKey(l);
    }

    public void registerKey(Object key) {
        if (!keys.contains(key)) {
            keys.add(key);
            scale = null;
        }
    }

    public void registerKey(String key) {
        registerKey((Object) key);
    }

    public int getElementsCount() {
        return keys.size();
    }

    public double map(Object value) {
        int i = keys.indexOf(value);
        if (i < 0 && value != null)
            i = keys.indexOf(value.toString());
        if (i < 0)
            return Double.NaN;
        return (i + 0.5) / Math.max(1, keys.size());
    }

    protected AxisScale createScale() {
        return new AxisScale() {
            public int getMarkCount() {
                return keys.size();
            }

            public double mapMark(int i) {
                return (i + 0.5) / Math.max(1, keys.size());
            }

            public String getLabelAt(int i) {
                return String.valueOf(keys.get(i));
            }

            public AxisScale getSubScale() {
                return null;
            }
        };
    }
}
