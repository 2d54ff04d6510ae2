package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.ResourceBundle;

/**
 * Persists the tick length and label of each time unit from second to year, plus the week
 * settings, as one blob row in the setup table. The no-argument constructor gives fixed defaults;
 * the two-argument one copies the live TimeScale units.
 */
public class TimeScalePersistentObject extends PersistentObject implements ItemReferencer
{
    static public final long serialVersionUID = 1530568871221877097L;
    public static ResourceBundle res = ExtResourceBundle.forBaseName("framework.TimeScalePersistentObject");

    public static final String TIMESCALE_ID = "TimeScale";

    /**
     * Tick lengths are in milliseconds of working time, not calendar time: one default day is 8
     * hours of work, 28,800,000 ms.
     */
    private long secondWorkTicks;
    private long minuteWorkTicks;
    private long hourWorkTicks;
    private long dayWorkTicks;
    private long weekWorkTicks;
    private long monthWorkTicks;
    private long quarterWorkTicks;
    private long yearWorkTicks;

    private String secondWorkTicksText;
    private String minuteWorkTicksText;
    private String hourWorkTicksText;
    private String dayWorkTicksText;
    private String weekWorkTicksText;
    private String monthWorkTicksText;
    private String quarterWorkTicksText;
    private String yearWorkTicksText;

    /**
     * Defaults used when neither constructor overwrites them; readObject always overwrites both.
     */
    private int weekStart = 1;
    private int minDaysInFirstWeek = 4;

    private long internalLock;

    /**
     * Constructor for TimeScalePersistentObject with the default work ticks.
     */
    public TimeScalePersistentObject()
    {
        setSecondWorkTicks(1000);
        setMinuteWorkTicks(60*1000);
        setHourWorkTicks(60*60*1000);
        // With the defaults, a day of 8 hours is 28,800,000 ms, a week of 5 days 144,000,000 ms,
        // and a month of 21 days 604,800,000 ms.
        setDayWorkTicks(8*60*60*1000);
        setWeekWorkTicks(5*8*60*60*1000);
        setMonthWorkTicks(21*8*60*60*1000);
        // 3*21*8*60*60*1000 = 1,814,400,000, which still fits in int (max 2,147,483,647), so no
        // long literal is needed here.
        setQuarterWorkTicks(3*21*8*60*60*1000);
        // The 12L is required: 12 months of 21 days are 7,257,600,000 ms, which would overflow int
        // arithmetic before widening to long.
        setYearWorkTicks(12L*21*8*60*60*1000);

        setSecondWorkTicksText(res.getString("secondDefText"));
        setMinuteWorkTicksText(res.getString("minuteDefText"));
        // The hour label is left empty by default, while every other unit takes its label from the
        // resource bundle.
        setHourWorkTicksText("");
        setDayWorkTicksText(res.getString("dayDefText"));
        setWeekWorkTicksText(res.getString("weekDefText"));
        setMonthWorkTicksText(res.getString("monthDefText"));
        setQuarterWorkTicksText(res.getString("quarterDefText"));
        setYearWorkTicksText(res.getString("yearDefText"));
    }

    /**
     * Constructor for TimeScalePersistentObject taking the values of the current time scale units
     * and of the current container.
     */

    public TimeScalePersistentObject(long internalId, int state)
    {
        super();
        setSecondWorkTicks(TimeScale.second.getTickLength());
        setMinuteWorkTicks(TimeScale.minute.getTickLength());
        setHourWorkTicks(TimeScale.hour.getTickLength());
        setDayWorkTicks(TimeScale.day.getTickLength());
        setWeekWorkTicks(TimeScale.week.getTickLength());
        setMonthWorkTicks(TimeScale.month.getTickLength());
        setQuarterWorkTicks(TimeScale.quarter.getTickLength());
        setYearWorkTicks(TimeScale.year.getTickLength());

        setSecondWorkTicksText(TimeScale.second.getOriginalText());
        setMinuteWorkTicksText(TimeScale.minute.getOriginalText());
        setHourWorkTicksText(TimeScale.hour.getOriginalText());
        setDayWorkTicksText(TimeScale.day.getOriginalText());
        setWeekWorkTicksText(TimeScale.week.getOriginalText());
        setMonthWorkTicksText(TimeScale.month.getOriginalText());
        setQuarterWorkTicksText(TimeScale.quarter.getOriginalText());
        setYearWorkTicksText(TimeScale.year.getOriginalText());
        
        // These assignments take their values from the container fields threadPoolSize and
        // maxRetries as they stand; any change to those fields changes the stored week settings.
        setMinDaysInFirstWeek(StaticContainer.getCurrentContainer().threadPoolSize);
        setWeekStart(StaticContainer.getCurrentContainer().maxRetries);
    }

    @Override
    public long getInternalLock()
    {
        return internalLock;
    }

    @Override
    public void setInternalLock(long internalLock)
    {
        this.internalLock = internalLock;
    }

    /**
     * Returns the secondWorkTicks.
     * @return long
     */
    public long getSecondWorkTicks()
    {
        return secondWorkTicks;
    }

    /**
     * Returns the hourWorkTicks.
     * @return long
     */
    public long getHourWorkTicks()
    {
        return hourWorkTicks;
    }

    /**
     * Returns the minuteWorkTicks.
     * @return long
     */
    public long getMinuteWorkTicks()
    {
        return minuteWorkTicks;
    }

    /**
     * Returns the monthWorkTicks.
     * @return long
     */
    public long getMonthWorkTicks()
    {
        return monthWorkTicks;
    }

    /**
     * Returns the quarterWorkTicks.
     * @return long
     */
    public long getQuarterWorkTicks()
    {
        return quarterWorkTicks;
    }

    /**
     * Returns the weekWorkTicks.
     * @return long
     */
    public long getWeekWorkTicks()
    {
        return weekWorkTicks;
    }

    /**
     * Returns the dayWorkTicks.
     * @return long
     */
    public long getDayWorkTicks()
    {
        return dayWorkTicks;
    }

    /**
     * Returns the yearWorkTicks.
     * @return long
     */
    public long getYearWorkTicks()
    {
        return yearWorkTicks;
    }

    /**
     * Sets the secondWorkTicks.
     * @param secondWorkTicks The secondWorkTicks to set
     */
    public void setSecondWorkTicks(long secondWorkTicks)
    {
        this.secondWorkTicks = secondWorkTicks;
    }

    /**
     * Sets the hourWorkTicks.
     * @param hourWorkTicks The hourWorkTicks to set
     */
    public void setHourWorkTicks(long hourWorkTicks)
    {
        this.hourWorkTicks = hourWorkTicks;
    }

    /**
     * Sets the minuteWorkTicks.
     * @param minuteWorkTicks The minuteWorkTicks to set
     */
    public void setMinuteWorkTicks(long minuteWorkTicks)
    {
        this.minuteWorkTicks = minuteWorkTicks;
    }

    /**
     * Sets the monthWorkTicks.
     * @param monthWorkTicks The monthWorkTicks to set
     */
    public void setMonthWorkTicks(long monthWorkTicks)
    {
        this.monthWorkTicks = monthWorkTicks;
    }

    /**
     * Sets the quarterWorkTicks.
     * @param quarterWorkTicks The quarterWorkTicks to set
     */
    public void setQuarterWorkTicks(long quarterWorkTicks)
    {
        this.quarterWorkTicks = quarterWorkTicks;
    }

    /**
     * Sets the weekWorkTicks.
     * @param weekWorkTicks The weekWorkTicks to set
     */
    public void setWeekWorkTicks(long weekWorkTicks)
    {
        this.weekWorkTicks = weekWorkTicks;
    }

    /**
     * Sets the dayWorkTicks.
     * @param dayWorkTicks The dayWorkTicks to set
     */
    public void setDayWorkTicks(long dayWorkTicks)
    {
        this.dayWorkTicks = dayWorkTicks;
    }

    /**
     * Sets the yearWorkTicks.
     * @param yearWorkTicks The yearWorkTicks to set
     */
    public void setYearWorkTicks(long yearWorkTicks)
    {
        this.yearWorkTicks = yearWorkTicks;
    }

    /**
     * Returns the dayWorkTicksText.
     * @return String
     */
    public String getDayWorkTicksText()
    {
        return dayWorkTicksText;
    }

    /**
     * Returns the hourWorkTicksText.
     * @return String
     */
    public String getHourWorkTicksText()
    {
        return hourWorkTicksText;
    }

    /**
     * Returns the minuteWorkTicksText.
     * @return String
     */
    public String getMinuteWorkTicksText()
    {
        return minuteWorkTicksText;
    }

    /**
     * Returns the monthWorkTicksText.
     * @return String
     */
    public String getMonthWorkTicksText()
    {
        return monthWorkTicksText;
    }

    /**
     * Returns the quarterWorkTicksText.
     * @return String
     */
    public String getQuarterWorkTicksText()
    {
        return quarterWorkTicksText;
    }

    /**
     * Returns the secondWorkTicksText.
     * @return String
     */
    public String getSecondWorkTicksText()
    {
        return secondWorkTicksText;
    }

    /**
     * Returns the weekWorkTicksText.
     * @return String
     */
    public String getWeekWorkTicksText()
    {
        return weekWorkTicksText;
    }

    /**
     * Returns the yearWorkTicksText.
     * @return String
     */
    public String getYearWorkTicksText()
    {
        return yearWorkTicksText;
    }

    /**
     * Sets the dayWorkTicksText.
     * @param dayWorkTicksText The dayWorkTicksText to set
     */
    public void setDayWorkTicksText(String dayWorkTicksText)
    {
        this.dayWorkTicksText = dayWorkTicksText;
    }

    /**
     * Sets the hourWorkTicksText.
     * @param hourWorkTicksText The hourWorkTicksText to set
     */
    public void setHourWorkTicksText(String hourWorkTicksText)
    {
        this.hourWorkTicksText = hourWorkTicksText;
    }

    /**
     * Sets the minuteWorkTicksText.
     * @param minuteWorkTicksText The minuteWorkTicksText to set
     */
    public void setMinuteWorkTicksText(String minuteWorkTicksText)
    {
        this.minuteWorkTicksText = minuteWorkTicksText;
    }

    /**
     * Sets the monthWorkTicksText.
     * @param monthWorkTicksText The monthWorkTicksText to set
     */
    public void setMonthWorkTicksText(String monthWorkTicksText)
    {
        this.monthWorkTicksText = monthWorkTicksText;
    }

    /**
     * Sets the quarterWorkTicksText.
     * @param quarterWorkTicksText The quarterWorkTicksText to set
     */
    public void setQuarterWorkTicksText(String quarterWorkTicksText)
    {
        this.quarterWorkTicksText = quarterWorkTicksText;
    }

    /**
     * Sets the secondWorkTicksText.
     * @param secondWorkTicksText The secondWorkTicksText to set
     */
    public void setSecondWorkTicksText(String secondWorkTicksText)
    {
        this.secondWorkTicksText = secondWorkTicksText;
    }

    /**
     * Sets the weekWorkTicksText.
     * @param weekWorkTicksText The weekWorkTicksText to set
     */
    public void setWeekWorkTicksText(String weekWorkTicksText)
    {
        this.weekWorkTicksText = weekWorkTicksText;
    }

    /**
     * Sets the yearWorkTicksText.
     * @param yearWorkTicksText The yearWorkTicksText to set
     */
    public void setYearWorkTicksText(String yearWorkTicksText)
    {
        this.yearWorkTicksText = yearWorkTicksText;
    }

    /**
     * Returns the minDaysInFirstWeek.
     * @return int
     */
    public int getMinDaysInFirstWeek()
    {
        return minDaysInFirstWeek;
    }

    /**
     * Returns the weekStart.
     * @return int
     */
    public int getWeekStart()
    {
        return weekStart;
    }

    /**
     * Sets the minDaysInFirstWeek.
     * @param minDaysInFirstWeek The minDaysInFirstWeek to set
     */
    public void setMinDaysInFirstWeek(int minDaysInFirstWeek)
    {
        this.minDaysInFirstWeek = minDaysInFirstWeek;
    }

    /**
     * Sets the weekStart.
     * @param weekStart The weekStart to set
     */
    public void setWeekStart(int weekStart)
    {
        this.weekStart = weekStart;
    }

    /**
     * Custom stream format: a version int, eight tick longs, eight label objects, then weekStart
     * and minDaysInFirstWeek. readObject reads in exactly this order, so the two methods must
     * change together.
     */
    private void writeObject(ObjectOutputStream os) throws IOException
    {
        // Bump this when appending fields, and branch on it in readObject so older blobs still
        // load.
        os.writeInt(1); //version

        os.writeLong(getSecondWorkTicks());
        os.writeLong(getMinuteWorkTicks());
        os.writeLong(getHourWorkTicks());
        os.writeLong(getDayWorkTicks());
        os.writeLong(getWeekWorkTicks());
        os.writeLong(getMonthWorkTicks());
        os.writeLong(getQuarterWorkTicks());
        os.writeLong(getYearWorkTicks());
        os.writeObject(getSecondWorkTicksText());
        os.writeObject(getMinuteWorkTicksText());
        os.writeObject(getHourWorkTicksText());
        os.writeObject(getDayWorkTicksText());
        os.writeObject(getWeekWorkTicksText());
        os.writeObject(getMonthWorkTicksText());
        os.writeObject(getQuarterWorkTicksText());
        os.writeObject(getYearWorkTicksText());
        
        // Added in version 1; streams with version 0 stop after the labels.
        os.writeInt(weekStart);
        os.writeInt(minDaysInFirstWeek);
    }

    /**
     * Fields not written by writeObject, such as internalLock, are not restored here;
     * processColumns sets internalLock from its own column.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        int version = is.readInt();

        setSecondWorkTicks(is.readLong());
        setMinuteWorkTicks(is.readLong());
        setHourWorkTicks(is.readLong());
        setDayWorkTicks(is.readLong());
        setWeekWorkTicks(is.readLong());
        setMonthWorkTicks(is.readLong());
        setQuarterWorkTicks(is.readLong());
        setYearWorkTicks(is.readLong());
        setSecondWorkTicksText((String)is.readObject());
        setMinuteWorkTicksText((String)is.readObject());
        setHourWorkTicksText((String)is.readObject());
        setDayWorkTicksText((String)is.readObject());
        setWeekWorkTicksText((String)is.readObject());
        setMonthWorkTicksText((String)is.readObject());
        setQuarterWorkTicksText((String)is.readObject());
        setYearWorkTicksText((String)is.readObject());
        
        // Version 0 streams have no week fields, so they fall back to Sunday start with a 1-day
        // first week, not to the field defaults of 1 and 4.
        if( version >= 1 )
        {
            weekStart = is.readInt();
            minDaysInFirstWeek = is.readInt();
        }
        else
        {
            weekStart = Calendar.SUNDAY;
            minDaysInFirstWeek = 1; 
        }
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
     */
    @Override
    public void processColumns(ProcessColControl ntrl) throws DBInterfaceException
    {
        // The row is keyed by the fixed type TIMESCALE_ID, so the setup table holds a single time
        // scale entry; the whole object goes into the setup blob column.
        processColumn(ntrl, SetUpTableDef.typeColumn, TIMESCALE_ID, true);
        processBlobColumn(ntrl, SetUpTableDef.setupObjColumn, false);
        // processColumn returns the lock value, read or written, and it is stored back so the lock
        // stays in step with the row.
        setInternalLock(processColumn(ntrl, SetUpTableDef.internalLockColumn, getInternalLock(), false));
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#getTableName()
     */
    public String getTableName()
    {
        return SetUpTableDef.tableName();
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
     */
    @Override
    public boolean referencesItem(Object item)
    {
        return false;
    }

}
