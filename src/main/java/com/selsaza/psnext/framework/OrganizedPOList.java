package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.resourcemgr.JobClassification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps OrganizedPOs reachable two ways: by internal ID through idMap, and in comparator order
 * through entries. Both must hold the same objects; when a check finds them out of step, entries
 * is rebuilt from idMap, so idMap is the authority.
 */
public abstract class OrganizedPOList {
   public static final long serialVersionUID = -543271287842961080L;
   /** Maps internal ID to oPO. */
   private Map idMap;
   private Vector entries;
   private OrganizedPO owner;
   private transient Sandbox sandbox;
   private transient HashMap dbStates = null;
   private transient int kind;
   private boolean unsorted = true;
   /**
    * Orders nulls first, then by natural order. Equal keys fall back to internal ID so that
    * distinct objects with the same key still get a stable, total order, which binary search
    * relies on.
    */
   public static final Comparator comparator = new Comparator() {
      @Override
      public int compare(Object first, Object second){
         if (first == null){
            if (second == null){
               return 0;
            }
            return -1;
         }
         if (second == null){
            return 1;
         }
         if (first instanceof Comparable){
            int r = ((Comparable)first).compareTo(second);
            // equal keys are ordered by internal ID
            if (r == 0
                  && first instanceof InternalIdProvider
                  && second instanceof InternalIdProvider){
               // Compares the sign of the difference rather than casting it to int, so large IDs
               // cannot be truncated into a wrong sign.
               long rr = ((InternalIdProvider)first).getInternalId()
               - ((InternalIdProvider)second).getInternalId();
               if (rr < 0){
                  return -1;
               }
               if (rr > 0){
                  return 1;
               }
            }
            return r;
         }
         return Util.DEFAULT_COMPARATOR.compare(first, second);
      }
   };

   /**
    * Orders resource keys for compensation: job classifications (standing for all their
    * resources) before single resources, then as comparator within each kind.
    */
   public static final Comparator PRIORITY_COMPARATOR = new Comparator() {
      @Override
      public int compare(Object first, Object second){
         boolean firstClass = first instanceof JobClassification;
         boolean secondClass = second instanceof JobClassification;
         if (firstClass != secondClass){
            return firstClass ? -1 : 1;
         }
         return comparator.compare(first, second);
      }
   };

   public OrganizedPOList(Sandbox sandbox, int kind) {
      setSandbox(sandbox);
      idMap = new HashMap();
      entries = new Vector();
      setOwner(null);
      this.kind = kind;
   }

   /**
    * Get the owner of this list (if one exists).
    * @return The owner.
    */
   public OrganizedPO getOwner(){
      return owner;
   }

   /**
    * Set the owner of this list.
    * @param owner Owner of this list.
    */
   public void setOwner(OrganizedPO owner){
      this.owner = owner;
   }

   /**
    * Mark ourselves as needing of sorting.
    */
   public void markUnsorted(){
      if (!unsorted){
         unsorted = true;
      }
   }

   /**
    * Get the sandbox we operate in.
    * @return Our sandbox.
    */
   public Sandbox getSandbox(){
      return sandbox;
   }

   /**
    * Set the sandbox we operate in.
    * @param sandbox Our sandbox.
    */
   public void setSandbox(Sandbox sandbox){
      this.sandbox = sandbox;
   }

   public ExtIterator iterator() {
      return new CollectionExtIterator(getSortedList());
   }

   public ExtIterator itemIterator() {
      return iterator();
   }

   public ExtIterator arrayIterator(){
      return new ArrayExtIterator(getSortedList().toArray());
   }

   /**
    * Get the list of OrganizedPOs
    * @return Collection of OrganizedPOs
    */
   public Collection getOrganizedPOs() {
      return idMap.values();
   }

   /**
    * Get the list of OrganizedPOs, sorted by the comparator
    * @return Collection of OrganizedPOs
    */
   public Collection getSortedList() {
      // A size mismatch means an earlier add or remove left the two structures out of step;
      // entries is rebuilt from idMap before it is returned.
      if (idMap.size() != entries.size()){   // should never happen
         Verify.check(false, "OPOList getCollection(): disagreement between idmap and theList.\n"+describe());
         rebuildList();
      }
      sortIfNeeded();
      return entries;
   }

   public String describe(){
      StringBuffer pw = new StringBuffer();
      pw.append("idmap ("+idMap.size()+"):\n");
      pw.append(idMap);
      pw.append("\ntheList ("+entries.size()+"):\n");
      pw.append(entries);
      return pw.toString();
   }

   /**
    * Sorting is deferred until a caller needs order. The substring(20) in the log line assumes the
    * class name is longer than 20 characters.
    */
   private void sortIfNeeded(){
      if (unsorted){
         Object mark = Util.startTiming();
         Collections.sort(entries, comparator);
         if (mark != null){
            Util.logTiming("Sorted "+getClass().getName().substring(20)+"/size="+entries.size()+"/time=", mark);
         }
         // Releases the spare capacity left after bulk appends made while unsorted.
         entries.trimToSize();
         unsorted = false;
      }
   }

   /** Remove all entries. */
   public void clear2(){
      entries.clear();
      idMap.clear();
   }

	/* The following functions are used for the sake of the removeStaleEntries() method */
   // Used by removeStaleEntries(). Returns the select query for retrieval of IDOnly objects specific to the derived type.
   /** Build a select query.
    * @param idList List of OrganizedPO internal IDs.
    * @throws ExtException Thrown if there is a problem.
    * @return The query string.
    * */
   public abstract String buildSelectQuery(String idList) throws ExtException;

   // Used by removeStaleEntries(). Returns the table name that is connected with the derived type.
   /** Get the table name our OrganizedPOs are stored in.
    * @return The table name.
    */
   public abstract String getTableName();

   /**
    * @return The kind of objects we hold.
    */
   public int getKind(){
      return kind;
   }

   public static abstract class IDOnly extends PersistentObject {
      private final static long serialVersionUID = 1;

      /** The oPO internal ID. */
      public long internalId;
   }

   /**
    * Send a query to the server for the complete list of items of the derived type.
    * Delete from the main list those entries whose ID is missing in the server list.
    * @throws ExtException If the server could not do the operation.
    * @return True if the list has been modified.
    */
   public boolean removeStaleEntries() throws ExtException{
      // Collects every current ID, then asks the server which ones still exist. The query goes in
      // chunks from SqlListBuilder, and an empty chunk ends the loop. With an empty list, no query
      // is sent and false is returned.
      ArrayList oposList  = new ArrayList();
      HashMap validIdMap = new HashMap();
      ArrayList idList;
      {
         ExtIterator it = iterator();
         it.reset();
         while (it.hasNext()) {
            OrganizedPO opo = (OrganizedPO) it.next();
            oposList.add(new Long(opo.getInternalID()));
         }
      }

      idList = oposList;

      for (Iterator iter = idList.iterator();;){
         String idStr = SqlListBuilder.joinSql(iter);
         if (idStr == null || idStr.length() <= 0){
            break;
         }

         String selectQuery = buildSelectQuery(idStr);

         ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), getTableName(), selectQuery, false, null);
         for (;;) {
            IDOnly ido = (IDOnly)PersistentObject.getNextRemoteRecord(conn);
            if (ido == null){
               break;
            }
            validIdMap.put(new Long(ido.internalId),ido);
         }
         ArrayList errList = PersistentObject.endRemoteSelect(conn);
         // Any server error aborts the whole call before any removal, so the list is left
         // untouched on failure.
         if (!errList.isEmpty())
         {
            throw new ExtException(ServletError.errListToString(errList, true, true));
         }
      }
      // Equal counts mean every local ID was confirmed, so the removal pass is skipped.
      if (idList.size() == validIdMap.size()){
         return false;
      }
      boolean modified = false;
      for (Iterator it = idList.iterator(); it.hasNext();){
         Long id = (Long) it.next();
         if (validIdMap.get(id) == null){
            removeById(id.longValue());
            modified = true;
         }
      }
      return modified;
   }

	public OrganizedPO getById(long id){
      return (OrganizedPO) idMap.get(new Long(id));
   }

   /** The first oPO in comparator order, null when the list is empty. */
   public OrganizedPO getFirstPO(){
      Collection sorted = getSortedList();
      return sorted.isEmpty() ? null : (OrganizedPO) ((List) sorted).get(0);
   }

   public Object toSearchKey(String key){
      return key;
   }

   /**
    * Binary search over the sorted entries, comparing the search key against each element. It only
    * works when an element's compareTo accepts the key type; subclasses adapt the key through
    * toSearchKey.
    */
   public OrganizedPO findByKey(String key){
      Object skey = toSearchKey(key);
      int pos = Collections.binarySearch((List) getSortedList(), skey, comparator);
      if (pos >= 0){
         return (OrganizedPO)entries.get(pos);
      }
      return null;
   }

   public int size(){
      return idMap.size();
   }

   /** Replace an entry with another of the same internal ID.
    * @param opo1 The old version.
    * @param opo2 The new version.
    * @return True if successful.
    */
   private boolean replaceEntry(OrganizedPO opo1, OrganizedPO opo2){
      int pos = findIndex(opo1);
      if (pos == -1){
         return false;
      }
      entries.set(pos, opo2);
      // A replacement that compares differently may now sit out of order, so a later re-sort is
      // requested.
      if (OrganizedPOList.comparator.compare(opo1, opo2) != 0){
         markUnsorted();
      }
      return true;
   }

   /** Add a oPO or replace with same internal ID.
    * @param opo The item to add or replace.
    */
   public void addOrReplace(OrganizedPO opo){
      // While a snapshot exists, each added object gets a DB state: 3 if its ID was in the
      // snapshot, otherwise 2. A snapshot entry is set to -1 once its ID has been re-added.
      boolean isInTransaction = (getDbStates()!=null);

      if(isInTransaction)
      {
         //If the id exists in the snapshot db states, it was already in the list
         boolean exists = (getDbStates().get(new Long(opo.getInternalID())))!= null ? true : false;

         if(exists)
         {
            opo.setDBstate(3, isInTransaction);

            //To make it as new
            getDbStates().put(new Long(opo.getInternalID()), new Long(-1));
         }
         else //If the id is new
            opo.setDBstate(2, isInTransaction);
      }

      // The put returns the previous mapping. Null means a new ID, the same reference means no
      // change, and anything else means a different object with the same ID.
      OrganizedPO old = (OrganizedPO) idMap.put(new Long(opo.getInternalID()), opo);
      if (old == null){                   // brand new addition to the list
         // While unsorted, new entries are appended and ordered later. Once sorted, the insertion
         // point from binarySearch keeps the order: a result of -3 inserts at index 2.
         if (unsorted){
            entries.add(opo);
         } else {
            int pos = Collections.binarySearch(entries, opo, comparator);
            if (pos < 0){
               entries.add(-(pos+1), opo);
            } else {
               Verify.check(false, "trying to add an oPO that's already there");
            }
         }
         if (entries.size() != idMap.size()){
            Verify.check(false, "OPOList addOrReplaceOrganizedPO: idmap says one size, yet backing list says another.\n"+describe());
            rebuildList();
         }
      } else if (old == opo){   // same one
      } else {                            // replacement
         if (!replaceEntry(old, opo)){
            Verify.check(false, "OPOList: idmap says we had an entry, yet can't find it in the list.\nEntry = "+old+"\n"+describe());
            rebuildList();
         }
      }
      // Re-points owner to the object now stored under its ID, in case the owner itself was just
      // replaced.
      if (owner != null){
         owner = getById(owner.getInternalID());
      }
   }

   /** Remove an item.
    * @param opo The item to remove.
    */
   public void remove5(OrganizedPO opo){
      // Removal goes through the object held in idMap, not the argument, so a different instance
      // with the same ID still removes the stored entry.
      opo = (OrganizedPO) idMap.remove(new Long(opo.getInternalID()));
      removeFromList(opo);
   }

   /** Remove an item (see remove5). */
   public void remove(OrganizedPO opo){
      remove5(opo);
   }

   /** Remove an item by its internal ID.
    * @param id The ID to look for.
    */
   public void removeById(long id){
      OrganizedPO opo = (OrganizedPO) idMap.remove(new Long(id));
      removeFromList(opo);
   }

   /** Replace item by ID.
    * @param oldId The old version's ID.
    * @param newOpo The new version of the oPO.
    */
   public void replaceById(long oldId, OrganizedPO newOpo){
      // If the same object is passed back under a changed ID, only the idMap key moves; the
      // position in entries is kept. In that case no re-sort is requested.
      OrganizedPO old = (OrganizedPO) idMap.remove(new Long(oldId));
      if (old == newOpo){
         idMap.put(new Long(newOpo.getInternalID()), newOpo);
      } else {
         removeFromList(old);
         addOrReplace(newOpo);
      }
   }

   /** Do actual item removal.
    * @param opo Item to be removed.
    */
   private void removeFromList(OrganizedPO opo){
      if (opo != null){
         int pos = findIndex(opo);
         if (pos != -1){
            entries.remove(pos);
         } else {
            Verify.check(false, "OPOList: idMap disagrees with theList. Can't find entry = "+opo+"\n"+describe());
            rebuildList();
         }
      }
   }

   /** Recalculate the complete entire list. */
   private void rebuildList(){
      entries.clear();
      entries.addAll(idMap.values());
      unsorted = true;
   }

   /** Find index of item.
    * Try the binary search version first and then try the super-slow indexOf().
    * @param opo The item to find.
    * @return The index.
    */
   private int findIndex(OrganizedPO opo){
      // Tries binary search first. It falls back to a linear identity scan when the hit is absent
      // or is a different object, for example another object with an equal key and ID. Success on
      // the slow path means the order is broken, so a re-sort is forced. The debug check inside
      // can never fail because pos is already non-negative there.
      sortIfNeeded();
      int pos = Collections.binarySearch(entries, opo, comparator);
      if (pos < 0 || entries.get(pos) != opo){
         pos = entries.indexOf(opo);
         if (pos >= 0){       // got it on the super slow path... mark us as unsorted
            unsorted = true;
            if (Util.isDebugEnabled()){
               Verify.check(pos >= 0, "An OrganizedPOList was out of order for a binary search\n"+describe());
            }
         }
      }
      return pos;
   }

   public final void applyToAll(Sandbox sb) {
      Collection opos = getOrganizedPOs();
      for (Object i : opos) {
         processEntry(sb, i);
      }
   }

   public void processEntry(Sandbox sb, Object o){
   }

   /**
    * Returns all OPO states and their ids sent to server
    * @return The snapshot map, or null if none was taken.
    */
   public HashMap getDbStates() {
      return dbStates;
   }

   /**
    * Must only be called after snapshotDbStates; it throws if no snapshot exists.
    */
   public void clearDbStates() {
      dbStates.clear();
      dbStates = null;
   }

   /**
    * Creates snapshot db states to keep track of OPOs sent to server
    */
   public void snapshotDbStates(){
      Verify.check(dbStates == null, "Why is this not null?  Should have been cleared.");
      dbStates = new HashMap();
      ExtIterator it = iterator();
      it.reset();
      while (it.hasNext()){
         OrganizedPO opo = (OrganizedPO) it.next();
         getDbStates().put(new Long(opo.getInternalID()), new Long(opo.getInternalID()));

      }
   }

}
