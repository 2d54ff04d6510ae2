package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.DistinctCopyNeedsNegativeOneInternalId;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.setup.CorporatePrefsPanel;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;

/**
 * @see PreferenceItem
 *
 */
public abstract class DefaultPreferenceItem extends PreferenceItem implements DistinctCopyNeedsNegativeOneInternalId, Externalizable, SolutionItem {
   public static final long serialVersionUID = -8264230317110855097L;

   public static class BetterSerializableDummy extends DefaultPreferenceItem {
      public static final long serialVersionUID = -1930471461030030591L;

      public BetterSerializableDummy() {
         super();
      }

      public BetterSerializableDummy(PreferenceItem i) {
         // Calling getInternalId here may assign a new id when the source still has -1.
         setInternalId(i.getInternalId());
         setLocalizableString(i.getLocalizableString());
         this.savedInt = i.getIndex();
         this.savedLong = i.getSavedLong();
      }

      public int savedInt;
      public long savedLong;

      @Override
      public void writeExternal(ObjectOutput out) throws IOException {
         // Its own version int comes before the parent's data; readExternal consumes it first, so
         // the order must match.
         out.writeInt(0);
         super.writeExternal(out);
         out.writeInt(this.savedInt);
         out.writeLong(this.savedLong);
      }

      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         in.readInt();
         super.readExternal(in);
         this.savedInt = in.readInt();
         this.savedLong = in.readLong();
      }

      @Override
      public SerializableReferenceProvider getSerializableReference() {
         return this;
      }

      // -- SavePropGeneric items
      @Override
      public long getSavedLong() {
         return this.savedLong;
      }

      @Override
      public int getItemType() {
         return getIndex();
      }

      @Override
      public long getTabId() {
         return getSavedLong();
      }

      @Override
      public int getIndex() {
         return this.savedInt;
      }

      @Override
      public Object clone() {
         // clone returns null, and isValid is always false, so this object can be used only as a
         // reference, never as a real item.
         return null;
      }

      @Override
      public boolean isValid(Sandbox sb) {
         return false;
      }

      @Override
      public boolean referencesItem(Object psi) {
         return false;
      }
   }

   public static class SerializableDummy extends DefaultPreferenceItem {

      public SerializableDummy() {
      }

      @Override
      public SerializableReferenceProvider getSerializableReference() {
         return this;
      }

      // -- SavePropGeneric items
      @Override
      public long getSavedLong() {
         return 0L;
      }

      @Override
      public int getItemType() {
         return getIndex();
      }

      @Override
      public long getTabId() {
         return getSavedLong();
      }

      @Override
      public int getIndex() {
         return 0;
      }

      @Override
      public Object clone() {
         return null;
      }

      @Override
      public boolean isValid(Sandbox sb) {
         return false;
      }

      @Override
      public SerializableReferenceProvider resolve(Sandbox sb) {
         Iterator it = sb.getViewPreferences().iterateAllLists();
         ResolveMode resolveMode = sb.getResolveMode();
         if (resolveMode == ResolveMode.BY_NAME) {
            while (it.hasNext()) {
               DefaultPreferenceItem cl = (DefaultPreferenceItem) ((PreferenceList) it.next()).getByName(this.getName());
               if (cl != null) {
                  return cl;
               }
            }
         } else {
            while (it.hasNext()) {
               DefaultPreferenceItem cl = (DefaultPreferenceItem) ((PreferenceList) it.next()).findItemById(this.getInternalId());
               if (cl != null) {
                  return cl;
               }
            }
         }
         if (sb.getUnresolvableMode() == UnresolvableMode.KEEP) {
            return this;
         } else {
            return null;
         }
      }

      @Override
      public boolean referencesItem(Object psi) {
         return false;
      }
   }

   private Object value;

   private long internalId;

   /**
    * Name read from a format before version 3, together with its mask; getSortIndex returns that
    * mask.
    */
   static class StringWithMask {
      private String s;
      public long mask;

      public StringWithMask(String s, long m) {
         this.s = s;
         this.mask = m;
      }

      @Override
      public String toString() {
         return this.s;
      }
   }

   /**
    * Default constructor with empty name
    */
   public DefaultPreferenceItem() {
      this("");
   }

   /**
    * Constructor with a given name
    *
    * @param n String
    */
   public DefaultPreferenceItem(String n) {
      super();
      this.value = new LocalizableString(n);
      // -1 means no id has been assigned yet; getInternalId assigns one lazily.
      this.internalId = -1;
   }

   /**
    * Copy constructor.
    *
    * @param o DefaultPreferenceItem object which will be copied to <i>this</i>
    */
   public DefaultPreferenceItem(DefaultPreferenceItem o) {
      this.copyFrom(o);
   }

   public void copyFrom(DefaultPreferenceItem o) {
      // LocalizableString values are copied so the two items do not share a mutable name; any
      // other value is shared.
      if (o.value instanceof LocalizableString) {
         this.value = new LocalizableString(o.getLocalizableString());
      } else {
         this.value = o.value;
      }
      this.internalId = o.internalId;
   }

   /**
    * Override in subclasses to write extra information (calls to readExtraData() need to match)
    *
    * @param out writer
    * @throws IOException
    */
   public void writeExtraData(ObjectOutput out) throws IOException {
   }

   /**
    * Override in subclasses to read extra information (calls to writeExtraData() need to match)
    *
    * @param in reader
    * @throws IOException
    */
   public void readExtraData(ObjectInput in) throws IOException, ClassNotFoundException {
   }

   /**
    * Saves the <i>DefaultPreferenceItem</i> object to a stream.
    *
    * @param out ObjectOutput which represents the output stream
    * @throws IOException if an i/o exception occurs during the serialization
    */
   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Always write the latest version
      out.writeInt(3);
      // masked names from older versions are converted before saving
      if (this.value instanceof StringWithMask) {
         this.value = new LocalizableString(this.value.toString());
      }
      // The order of value, extra data and internal id must match readVersioned for version 3.
      out.writeObject(this.value);
      this.writeExtraData(out);
      out.writeLong(getInternalId());
   }

   /**
    * Reads the <i>DefaultPreferenceItem</i> object from a stream.
    *
    * @param in ObjectInput which represents the input stream
    * @throws IOException            if the read operation could not be carried
    * @throws ClassNotFoundException if this class could not be found
    */
   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.readVersioned(in.readInt(), in);
   }

   /**
    * Reads its own version int. For version 2 it skips readExtraData, unlike readVersioned, so the
    * two differ on streams that carry extra data.
    */
   public final void readFromStream(ObjectInput in) throws IOException, ClassNotFoundException
   {
      int ver = in.readInt();
      this.value = in.readObject();
      if (ver == 0) {
         // Version 0 boolean: true maps to Long.MIN_VALUE, false maps to 0.
         long mask = in.readBoolean() ? Long.MIN_VALUE : 0;  // version 0 stored the mask as a boolean
         this.value = new StringWithMask(this.value.toString(), mask);
      }
      else if (ver < 3) {  // ver 1 and ver 2 stored the mask as a long
         long mask = in.readLong();
         this.value = new StringWithMask(this.value.toString(), mask);
      }
      if (ver >= 3) {
         this.internalId = in.readLong();
      }
   }

   /**
    * Version 0 and 1: value plus mask. Version 2 adds extra data. Version 3 adds extra data and
    * the internal id instead of the mask.
    */
   public void readVersioned(int version, ObjectInput in) throws IOException, ClassNotFoundException {
      this.value = in.readObject();
      if (version == 0) {
         long mask = in.readBoolean() ? Long.MIN_VALUE : 0;  // version 0 stored the mask as a boolean
         this.value = new StringWithMask(this.value.toString(), mask);
      }
      else if (version < 3) {  // ver 1 and ver 2 stored the mask as a long
         long mask = in.readLong();
         this.value = new StringWithMask(this.value.toString(), mask);
      }
      if (version > 1) {
         this.readExtraData(in);
      }
      if (version >= 3) {
         this.internalId = in.readLong();
      }
   }

   /**
    * @see PreferenceItem#setName
    */
   @Override
   public void setName(String newName) {
      getLocalizableString().setValue(newName);
   }

   /**
    * @return the sorting index for this item.
    */
   @Override
   public long getSortIndex() {
      if (this.value instanceof StringWithMask) {
         return ((StringWithMask) this.value).mask;
      }
      return 0;
   }

   /**
    * @return the permanent, unique ID for this item.
    */
   @Override
   public long getInternalId() {
      // The id is assigned on first read, when allowed, so even a getter can consume an id from
      // the client.
      if (internalId == -1 && Util.canAssignInternalIds()) {
         setInternalId(Client.nextInternalId());
      }
      return internalId;
   }

   /**
    * @param id
    */
   @Override
   public void setInternalId(long id) {
      this.internalId = id;
   }

   /**
    * @return the name of the object
    */
   @Override
   public String getName() {
      // A plain value is returned through toString without being converted; getLocalizableString
      // converts it on demand.
      return (this.value instanceof LocalizableString) ? getLocalizableString().getLocalized() : this.value.toString();
   }

   public String getLocalizedName(String locale)
   {
      return (this.value instanceof LocalizableString) ? getLocalizableString().getForLocale(locale) : this.value.toString();
   }

   @Override
   public boolean isVisible() {
      // if this is a corp prefs item, don't show it unless the current client id one of the admins for it, and
      // it's on the ad hoc "show corp items" switch
      CorporatePreferenceSet.PreferenceItemIdSet set = Client.getPreferenceManager().getCorporatePreferenceItemIdSet();
      // Corporate items are shown only to users who have the corporate preferences right, are in
      // corporate prefs mode, and are in edit mode. Every other item is always visible.
      if (set != null && set.containsId(this)) {
         // Has the rights on the master prefs project, and in edit mode:
         if (Client.getUserRights().hasSubRight(Rights.rightBit33Set)
               && Client.isCorporatePrefsMode()) {
            return CorporatePrefsPanel.isEditMode();
         } else {
            return false;
         }
      }
      return true;
   }

   /**
    * @return String representation of this object
    */
   @Override
   public String toString() {
      return this.getName();
   }

   /**
    * @return null
    */
   @Override
   public UserOptionsDialogPlugin getDialogPlugin() {
      return null;
   }

   /**
    * @see PreferenceItem#clone
    */
   @Override
   public abstract Object clone();

   @Override
   public LocalizableString getLocalizableString() {
      if (!(this.value instanceof LocalizableString)) {
         // create it when needed
         this.value = new LocalizableString(this.value.toString());
      }
      return (LocalizableString) this.value;
   }

   /**
    * Sets the localizable string.
    *
    * @param ls
    */
   @Override
   public void setLocalizableString(LocalizableString ls) {
      this.value = ls;
      getLocalizableString().showStatusBar();
   }

   /**
    * Set all localized names to the given name
    *
    * @param newerName
    */
   public void setLocalizedName(String newerName) {
      // Resetting the id to -1 makes the next getInternalId assign a fresh one.
      this.internalId = -1;
      getLocalizableString().clearOverrides();
      getLocalizableString().setBase(newerName);
      // now clear and repopulate
      LocalizableProvider.Helper.clearUids(this);
   }

   /**
    * Add the localizable info about this item to the given list.
    *
    * @param parentObject
    * @param parentId
    * @param prefix       description of this item
    * @param list         to which we will add every item referencing this object
    */
   @Override
   public void getLocalizableItems(Object parentObject, long parentId, String prefix, List<LocalizableItem> list) {
      if (getLocalizableString() != null && !getLocalizableString().isEmpty()) {
         list.add(new LocalizableItem(this, parentObject, parentId, prefix + ".Name", getLocalizableString(), true));
      }
   }

   /**
    * @return reference to this object
    */
   @Override
   public SerializableReferenceProvider getSerializableReference() {
      return new DefaultPreferenceItem.BetterSerializableDummy(this);
   }

   /**
    * @param sb
    * @return this object resolved
    */
   @Override
   public SerializableReferenceProvider resolve(Sandbox sb) {
      DefaultPreferenceItem resolvedItem = null;
      long sp = this.getSavedLong();
      // Saved tab values 32768 and 2 are moved to 4, and the old tab name is added as a prefix to
      // the item name.
      if (sp == 32768L || sp == 2L) {
         this.setName(Client.getTabName(sp) + ": " + this.getName());
         sp = 4L;
         if (this instanceof MutableTabIdProvider) {
            ((MutableTabIdProvider) this).setTabId(sp);
         }
      }
      PreferenceList prefList = sb.getViewPreferences().getList(this.getIndex(), sp);
      if (prefList != null) {
         if (sb.getResolveMode() == ResolveMode.BY_NAME) {
            resolvedItem = (DefaultPreferenceItem) prefList.getByName(this.getName());
         } else {
            resolvedItem = (DefaultPreferenceItem) prefList.findItemById(this.getInternalId());
         }
      } else {
         // If no list is found, resolvedItem stays null and the unresolvable mode below decides
         // the result.
         Verify.check(false, "Can't find prefList for:" + this.getIndex() + "," + sp);
      }
      if (resolvedItem == null) {
         // In modes other than KEEP and SET_TO_RESOLVABLE_OBJECT, the result is null.
         if (sb.getUnresolvableMode() == UnresolvableMode.KEEP) {
            resolvedItem = this;
         } else if (sb.getUnresolvableMode() == UnresolvableMode.SET_TO_RESOLVABLE_OBJECT) {
            resolvedItem = (DefaultPreferenceItem) this.getSerializableReference();
         }
      }
      return resolvedItem;
   }
}
