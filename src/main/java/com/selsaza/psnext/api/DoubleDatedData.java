package com.selsaza.psnext.api;

import java.util.Date;

/**
 * Assigns numeric data values within the API.
 */
public class DoubleDatedData extends DatedData {
    /**
     * Defaults to true; only the non-work constructor sets it false, and setData sets it back to
     * true.
     */
    public boolean dataExists = true;    // false if data pertains to a non-work period
    public double mData = 0.0;

    public DoubleDatedData(double data, Date startDate, Date endDate) {
        mData = data;
        setStart(startDate);
        setFinish(endDate);
    }

    // represents a non-work time period
    public DoubleDatedData(Date startDate, Date endDate) {
        setStart(startDate);
        setFinish(endDate);
        dataExists = false;
    }

    public double getData() {
        return mData;
    }

    public void setData(double data) {
        this.mData = data;
        dataExists = true;
    }

    public Object getValue() {
        return new Double(mData);
    }
}
