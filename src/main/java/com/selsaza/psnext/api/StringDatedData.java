package com.selsaza.psnext.api;

import java.util.Date;

/**
 * This class represents a string piece of information on a specific date range or point in time.
 */
public class StringDatedData extends DatedData
{
  public String mData = null;

  /**
   * @param data String data
   * @param start start of the dated data
   * @param finish finish of the dated data
   */
  public StringDatedData(String data, Date start, Date finish)
  {
    mData = data;
    this.setStart(start);
    this.setFinish(finish);
  }

  public String getData()
  {
    return mData;
  }

  public void setData(String data)
  {
    mData = data;
  }

  /**
   * @see com.selsaza.psnext.api.DatedData#getValue()
   */
  @Override
  public Object getValue()
  {
    return mData;
  }
}
