package com.selsaza.psnext.api;

import java.util.Date;

/**
 * A cost value associated with a time interval.
 */
public class CostDatedData extends DoubleDatedData {

    private CostData mData;

    /**
     * True only once data has been given through the three-argument constructor or setData, even
     * when that data is null.
     */
    private boolean dataExists = true;

    /**
     * Default constructor.
     * This is equivalent to calling <code>CostDatedData(null, null)</code>
     */
    public CostDatedData() {
        // The two-argument constructor already cleared the data and the flag. These lines restate
        // that.
        this(null, null);
        mData = null;
        dataExists = false;

    }

    /**
     * Creates an CostDatedData object.
     *
     * @param aData the cost data object
     * @param aStart the start date
     * @param aFinish the finish date
     */
    public CostDatedData(CostData aData, Date aStart, Date aFinish) {
        this(aStart, aFinish);
        mData = aData;
        // Set after this(aStart, aFinish), which clears the flag, so the flag ends up true.
        dataExists = true;
    }

    /**
     * Creates an CostDatedData object.
     *
     * @param aStart the start date
     * @param aFinish the finish date
     */
    public CostDatedData(Date aStart, Date aFinish) {
        super(aStart, aFinish);
        dataExists = false;
    }


    /**
     * Gets underlying data as an object
     * (all instance of DatedData have data which sometimes may not exist.)
     */
    @Override
    public Object getValue() {
        return mData;
    }

    /**
     * Sets the underlying data to a particular value
     *
     * @param aData The value to set the data to
     */
    public void setData(CostData aData) {
        mData = aData;
        dataExists = true;
    }

    /**
     * Sets the underlying data for this block; an invalid value is stored as zero.
     *
     * @param aData the value to set the data to
     */
    @Override
    public void setData(double aData) {
        try {
            setData(new CostData(aData));
        } catch (PSException e) {
            // A NaN or infinite value is stored as a zero cost with an empty currency code.
            CostData tmp = new CostData();
            tmp.setValue(0.0);
            setData(tmp);
        }
    }

    public boolean dataExists() {
        return dataExists;
    }

    /**
     * Return the underlying data for this block
     */
    @Override
    public double getData() {
        // Requires that data has been set. The stored CostData is read directly.
        return mData.getDouble().doubleValue();
    }


}
