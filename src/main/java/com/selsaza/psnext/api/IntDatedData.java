package com.selsaza.psnext.api;

import java.util.Date;

/** This class provides access to dated data with an integer value
 */
public class IntDatedData extends DatedData {
  public IntDatedData(int value, Date start, Date finish) {
    this.mData = value;
    setStart(start);
    setFinish(finish);
  }

  /**
   * The raw value; getValue boxes it as an Integer on each call.
   */
  public int mData = 0;

  /**
   * Gets the value of the dated data
   *
   * @return The value of Data field
   */
  public int getData() {
    return mData;
  }

  /**
   * Sets the value of the dated data
   *
   * @param data Update the value of Data field
   */
  public void setData(int data) {
    mData = data;
  }

  public Object getValue() {
    // A new Integer is created on every call.
    return new Integer(mData);
  }
}
