/*
 * Caches the rows of a view, grouped by the project and by the resource they belong to, so that
 * walking a set of projects can yield their related rows without one query per project. Two
 * ViewHashMap instances turn a provider into a key, record per key which filter criteria have
 * already been loaded, and hold the loaded rows. load() queries rows for one key only when
 * hasCriteria reports them missing. bindProjects and bindResources first prefetch the keys of a
 * whole outer iteration in batched IN queries, then wrap it in a HashBasedIterator that walks each
 * outer item's bucket in turn. A lazily created DataHolder serves unkeyed iteration and receives
 * rows added without a project or resource key.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ViewHash
{
  /**
   * Hash map whose select criteria are built from the values of mapped view fields.
   */
  class VVHashMap extends ViewHashMap
  {
    public Map fieldMap;
    public ViewHash hash;

    @Override
    public Object toKey(Object o)
    {
      throw new RuntimeException("Asking to populate hash with no key");
    }

    @Override
    public Collection load(Object fdp, String criteria)
    {
      DynamicPersistentObject dpo = new DynamicPersistentObject.ForSelectCriteria();
      for (Iterator iter = fieldMap.entrySet().iterator(); iter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) iter.next();
        dpo.putData(((ViewField) entry.getKey()).getColumn(),
            ((ViewField) entry.getValue()).fetchData((FieldSandbox) ViewHash.getSandbox(hash), (FieldDataProvider) fdp, (Slot) null));
      }
      return loadInto(hash, this, null, null, toKey(fdp), dpo);
    }
  };

  /**
   * Flattens the buckets of an outer iterator: for each outer item it gets that item's collection
   * and yields its members, skipping items whose collection is null or empty; current holds the
   * element next() will return, or null once done.
   */
  private static class HashBasedIterator extends ExtIteratorAdapter
  {
    public ExtIterator base = null;
    public ExtIterator bucket = null;
    public Object current;
    public String criteria = null;
    public ViewHashMap map;
    public ViewFieldListProvider listProvider = null;

    public HashBasedIterator(ViewHashMap map, ExtIterator baseIterator, ViewFieldListProvider listProvider, String criteria)
    {
      base = baseIterator;
      this.map = map;
      this.criteria = criteria;
      this.listProvider = listProvider;
      // reset() rewinds the outer iterator and moves to the first element, so the iterator is
      // ready as soon as it is built.
      reset();
    }

    /**
     * The copy keeps the criteria and list provider, so reloading through the copy filters the
     * same way and uses saved collections.
     */
    public HashBasedIterator(HashBasedIterator cloneFrom)
    {
      if (cloneFrom.base != null)
        base = (ExtIterator) cloneFrom.base.clone();
      if (cloneFrom.bucket != null)
        bucket = (ExtIterator) cloneFrom.bucket.clone();
      current = cloneFrom.current;
      map = cloneFrom.map;
      criteria = cloneFrom.criteria;
      listProvider = cloneFrom.listProvider;
    }

    @Override
    public void reset()
    {
      base.reset();
      advanceBucket();
      advance();
    }

    @Override
    public Object peek()
    {
      return current;
    }

    /**
     * A collection saved in the item's delayed save under this list provider's id takes
     * precedence; only when there is none, or no list provider, is the map asked to load or return
     * the cached rows for the item's key and the criteria.
     */
    public Collection getCollectionFor(Object next)
    {
      if (listProvider != null)
      {
        DelayedSaveProvider.DelayedSave delayedSave = null;
        if (next instanceof DelayedSaveProvider)
          delayedSave = ((DelayedSaveProvider) next).getDelayedSave();
        else if (next instanceof ViewFieldDataProvider)
          delayedSave = ((ViewFieldDataProvider) next).getDelayedSave2();
        if (delayedSave != null)
        {
          Collection collection = delayedSave.getSavedCollection(((FieldListProvider.LoopOn) listProvider).providerId);
          if (collection != null)
            return collection;
        }
      }
      return map.load(next, criteria);
    }

    /**
     * Leaves bucket null when the outer iterator runs out, which advance() reads as the end of
     * iteration.
     */
    public void advanceBucket()
    {
      bucket = null;
      while (base.hasNext())
      {
        Object next = base.next();
        Collection c = getCollectionFor(next);
        if (c != null && !c.isEmpty())
        {
          bucket = new CollectionExtIterator(c);
          break;
        }
      }
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext()
    {
      return (current != null);
    }

    @Override
    public Object next()
    {
      Object ret = current;
      advance();
      return ret;
    }

    /**
     * Takes the next element of the current bucket and, if that emptied it, moves on to the next
     * non-empty bucket at once, so the next call finds either elements or a null bucket; e.g.
     * buckets [a] and [b, c] yield a, b, c and then current becomes null.
     */
    public void advance()
    {
      while (bucket != null && bucket.hasNext())
      {
        current = bucket.next();
        if (!bucket.hasNext())
          advanceBucket();
        return;
      }
      current = null;
    }

    @Override
    public Object clone()
    {
      return new HashBasedIterator(this);
    }
  };

  /**
   * Base of the project keys, carrying the version that queryRows compares against the version
   * column; a version of -1 is stored as 0.
   */
  class ProjKey
  {
    public int version;

    public ProjKey(int v)
    {
      if (v == -1)
        v = 0;
      version = v;
    }

    /**
     * Text of the version as appended to the where clause by queryRows.
     */
    public String versionString()
    {
      return Integer.toString(version);
    }
  }

  /**
   * Key for projects identified by a numeric id; two keys match only when id and version both
   * match, and toString gives the bare number for use in SQL.
   */
  class ProjKeyLong extends ProjKey
  {
    public long key;

    public ProjKeyLong(long k, int v)
    {
      super(v);
      key = k;
    }

    @Override
    public String toString()
    {
      return Long.toString(key);
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof ProjKeyLong)
      {
        ProjKeyLong p = (ProjKeyLong) o;
        return (key == p.key && this.version == p.version);
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Combines the id shifted left three bits with the low three bits of the version, truncated
      // to int; e.g. key 5, version 2 gives 40 | 2 = 42, and versions differing only above those
      // bits are told apart by equals.
      return (int) (key << 3 | this.version & 7);
    }
  };

  /**
   * Key for projects identified by an external string id.
   */
  class ProjKeyString extends ProjKey
  {
    public ProjKeyString(String k, int v)
    {
      super(v);
      key = k;
    }

    public String key;

    @Override
    public String toString()
    {
      // Renders the id as a quoted SQL string literal with embedded single quotes doubled, e.g.
      // ab'c becomes 'ab''c'; a null id renders as 'null'.
      return "'" + String.valueOf(key).replace("'", "''") + "'";
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof ProjKeyString)
      {
        ProjKeyString p = (ProjKeyString) o;
        return (key.equals(p.key) && this.version == p.version);
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Hashes on the id alone; keys with the same id and different versions share a hash bucket
      // and are separated by equals.
      return key.hashCode();
    }
  }

  /**
   * Per-key cache of loaded rows plus a record of which criteria were loaded for each key: no
   * criteria entry means nothing loaded, an empty set means the key is fully loaded, and a
   * non-empty set lists the criteria already queried.
   */
  abstract class ViewHashMap
  {
    public boolean hasKey()
    {
      return false;
    }

    /**
     * Adds the provider to its key's collection, creating the collection if needed, without
     * touching the criteria record; null is ignored.
     */
    public void addProvider(ViewFieldDataProvider newFdp)
    {
      if (newFdp != null)
      {
        Object key = toKey(newFdp);
        getOrCreateCollection(key).add(newFdp);
      }
    }

    /**
     * A key with no collection yields the empty list, so removal then just returns false.
     */
    public boolean removeProvider(ViewFieldDataProvider newFdp)
    {
      boolean ret = false;
      if (newFdp != null)
      {
        Object key = toKey(newFdp);
        Collection c = getCollection(key);
        ret = c.remove(newFdp);
      }
      return ret;
    }

    public abstract Object toKey(Object obj);

    public abstract Collection load(Object fdp, String criteria);

    /**
     * Collections are insertion-ordered sets, so rows keep their query order and each provider is
     * held once per key.
     */
    public Collection getOrCreateCollection(Object key)
    {
      HashSet currentCollection = (HashSet) collections.get(key);
      if (currentCollection == null)
      {
        currentCollection = new LinkedHashSet();
        collections.put(key, currentCollection);
      }
      return currentCollection;
    }

    /**
     * Replaces the contents of the existing collection object and records an empty criteria set,
     * which marks the key as fully loaded.
     */
    public void setCollection(Object key, Collection collection)
    {
      Collection oldCollection = getOrCreateCollection(key);
      oldCollection.clear();
      oldCollection.addAll(collection);
      criteria.put(key, new HashSet());
    }

    /**
     * Returns the immutable empty list when the key has no collection, without creating one.
     */
    public Collection getCollection(Object key)
    {
      Collection ret = (HashSet) collections.get(key);
      if (ret != null)
        return ret;
      return Collections.EMPTY_LIST;
    }

    /**
     * Records that criterion c is being loaded for key; with searchAll or a null c the earlier
     * criteria and the cached rows are discarded first, and a null c leaves an empty set meaning
     * all rows are loaded. Example: adding x then y without searchAll gives {x, y}; adding null
     * afterwards gives {} and an empty collection.
     */
    public void addCriteria(Object key, Object c, boolean searchAll)
    {
      Set criterionList = (Set) criteria.get(key);
      if (criterionList == null)
      {
        criterionList = new HashSet();
        criteria.put(key, criterionList);
      }
      else if (criterionList.isEmpty())
        Verify.check(false, "Shouldn't be adding criteria when we already did an all query");
      if (searchAll || c == null)
      {
        criterionList.clear();
        HashSet fdps = (HashSet) collections.get(key);
        if (fdps != null)
          fdps.clear();
      }
      if (c != null)
        criterionList.add(c);
    }

    /**
     * True when the key was fully loaded or this exact criterion was loaded; a null criterion only
     * matches a full load.
     */
    public boolean hasCriteria(Object key, Object c)
    {
      Set criterionList = (Set) criteria.get(key);
      if (criterionList == null)
        return false;
      if (criterionList.isEmpty())
        return true;
      if (c == null)
        return false;
      return criterionList.contains(c);
    }

    /**
     * Forgets both the rows and the criteria of the key, so the next load queries again.
     */
    public void removeKey(Object key)
    {
      criteria.remove(key);
      collections.remove(key);
    }

    public void clearAll()
    {
      criteria.clear();
      collections.clear();
    }

    public Map collections = new HashMap();
    public Map criteria = new HashMap();
  };

  /**
   * Rows grouped by project key, taken from slot 0 of a view row.
   */
  private ViewHashMap projectMap;
  /**
   * Rows grouped by resource key, taken from slot 3 of a view row.
   */
  private ViewHashMap resourceMap;
  /**
   * Created on first use by addToHashes or iterate and dropped by clear().
   */
  private DataHolder holder;
  private Sandbox sandbox;
  private ViewFieldListProvider listProvider;

  public ViewHash(Sandbox sandbox, ViewFieldListProvider listProvider)
  {
    this.sandbox = sandbox;
    this.listProvider = listProvider;
    projectMap = new ViewHashMap()
    {
      // The project map is usable only when the list provider has an id column; getCollection and
      // putCollection check this.
      @Override
      public boolean hasKey()
      {
        return getListProvider(ViewHash.this).idColDef != null;
      }

      @Override
      public Object toKey(Object fdp)
      {
        if (getListProvider(ViewHash.this).idColDef != null)
        {
          int version = -2;
          if (getListProvider(ViewHash.this).idColDef.isExternalID())
          {
            if (fdp instanceof BasicProjectInfoProvider)
            {
              BasicProjectInfoProvider fdp2 = (BasicProjectInfoProvider) fdp;
              if (getListProvider(ViewHash.this).hasPrimaryKeyCol())
                version = fdp2.getVersion();
              return new ProjKeyString(fdp2.getId(), version);
            }
            else if (fdp instanceof TaskProvider)
            {
              Project p = ((TaskProvider) fdp).getTask().getProject();
              if (getListProvider(ViewHash.this).hasPrimaryKeyCol())
                version = p.getVersion();
              return new ProjKeyString(p.getId(), version);
            }
            else if (fdp instanceof ViewFieldDataProvider)
            {
              ViewFieldDataProvider fdp2 = (ViewFieldDataProvider) fdp;
              // For a row of another view, the id comes from that view's list provider: its first
              // field's value if that view also keys by external id (a single space if it has no
              // field), otherwise the id of the project found by the row's numeric key and
              // version.
              ViewFieldListProvider vlp = getSandbox(ViewHash.this).getViewListProvider(fdp2.getFieldDataProviderId());
              if (getListProvider(ViewHash.this).hasPrimaryKeyCol())
                version = fdp2.getVersion();
              String returnVal;
              if (vlp.idColDef.isExternalID())
              {
                DefaultField field = vlp.viewDefinition.getField(0);
                if (field != null)
                  returnVal = field.fetchData((FieldSandbox) getSandbox(ViewHash.this), (FieldDataProvider) fdp, (Slot) null).toString();
                else
                  returnVal = " ";
              }
              else
              {
                long key = fdp2.getKey(0);
                Project p = getSandbox(ViewHash.this).getProject(key, version);
                returnVal = p.getId();
              }
              return new ProjKeyString(returnVal, version);
            }
          }
          else
          {
            if (fdp instanceof ViewFieldDataProvider)
            {
              ViewFieldDataProvider fdp2 = (ViewFieldDataProvider) fdp;
              if (getListProvider(ViewHash.this).hasPrimaryKeyCol())
                version = fdp2.getVersion();
              return new ProjKeyLong(fdp2.getKey(0), version);
            }
            else if (fdp instanceof ProjectIDProvider)
            {
              ProjectIDProvider fdp2 = (ProjectIDProvider) fdp;
              if (getListProvider(ViewHash.this).hasPrimaryKeyCol())
                version = fdp2.getVersion();
              return new ProjKeyLong(fdp2.getProjectID(), version);
            }
          }
        }
        throw new RuntimeException("Asking to populate hash with no proper key. requesting col/fdp = " + getListProvider(ViewHash.this).idColDef
            + "/" + fdp.getClass().getName());
      }

      @Override
      public Collection load(Object fdp, String criteria)
      {
        // Project rows are filtered on the id column and, through the primary key column, on the
        // key's version.
        return loadInto(ViewHash.this, this, getListProvider(ViewHash.this).idColDef, getListProvider(ViewHash.this).getPrimaryKeyCol(),
            toKey(fdp), criteria);
      }
    };
    resourceMap = new ViewHashMap()
    {
      @Override
      public Object toKey(Object fdp)
      {
        if (getListProvider(ViewHash.this).linkColDef != null)
        {
          if (getListProvider(ViewHash.this).linkColDef.isExternalID())
          {
            String code = "";
            if (fdp instanceof ViewFieldDataProvider)
            {
              ViewFieldDataProvider fdp2 = (ViewFieldDataProvider) fdp;
              Verify.check(fdp2.getKey(3) == Long.MAX_VALUE, "Inconsistancy.  Key for view should be External ID");
              code = fdp2.getKeyString(3);
            }
            else if (fdp instanceof ResourceProvider)
            {
              ResourceProvider fdp2 = (ResourceProvider) fdp;
              Resource res = fdp2.getResource(getSandbox(ViewHash.this));
              if (res != null)
                code = res.getCode();
            }
            // A resource that cannot be found leaves the code empty, giving the literal ''.
            return "'" + String.valueOf(code).replace("'", "''") + "'";
          }
          else
          {
            if (fdp instanceof ViewFieldDataProvider)
              return new Long(((ViewFieldDataProvider) fdp).getKey(3));
            else
              return new Long(((InternalIdProvider) fdp).getInternalId());
          }
        }
        return "";
      }

      @Override
      public Collection load(Object fdp, String criteria)
      {
        // Resource rows have no version column, so only the link column is compared.
        return loadInto(ViewHash.this, this, getListProvider(ViewHash.this).linkColDef, null, toKey(fdp), criteria);
      }
    };
  }

  public static Sandbox getSandbox(ViewHash hash)
  {
    return hash.sandbox;
  }

  /**
   * Static bridge to the private load() so the map subclasses can call it with their own columns.
   */
  public static Collection loadInto(ViewHash hash, ViewHashMap hashMap, ColDef col1, ColDef col2, Object key, Object criteria)
  {
    return hash.load(hashMap, col1, col2, key, criteria);
  }

  public static ViewFieldListProvider getListProvider(ViewHash hash)
  {
    return hash.listProvider;
  }

  /**
   * Returns the collection held for the project of the given object (an empty one is created if
   * there is none) and removes it from the hash; it must be put back with putCollection().
   */
  public Collection getCollection(Object fdp)
  {
    // Returns null when the provider is not a ProjectIDProvider or the list has no id column;
    // removeKey also drops the key's criteria.
    if (fdp instanceof ProjectIDProvider && projectMap.hasKey())
    {
      Object key = projectMap.toKey(fdp);
      Collection oldCollection = projectMap.getOrCreateCollection(key);
      projectMap.removeKey(key);
      return oldCollection;
    }
    return null;
  }

  /**
   * Puts back a collection taken with getCollection; setCollection marks the key fully loaded, so
   * later loads for it return this collection without querying.
   */
  public void putCollection(Object fdp, Collection collection)
  {
    if (fdp instanceof ProjectIDProvider && projectMap.hasKey())
    {
      Object key = projectMap.toKey(fdp);
      projectMap.setCollection(key, collection);
    }
  }

  /**
   * Returns true if the object was added.
   */
  public boolean addToHashes(FieldDataProvider fdp)
  {
    boolean added = false;
    if (fdp instanceof ViewFieldDataProvider)
    {
      ViewFieldDataProvider vfdp = (ViewFieldDataProvider) fdp;
      // Long.MIN_VALUE marks a missing project (slot 0) or resource (slot 3) key; a row with both
      // lands in both maps.
      if (vfdp.getKey(0) != Long.MIN_VALUE)
      {
        projectMap.addProvider(vfdp);
        added = true;
      }
      if (vfdp.getKey(3) != Long.MIN_VALUE)
      {
        resourceMap.addProvider(vfdp);
        added = true;
      }
      if (holder == null)
        holder = new DataHolder(sandbox, listProvider);
      // The holder also receives the row when it fit neither map, or when the holder has a shared
      // list.
      if (!added || holder != null && holder.sharedList != null)
        holder.addItem(fdp);
    }
    return added;
  }

  /**
   * Returns true if either map dropped the row; the holder is updated either way.
   */
  public boolean removeFromHashes(FieldDataProvider fdp)
  {
    boolean removed = false;
    if (fdp instanceof ViewFieldDataProvider)
    {
      ViewFieldDataProvider vfdp = (ViewFieldDataProvider) fdp;
      if (vfdp.getKey(0) != Long.MIN_VALUE && projectMap.removeProvider(vfdp))
        removed = true;
      if (vfdp.getKey(3) != Long.MIN_VALUE && resourceMap.removeProvider(vfdp))
        removed = true;
      if (holder != null)
        holder.removeItem(fdp);
    }
    return removed;
  }

  /**
   * Drops the cached rows and criteria of a project or resource so the next load for it queries
   * again; other objects are ignored.
   */
  public void invalidate(Object key)
  {
    if (key instanceof Project)
    {
      key = projectMap.toKey(key);
      projectMap.criteria.remove(key);
      projectMap.collections.remove(key);
    }
    else if (key instanceof Resource)
    {
      key = resourceMap.toKey(key);
      resourceMap.criteria.remove(key);
      resourceMap.collections.remove(key);
    }
  }

  /**
   * Dropping the holder makes the next iterate or addToHashes build a new one.
   */
  public void clear()
  {
    projectMap.clearAll();
    resourceMap.clearAll();
    holder = null;
  }

  /**
   * Iterates the unkeyed rows matching criteria, creating the holder on first use.
   */
  public ExtIterator iterate(String criteria)
  {
    if (holder == null)
      holder = new DataHolder(sandbox, listProvider);
    return holder.getList(criteria).extIterator();
  }

  public ExtIterator bindResources(ExtIterator projectIter, String criteria)
  {
    // prefetch resets projectIter while collecting keys, and the HashBasedIterator constructor
    // resets it again before walking it.
    prefetch(resourceMap, projectIter, criteria, listProvider, listProvider.linkColDef, null);
    return new HashBasedIterator(resourceMap, projectIter, listProvider, criteria);
  }

  public ExtIterator bindProjects(ExtIterator projectIter, String criteria)
  {
    // Same as bindResources for project rows, with the primary key column as the version column.
    prefetch(projectMap, projectIter, criteria, listProvider, listProvider.idColDef, listProvider.getPrimaryKeyCol());
    return new HashBasedIterator(projectMap, projectIter, listProvider, criteria);
  }

  private final Collection load(ViewHashMap hashMap, ColDef fkCol, ColDef versionCol, Object key, Object criteria)
  {
    // The criterion is recorded before querying, so a repeat call for the same key and criterion
    // returns the cached collection; without a primary key, addCriteria empties the collection
    // before the new rows are appended.
    if (!hashMap.hasCriteria(key, criteria))
    {
      hashMap.addCriteria(key, criteria, !listProvider.hasPrimaryKey);
      LinkedNodeList newNodes = queryRows(sandbox, listProvider, fkCol, versionCol, key, criteria);
      Collection collection = hashMap.getOrCreateCollection(key);
      for (Iterator iter = newNodes.iterator(); iter.hasNext();)
        collection.add(iter.next());
      return collection;
    }
    return hashMap.getCollection(key);
  }

  private static LinkedNodeList queryRows(Sandbox sandbox, DataHolder.DataReader reader, ColDef fkCol, ColDef secondCol, Object key, Object criteria)
  {
    // Builds the where clause for one key: the foreign column equal to the key's SQL text, the
    // version column equal to the key's version when given, then the criteria in parentheses.
    // Example: key ProjKeyLong(42, 3) with criteria a>1 gives " <fk> = 42 AND <version> = 3 AND
    // (a>1 )"; without a foreign column the criteria alone, or null, is passed to the reader.
    String where = null;
    DBMetaData gd = sandbox.getDBMetaData(); // dbmeta
    if (fkCol != null)
    {
      where = " " + fkCol.getFullName(gd) + " = " + key.toString();
      if (secondCol != null)
      {
        if (key instanceof ProjKey)
        {
          where += " AND " + secondCol.getFullName(gd) + " = " + ((ProjKey) key).versionString();
        }
        else
        {
          Verify.check(false, "Trying to retrieve data for secondary key without a ProjKey:" + secondCol + "/" + key.getClass().getName());
        }
      }
      if (criteria instanceof String && ((String) criteria).length() > 0)
        where += " AND (" + criteria + " )";
    }
    else if (criteria instanceof String && ((String) criteria).length() > 0)
    {
      where = (String) criteria;
    }
    return reader.read(sandbox, where);
  }

  /**
   * Pre-fetch data
   *
   * @param hashMap type of data to fetch
   * @param iter providers whose related rows are fetched
   * @param criteria main filter
   * @param reader who will actually read the data
   * @param fkCol column to retrieve data for (ex: resource)
   * @param columnWithVersion additional ordering column, may be null
   */
  private void prefetch(ViewHashMap hashMap, ExtIterator iter, String criteria, ViewFieldListProvider reader, ColDef fkCol, ColDef columnWithVersion)
  {
    // Maps each key still missing for these criteria to an outer item having that key, the last
    // one seen winning.
    Map keys = new HashMap();
    iter.reset();
    while (iter.hasNext())
    {
      Object fdp = iter.next();
      Object key;
      DelayedSaveProvider.DelayedSave delayedSave = null;
      if (fdp instanceof DelayedSaveProvider)
        delayedSave = ((DelayedSaveProvider) fdp).getDelayedSave();
      else if (fdp instanceof ViewFieldDataProvider)
        delayedSave = ((ViewFieldDataProvider) fdp).resolveDelayedSave(sandbox);
      // somebody wrote buffers.  Use them.
      if (delayedSave != null && delayedSave.getSavedCollection(((FieldListProvider.LoopOn) reader).providerId) != null)
      {
        // Items with a saved collection are served from it by HashBasedIterator, so they need no
        // prefetch.
        continue;
      }
      key = hashMap.toKey(fdp);
      if (!hashMap.hasCriteria(key, criteria))
      {
        keys.put(key, fdp);
      }
    }
    // Only more than five missing keys are fetched here; with fewer, HashBasedIterator loads each
    // key on demand through map.load.
    if (keys.size() > 5)
    {
      DBMetaData gd = sandbox.getDBMetaData();
      // keyIter is shared with the inner loop, so each pass consumes one batch and issues one
      // query; e.g. 2500 short keys give batches of 999, 999 and 502.
      for (Iterator keyIter = keys.keySet().iterator(); keyIter.hasNext();)
      {
        String where = (criteria == null || criteria.length() <= 0) ? " " : " (" + criteria + ") AND ";
        StringBuffer sb = new StringBuffer();
        int i = 0;
        boolean didOne = false;
        // each query takes a bounded number of keys in its IN clause
        while (keyIter.hasNext() && i < 999 && sb.length() < 5000)
        {
          // The length limit is checked before appending, so a batch can exceed 5000 characters by
          // one key's text.
          Object key = keyIter.next();
          if (didOne)
          {
            sb.append(", ");
          }
          else
          {
            didOne = true;
          }
          sb.append(key.toString());
          i++;
          // Each key is marked as loaded for these criteria before the query runs, as load() does.
          hashMap.addCriteria(key, criteria, !reader.hasPrimaryKey);
        }
        where = where + fkCol.getFullName(gd) + " IN (" + sb.toString() + ") ORDER BY " + fkCol.getFullName(gd);
        if (columnWithVersion != null)
          where += ", " + columnWithVersion.getFullName(gd);
        // Rows come back sorted by the key column, then by version when given, which the grouping
        // below relies on.
        LinkedNodeList nodes = reader.read(sandbox, where);
        // A fresh Object equals no key, so the first row always opens a bucket.
        Object lastKey = new Object();
        Object fdp = null;
        Collection lastBucket = null;
        for (Iterator nodesIter = nodes.iterator(); nodesIter.hasNext();)
        {
          ViewFieldDataProvider fdpFromSql = (ViewFieldDataProvider) nodesIter.next();
          Object key = hashMap.toKey(fdpFromSql);
          // rows come ordered by key, so a new key starts a new bucket
          if (!key.equals(lastKey))
          {
            lastKey = key;
            fdp = keys.get(key);
            lastBucket = hashMap.getOrCreateCollection(key);
          }
          lastBucket.add(fdpFromSql);
          // Each fetched row is attached to the outer item that owns its key, looked up in keys.
          fdpFromSql.attachTo(sandbox, fdp);
        }
      }
    }
  }
}
