/*
 * Access-ordered, size-bounded map from row number to that row's renderer, so each graph row keeps
 * its Tics across repaints. Tics are built on first request. Index-axis rows span every model
 * column and are marked valid, while other rows span only the grid's first to last column and are
 * marked invalid, so removeInvalid discards them for rebuilding.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.spreadsheet.Grid;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphCellRendererCache extends LinkedHashMap {

	public int maxSize;
	
	public GraphCellRendererCache(int maxSize) {
		// The true flag orders entries by access, so removeEldestEntry drops the least recently
		// used renderer once the count exceeds maxSize.
		super(10, 0.75f, true);
		this.maxSize = maxSize;
	}
	
	@Override
	public boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxSize;
	}
	
	public GraphCellRenderer getRenderer(Grid grid, IndexerFieldGridDistrDataModel model, DistrViewOptions dvOptions,
			int row) {
		Integer iRow = new Integer(row);
		GraphCellRenderer renderer = (GraphCellRenderer) get(iRow);
		if (renderer == null) {
			renderer = new GraphCellRenderer();
			put(iRow, renderer);
		}
		if (renderer.getTics() == null) {
			DistrViewRowIterator it = (DistrViewRowIterator) model.getIndexer().advanceTo(row);
			// The entry for the row must be a FormatFieldDrawerList, or the cast throws.
			FormatFieldDrawerList fdl = (FormatFieldDrawerList) dvOptions.getEntryFor(it.getRowObject(), it.getRowIndex());
			if (fdl.isIndexAxis()) {
				renderer.setTics(new Tics(grid, row, 0, model.getNumColumns()-1, 3));
				renderer.setTicsValid(true);
			} else {
				renderer.setTics(new Tics(grid, row, grid.getFirstColumn(), grid.getLastColumn(), 3));
				renderer.setTicsValid(false);
			}
		}
		return renderer;
	}
	
	/**
	 * Removes every renderer whose tics are not marked as valid.
	 * Returns true if at least one was removed.
	 */
	public boolean removeInvalid() {
		boolean cleaned = false;
		Iterator iterator = entrySet().iterator();
		while (iterator.hasNext()) {
			GraphCellRenderer renderer = (GraphCellRenderer) ((Map.Entry) iterator.next()).getValue();
			if ( !renderer.isTicsValid() ) {
				iterator.remove();
				cleaned = true;
			}
		}
		return cleaned;
	}

	public boolean invalidate() {
		return removeInvalid();
	}
}
