package com.selsaza.psnext.fieldengine;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: This interface is used to compare the overall behavior of
 * two ComparingFields.</p>
 */

public interface DataComparingField extends ComparingField {

    /** Returns true if the data returned by these two fields can be considered equivalent.<br>
     */
    public boolean compareData(FieldDataProvider cache, FieldDataProvider cache2);
}
