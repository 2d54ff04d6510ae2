package com.selsaza.psnext.api;

import java.util.Date;

/**
 * A block of data associated with a start date and a finish date.
 * <p>
 * The underlying dates are changed directly and no copies are made.
 */
public abstract class DatedData extends TimeIntervals {
   /**
    * gets the start date
    *
    * @return <code>Date</code> object.
    */
   public Date getStart() {
      // Returns the stored instance, so changing the returned Date changes this block.
      return mStartDate;
   }

   /**
    * gets the finish date
    *
    * @return <code>Date</code> object.
    */
   public Date getFinish() {
      return mFinishDate;
   }

   /**
    * gets underlying data as an object
    * (all instance of DatedData have data which sometimes may not exist.)
    */
   public abstract Object getValue();

   /**
    * Sets the start date of the time intervals
    *
    * @param aStart the start date of the time intervals
    */
   public void setStart(Date aStart) {
      mStartDate = aStart;
   }

   /**
    * Sets the finish date of the time intervals
    *
    * @param aFinish the finish date of the time intervals
    */
   public void setFinish(Date aFinish) {
      mFinishDate = aFinish;
   }

   /**
    * Both dates stay null until set. They are public, so they can be assigned without the setters.
    */
   public Date mStartDate = null;
   public Date mFinishDate = null;
}
