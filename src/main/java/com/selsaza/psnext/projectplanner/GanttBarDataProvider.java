package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtIterator;

/** Supplies the data shown in Gantt bars.
  */
public interface GanttBarDataProvider {

  /** fills the given GanttBarObjects for the given row.
    * @param rowIndex the model row index
    * @param data the objects to fill
    */
  void provideObjects (int rowIndex, GanttBarObjects data);

  /** fills the appropriate attributes of GanttBarData, based on the
    * given dataProvider and iterator
    * @param barData the bar data to fill
    */
  void fillBarData (FieldDataProvider dataProvider, ExtIterator iterator, GanttBarData barData);

}
