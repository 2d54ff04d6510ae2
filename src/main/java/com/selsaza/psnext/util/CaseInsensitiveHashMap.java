package com.selsaza.psnext.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that allows client to access attributes in any case, but stores the keys in lower case
 */
@SuppressWarnings("rawtypes")
public class CaseInsensitiveHashMap extends HashMap {
	/**
	 * Returns a lower-case version of the key to find in the HashMap...
	 */
	public Object get(Object key) {
		// Keys are matched by the lower-cased form of their toString(), so "Name" and "NAME" map
		// to one entry. A null key is passed through unchanged.
		if (key != null)
			key = key.toString().toLowerCase();
		return super.get(key);
	}
	/**
	 * Returns a lower-case version of the key to set in the HashMap...
	 */
	@SuppressWarnings("unchecked")
	public Object put(Object key, Object value) {
		if (key != null)
			key = key.toString().toLowerCase();
		return super.put(key, value);
	}
	public boolean containsKey(Object key) {
		if (key != null)
			key = key.toString().toLowerCase();
		return super.containsKey(key);
	}

	/**
	 * Rejected because bulk insertion through HashMap would store the keys without lower-casing
	 * them.
	 */
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}
	public Object remove(Object key){
		if (key != null)
			key = key.toString().toLowerCase();
		return super.remove(key);
	}
}
