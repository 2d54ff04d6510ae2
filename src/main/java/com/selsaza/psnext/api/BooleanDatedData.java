package com.selsaza.psnext.api;

import java.util.Date;

/**
 * This class represents a boolean piece of information on a specific date range or point in time.
 */
public class BooleanDatedData extends DatedData
{
  /**
   * The start and finish are set through the DatedData setters; either may represent a single
   * point in time.
   */
  public boolean mData = false;

  /**
   * @param data Boolean data
   * @param start start of the dated data
   * @param finish finish of the dated data
   */
  public BooleanDatedData(boolean data, Date start, Date finish)
  {
    mData = data;
    this.setStart(start);	 
    this.setFinish(finish);
  }
  
  public boolean getData()
  {
    return mData;
  }
  
  public void setData(boolean data)
  {
    mData = data;
  }
  

  /**
   * @see com.selsaza.psnext.api.DatedData#getValue()
   */
  @Override
  public Object getValue()
  {
    // Boxed with Boolean.valueOf, so getValue returns a Boolean and never null.
    return Boolean.valueOf(mData);
  }


}
