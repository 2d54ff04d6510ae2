/*
 * Row model that lazily wraps the subclass's row iterator in an IteratorIndexer to answer row
 * lookups, item positions and row counts; while no iterator is available, lookups give null, -1 or
 * zero rows.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Equalator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.SameObjectEqualator;

public abstract class IndexerGridRowDataModel implements GridRowDataModel {
  private IteratorIndexer indexer;

  public abstract ExtIterator createSearchIterator();

  public abstract ExtIterator createRowIterator();

  /**
   * Built on first use; if createRowIterator returns null, the next call tries again.
   */
  public IteratorIndexer getIndexer() {
    if (indexer == null) {
      ExtIterator iterator = createRowIterator();
      if (iterator != null) {
        indexer = new IteratorIndexer(iterator);
      }
    }
    return indexer;
  }

  /**
   * true drops the indexer so the next access builds it from a new row iterator; false only resets
   * the existing one.
   */
  public void refreshIndexer(boolean refreshIterator) {
    if (refreshIterator) {
      indexer = null;
    } else if (indexer != null) {
      indexer.reset();
    }
  }

  public void reset() {
    refreshIndexer(true);
  }

  public Object getRowData(int row) {
    IteratorIndexer indexer = getIndexer();
    return (indexer != null ? indexer.getItem(row) : null);
  }

  /**
   * Each search asks for a fresh search iterator.
   */
  public int indexOf2(Object item, Equalator equalator) {
    IteratorIndexer indexer = getIndexer();
    return (indexer != null ? indexer.indexOf(item, createSearchIterator(), equalator) : -1);
  }

  public int indexOfSameObject(Object item) {
    return indexOf2(item, new SameObjectEqualator());
  }

  public int getNumRows() {
    IteratorIndexer indexer = getIndexer();
    return (indexer != null ? indexer.size() + 2 : 0);
  }
}
