/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.util.ArrayList;
import java.util.List;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.PlaneMapper;

/** Places values on the spokes of a radar: one spoke per axis, the value along it. */
public class RadarMapper implements PlaneMapper {
    protected final AxisMapper axisMapper;
    protected final List axes = new ArrayList();
    protected double zoom = 1;
    /** Highest spoke index set (the spokes are 0..axisCount). */
    protected int axisCount = 0;
    /** Angle of the first spoke (radians from the right, counter clockwise). */
    protected double initAxisPosition = Math.PI / 2;

    public double getInitAxisPosition() {
        return initAxisPosition;
    }

    public void setInitAxisPosition(double a) {
        initAxisPosition = a;
    }

    public RadarMapper(AxisMapper axisMapper) {
        this.axisMapper = axisMapper;
    }

    public AxisMapper getAxisMapper() {
        return axisMapper;
    }

    public void putAxis(int index, Object name) {
        while (axes.size() <= index)
            axes.add(null);
        axes.set(index, name);
        axisCount = Math.max(axisCount, index);
    }

    public int getAxisCount() {
        return Math.max(axes.size(), axisCount + 1);
    }

    public Object getAxis(int i) {
        return i < axes.size() ? axes.get(i) : null;
    }

    public void setZoom(double z) {
        zoom = z;
    }

    public PolarPoint mapAxis(int axis, double value) {
        return mapAxis(axis, value, new PolarPoint());
    }

    public PolarPoint mapAxis(int axis, double value, PolarPoint dst) {
        if (dst == null)
            dst = new PolarPoint();
        dst.angle = initAxisPosition - 2 * Math.PI * axis / getAxisCount();
        dst.radius = value * zoom;
        return dst;
    }

    /** x is the spoke's index, y the value (0..1); the result is in the unit square. */
    public NormalizedPoint map(double x, double y) {
        return map(x, y, new NormalizedPoint());
    }

    public NormalizedPoint map(double x, double y, NormalizedPoint dst) {
        PolarPoint p = mapAxis((int) Math.round(x), y);
        if (dst == null)
            dst = new NormalizedPoint();
        return dst.set(0.5 + 0.5 * p.radius * Math.cos(p.angle), 0.5 + 0.5 * p.radius * Math.sin(p.angle), 0);
    }
}
