/*
 * Turns the time slots of a DateRangeDataModel into grid columns: each column index asks the range
 * for its slot and label, and the column count is the slot count less one. configure stores four
 * providers and passes them to the current range. Clearing the cache also invalidates the range.
 * Zooming clears the cache only when the range changed.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.DatePatternProvider;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.Slot;

public abstract class
        FieldGridDistrDataModel
    extends
        FieldGridDataModel
{

    private DateRangeDataModel dateRange;
    private int defaultWidth = -1;

    public DateRangeProvider        rangeProvider       = null;
    public TimeScaleOwner           scaleOwner          = null;
    public DatePatternProvider      patternProvider     = null;
    public WorkScheduleProvider     scheduleProvider    = null;

    public  FieldGridDistrDataModel(Sandbox sandbox)
    {
        super(sandbox);
        dateRange = new DateRangeDataModel(sandbox.getDateContext());
        // The provider fields are still null here, so the range starts unconfigured until
        // configure is called.
        dateRange.configure(rangeProvider,scaleOwner,patternProvider,scheduleProvider);
    }

    public void configure(
            DateRangeProvider rangeProvider,
            TimeScaleOwner scaleOwner,
            DatePatternProvider patternProvider,
            WorkScheduleProvider scheduleProvider)
    {
        this.rangeProvider = rangeProvider;
        this.scaleOwner = scaleOwner;
        this.patternProvider = patternProvider;
        this.scheduleProvider = scheduleProvider;
        dateRange.configure(rangeProvider,scaleOwner,patternProvider,scheduleProvider);
    }

    @Override
    public Slot getSlot(int row, int col)
    {
        // Column -1 gets no slot; a null slot makes getCellValue skip its match check.
        if (col > -1) {
            return dateRange.getSlot(col);
        } else {
            return null;
        }
    }

    @Override
    public Object getColumnHeaderValue(int col)
    {
        return dateRange.getLabel(col);
    }

    @Override
    public int getNumColumns()
    {
        // With 13 slots the grid shows 12 columns.
        return dateRange.getSlotCount()-1;
    }

    /** Width given to slot columns that have none set; 0 or less = the grid's default. */
    public int getDefaultWidth()
    {
        return defaultWidth;
    }

    public void setDefaultWidth(int width)
    {
        defaultWidth = width;
    }

    public int findSlot(long date)
    {
        return dateRange.findSlot(date);
    }

    public void setBucketCount(int bucketCount)
    {
        dateRange.setBucketCount(bucketCount);
    }

    public void setDateRange(DateRangeDataModel range)
    {
        // A null range is replaced by a fresh one configured with the stored providers; a given
        // range is used as it is, not reconfigured.
        if (range == null) {
            dateRange = new DateRangeDataModel(getSandbox().getDateContext());
            dateRange.configure(rangeProvider,scaleOwner,patternProvider,scheduleProvider);
        } else {
            dateRange = range;
        }
    }

    public DateRangeDataModel getDateRangeModel()
    {
        return dateRange;
    }

    /** The display mode of the date range the columns show (see DateRangeDataModel.setMode). */
    public void setDisplayMode(int mode)
    {
        dateRange.setMode(mode);
    }

    public int getDisplayMode()
    {
        return dateRange.getMode();
    }

    @Override
    public void clearCache()
    {
        super.clearCache();
        // Because fireDataChanged and setCellValue call clearCache, every refresh or edit also
        // invalidates the date range.
        dateRange.invalidate();
    }

    public boolean zoomOut()
    {
        // The cache is cleared only when the range reports a zoom step.
        if (dateRange.zoomOut()) {
            clearCache();
            return true;
        } else {
            return false;
        }
    }

    public boolean zoomIn()
    {
        if (dateRange.zoomIn()) {
            clearCache();
            return true;
        } else {
            return false;
        }
    }

}
