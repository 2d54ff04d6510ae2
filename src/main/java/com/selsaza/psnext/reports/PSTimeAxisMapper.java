package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import lt.monarch.chart.AbstractAxisMapper;
import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.AxisMapperRangeListener;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleAxisMapperRange;

/**
 * Maps dates to positions along a chart time axis, measured in work time of
 * a work schedule, and builds the time scales of the axis.
 */
public class PSTimeAxisMapper extends AbstractAxisMapper implements ScrollableAxisMapper
{
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.PSTimeAxisMapper");

    /**
     * Label patterns by time scale ordinal. Leading 'q' characters select the
     * quarter label style and are not part of the date pattern.
     */
    public static final String[] unitPatterns = {
        "", "ss", "mm", "hh",                                               //none, second, minute, hour
        "d",                                                                 //day
        "'" + resourceBundle.getString("weekAbbrev") + "'w",                //week
        "MMM",                                                              //month
        "qqq yyyy",    //quarter. Style 3 for quarter
        "yyyy",                                                             //year
    };

    /**
     * True for units enabled as secondary scales.
     */
    public static final boolean[] unitFlags = {
        true, true, true,  //none, second, minute,
        false, false, false, false, false, false,
    };

    //Names for positional quarters.
    public static final String quarterNames[] =
    {
        resourceBundle.getString("1st"), resourceBundle.getString("2nd"),
        resourceBundle.getString("3rd"), resourceBundle.getString("4th")
    };

    /**
     * Formatter used for axis keys.
     */
    public static final DateFormat keyFormat = ExtSimpleDateFormat.getDateTimeFormat(0, 0);

    private final AxisMapperRangeListener rangeListener = new RangeListener();
    private AxisMapperRange range;

    private long startTime = 0;   //Time range specified for chart content.
    private long endTime = 0;
    private long baseSpan = 0;

    /**
     * Time boundaries set for viewing only.
     */
    private long visibleStart = 0;
    private long visibleEnd = 0;
    private long visibleSpan = 0;

    private PSTimeScale scale;

    private int baseUnit;
    private int visibleUnitCount = 3;
    private TimeScale baseTimeScale;

    //Allow more customizable and complex scales if desired. The list must start
    //with the base time scale.
public
	List customScales;

    public Sandbox sandbox = Util.getMainSandbox();
    public WorkSchedule workSchedule = sandbox.getWorkSchedule();
    public TimeZone timeZone = sandbox.getTimeZone();

    /**
     * Creates a time axis mapper for the specified time range and work
     * schedule.
     */
    public PSTimeAxisMapper(long startTime, long endTime, WorkSchedule ws)
    {
        if (ws == null)
        {
            //Use the sandbox work schedule.
            workSchedule = sandbox.getWorkSchedule();
        }
        else
        {
            //Use the specified work schedule.
            workSchedule = ws;
        }
        range = new SimpleAxisMapperRange();
        range.addListener(rangeListener);
        setTimeRange(startTime, endTime);
    }   //constructor

    /**
     * Maps a specific position along the time axis in work time.
     * If the date is after the visible start, the mapped value is positive; if the date
     * is before the visible start, it is negative, making
     * {@code 0} the starting fraction of the scale.
     * @param obj a Date
     * @return An axis fraction where 0 is the beginning of the scale,
     */
    @Override
    public double map(Object obj)
    {
        long time = ( (Date) obj).getTime();
        if (visibleStart < time)
        { //Date after specific start date.
            // This divides by visibleSpan, which is kept at least 1 so the result stays finite
            // when the visible range holds no work time.
            return (double) workSchedule.workMillisBetweenDefault(visibleStart, time) /
            visibleSpan;
        }
        else
        { //Date before start date
            return -(double) workSchedule.workMillisBetweenDefault(time, visibleStart) /
                visibleSpan;
        }
    }

    @Override
    public AxisScale getScale()
    {
        if (scale == null)
        {
            if (this.customScales != null)
            {
                PSTimeScale bestScale = null;
                Iterator it = this.customScales.iterator();
                while (it.hasNext())
                {
                    // Each custom scale becomes the subscale of the next, so the last one is the
                    // top scale and the first, the base scale, is the deepest.
                    PSTimeScale s = new PSTimeScale( (TimeScale) it.next(), bestScale);
                    bestScale = s;
                }
                //Use the last scale, chained to the previous ones
                scale = bestScale;
            }
            else
            {
                //Make the time scale perpetually 3 units.
                scale = new PSTimeScale(getTimeScale(Math.min(
                                                              baseUnit + visibleUnitCount - 1,
                    TimeScale.year.getOrdinal())));
            }
        }
        return scale;
    }   //getScale

    public TimeScale getTimeScale(int baseUnit)
    {
        if (baseUnit == this.baseUnit)
        {
            return baseTimeScale;
        }
        return TimeScale.forOrdinalOrNone(baseUnit);
    }

    public String formatKey(Object axisKey)
    {
        return keyFormat.format( (Date) axisKey);
    }

    @Override
    public AxisMapperRange getViewRange()
    {
        return range;
    }

    public void setBaseScale(TimeScale baseScale)
    {
        this.baseTimeScale = baseScale;
        baseUnit = baseScale.getOrdinal();
        scale = null;
        customScales = null;
    }

    public void setCustomScales(List scaleList)
    {
        // A custom list is kept only when it starts with the base scale. Otherwise the default
        // three-unit scales are used.
        if (scaleList == null || scaleList.isEmpty()
            || !scaleList.get(0).equals(baseTimeScale)
            )
        {
            customScales = null;
        }
        else
        {
            customScales = scaleList;
        }
        scale = null;
    }   //setCustomScales

    /**
     * Returns the number of scales.
     */
    public int getScaleCount()
    {
        if (customScales != null)
        {   //If custom scales are provided, use their number.
            return customScales.size();
        }
        else
        {
            // The count is capped at the year scale: for a base unit two below year this gives 3,
            // and with a base unit of year it gives 1.
            return
                Math.min(baseUnit + 3, TimeScale.year.getOrdinal() + 1) - baseUnit;
        }
    }

    public boolean isSubScaleUnit(int unit)
    {
        return unitFlags[unit] && unit != baseUnit;
    }

    public Date getStartDate()
    {
        return new Date(startTime);
    }

    public Date getEndDate()
    {
        return new Date(endTime);
    }

    /**
     * Sets the time range specified for chart content. This will also update
     * the time scales, and the visible range to all content.
     */
    public void setTimeRange(long startTime, long endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        // Kept at least 1 so that the position divisions in setVisibleRange never divide by zero
        // when the range holds no work time.
        this.baseSpan = Math.max(
            1,
            workSchedule.workMillisBetweenDefault(this.startTime, this.endTime)
            );
        setVisibleRange(startTime, endTime);
    }   //setTimeRange

    public void setVisibleRange(long start, long end)
    {
        this.visibleStart = start;
        this.visibleEnd = end;

        double p2 =
            (double) workSchedule.workMillisBetweenDefault(this.startTime,
                                                           this.visibleStart) /
            this.baseSpan;
        double p3 =
            (double) workSchedule.workMillisBetweenDefault(this.startTime,
            this.visibleEnd) /
            this.baseSpan;
        // Slider positions are fractions of the full content range in work time. For example, a
        // visible range that starts 25% of the way in gives a minimum of 0.25.
        this.range.setRange(p2, p3);
        this.visibleSpan = Math.max(1, workSchedule.workMillisBetweenDefault(this.visibleStart,
            this.visibleEnd));
        scale = null;
    }   //setVisibleRange

    /**
     * Computes a new effective view range based on the view range slider.
     */
    private void updateVisibleRange()
    {
        //the requested span adjusted by the supplied work schedule.
        this.visibleStart = workSchedule.findWorkEndDefault(this.startTime,
            (long) (this.baseSpan * this.range.getMinimum()));
        this.visibleEnd = workSchedule.findWorkEndDefault(this.startTime,
            (long) (this.baseSpan * this.range.getMaximum()));
        this.visibleSpan = Math.max(1, workSchedule.workMillisBetweenDefault(this.visibleStart,
            this.visibleEnd));
        scale = null;
    }   //updateVisibleRange

    class RangeListener implements AxisMapperRangeListener
    {
        public RangeListener()
        {
        }

        public void rangeAdjusting(AxisMapperRange range)
        {
            fireAdjusting(PSTimeAxisMapper.this);
        }

        public void rangeShifted(AxisMapperRange range)
        {
            rangeChanged(range);
        }

        public void rangeChanged(AxisMapperRange range)
        {
            refreshVisibleRange(PSTimeAxisMapper.this);
            // Listeners are told about a finished change only once adjusting stops. During
            // adjusting, fireAdjusting sends the same mapping change.
            if (!range.isAdjusting())
            {
                fireChanged(PSTimeAxisMapper.this);
            }
        }
    }   //RangeListener

    /**
     * Interval used for inside a time scale, between unit boundaries in the chart.
     */
    public class PSTimeScale implements AxisScale
    {
        public ArrayList bins; //cache for the scale marks
        public TimeScale timeScale;
        public PSTimeScale subScale;
        public FieldDateData.DateFieldFormat labelFormat;
        //quarter labels.
        public int quarterStyle = -1;
        public boolean chained = false;

        /**
         * Creates a scale chained to the given subscale.
         * @param timeScale The chart scale.
         * @param subScale The subscale.
         */
        public PSTimeScale(TimeScale timeScale,
                    PSTimeScale subScale)
        {
            this(timeScale);
            this.subScale = subScale;
            chained = true;
        }

        public PSTimeScale(TimeScale timeScale)
        {
            // Every pattern string is non-null, so quarterStyle is always set to 0 or more here
            // and never stays -1. The empty "none" pattern throws at charAt(0).
            String s = unitPatterns[timeScale.getOrdinal()];
            if (s != null)
            {
                //skip the q's.
                quarterStyle = 0;
                // A pattern with no leading 'q' leaves quarterStyle at 0; "qqq yyyy" leaves it at
                // 3, which getLabelAt turns into the short quarter prefix.
                while (s.charAt(quarterStyle) == 'q')
                {
                    quarterStyle++;
                }
                // For the quarter pattern only "yyyy" is left as the date pattern. A pattern made
                // only of q's would leave labelFormat null.
                if (quarterStyle < s.length())
                {
                    labelFormat = new FieldDateData.PatternDateFormat(s.substring(quarterStyle),
                        "", false);
                }
            }

            ArrayList binLine = new ArrayList();
            // The first bin is floored to its unit boundary, which can fall before the visible
            // start. setStart below clips it back to the visible start.
            PlainDate s2map = new PlainDate(timeZone, getVisibleStart(PSTimeAxisMapper.this));
            this.timeScale = timeScale;

            timeScale.floor(s2map);
            PlainDate binStart = new PlainDate(s2map);
            Slot slot = Report.computeSlot(s2map, binStart, timeScale, workSchedule);
            Bin bin;
            bin = new Bin(slot, 0L);

            bin.setStart(getVisibleStart(PSTimeAxisMapper.this));

            binLine.add(bin);
            // This is negative when the floored boundary lies before the visible start, so later
            // bins are offset as if the first bin started at its full unit boundary.
            long binPosition = workSchedule.workMillisBetweenDefault(getVisibleStart(PSTimeAxisMapper.this),
                s2map.getMillis());
            // Bins are added until one reaches past the visible end. The last bin is then cut at
            // the visible end, so the bins cover exactly the visible range.
            while (bin.getEnd() < getVisibleEnd(PSTimeAxisMapper.this))
            {
                bin = new Bin(Report.computeSlot(s2map, binStart, timeScale,
                    workSchedule), binPosition);
                binLine.add(bin);
                binPosition += bin.span;
            }
            bin.setEnd(getVisibleEnd(PSTimeAxisMapper.this));
            this.bins = binLine;
        }

        /**
         * Sets a grid stroke on the graphics context.
         * @param g2 A graphics context.
         * @param points The length of the stroke dash; if less than 1, a solid stroke is used.
         */
        public void setGridStroke(Graphics2D g2, int points)
        {
            if (points > 0)
            {
                float ptSize = (float) points + 1.0f;
                float ruleDash[] = new float[]
                    {
                    ptSize, 2 * ptSize
                };
                g2.setStroke(
                    new BasicStroke(1,
                            BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_MITER,
                            10.0f,
                            ruleDash, 0.0f));

            }
            else
            {
                g2.setStroke(
                    new BasicStroke(1));
            }
        }

        /**
         * Queries whether this is the base unit.
         */
        public boolean isBaseUnit()
        {
            return timeScale.getOrdinal() == getBaseUnit(PSTimeAxisMapper.this);
        }

        @Override
        public double mapMark(int mark)
        {
            return ( (Bin) bins.get(mark)).getMidpoint();
        }

        /**
         * Returns the mark position, or start of box.
         */
        public double getMarkPosition(int mark)
        {
            return ( (Bin) bins.get(mark)).getStartPosition();
        }

        /**
         * Finds the nearest mark whose bin contains the position.
         * @param pos
         * @return An integer with index {@literal i: 0 >= i < markCount()}
         */
        public int findNearestMark(double pos)
        {
            //Perform a binary search
            int lo = 0;
            int hi = bins.size() - 1;
            // This assumes the bins are sorted by position and do not overlap. A position outside
            // all bins yields the nearest end index, 0 or size-1.
            while (lo < hi)
            {
                int mark = (lo + hi) / 2;
                if (pos < ( (Bin) bins.get(mark)).getStartPosition())
                {
                    hi = mark;
                }
                else if (pos > ( (Bin) bins.get(mark)).getEndPosition())
                {
                    lo = mark + 1;
                }
                else
                {
                    return mark;
                }
            }
            return lo;
        }

        /**
         * Returns the number of marks for the scale.
         * @return int
         */
        @Override
        public int getMarkCount()
        {
            return bins.size();
        }

        /**
         * Returns the label of the mark in the default locale.
         *
         * @return String A formatted date.
         */
        @Override
        public String getLabelAt(int mark)
        {
            return getLabelAt(mark, Locale.getDefault());
        }

        @Override
        public String getLabelAt(int bin, Locale locale)
        {
            String qtr = "";
            String datePart = "";
            // Labels are taken from the first work time at or after the bin start (dayStartBefore
            // keeps a start that lies in work time), so a bin starting off hours shows its work day.
            long binStart = workSchedule.dayStartBefore(( (Bin) bins.get(bin)).getStart());
            datePart = timeScale.formatLabel(timeZone, binStart,
                binStart,
                labelFormat);

            if (quarterStyle > 0 //really means: quarterStyle != -1 && quarterStyle != 0
                )
            {
                //Extract the quarter from the month.
                int quarter = 1 +
                    new PlainDate(timeZone, binStart).getMonth() / 3;
                qtr = Integer.toString(quarter);
                //Then put the qtr first based on the style.
                switch (quarterStyle)
                {
                    case 1:
                        break; //the number only.
                    case 3:
                        qtr = resourceBundle.getString("shortQuarter") + qtr;
                        break;
                    case 4:
                        qtr = qtr
                            + quarterNames[quarter - 1]
                            + resourceBundle.getString("LongQuarter");
                        break;
                    default:
                        qtr = resourceBundle.getString("single_char_Quarter") + qtr;
                        break;
                }
            }
            datePart = qtr + datePart;
            return datePart;
        }   //getLabelAt

        /**
         * Returns the label of the mark; the width and metrics are not used.
         * @param mark
         * @param locale
         * @param labelWidth
         * @param metrics
         * @return
         */
        public String getLabelWithMetrics(int mark, Locale locale,
                                          int labelWidth, FontMetrics metrics)
        {
            String pattern;
            pattern = getLabelAt(mark, locale);
            return pattern;
        }   //getLabelWithMetrics


        /**
         * Gets the bin's start position for a specific mark.
         * @param mark The index of this bin on this time line.
         * @return The start position as a fraction of the visible span.
         */
        public double getBinStartPosition(int mark)
        {
            return ( (Bin) bins.get(mark)).getStartPosition();
        }

        /**
         * Returns the bin's width.
         * @param mark The bin's index in the time series list.
         * @return The bin's width as a fraction of the visible span.
         */
        public double getBinWidth(int mark)
        {
            return ( (Bin) bins.get(mark)).getWidth();
        }

        @Override
        public AxisScale getSubScale()
        {
            // A chained scale keeps the subscale it was built with, even a null one, so custom
            // scale lists are never extended with automatic subscales.
            if (subScale == null && !chained)
            {
                int unit = timeScale.getOrdinal() - 1;
                // Walk down from the unit below this one, past units flagged as secondary. The
                // search stops at the base unit; if nothing is found, subScale stays null.
                while (isSubScaleUnit(unit) && unit >= getBaseUnit(PSTimeAxisMapper.this))
                {
                    unit--;
                }
                if (unit >= getBaseUnit(PSTimeAxisMapper.this))
                {
                    subScale = new PSTimeScale(getTimeScale(unit));
                }
            }
            return subScale;
        }   //getSubScale

        /**
         * A time segment of the time scale.
         * <br>
         * Boolean resized refers to if setStart() or setEnd() changed the size of the period.
         */
        class Bin
        {
            public Slot slot;
            public double midpoint; //middle of the bin relative to view start
            public long offset; //Position of start of bin relative to view start (thereby changed as view start changes)
            public long span; //work millisecond width
            public boolean resized = false;

            public Bin(Slot binSlot, long binStart)
            {
                this.slot = binSlot;
                this.offset = binStart;
                this.span = workSchedule.workMillisBetweenDefault(binSlot.getStart(),
                    binSlot.getEnd());
                this.midpoint = binStart + (double) this.span / 2;
            }

            public long getEnd()
            {
                return this.slot.getEnd();
            }

            /**
             * Recomputes the net span of reported working time.
             * @param end some date.
             */
            public void setEnd(long end)
            {
                this.slot.setEnd(end);
                long oldSpan = this.span;
                span = workSchedule.workMillisBetweenDefault(
                    this.slot.getStart(), this.slot.getEnd());
                this.midpoint = this.offset + (double) this.span / 2;
                this.resized = oldSpan != this.span;
            }

            public long getStart()
            {
                return this.slot.getStart();
            }

            public void setStart(long start)
            {
                long oldSpan = this.span;
                this.offset = workSchedule.workMillisBetweenDefault(
                                                                    getVisibleStart(
                                                                        PSTimeAxisMapper.this),
                    start);
                this.slot.setStart(start);
                this.span =
                    workSchedule.workMillisBetweenDefault(this.slot.getStart(),
                                                          this.slot.getEnd());
                this.resized = oldSpan != this.span;
                // The midpoint is recomputed from the new offset, so it is the centre of the
                // clipped bin.
                this.midpoint = this.offset + (double) this.span / 2;
            }

            /*****
             * Gets the middle of the working span as a fraction of the visible span.
             *
             * @return double A double midpoint value
             */
            public double getMidpoint()
            {
                return this.midpoint / getVisibleSpan(PSTimeAxisMapper.this);
            }

            public double getStartPosition()
            {
                double rv = this.offset / (double) getVisibleSpan(PSTimeAxisMapper.this);
                return rv;
            }

            public double getEndPosition()
            {
                return (this.offset + this.span) / (double) getVisibleSpan(PSTimeAxisMapper.this);
            }

            /***
             * Gets the slot width as a fraction of the visible span.
             * @return
             */
            public double getWidth()
            {
                return this.span / (double) getVisibleSpan(PSTimeAxisMapper.this);
            }
        } //class Bin

    } //class scale

    public static void fireAdjusting(PSTimeAxisMapper theMapper)
    {
        theMapper.fireMappingChanged();
    }

    public static void refreshVisibleRange(PSTimeAxisMapper theMapper)
    {
        theMapper.updateVisibleRange();
    }

    public static void fireChanged(PSTimeAxisMapper theMapper)
    {
        theMapper.fireMappingChanged();
    }

    public static long getVisibleStart(PSTimeAxisMapper theMapper)
    {
        return theMapper.visibleStart;
    }

    public static long getVisibleEnd(PSTimeAxisMapper theMapper)
    {
        return theMapper.visibleEnd;
    }

    public static int getBaseUnit(PSTimeAxisMapper theMapper)
    {
        return theMapper.baseUnit;
    }

    public static long getVisibleSpan(PSTimeAxisMapper theMapper)
    {
        return theMapper.visibleSpan;
    }

}   //PSTimeAxisMapper
