/*
 * Keeps the ordered list of corporate preference sets and implements the named-collection
 * operations on it. Sets are added by insert (which replaces one with the same internal id), by
 * insertSorted, or through addItem's conflict resolution. They are looked up by name, localized
 * base name or internal id, and renamed through a dialog in storeItem. After a read from a stream,
 * resolveAll calls resolveReferences on each set, and createAllSetItemIdSet gives a read-only view
 * that answers membership across all sets.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.MutableNamedItemCollection;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class CorporatePreferenceSetList implements MutableNamedItemCollection, Externalizable {
  public static ResourceBundle resources = ExtResourceBundle.load( "framework.CorporatePreferenceSetList" );

  public static final long serialVersionUID = 1L;

  /**
   * Holds the sets in insertion order; getItems returns this same list, not a copy.
   */
  public ArrayList items = new ArrayList();

  public CorporatePreferenceSetList() {
  }

  @Override
  public void writeExternal( ObjectOutput out ) throws IOException {
    // Write order is version, count, then each set; readExternal reads in the same order.
    out.writeInt( 0 ); // Version
    out.writeInt( items.size() );
    for ( Object obj : items ) {
      out.writeObject( obj );
    }
  }

  @Override
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
    // The version is read and ignored, and sets are appended to whatever items already holds.
    in.readInt(); // Version
    int size = in.readInt();
    for ( int ix = 0; ix < size; ++ix ) {
      items.add( in.readObject() );
    }
  }

  /**
   * Removes every set whose resolveReferences returns false; always returns true.
   */
  public boolean resolveAll( Sandbox sandbox ) {
    ExtIterator si = extendedIterator();
    si.rewind();
    while ( si.hasNext() ) {
      if ( !((CorporatePreferenceSet) si.next()).resolveReferences( sandbox ) ) {
        si.remove();
      }
    }
    return true;
  }

  /**
   * Returns the first set in list order, or null when the list is empty.
   */
  public CorporatePreferenceSet getFirst() {
    if ( items.isEmpty() ) {
      return null;
    } else {
      return (CorporatePreferenceSet) items.get( 0 );
    }
  }

  @Override
  public MutableNamedItem createItem(Sandbox sandbox, Object parent) {

    // The default label from resources is made unique within this list before the set is created.
    CorporatePreferenceSet set = new CorporatePreferenceSet(makeUniqueName(resources.getString("Set")));
    return set;
  }

  @Override
  public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean replace) {
    String name = null;

    // Loop until valid and unique name
    while (true) {

      SingleInputDialog dialog = new SingleInputDialog(Util.getMainFrame(),
          resources,
          "PSNext",
          "CorpSetName",
          item.getName(),
          null,
          !replace);

      dialog.setHelpPage(null);
      dialog.show();


      name = null;
      if (dialog.getValue() != null) {
        name = dialog.getValue();
      }

      if (name == null) break;

      if (name.trim().isEmpty()) {
        MessageDialog.showMessage(resources, "BlankNotAllowedMsg", 0);
        continue;
      }

      // Passing item as the excluded one lets the set keep its own current name.
      NamedItem foundItem = findByName(name, item);

      // Found one with that name, that isn't us.
      if (foundItem != null) {
        MessageDialog.showMessage(resources, "AlreadyUsedMsg", 0);
        continue;
      }

      break;

    }

    // On cancel name is null, so the item's name is left unchanged.
    if (name != null) {
      item.setName(name);
      return true;
    }
    return true;
  }

  @Override
  public int saveItem(Sandbox sandbox, MutableNamedItem item) {
    return 0;
  }

  /** Adds an imported set, in place of the set with the same internal id if there is one. */
  public void insert(NamedItem item) {
    if (item instanceof CorporatePreferenceSet) {
      CorporatePreferenceSet existing = findById(((CorporatePreferenceSet) item).getInternalId());
      if (existing != null) {
        // Replaces the set in place, keeping its position in the list.
        items.set(items.indexOf(existing), item);
        return;
      }
    }
    items.add(item);
  }

  /**
   * Linear search in list order; getInternalId may assign a fresh id to any set still at -1.
   */
  public CorporatePreferenceSet findById(long id) {
    ExtIterator pi = extendedIterator();
    pi.rewind();
    while (pi.hasNext()) {
      CorporatePreferenceSet set = (CorporatePreferenceSet) pi.next();
      if (set.getInternalId() == id) {
        return set;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return resources.getString("CorpPrefSets");
  }
  
  public boolean containsItem(PreferenceItem item) {
    for (Iterator<CorporatePreferenceSet> cpsi = iterator(); cpsi.hasNext(); ) {
      CorporatePreferenceSet cps = cpsi.next();
      // True as soon as any set lists the item's id.
      if (cps.getItemIds().containsId(item)) {
        return true;
      }
    }
    return false;
  }
  
  public CorporatePreferenceSet.PreferenceItemIdSet createAllSetItemIdSet() {
    // Read-only id set that contains an id when any set of this list contains it
    class AllSetItemIdSet extends CorporatePreferenceSet.PreferenceItemIdSet {
      public AllSetItemIdSet() {}

      @Override
      public CorporatePreferenceSet.PreferenceItemIdSet clone() {
        // The clone is a new view over the same list, not a snapshot of ids.
        return new AllSetItemIdSet();
      }
      
      @Override
      public boolean addId(InternalIdProvider iip) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean removeId(InternalIdProvider iip) {
        throw new UnsupportedOperationException();
      }
      
      @Override
      public boolean containsId(InternalIdProvider iip) {
        // Checks the sets live on each call, so later changes to the list are reflected.
        for (Iterator<CorporatePreferenceSet> cpsi = CorporatePreferenceSetList.this.iterator(); cpsi.hasNext(); ) {
          CorporatePreferenceSet cps = cpsi.next();
          if (cps.getItemIds().containsId(iip)) {
            return true;
          }
        }
        return false;
      }
    }
    return new AllSetItemIdSet();
  }
  
  @Override
  public Iterator iterator() {
    return items.iterator();
  }
  
  @Override
  public ExtIterator extendedIterator() {
    return new CollectionExtIterator(items);
  }

  @Override
  public int insertSorted( final NamedItem item ) {
    // Appends without sorting and returns the new size, not the item's index.
    items.add( item );
    return items.size();
  }

  @Override
  public boolean removeItem( final NamedItem item ) {
    return items.remove( item );
  }

  @Override
  public int addItem(NamedItem item, Boolean resolve, CFGLoadInfo info) {
    return NamedItemCollection.Utilities.addItemResolvingConflicts(this, item, resolve, info);
  }

  @Override
  public NamedItem findByName(String name, NamedItem notItem) {
    return NamedItemCollection.Utilities.findOtherByName(this, name, notItem);
  }

  @Override
  public NamedItem getByName(String name) {
    return findByName(name, null);
  }

  public NamedItem findByLocalizedName( LocalizableString localizedName ) {
    // An exact match on the localized name comes first; otherwise the first LocalizableNamedItem
    // whose base string equals the given base string is returned.
    NamedItem item = NamedItemCollection.Utilities.findOtherByName( this, localizedName.getLocalized(), null );
    if ( item != null ) {
      return item;
    } else {
      // The base name doesn't exist for an item of this type, but is there a match of the core basename?
      ExtIterator i = extendedIterator();
      i.rewind();
      while ( i.hasNext() ) {
        item = (NamedItem) i.current();
        if ( item instanceof LocalizableNamedItem ) {
          String itemBaseName = ((LocalizableNamedItem) item).getLocalizableString().getBase();
          if ( Util.stringsEqual( localizedName.getBase(), itemBaseName ) ) {
            return item;
          }
        }
        i.next();
      }
      return null;
    }
  }

  /* make a unique name based on the name passed in. */
  @Override
  public String makeUniqueName(String name) {
    return NamedItemCollection.Utilities.makeUniqueName(this, name);
  }

  @Override
  public int size() {
    return items.size();
  }

  public CorporatePreferenceSet getAt(int ix) {
    // Casts the entry to CorporatePreferenceSet; an index outside the list throws
    // IndexOutOfBoundsException.
    return (CorporatePreferenceSet) items.get(ix);
  }

  public List getItems() {
    return items;
  }
}
