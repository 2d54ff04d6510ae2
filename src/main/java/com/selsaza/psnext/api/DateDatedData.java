package com.selsaza.psnext.api;

import java.util.Date;

/**
 * A block of data based on the Java timestamp class.  Note that the start
 * dates and end dates also are part of the block of data.
 * <p>
 * The underlying <code>Date</code> objects are changed directly and no
 * copies are made.
 * <p>
 * No default constructor is supported, therefore, both the start and finish
 * dates must be specified in the constructor and carry the same semantic
 * meaning as those from the <code>TimeIntervals</code> class do.
 *
 * @see com.selsaza.psnext.api.TimeIntervals
 */
public class DateDatedData extends DatedData {
    /**
     * Construct a DateDatedData object with data, start and finish as specified
     *
     * @param aData the date data to use
     * @param aStart the start date of a time interval
     * @param aFinish the finish date of a time interval
     */
    public DateDatedData(Date aData, Date aStart, Date aFinish) {
        // Stores the given Date objects by reference, with no copies. Null is accepted for all
        // three.
        mData = aData;
        setStart(aStart);
        setFinish(aFinish);
    }

    /**
     * gets the data
     *
     * @return <code>Date</code> object
     */
    public Date getData() {
        return mData;
    }

    /**
     * sets the data
     *
     * @param aData the data to put into this time interval
     */
    public void setData(Date aData) {
        mData = aData;
    }

    /**
     * gets the data
     *
     * @return <code>Date</code> object
     */
    @Override
    public Object getValue() {
        return mData;
    }


    /**
     * Public, so it can be assigned directly without setData.
     */
    public Date mData;
}
