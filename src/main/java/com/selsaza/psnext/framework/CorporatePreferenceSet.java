package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LayoutPreviewWindow;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.CfgLoadable;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.CFGMapObjectProcessor;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;

/**
 * A named set of preference item ids and layout items.
 */
public class CorporatePreferenceSet implements DistinctCopyNeedsNegativeOneInternalId, Externalizable,
					       CFGMapObjectProcessor, CfgLoadable, SolutionItem {

  /**
   * Localized name; toString and getName both return its localized text.
   */
  private LocalizableString           name;
  /**
   * Internal ids of the preference items in this set; process rewrites them through a config map.
   */
  private PreferenceItemIdSet         itemIds;

  private ArrayList                   layoutItems;   // SpecialLayoutItem or SerializableReferenceProvider of LayoutActionItem
  /**
   * Must stay in step with layoutItems: resolveReferences removes or swaps an id whenever it drops
   * or replaces the matching entry.
   */
  private PreferenceItemIdSet         layoutItemIds; // Ids of the layout items
  /**
   * Stores ids as boxed longs taken from getInternalId, so membership is decided by id, not by
   * object identity.
   */
  public static class PreferenceItemIdSet implements Externalizable, ItemReferencer {
    public static final long serialVersionUID = 1L;
    public HashSet ids;

    public PreferenceItemIdSet() {
      ids = new HashSet();
    }
    
    public PreferenceItemIdSet(PreferenceItemIdSet idSet) {
      ids = (HashSet) idSet.ids.clone();
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Leading version int, which readExternal reads and ignores; the two methods must keep the
      // same field order.
      out.writeInt(0);
      out.writeObject(ids);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      ids = (HashSet) in.readObject();
    }
    
    @Override
    public boolean referencesItem(Object item) {
      // Anything that is not an InternalIdProvider is never referenced; otherwise this is a linear
      // scan of the ids.
      if (item instanceof InternalIdProvider) {
        InternalIdProvider iip = (InternalIdProvider) item;
        for (long id : (HashSet<Long>) ids) {
          if (iip.getInternalId() == id) {
            return true;
          }
        }
      }
      return false;
    }
    
    @Override
    public PreferenceItemIdSet clone() {
      return new PreferenceItemIdSet(this);
    }

    public boolean addId(InternalIdProvider provider) {
      return ids.add(provider.getInternalId());
    }

    public boolean containsId(InternalIdProvider provider) {
      return ids.contains(provider.getInternalId());
    }
    
    public boolean removeId(InternalIdProvider provider) {
      return ids.remove(provider.getInternalId());
    }
    
    public Set getIds() {
      return ids;
    }
  }

  /**
   * Stream form of a set that carries only its internal id; it returns itself as resolver, and the
   * inherited resolve looks up the real set in a sandbox.
   */
  public static class SerializableResolver extends CorporatePreferenceSet {
    public static final long serialVersionUID = 1L;
    
    public SerializableResolver() {}
    
    public SerializableResolver(long internalId) {
      setInternalId(internalId);
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(0);
      out.writeLong(getInternalId());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      setInternalId(in.readLong());
    }
    
    @Override
    public Object getSerializableResolver() {
      return this;
    }
  }
  
  /**
   * A value of -1 means no id yet; getInternalId fills it in lazily.
   */
  private long                        internalId = -1;

  public static final long serialVersionUID = 1L;
  
  /**
   * Used for Externalizable reading, so itemIds and the layout fields stay null until readExternal
   * or another caller fills them.
   */
  public CorporatePreferenceSet() {
    name = new LocalizableString();
  }

  public CorporatePreferenceSet(String name) {
    // name is still null at this point, which is why setName creates the LocalizableString when
    // needed.
    setName(name);
    itemIds = new PreferenceItemIdSet();
    // A new set has no preference ids and the default special layout entries for every tab.
    initItems(false);
  }

  public CorporatePreferenceSet(CorporatePreferenceSet copyFrom) {
    // The copy keeps the same internal id; the lists are cloned shallowly, so entries are shared
    // but adding or removing on one set does not affect the other.
    internalId  = copyFrom.internalId;
    name        = new LocalizableString(copyFrom.name);
    itemIds     = copyFrom.itemIds.clone();
    layoutItems = (ArrayList) copyFrom.layoutItems.clone();
    layoutItemIds = copyFrom.layoutItemIds.clone();
  }
  
  @Override
  public Object clone() {
    return new CorporatePreferenceSet(this);
  }

  @Override
  public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException {
    // Write order is version, id, name, item ids, layout count, one reference per layout entry,
    // then layout ids; readExternal reads in exactly this order.
    out.writeInt( 2 ); // Version
    out.writeLong( getInternalId() );
    out.writeObject( name );
  
    itemIds.writeExternal( out );
    out.writeInt( layoutItems.size() );
    for ( LayoutActionItem layoutItem : (ArrayList<LayoutActionItem>) layoutItems ) {
      // References are written rather than the items, and resolveReferences later turns them back
      // into live items.
      out.writeObject( layoutItem.getSerializableReference() );
    }
    layoutItemIds.writeExternal(out);
  }

  @Override
  public void readExternal( java.io.ObjectInput in ) throws java.io.IOException, ClassNotFoundException {
    int version = in.readInt();

    internalId  = in.readLong();

    // From version 2 the name is a LocalizableString; earlier streams hold a plain String.
    if ( version >= 2 ) {
      name = (LocalizableString) in.readObject();
    } else {
      name = new LocalizableString( (String) in.readObject() );
    }

    itemIds     = new PreferenceItemIdSet();
    // Version 0 streams held a count and raw id objects with no layout data, so the layout list is
    // rebuilt from the default special entries.
    if ( version == 0 ) {
      int size = in.readInt();
      for ( int i = 0; i < size; ++i ) {
        itemIds.ids.add( in.readObject() );
      }
      initItems( true );
    } else {
      itemIds.readExternal( in );
      
      int size = in.readInt();
      // Entries read here are still references as written, until resolveReferences runs.
      layoutItems = new ArrayList( size );
      for ( int i = 0; i < size; ++i ) {
        layoutItems.add( in.readObject() );
      }
      layoutItemIds = new PreferenceItemIdSet();
      layoutItemIds.readExternal(in);
    }
  }

  public boolean resolveReferences(Sandbox sandbox) {
    // Walks backwards so that removing index ix does not shift entries not yet visited; the result
    // is always true.
    for ( int ix = layoutItems.size() - 1; ix >= 0; --ix ) {
      SerializableReferenceProvider sr = (SerializableReferenceProvider) layoutItems.get( ix );
      LayoutActionItem item = (LayoutActionItem) sr.resolve( sandbox );
      // A layout item that sits inside a workspace is replaced by that workspace.
      if ( item instanceof LayoutItem ) { // prefer the workspace of a layout item, if there is one
        Workspace w = sandbox.getWorkspaces().findWorkspace(item);
        if (w != null) {
          item = w;
        }
      }
      // An entry that cannot be resolved is dropped together with its id.
      if ( item == null ) {
        layoutItems.remove( ix );
        if (sr instanceof InternalIdProvider) {
          layoutItemIds.removeId((InternalIdProvider) sr);
        }
      } else if ( sr != item ) {
        if (sr instanceof InternalIdProvider) {
          // The new id is added only if the old one was present, so entries that were not tracked
          // in layoutItemIds stay untracked.
          if (layoutItemIds.removeId((InternalIdProvider) sr)) {
            layoutItemIds.addId(item);
          }
        }
        layoutItems.set( ix, item );
      }
    }
    return true;
  }
  
  @Override
  public boolean referencesItem(Object item) {
    // Checks layout entries first, then preference ids, and returns true on the first match.
    for ( int ix = layoutItems.size() - 1; ix >= 0; --ix ) {
      LayoutActionItem lai = (LayoutActionItem) layoutItems.get( ix );
      if (lai.referencesItem(item)) {
        return true;
      }
    }

    if (itemIds.referencesItem(item)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Builds one entry per client tab in tab order; with withManage, the tab with id 4 is followed
   * by two extra entries in group 4 with special ids 32768 and 2.
   */
  public static ArrayList createSpecialItems(boolean withManage) {
    ArrayList items = new ArrayList();
    for (Iterator li = Client.getTabIterator(); li.hasNext(); ) {
      Client.Tab tab = (Client.Tab) li.next();
      items.add(new SpecialLayoutItem(tab));
      
      if (withManage && tab.id == 4L) {
        items.add(new SpecialLayoutItem(Rights.portfolioControlLabel, ImageUtil.loadIcon("portfolio.png"), 4L, 32768L));
        items.add(new SpecialLayoutItem(Rights.projectControlLabel, ImageUtil.loadIcon("projcontrol.png"), 4L, 2L));
      }
    }
    return items;
  }

  private void initItems(boolean fromReadExternal) {
    layoutItems = createSpecialItems(true);
    layoutItemIds = new PreferenceItemIdSet();

    // Each special entry has internal id -1 - specialId, so, for example, the entry for tab 4 adds
    // -5 here.
    for (Object layoutItem : layoutItems) {
      layoutItemIds.addId((InternalIdProvider) layoutItem);
    }
  }

  public Object getSerializableResolver() {
    return new SerializableResolver( internalId );
  }

  @Override
  public long getInternalId() {
    // An id is only drawn from the client when Util allows it; otherwise the value stays -1.
    if ( internalId == -1 && Util.canAssignInternalIds() ) {
      internalId = Client.nextInternalId();
    }
    return internalId;
  }

  @Override
  public void setInternalId( long id ) {
    internalId = id;
  }

  @Override
  public String toString() {
    return name.getLocalized();
  }

  @Override
  public String getName() {
    return name.getLocalized();
  }

  @Override
  public void setName(String name) {
    if (this.name == null) {
      this.name = new LocalizableString();
    }
    this.name.setValue(name);
  }

  public PreferenceItemIdSet getItemIds() {
    return itemIds;
  }

  public static Object createCFGMapObject( final long setId, final PreferenceItem item ) {
    return new CFGMapObject(setId, item.getInternalId());
  }

  /**
   * Map keys are the current ids, and the first PreferenceItem in the ArrayList value supplies the
   * new id. Ids without such a list or item are dropped. Example: ids {10} with map 10 -> [x, item
   * with id 42] become {42}.
   */
  @Override
  public void process(Map map) {
    HashSet newIds = new HashSet();

    for (Object x : itemIds.ids) {
      Object cfgMapObject = map.get(x);
      if (cfgMapObject instanceof ArrayList) {
        for (Object crPrefPair : (ArrayList) cfgMapObject) {
          if (crPrefPair instanceof PreferenceItem) {
            newIds.add(Long.valueOf(((PreferenceItem)crPrefPair).getInternalId()));
            break;
          }
        }
      }
    }

    // The set is cleared and refilled in place, so anyone holding itemIds or getIds sees the new
    // ids.
    itemIds.ids.clear();
    itemIds.ids.addAll(newIds);
  }
  
  static class CFGMapObject {
    public long setId;
    public long itemId;
    
    public CFGMapObject(long setId, long itemId) {
      this.setId = setId;
      this.itemId = itemId;
    }
  }

  public ArrayList getLayoutItems() {
    return layoutItems;
  }

  public PreferenceItemIdSet getLayoutItemIds() {
    return layoutItemIds;
  }

  public static class SpecialLayoutItem extends LayoutItem {
    public static final long serialVersionUID = 1L;

    private Icon icon;
    private long groupId;
    private long specialId;

    public SpecialLayoutItem() {}

    /**
     * Group and special id are both the tab id, giving an internal id such as -17 for tab 16.
     */
    public SpecialLayoutItem(Client.Tab tab) {
      super(tab.title);
      icon = tab.icon;
      groupId = specialId = tab.id;
      setInternalId(-1 - specialId); // negative internal id derived from the special id
    }

    public SpecialLayoutItem(String label, Icon icon, long id) {
      this(label, icon, id, id);
    }

    public SpecialLayoutItem(String label, Icon icon, long groupId, long specialId) {
      super(label);
      this.icon = icon;
      this.groupId = groupId;
      this.specialId = specialId;
      setInternalId(-1 - specialId); // negative internal id derived from the special id
    }

    @Override
    public String getName() {
      String name = super.getName();
      // When there is no label, the title of the tab for groupId is used.
      if ((name == null || name.isEmpty()) && groupId > 0) {
        Client.Tab tab = Client.getTab(groupId);
        return tab.title;
      }
      return name;
    }

    @Override
    public String toString() {
      return getName();
    }

    @Override
    public int hashCode() {
      // Folds the 64-bit groupId into an int by xoring its high and low halves, while equals
      // compares specialId.
      return (int) (groupId ^ (groupId >>> 32));
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof SpecialLayoutItem) {
        SpecialLayoutItem sli = (SpecialLayoutItem) other;
        return specialId == sli.specialId;
      }
      return false;
    }

    /**
     * Returns the label of the menu for this item.
     */
    @Override
    public String getMenuLabel() {
      ResourceBundle bundle = LayoutPreviewWindow.bundle;
      // Groups 1 and 8 are tested first; special ids 32768 and 2 are tested before group 4, so the
      // two control entries get their own labels rather than the group 4 one.
      if ( groupId == 1L ) {
        return bundle.getString( "Resources" );
      } else if ( groupId == 8L ) {
        return bundle.getString( "CostItems" );
      } else if ( specialId == 32768L ) {
        return bundle.getString( "PortfolioControl" );
      } else if ( specialId == 2L ) {
        return bundle.getString( "ProjectControl" );
      } else if ( groupId == 4L ) {
        return bundle.getString( "Planner" );
      } else if ( groupId == 16L ) {
        return bundle.getString( "Approval" );
      } else if ( groupId == 32L ) {
        return bundle.getString( "MyWork" );
      } else if ( groupId == 131072L ) {
        return bundle.getString( "Documents" );
      } else if ( groupId == 64L ) {
        return bundle.getString( "Collaboration" );
      } else if ( groupId == 128L ) {
        return bundle.getString( "Reports" );
      } else if ( groupId == 512L ) {
        return bundle.getString( "Users" );
      } else if ( groupId == 256L ) {
        return bundle.getString( "System" );
      } else {
        return "";
      }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Writes a version int, the LayoutItem fields, the icon and the special id; groupId is not
      // written.
      out.writeInt(0);
      super.writeExternal(out);

      ImageUtil.writeIcon( icon, out );
      out.writeLong( specialId );
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      super.readExternal(in);

      icon = (Icon) ImageUtil.readIcon( in );
      specialId = in.readLong();
      // Rebuilds groupId with the same rule createSpecialItems uses: the two control entries
      // belong to group 4, and any other entry's group equals its special id.
      if (specialId == 32768L || specialId == 2L) {
        groupId = 4L;
      } else {
        groupId = specialId;
      }
    }

  /*
   * SerializableReferenceProvider interface
   */

    @Override
    public SerializableReferenceProvider getSerializableReference() {
      // Special entries are their own reference and resolve to themselves whatever the sandbox.
      return this;
    }

    @Override
    public SerializableReferenceProvider resolve( Sandbox sandbox ) {
      return this;
    }

    @Override
    public Icon getIcon() {
      return icon;
    }

    @Override
    public long getGroupId() {
      return groupId;
    }
    
    public long getSpecialId() {
      return specialId;
    }

    /** The workspace tab the item opens: its special id (the tab's flag). */
    @Override
    public long getTabId() {
      return specialId;
    }
  }

  /*
   * SerializableReferenceProvider interface
   */

  @Override
  public SerializableReferenceProvider getSerializableReference() {
    // The reference shares name and both id sets with this set but has an empty layout list, so
    // writing it stores no layout entries.
    CorporatePreferenceSet reference = new CorporatePreferenceSet( );
    reference.internalId = internalId;
    reference.name = name;
    reference.itemIds = itemIds;
    reference.layoutItems = new ArrayList();
    reference.layoutItemIds = layoutItemIds;
    return reference;
  }

  @Override
  public SerializableReferenceProvider resolve( Sandbox sandbox ) {

    CorporatePreferenceSet set = null;

    // Looks up by id or by localized name depending on the sandbox mode; in KEEP mode a set that
    // is not found resolves to this set, otherwise to null.
    if ( sandbox.getResolveMode() == ResolveMode.BY_ID ) {
      set = sandbox.findCorporatePreferenceSetById( internalId );
    } else {
      set = sandbox.findCorporatePreferenceSetByName(this.name.getLocalized());
    }

    if ( sandbox.getUnresolvableMode() == UnresolvableMode.KEEP && set == null ) {
      set = this;
    }

    return set;
  }

  @Override
  public LocalizableString getLocalizableString() {
    return name;
  }

  @Override
  public void getLocalizableItems( Object item, long typeUniqueId, String itemId, List<LocalizableItem> items ) {
    // The localizable key is the given itemId plus ".Name"; for example, "X" gives "X.Name".
    items.add( new LocalizableItem( this, typeUniqueId, itemId + ".Name", getLocalizableString() ) );
  }
}
