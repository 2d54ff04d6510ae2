package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LinkedNodeList;

/**
 * Holds the rows of a view (through its DataReader) that are not reached through a project or
 * resource hash of ViewHash: the rows last read for a criteria string are kept in sharedList and
 * returned again while the criteria stays the same; rows added to or removed from the view are
 * added to or removed from that list.
 */
public class DataHolder {

	/** Reads the rows (field data providers) of a view that match a where clause. */
	public interface DataReader {
		LinkedNodeList read(Sandbox sandbox, Object filter);
	}

	private Sandbox sandbox;
	private DataReader reader;
	/** The rows read for loadedCriteria; null until first read. */
	public LinkedNodeList sharedList;
	private String loadedCriteria;

	public DataHolder(Sandbox sandbox, DataReader reader) {
		this.sandbox = sandbox;
		this.reader = reader;
	}

	/** The rows matching the criteria (null or empty: all rows), read once per criteria. */
	public LinkedNodeList getList(String criteria) {
		String c = criteria == null ? "" : criteria;
		if (sharedList == null || !c.equals(loadedCriteria)) {
			sharedList = reader.read(sandbox, c);
			if (sharedList == null)
				sharedList = new LinkedNodeList();
			loadedCriteria = c;
		}
		return sharedList;
	}

	public void addItem(Object item) {
		if (sharedList != null && !sharedList.contains(item))
			sharedList.addLast(item);
	}

	public void removeItem(Object item) {
		if (sharedList != null)
			sharedList.remove(item);
	}
}
