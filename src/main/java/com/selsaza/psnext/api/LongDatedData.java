/*
 * Holds a long value over the start and finish dates kept by DatedData; getValue boxes it for
 * generic callers.
 */
package com.selsaza.psnext.api;

import java.util.Date;

/**
 * A long value valid over a date range.
 */
public class LongDatedData extends DatedData
{
    public long mData = 0;
    public LongDatedData( long data, Date start, Date finish )
    {
        mData = data;
        setStart(start);
        setFinish(finish);
    }
    public long getData()
    {
        return mData;
    }
    public void setData( long longData )
    {
        mData = longData;
    }
    public Object getValue()
    {
        // Each call makes a new Long, so compare the results with equals, not ==.
        return new Long(mData);
    }

}
