/*
 * Captures chart data in memory rather than drawing it: attachTo and detachFrom do nothing. Each
 * added series gets a Vector2D of x/y points as its userData, and every value added widens running
 * min/max bounds for values and times. setTimeRange or applyParams starts a capture by clearing
 * the series and resetting the value bounds; addSeries and the add-value methods then fill it.
 * setSeriesList widens the bounds for stacked series by summing y values across series at each
 * index. The full state, points included, round-trips through Externalizable.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JPanel;

import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModelListener;

public class DataCaptureChart implements ChartProvider, Externalizable {

    /**
     * Holds parallel x and y lists; addPoint keeps them the same length, and the value count is
     * taken from the y list. Listener registration is ignored, so attached charts get no change
     * notices.
     */
    public static class Vector2D implements Externalizable, ChartDataModel2D {

        public static final long serialVersionUID = 4083540144L;

        public LinkedNodeList xValues = new LinkedNodeList();
        public LinkedNodeList yValues = new LinkedNodeList();

        public void addPoint(Object xVal, Object yVal) {
            xValues.add(xVal);
            yValues.add(yVal);
        }

        @Override
        public int getValueCount() {
            return yValues.size();
        }

        public double getYDouble(int index) {
            // Throws ClassCastException when the point's y value is a Date rather than a Double.
            return ((Double)yValues.get(index)).doubleValue();
        }

        @Override
        public void writeExternal(ObjectOutput o) throws IOException {
            // A version slot that readExternal reads and discards.
            o.writeInt(0);
            xValues.writeExternal(o);
            yValues.writeExternal(o);
        }

        @Override
        public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
            i.readInt();
            xValues.readExternal(i);
            yValues.readExternal(i);
        }

        @Override
        public void addListener(ChartDataModelListener l) {
        }

        @Override
        public void removeListener(ChartDataModelListener l) {
        }

        @Override
        public Object getXValueAt(int i) {
            return xValues.get(i);
        }

        @Override
        public Object getYValueAt(int i) {
            return yValues.get(i);
        }
    }

    public static final long serialVersionUID = 4083540144170L;

    // keep track of bounds for the represented cell
    public ChartParams chartParams;
    /**
     * Set by setTimeRange and only widened afterwards. reset and applyParams leave them unchanged.
     */
    public long minTime, maxTime;
    public TimeScale timeScale;
    public TimeZone timeZone;
    /**
     * SeriesParams in insertion order, each with a Vector2D as userData once added through
     * addSeries.
     */
    public Vector series = new Vector();
    /**
     * Reset to -MAX and +MAX so the first value sets both bounds. For example, after values 5 then
     * 2, maxValue is 5 and minValue is 2.
     */
    public double maxValue;
    public double minValue;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeInt(0); // version - not used

        out.writeObject(chartParams);

        out.writeLong(minTime);
        out.writeLong(maxTime);
        // The scale is stored in its toDummy form. bindTimeScale later replaces it with
        // timeScale.resolve(sandbox).
        if (timeScale != null) {
            out.writeObject(timeScale.toDummy());
        } else {
            out.writeObject(null);
        }
        out.writeObject(timeZone);

        out.writeDouble(maxValue);
        out.writeDouble(minValue);

        // Each series is written as params followed by userData, and a trailing null ends the
        // list. No count is stored, so readExternal depends on that marker.
        for (Iterator it = series.iterator(); it.hasNext();) {
            SeriesParams param = (SeriesParams) it.next();
            out.writeObject(param);
            out.writeObject(param.userData);
        }
        out.writeObject(null);
    }

    public void bindTimeScale(Sandbox sandbox) {
        if (timeScale != null) {
            timeScale = timeScale.resolve(sandbox);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version - not used

        chartParams = (ChartParams) in.readObject();
        minTime = in.readLong();
        maxTime = in.readLong();
        timeScale = (TimeScale) in.readObject();
        timeZone = (TimeZone) in.readObject();
        maxValue = in.readDouble();
        minValue = in.readDouble();

        Object obj = in.readObject();
        // Reads params/userData pairs until the null marker and appends them, so a freshly
        // constructed object starts with an empty list.
        while (obj != null) {
            SeriesParams param = (SeriesParams)obj;
            param.userData = in.readObject();
            series.add(param);
            obj = in.readObject();
        }
    }

    public boolean hasTimeScale() {
        return timeScale != null;
    }

    @Override
    public void setTimeRange(ChartParams params, long min, long max, TimeScale ts, TimeZone tz) {
        // Starts a new capture: the time bounds become min and max, later points outside them
        // widen those bounds, and series and value bounds are reset.
        chartParams = params;
        minTime = min;
        maxTime = max;
        timeScale = ts;
        timeZone = tz;
        series.clear();
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
    }

    @Override
    public void addSeries(SeriesParams param) {
        //create new cached data vector
        param.userData = new Vector2D();
        // Any points param held earlier are replaced by the new empty Vector2D.
        series.add(param);
    }

    @Override
    public void removeSeries(SeriesParams param) {
        //create new cached data vector
        param.userData = new Vector2D();
        series.add(param);
    }

    @Override
    public ChartDataModel2D createDataModel(ChartParams params, SeriesParams sparams) {
        // Returns a fresh empty model that is not linked to any captured series.
        return new Vector2D();
    }

    @Override
    public void addTimeValue(SeriesParams param, long time, double value) {
        // Bounds are updated with the raw double even when the value is stored as a Date, and x is
        // stored as a Date built from time. param.userData must be the Vector2D set by addSeries.
        // Example: time 100 with minTime 200 lowers minTime to 100 and stores (Date(100), value).
        Object val;

		// date-typed values are wrapped in a Date; non-positive ones are skipped
		if((param.dataField != null) && (param.dataField.getDataType() == 4)) {
			// A skipped value changes neither the bounds nor the series.
			if(value <= 0)
				return;
			
			val = new Date((long) value);
			
        } else {
	        val = new Double(value);
        }

        // capture upper & lower bounds
        if (value > maxValue) {
            maxValue = value;
        }
        if (value < minValue) {
            minValue = value;
        }

        // track time range
        if (time < minTime)
            minTime = time;

        if (time > maxTime)
            maxTime = time;
        
        ((Vector2D)param.userData).addPoint(new Date(time), val);
    }

    @Override
    public void attachTo(JPanel jp) {
    }

    @Override
    public void detachFrom(JPanel jp) {
    }

    public void reset() {
        // Unlike setTimeRange, this also clears chartParams and timeScale, and it leaves minTime,
        // maxTime and timeZone as they were.
        chartParams = null;
        series.clear();
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        timeScale = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Add-on APIs
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void applyParams(ChartParams params) {
        chartParams = params;
        series.clear();
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        timeScale = null;
    }

    @Override
    public void addCategoryValue(SeriesParams param, Object time, double value) {
        // Uses the same value wrapping and value bounds as addTimeValue, but x is the given
        // category object and the time bounds are untouched.
        Object val;
		if((param.dataField != null) && (param.dataField.getDataType() == 4)) {
			if(value <= 0)
				return;
			val = new Date((long) value);
			
        } else {
	        val = new Double(value);
        }

        // capture upper & lower bounds
        if (value > maxValue) {
            maxValue = value;
        }
        if (value < minValue) {
            minValue = value;
        }
        ((Vector2D)param.userData).addPoint(time, val);
    }

    @Override
    public void setScale(double val) {
        // capture upper & lower bounds
        if (val > maxValue) {
            maxValue = val;
        }
        if (val < minValue) {
            minValue = val;
        }
    }

    @Override
    public void copyFrom(ChartProvider oth) {
        // Fields are copied by reference, including the series Vector, so both charts then share
        // and mutate the same list. Providers of any other type are ignored.
        if (oth instanceof DataCaptureChart) {
            DataCaptureChart other = (DataCaptureChart) oth;
            this.chartParams = other.chartParams;
            this.minTime = other.minTime;
            this.maxTime = other.maxTime;
            this.timeScale = other.timeScale;
            this.timeZone = other.timeZone;
            this.maxValue = other.maxValue;
            this.minValue = other.minValue;
            this.series = other.series;
        }
    }

    @Override
    public void setSeriesList(ArrayList series) {
        //computes min & max for stacked data
        if (series.size() > 1) {
            Vector2D seres0 = (Vector2D)series.get(0);
            int nseries = seres0.getValueCount();

            for (int i=0;i<nseries;i++) {
                double val=0;
                for (int j=0;j<series.size();j++) {
                    Vector2D seres = (Vector2D)series.get(j);
                    Object y = seres.getYValueAt(i);
                    // Date values count by their millisecond time, so Date and Double series can
                    // be summed together.
                    val += (y instanceof Date) ? ((Date) y).getTime() : ((Double) y).doubleValue();
                }
                setScale(val);
            }
        }
    }
}
