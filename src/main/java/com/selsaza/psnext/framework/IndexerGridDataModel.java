package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;

/**
 * An Abstract implementation of a GridDataModel that indexes its rows
 **/
public abstract class IndexerGridDataModel implements GridDataModel {
	/** Maintains the list of rows, in order, for the Grid **/
	private IteratorIndexer indexer = null;

	/**
	 * Fetches the iterator from which the Indexer that will analyzed and
	 * indexed is created.
	 * 
	 * @return the row iterator, or null if there is none.
	 */
	public abstract ExtIterator getRowIterator();

	/**
	 * if needs be, this will create and return the indexer.
	 * 
	 * @return the indexer for the row
	 */
	public IteratorIndexer getIndexer() {
		// Built on first use and kept. Nothing here clears it, so later changes to the row
		// iterator are not picked up.
		if (null == indexer) {
			ExtIterator iter = getRowIterator();
			if (null != iter) {
				indexer = new IteratorIndexer(iter);
			}
		}
		return indexer;
	}

	@Override
	public int getNumRows() {
		IteratorIndexer indexer = getIndexer();
		// Two rows beyond the indexed items, for example 5 items give 7 rows. With no iterator the
		// grid has no rows.
		return null != indexer ? indexer.size() + 2 : 0;
	}

}
