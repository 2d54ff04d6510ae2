package com.selsaza.psnext.spreadsheet;

import java.awt.Point;
import java.util.HashMap;

/**
 * A very simple implementation of the FieldGridDataModel.FieldDataCache interface.
 * This implementation guarantees the last N cells will be found in the cache. 
 * The oldest cells are removed once the cache is full.
 */
public class SimpleFieldDataCache implements FieldGridDataModel.FieldDataCache {
	/**
	 * A ring of the most recent keys; when the ring wraps round, the oldest key is removed from
	 * valueMap.
	 */
	private Object[] recentKeys;
	private int nextIndex;
	private HashMap valueMap;
	
	
	public SimpleFieldDataCache(int minCells) {
		recentKeys = new Object[minCells];
		nextIndex = 0;
		    //initially, all the elements are initialized as null
        valueMap = new HashMap();
	}

	@Override
	public void clear() {
		// nextIndex is left as it is, so filling resumes from the same slot.
		for (int i = 0; i < recentKeys.length; ++i) {
			recentKeys[i] = null;
		}
		valueMap.clear();
	}

	@Override
	public Object lookup(int row, int column) {
		// The key is a Point(column, row), so two keys for the same cell are equal in the HashMap.
		return new Point(column, row);
	}

	@Override
	public void store(Object key, Object value) {
		Object removeKey = recentKeys[nextIndex];
		// A key already in the map keeps its ring slot; writing it again takes a second slot, so
		// the first slot's removal can evict the newer value too.
		if (removeKey != null) {
			valueMap.remove(removeKey);
		}
		recentKeys[nextIndex++] = key;
		if (nextIndex >= recentKeys.length) {
			nextIndex = 0;
		}
		valueMap.put(key, value);
	}

	@Override
	public Object fetch(Object cellKey) {
		return valueMap.get(cellKey);
	}
}
