package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.util.Equalator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.SameObjectEqualator;

/**
 * A distribution data model whose rows come from a lazily built
 * IteratorIndexer.
 */
public abstract class IndexerFieldGridDistrDataModel extends
		FieldGridDistrDataModel {

	private IteratorIndexer indexer = null;
	
	public IndexerFieldGridDistrDataModel(Sandbox sandbox) {
		super(sandbox);
	}

	/**
	 * Extensions MUST define this method to provide the iterator used to
	 * look up the index of a row.
	 **/
	public abstract ExtIterator getRowIterator();

	/**
	 * Extensions MUST define this method to provide the backing iterator from
	 * which the indexer is built.
	 **/
	public abstract ExtIterator getBackingIterator();

	@Override
	public FieldDataProvider getProvider(int row, int column,
			boolean ignoreSubReferenceColumn) {
		FieldDataProvider data = null;
		// Getting the indexer may build it. When there is no backing iterator every row returns
		// null.
		IteratorIndexer indexer = getIndexer();
		if (null != indexer) {
			data = (FieldDataProvider)indexer.getItem(row);
		}
		return data;
	}

	/**
	 * no effect. Data model is read-only
	 **/
	@Override
	public void setProvider(int row, int column, FieldDataProvider rowData) {
		// no effect. Data model is read-only
	}

	public IteratorIndexer getIndexer() {
		// Built lazily from the backing iterator. It stays null while that iterator is null, so a
		// later call tries again.
		if (null == indexer) {
			ExtIterator iter = getBackingIterator();
			if (null != iter) {
				indexer = new IteratorIndexer(iter);
			}
		}
		return indexer;
	}
		
	/**
	 * Invalidates this model and refreshes the indexer.
	 * 
	 * @param rebuild
	 *            if true, the indexer is dropped and rebuilt the next time it
	 *            is requested; if false, the existing indexer is reset.
	 */
	public void refresh(boolean rebuild) {
		super.invalidate();
		if (rebuild) {
			indexer = null;
		} else {
			if (null != indexer) {
				indexer.reset();
			}
		}
	}

	@Override
	public void invalidate() {
		refresh(true);
	}

	public int indexOf(Object item, Equalator equ) {
		IteratorIndexer indexer = getIndexer();
		// Returns -1 when no indexer can be built.
		return null != indexer ? indexer.indexOf(item, getRowIterator(), equ) : -1;
	}

	@Override
	public int indexOf(Object item) {
		return indexOf(item, new SameObjectEqualator());
	}

	@Override
	public int getNumRows() {
		// Reports two rows more than the indexer holds, or 0 with no indexer.
		return null != getIndexer() ? getIndexer().size()+2 : 0;
	}
}
