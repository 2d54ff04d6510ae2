/*
 * A log preference is a named, typed, localizable set of rules, and it writes field values into
 * dated slot lists. Each rule pairs a key field with a value field and may have a filter.
 * applyToProvider reads each matching rule's key value from a provider and, if the filter passes,
 * stores it into the value field's slot list from a given date onward. When the provider is a
 * Project, it then repeats this for the project's tasks. A sandbox is used to resolve rule fields,
 * to prune rules that no longer resolve and to turn a lightweight id-and-name reference back into
 * a full preference.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogPreference implements Externalizable, SolutionItem {

   public static final long serialVersionUID = 1L;

   public LogPreference() {
      this (null,-1);
   }
   
   /**
    * A null name still creates a LocalizableString, holding null. A type of -1, as the no-argument
    * constructor passes, maps to an empty type name in getTypeName.
    */
   public LogPreference(String name, int type) {
      setName(name);
      items = new ArrayList();
      setType(type);
      internalId = -1;
   }
   
   public LogPreference(LogPreference srcPref) {
      items = new ArrayList();
      copyFrom(srcPref);
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   @Override
   public Object clone() {
      return new LogPreference(this);
   }
   
   /**
    * Replaces this preference's state with the source's. The name gets its own LocalizableString
    * and each item is cloned. A cloned LogItem still shares its Field objects with the source
    * item.
    */
   public void copyFrom(LogPreference source) {
      localizedName = new LocalizableString(source.localizedName);
      internalId = source.internalId;
      items.clear();
      
      for (Iterator it = source.items.iterator(); it.hasNext(); ) {
         LogItem item = (LogItem) it.next();
         items.add(item.clone());
      }
      setType(source.getType());
   }
   
   /**
    * Writes stream version 3. readExternal accepts older versions: version 0 has no type and
    * versions below 3 have no internal id.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      final int v = 3;
      out.writeInt(v);
      out.writeObject(localizedName);
      out.writeObject(items);
      out.writeInt(type);
      out.writeLong(internalId);
   }

   public void readExternal(ObjectInput in) throws IOException,
         ClassNotFoundException {
      int v = in.readInt();
      Object n = in.readObject();
      // The name can arrive either as a plain String or as a LocalizableString, and both forms are
      // accepted.
      if (n instanceof String)  setName((String) n);
      else localizedName = (LocalizableString) n;
      items = (ArrayList) in.readObject();
      // Version 0 streams carry no type, so they default to type 1 ("Planner" in getTypeName).
      if (v > 0) type = in.readInt();
      else type = 1;
      // Before version 3 the internal id stays at the -1 set by the no-argument constructor, which
      // Externalizable reading runs first.
      if (v >= 3) internalId = in.readLong();
   }

   /**
    * Remove all log items whose fields can no longer be resolved.
    */
   public boolean removeInvalidItems(Sandbox sb) {
      for (Iterator it = items.iterator(); it.hasNext(); ) {
         LogPreference.LogItem logItem = (LogPreference.LogItem) it.next();
         if (!logItem.resolveFields(sb)) it.remove();
      }
      return true;
   }
      
   public boolean referencesItem(Object item) {
      for (Iterator it = items.iterator(); it.hasNext(); ) {
         LogPreference.LogItem logItem = (LogPreference.LogItem) it.next();
         if (logItem.referencesItem(item)) return true;
      }
      return false;
   }
   
   /**
    * @see java.lang.Object#toString()
    */
   public String toString() {
      return getName();
   }

   /**
    * Stores v into the value field for the span that starts at date. The span ends where the first
    * slot returned from that date ends, or at Long.MAX_VALUE if there is no slot list or no such
    * slot. For example, if the first slot from the date ends at 500, the data goes into (date,
    * 500). It returns false when the field has no dated slot list or the store fails.
    */
   private boolean applyItem(FieldDataProvider fdp, Field pf, long date, FieldData v, Sandbox sb) {
      if (!(pf instanceof DatedSlotListProvider)) return false;
      DatedSlotListProvider dsp = (DatedSlotListProvider)pf;
      SlotLinkedList sl = dsp.getSlotList(fdp);
      long eot = Long.MAX_VALUE;
      if (sl != null) {
         ExtIterator it = sl.iteratorFrom(date);
         if (it != null && it.hasNext()) {
            Slot s = (Slot) it.next();
            eot = s.getEnd();
         }
      }
      Slot sl2 = new Slot(date,eot);
      try {
         pf.storeData(sb, fdp, v, sl2, null);
         return true;
      } catch (FieldPutDataException doh) {
         return false;
      }
   }

   public boolean applyToProvider(FieldDataProvider fdp, Sandbox sb, long date) {
      boolean changed = false;
      for (int i=0; i<getItemCount(); i++) {
         LogPreference.LogItem item = getItem(i);
         // Only items whose key field belongs to this provider's id apply. Others are skipped here
         // and may match when the method recurses into tasks.
         if (item.getKeyField().getProviderId() == fdp.getFieldDataProviderId()) {
            try {
               FieldData key = item.getKeyField().getDataForced(sb, fdp, null, fdp.getSummaryIterator(), null);
               boolean ok = true;
               FilterField f = item.getFilter();
               if (f != null) {
                  // The filter is evaluated against the same provider. Its result is cast to
                  // boolean data, and the item is applied only when that value is true.
                  FieldBooleanData fbd = (FieldBooleanData) f.getDataForced(sb, fdp, null, fdp.getSummaryIterator(), null);
                  ok = fbd.getValue();
               }
               if (ok) {
                  if (applyItem(fdp, item.getValueField(), date, key, sb)) {
                     // The provider is marked modified only after a store succeeds, so a failed or
                     // filtered item leaves it unmarked.
                     if (fdp instanceof ModifyTracker) ((ModifyTracker)fdp).markModified();
                     changed = true;
                  }
               }
            } catch (FieldGetDataException ignore) {
               // Ignore call failed: could not apply
            }
         }
      }
      // For a Project, each task is passed through the same method when any item's key field has
      // provider id 2. A change in any task counts as a change.
      if (fdp instanceof Project && usesCostItems()) {
         ExtIterator it = ((Project)fdp).getTaskListIterator();
         for (it.reset(); it.hasNext(); ) {
            if (applyToProvider((Task)it.next(), sb, date)) changed = true;
         }
      }
      return changed;
   }
   
   /**
    * Return true if this preference set applies to cost items.
    */
   public boolean usesCostItems() {
      for (int i=0; i<getItemCount(); i++) {
         LogPreference.LogItem item = getItem(i);
         // Matches the provider id checked in applyToProvider's recursion into a project's tasks.
         if (item.getKeyField().getProviderId() == 2) return true;
      }
      return false;
   }
   
   public String getName() {
      return localizedName.getLocalized();
   }

   public void setName(String name) {
      if (localizedName == null) localizedName = new LocalizableString();
      localizedName.setValue(name);
   }

   private LocalizableString localizedName;
   private ArrayList items;
   private int type;
   private long internalId;

   /**
    * One rule of a preference: the key field supplies the value, the value field receives it, and
    * the optional filter decides whether the rule applies.
    */
   public static class LogItem implements Externalizable, ItemReferencer {
      public static final long serialVersionUID = 1L;

      public LogItem() { }
      
      /**
       * Copies references only, so the copy and the source share the same Field and FilterField
       * objects.
       */
      public LogItem(LogPreference.LogItem srcItem) {
         this.keyField = srcItem.keyField;
         this.valueField = srcItem.valueField;
         this.filter = srcItem.filter;
      }
      
      /* (non-Javadoc)
       * @see java.lang.Object#clone()
       */
      public Object clone() {
         return new LogPreference.LogItem(this);
      }

      /**
       * Writes stream version 0, which readExternal reads and discards.
       */
      public void writeExternal(ObjectOutput out) throws IOException {
         int v = 0;
         out.writeInt(v);
         out.writeObject(keyField);
         out.writeObject(valueField);
         out.writeObject(filter);
      }

      public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
         in.readInt();
         keyField = (Field) in.readObject();
         valueField = (Field) in.readObject();
         filter = (FilterField) in.readObject();
      }

      /**
       * Precondition: the key and value fields are non-null, because they are dereferenced. A
       * filter with field id -1 is validated in place and dropped if invalid. Other filters are
       * resolved through the sandbox. Losing the filter does not fail the item; only an unresolved
       * key or value field does.
       */
      public boolean resolveFields(Sandbox sb) {
         keyField = (Field) keyField.resolveSelf(sb);
         valueField = (Field) valueField.resolveSelf(sb);
         if (filter != null) {
            if (filter.getFieldId() == -1) {
               if (!filter.validate(sb)) {
                  filter = null;
               }
            } else {
               if (filter instanceof FilterField) filter = (FilterField)filter.resolveSelf((FieldSandbox)sb);
            }
         }
         return (keyField != null && valueField != null);
      }
      
      public boolean referencesItem(Object item) {
         if (Field.refersTo(keyField, item)) return true;
         if (Field.refersTo(valueField, item)) return true;
         if (Field.refersTo(filter, item)) return true;
         return false;
      }
      
      /**
       * The candidate must provide a dated slot list and have the same data type as the key field.
       * A null key field or a null candidate gives false.
       */
      public boolean matchesKeyField(Field candidate) {
         return (
               keyField != null && 
               candidate instanceof DatedSlotListProvider &&
               keyField.getDataType() == candidate.getDataType());
      }
      
      /**
       * A null value field fails the instanceof test and so returns false, which makes
       * removeNonMatchingItems drop the item.
       */
      public boolean matchesValueField() {
         return matchesKeyField(valueField);
      }
      
      public Field getKeyField() {
         return keyField;
      }

      public void setKeyField(Field keyField) {
         this.keyField = keyField;
      }

      public Field getValueField() {
         return valueField;
      }

      public void setValueField(Field valueField) {
         this.valueField = valueField;
      }
      
      public FilterField getFilter() {
         return filter;
      }
      
      public void setFilter(FilterField filter) {
         this.filter = filter;
      }

      private Field keyField;
      private Field valueField;
      private FilterField filter;
   }

   /**
    * Remove all log items from this preference that does not
    * match their value field (either the field no longer exists
    * or changed to a non-datedslotlist value).
    */
   public void removeNonMatchingItems() {
      for (Iterator it = items.iterator(); it.hasNext(); ) {
         LogPreference.LogItem item = (LogItem) it.next();
         if (!item.matchesValueField()) it.remove();
      }
   }

   /**
    * Returns null for an out-of-range index. removeItem passes the index straight to ArrayList,
    * which throws instead.
    */
   public LogItem getItem(int i) {
      if (i < 0 || i >= items.size()) return null;
      return (LogItem) items.get(i);
   }

   public void removeItem(int i) {
      items.remove(i);
   }

   public int getItemCount() {
      return items.size();
   }

   public void addItem(LogItem item) {
      items.add(item);
   }

   public int getType() {
      return type;
   }

   public void setType(int wt) {
      type = wt;
   }

   public long getInternalId() {
      return internalId;
   }

   public void setInternalId(long id) {
      this.internalId = id;
   }
   
   /**
    * The reference carries only the internal id and the name, and it shares this preference's
    * LocalizableString. Its item list is empty and its type is -1. resolve turns it back into a
    * full preference.
    */
   public SerializableReferenceProvider getSerializableReference() {
      LogPreference ref = new LogPreference();
      ref.internalId = internalId;
      ref.localizedName = localizedName;
      return ref;
   }
   
   /**
    * The sandbox's resolve mode picks lookup by internal id or by name. If nothing is found, KEEP
    * mode returns this reference object, and any other mode returns null.
    */
   public SerializableReferenceProvider resolve(Sandbox sb) {
      LogPreference rv = null;
      if (sb.getResolveMode() == ResolveMode.BY_ID) rv = sb.getLogPreferenceById(internalId);
      else rv = sb.getLogPreferenceByName(getName());
      if (sb.getUnresolvableMode() == UnresolvableMode.KEEP) {
         if (rv == null) rv = this;
      }
      return rv;
   }
   
   public void getLocalizableItems(Object sr, long pid, String idPrefix, List<LocalizableItem> into) {
      // The key is built from the prefix, the type name and ".Name". For example, prefix "P" with
      // type 1 gives "P.Planner.Name". An unknown type gives "P..Name".
      into.add(new LocalizableItem(this,pid,idPrefix + "." + getTypeName() + ".Name",getLocalizableString()));
   }

   /**
    * Maps the preference type to the name used in localization keys.
    */
   public String getTypeName() {
      switch (getType()) {
         case 0: return "Resource";
         case 1: return "Planner";
         case 2: return "CostItem";
         case 3: return "Users";
         default: return "";
      }
   }
   
   public LocalizableString getLocalizableString() {
      return this.localizedName;
   }
}
