package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This map maintains a set of collections, indexed by a conNum.
 */
@SuppressWarnings("unchecked")
public abstract class CacheHashMap extends HashMap implements ExtIteratorProvider {

	private static final long serialVersionUID = 1L;

	public Sandbox sandbox;
	public String orderBy;

	/**
	 * Creates an empty map given a sandbox to use and an order by clause to
	 * maintain ordering in the collections retrieved.
	 * @param sb
	 * @param orderBy
	 */
	public CacheHashMap(Sandbox sb, String orderBy) {
		this.sandbox = sb;
		this.orderBy = orderBy;
	}

	/**
	 * Returns the collection associated with the given key.
	 * @param key
	 */
	public abstract Collection lookupCollection(Object key);

	/**
	 * Stores a collection loaded from the database.
	 * @param collection
	 */
	public abstract void storeCollection(Collection collection);

	/**
	 * Returns an iterator for the collection associated with the key, or null
	 * if that collection is missing or empty.
	 */
	@Override
	public ExtIterator getIterator(Object key) {
		// Callers get null for an empty collection as well as a missing one.
		Collection col = lookupCollection(key);
		return (col == null || col.isEmpty()) ?
				null : (ExtIterator)new CollectionExtIterator(col);
	}

	/**
	 * Explicitly assigns an object to a HashSet associated with the ConNum.
	 * @param id
	 * @param obj
	 */
	public void addToCache(long id, Object obj) {
		// Creates an empty set for the key even when obj is null, marking it as cached.
		Long index = new Long(id);
		HashSet cacheSet = (HashSet)super.get(index);
		if (cacheSet == null) {
			cacheSet = new HashSet();
			super.put(index, cacheSet);
		}

		if (obj != null) {
			cacheSet.add(obj);
		}
	}

	/**
	 * Returns a non-null collection representing content cached for a given
	 * map index.
	 * @param index
	 */
	public Collection getCached(Long index) {
		HashSet cacheSet = (HashSet)super.get(index);
		// Never null; missing keys and null entries give an empty immutable list.
		return (cacheSet != null) ? cacheSet : Collections.EMPTY_LIST;
	}

	/**
	 * Returns a reference to a collection based on the conNum of some object in the
	 * map.  The collection will be loaded first, if necessary using the given
	 * conNum pointer field.  The resulting collection ordering is based on the
	 * orderBy clause passed in at construction.  Note that the collection
	 * <b>can</b> be empty.
	 * @param conNumCol a reference to the link column in the database
	 * @param conNum a pointer to the parent object in the database
	 * @return a collection - the collection may be empty!
	 */
	public Collection getOrLoad(ColDef conNumCol, long conNum) {
		Collection result;
		Long index = new Long(conNum);
		// A key mapped to null still counts as loaded, so empty results are not queried again.
		if (!containsKey(index)) {

			// If not already loaded, then go ahead and load it now.
			LinkedNodeList collection = new LinkedNodeList();
			loadFromDb(sandbox, collection, conNumCol, conNum);
			HashSet cacheSet = null;

			if (!collection.isEmpty()) {
				// Store the collection explicitly
				storeCollection(collection);

				// Also cache it here for the next invocation
				cacheSet = new HashSet(collection);
			}
			// Empty loads store null, which getCached turns into an empty list.
			super.put(index, cacheSet);
		}
		result = getCached(index);

		return result;
	}

	/**
	 * This method can be overridden to implement a custom filter for any
	 * objects to be loaded.
	 * @param sb
	 * @param out
	 * @param cNumCol
	 * @param cNum
	 */
	public void loadFromDb(Sandbox sb, List out, ColDef cNumCol, long cNum) {
		DBMetaData dbMeta = sb.getDBMetaData();

		if (dbMeta != null) {
			// The condition is built from the column name and a numeric ID only; nothing is loaded
			// without metadata.
			PersistentObject.selectFromDB(sb, out,
					"WHERE " + cNumCol.getFullName(dbMeta) + " = " + Long.toString(cNum), orderBy);
		}
	}
}
