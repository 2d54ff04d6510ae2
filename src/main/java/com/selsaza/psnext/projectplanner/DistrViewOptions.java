/*
 * Holds the display options of a distribution view. For each provider id it keeps an ordered list
 * of entries, each a FilteredColorField wrapping one field or a FormatFieldDrawerList that draws
 * fields as a graph. It also keeps the time scale, one date label pattern per scale ordinal, and a
 * hide-zero flag. Grids and row iterators read entries by provider id and row index through
 * getEntry, getField and countEntries, while addEntry, addItem and replaceWithDrawers change the
 * lists. The copy constructor deep-copies every list; writeExternal and readExternal persist the
 * state behind a leading format number so older layouts still load. adaptToSandboxWithIds rebinds
 * the scale and entries to a sandbox, drops entries that no longer resolve, and can move lists to
 * new provider ids.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.DateLabelPattern;
import com.selsaza.psnext.framework.DatePatternProvider;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.graph.DefaultFieldDrawer;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.graph.FormatFieldDrawerList;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the option interfaces of the time labeling and hide-zero panels, so the panels edit
 * this object directly, and Externalizable, so its stored form is the one written by
 * writeExternal.
 */
public class DistrViewOptions implements TimeScaleOwner,
                                         DatePatternProvider,
                                         DistrGridTimeLabelingPanel.Options,
                                         HideZeroValuesPanel.Options,
                                         Externalizable,
                                         ItemReferencer
{
   public static final long serialVersionUID = -7500257341919108765L;

   /**
    * Keys are Integer provider ids and values are ArrayLists of entries in display order, one grid
    * row per entry; the raw types mean every read casts.
    */
   private HashMap drawersById = new HashMap();
   private TimeScale timeScale;
   /**
    * Indexed by scale ordinal and sized 9 by the no-arg constructor, so every ordinal used must
    * stay below 9; fiscal scales use the slot chosen by labelPatternIndex.
    */
   private DateLabelPattern[] labelPatterns;
   private boolean hideZeroValues;

   public DistrViewOptions() {
      setScale(TimeScale.day);
      // Fills one default pattern for each scale returned by TimeScale.iterator(false); slots for
      // any other ordinal stay null.
      labelPatterns = new DateLabelPattern[9];
      ExtIterator i = TimeScale.iterator(false);
      for (i.reset(); i.hasNext(); i.next()) {
         TimeScale t = (TimeScale) i.current();
         labelPatterns[t.getOrdinal()] = DateLabelPattern.getDefaultPattern(t);
      }
      hideZeroValues = false;
   }

   /**
    * Starts with exactly one entry, the field wrapped in a FilteredColorField and filed under the
    * given id.
    */
   public DistrViewOptions(int fieldId, Field field) {
      this();
      addEntry(fieldId, new FilteredColorField(field));
   }

   /**
    * Files the field under its own provider id.
    */
   public DistrViewOptions(Field field) {
      this(field.getProviderId(), field);
   }

   /**
    * The map starts empty from its field initializer; each list and each entry in it is copied, so
    * edits on the copy leave the source untouched.
    */
   public DistrViewOptions(DistrViewOptions src) {
      // Deep copy of the drawer lists:
      for (Iterator itEntry = src.drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         ArrayList list = (ArrayList) entry.getValue();
         ArrayList listClone = new ArrayList(list.size());
         for (int i = 0; i < list.size(); ++i) {
            Object obj = list.get(i);
            Object objClone;
            if (obj instanceof FormatFieldDrawerList) {
               objClone = ((FormatFieldDrawerList) obj).clone();
            }
            else if (obj instanceof FilteredColorField) {
               objClone = ((FilteredColorField) obj).clone();
            }
            else {
               // An entry of unknown type fails the Verify check and is then put into the copy as
               // the same reference.
               Verify.check(false);
               objClone = obj;
            }
            listClone.add(objClone);
         }
         drawersById.put(entry.getKey(), listClone);
      }
      // The scale reference is shared, while the pattern array is cloned, so setPattern on the
      // copy does not change the source's array.
      timeScale = src.timeScale;
      labelPatterns = (DateLabelPattern[]) src.labelPatterns.clone();
      hideZeroValues = src.hideZeroValues;
   }

   @Override
   public Object clone() {
      return new DistrViewOptions(this);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Format number 4 comes first, then the entry count and, per provider, the int id, the list
      // size and each entry object; readExternal reads them back in this order.
      out.writeInt(4);
      out.writeInt(drawersById.size());
      for (Iterator itEntry = drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         out.writeInt(((Integer) entry.getKey()).intValue());
         ArrayList list = (ArrayList) entry.getValue();
         out.writeInt(list.size());
         for (int i = 0; i < list.size(); ++i) {
            Object obj = list.get(i);
            out.writeObject(obj);
         }
      }
      out.writeObject(labelPatterns);
      // The scale is written in its toDummy form and read back as a TimeScale; adaptToSandbox
      // later resolves it against a sandbox.
      out.writeObject(timeScale.toDummy());
      out.writeBoolean(hideZeroValues);
   }

   @Override
   public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      int version = in.readInt();
      // Clears first so that reading replaces the current entries instead of merging with them.
      drawersById.clear();
      if (version <= 1) {
         // Formats 0 and 1 stored a single list of Fields; all of them go under the provider id of
         // the first field, and an empty list leaves the map empty.
         ArrayList list = (ArrayList) in.readObject(); // fields in old format
         if (!list.isEmpty()) {
            ArrayList drawerList = new ArrayList(list.size());
            for (int i = 0; i < list.size(); ++i) {
               drawerList.add(new FilteredColorField((Field) list.get(i)));
            }
            drawersById.put(
               new Integer(((Field) list.get(0)).getProviderId()),
               drawerList
            );
         }
      }
      else { // version 2 and later
         int entriesCount = in.readInt();
         for (int iEntry = 0; iEntry < entriesCount; ++iEntry) {
            int id = in.readInt();
            int listSize = in.readInt();
            ArrayList list = new ArrayList(listSize);
            for (int i = 0; i < listSize; ++i) {
               Object obj = in.readObject();
               // A bare Field from stored data is wrapped in a FilteredColorField, just as
               // addEntry does, so the lists hold only drawer entries.
               if (obj instanceof Field) {
                  list.add(new FilteredColorField((Field) obj));
               }
               else {
                  list.add(obj);
               }
            }
            drawersById.put(new Integer(id), list);
         }
      }
      // Before format 3 the patterns were strings indexed by scale ordinal; each is looked up with
      // findPattern into the array the no-arg constructor allocated.
      if (version < 3) {
         String[] patterns = (String[]) in.readObject();
         ExtIterator i = TimeScale.iterator(false);
         for (i.reset(); i.hasNext(); i.next()) {
            TimeScale t = (TimeScale) i.current();
            labelPatterns[t.getOrdinal()] =
               DateLabelPattern.findPattern(t, patterns[t.getOrdinal()], true);
         }
      }
      else {
         labelPatterns = (DateLabelPattern[]) in.readObject();
      }
      timeScale = (TimeScale) in.readObject();
      // The flag is stored from format 1 on; for format 0 the field keeps the value it already
      // had.
      if (version >= 1) {
         hideZeroValues = in.readBoolean();
      }
   }

   /**
    * @return true if the field is referenced by the options */
   public boolean containsField(Field field) {
      // Scans every list of every provider: FilteredColorField entries are tested with matches and
      // drawer lists with their own containsField; entries of other types are skipped.
      for (Iterator itEntry = drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         ArrayList list = (ArrayList) entry.getValue();
         for (int i = list.size() - 1; i >= 0; --i) {
            Object obj = list.get(i);
            if (obj instanceof FilteredColorField) {
               if (((FilteredColorField) obj).matches(field)) {
                  return true;
               }
            }
            else if (obj instanceof FormatFieldDrawerList) {
               if (((FormatFieldDrawerList) obj).containsField(field)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   // Implementation of interface ItemReferencer
   @Override
   public boolean referencesItem(Object item) {
      // Only a Field can be referenced here; any other item gives false.
      if (item instanceof Field) {
         return containsField((Field) item);
      }
      else {
         return false;
      }
   }

   /**
    * Resolve the view against the sandbox.
    * @param sandbox reference sandbox
    * @return true if the preference is not obsolete */
   public boolean adaptToSandbox(Sandbox sandbox) {
      // Resolves without renaming any provider id.
      return adaptToSandboxWithIds(sandbox, null);
   }

   public boolean adaptToSandboxWithIds(Sandbox sandbox, Map ids) {
      // The scale is resolved even when every entry is dropped afterwards.
      timeScale = timeScale.resolve3(sandbox);
      // A new map is built only when there are ids to apply; a null or empty map keeps every key
      // as it is.
      HashMap newDrawersById = ids == null || ids.isEmpty()
         ? null : new HashMap();
      for (Iterator itEntry = drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         ArrayList list = (ArrayList) entry.getValue();
         if (newDrawersById != null) {
            // The id map is keyed by Long old ids
            Long oldIdObj = new Long(((Integer) entry.getKey()).longValue());
            Long newIdObj = (Long) ids.get(oldIdObj);
            newDrawersById.put(
               newIdObj == null ? entry.getKey()
                                : new Integer(newIdObj.intValue()),
               list
            );
         }
         // Walks backwards so that removing index i does not shift the entries still to visit.
         for (int i = list.size() - 1; i >= 0; --i) {
            Object obj = list.get(i);
            if (obj instanceof FilteredColorField) {
               if (!((FilteredColorField) obj).resolve(sandbox)) {
                  list.remove(i);
               }
            }
            else if (obj instanceof FormatFieldDrawerList) {
               if (!((FormatFieldDrawerList) obj).resolveAll(sandbox)) {
                  list.remove(i);
               }
            }
         }
         // A provider left with no entries is dropped; the same list object was already put into
         // the new map, so it is removed from there by value too.
         if (list.isEmpty()) {
            itEntry.remove();
            if (newDrawersById != null) {
               newDrawersById.values().remove(list);
            }
         }
      }
      // Refills the existing map rather than replacing it, so the map returned by getDrawerMap
      // stays the one these options use.
      if (newDrawersById != null) {
         drawersById.clear();
         drawersById.putAll(newDrawersById);
      }
      // never obsolete
      return true;
   }

   /**
    * Returns the live map, not a copy, so a caller's changes alter these options.
    */
   public HashMap getDrawerMap() {
      return drawersById;
   }

   /**
    * An unknown id gives null, while an index outside the list makes list.get throw; a drawer list
    * entry yields the field built by buildGraphField.
    */
   public Field getField(int id, int index) {
      ArrayList list = (ArrayList) drawersById.get(new Integer(id));
      if (list != null) {
         Object obj = list.get(index);
         if (obj instanceof FilteredColorField) {
            return ((FilteredColorField) obj).getField();
         }
         else if (obj instanceof FormatFieldDrawerList) {
            return ((FormatFieldDrawerList) obj).buildGraphField();
         }
         else {
            Verify.check(false); // Unrecognized type
         }
      }
      return null;
   }

   /**
    * @return true if any of the stored entry is a field drawer list, as
    * opposed to plain fields. */
   public boolean hasDrawerList() {
      // True as soon as any entry in any provider's list is a FieldDrawerList; the scan stops
      // there.
      for (Iterator itEntry = drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         ArrayList list = (ArrayList) entry.getValue();
         for (int i = list.size() - 1; i >= 0; --i) {
            Object obj = list.get(i);
            if (obj instanceof FieldDrawerList) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @return A field data drawer. The result can be a FilteredColorField
    * or a FormatFieldDrawerList */
   public Object getEntry(int id, int index) {
      // An unknown id gives null, while an index outside the list makes list.get throw.
      ArrayList list = (ArrayList) drawersById.get(new Integer(id));
      return list != null ? list.get(index) : null;
   }

   /**
    * Takes the id from a provider, or from the provider that a FieldDataProviderProvider supplies;
    * any other object gives null.
    */
   public Object getEntryFor(Object fieldDataProvider, int index) {
      if (fieldDataProvider instanceof FieldDataProvider) {
         return getEntry(
            ((FieldDataProvider) fieldDataProvider).getFieldDataProviderId(),
            index
         );
      }
      else if (fieldDataProvider instanceof FieldDataProviderProvider) {
         return getEntry(
            ((FieldDataProviderProvider) fieldDataProvider).getFieldDataProvider()
               .getFieldDataProviderId(),
            index
         );
      }
      else {
         return null;
      }
   }

   /**
    * @param entry Either a Field, a FilteredColorField or a
    * FormatFieldDrawerList. */
   public void addEntry(int id, Object entry) {
      // The list for an id is created the first time that id is used.
      Integer intObj = new Integer(id);
      ArrayList list = (ArrayList) drawersById.get(intObj);
      if (list == null) {
         list = new ArrayList();
         drawersById.put(intObj, list);
      }
      if (entry instanceof Field) {
         list.add(new FilteredColorField((Field) entry));
      }
      else {
         list.add(entry);
      }
   }

   /**
    * Derives the id from the object: a field's provider id, the wrapped field's provider id, or
    * for a drawer list the provider id of the field it builds with buildGraphField.
    */
   public void addItem(Object obj) {
      if (obj instanceof Field) {
         addEntry(((Field) obj).getProviderId(), new FilteredColorField((Field) obj));
      }
      else if (obj instanceof FilteredColorField) {
          addEntry(((FilteredColorField) obj).getField().getProviderId(), obj);
      }
      else if (obj instanceof FormatFieldDrawerList) {
          addEntry(((FormatFieldDrawerList) obj).buildGraphField().getProviderId(), obj);
      }
      else {
          Verify.check(false);
      }
   }

   /** Same as getField(id, index). */
   public Field getFieldAt(int id, int index) {
      return getField(id, index);
   }

   /** Same as getEntry(id, index). */
   public Object getOption(int id, int index) {
      return getEntry(id, index);
   }

   /** Same as countEntries(id). */
   public int getOptionCount(int id) {
      return countEntries(id);
   }

   /**
    * Whether the distributed values can be edited in the grid: not when an entry is drawn as a
    * graph (a field drawer list).
    */
   public boolean isEditingEnabled() {
      // Editing is off as soon as any entry of any provider is a FieldDrawerList, even one filed
      // under another id.
      return !hasDrawerList();
   }

   /**
    * The edit rule of a distribution over the given provider id (a report block's input grid):
    * a field can be edited only while editing is enabled and it is one of the entries shown for
    * that provider, and only where the field itself is writable.
    */
   public EditableFieldModel getFieldModel(final int id) {
      // The model reads these options at each call, so later changes to the entries take effect
      // without building a new model.
      return new EditableFieldModel() {
         @Override
         public boolean isEditable(FieldSandbox sandbox, FieldDataProvider dataProvider, Field field, Slot slot) {
            if (!isEditingEnabled()) {
               return false;
            }
            for (int i = 0, n = countEntries(id); i < n; i++) {
               // The match is by identity, so the field must be the same object getField returns
               // for one of this id's entries.
               if (getField(id, i) == field) {
                  return field.isWritable(sandbox, dataProvider, slot, null);
               }
            }
            return false;
         }
      };
   }

   /**
    * An unknown id gives zero rows.
    */
   public int countEntries(int id) {
      ArrayList list = (ArrayList) drawersById.get(new Integer(id));
      return list != null ? list.size() : 0;
   }

   /**
    * Resolves the id the same way as getEntryFor; any other object gives zero rows.
    */
   public int countEntriesFor(Object fieldDataProvider) {
      if (fieldDataProvider instanceof FieldDataProvider) {
         return countEntries(
            ((FieldDataProvider) fieldDataProvider).getFieldDataProviderId()
         );
      }
      else if (fieldDataProvider instanceof FieldDataProviderProvider) {
         return countEntries(
            ((FieldDataProviderProvider) fieldDataProvider).getFieldDataProvider()
               .getFieldDataProviderId()
         );
      }
      else {
         return 0;
      }
   }

   /**
    * A fiscal scale uses the ordinal of its unit list, so it shares the pattern slot of that
    * unit's scale.
    */
   private int labelPatternIndex() {
      return timeScale instanceof FiscalTimeScale
         ? ((FiscalTimeScale) timeScale).getUnitList().getOrdinal()
         : timeScale.getOrdinal();
   }

   @Override
   public DateLabelPattern getPattern() {
      // getPattern and setPattern use the same slot, which follows the current scale.
      return labelPatterns[labelPatternIndex()];
   }

   @Override
   public TimeScale getTimeScale() {
      return timeScale;
   }

   @Override
   public void setPattern(DateLabelPattern pattern) {
      labelPatterns[labelPatternIndex()] = pattern;
   }

   @Override
   public void setScale(TimeScale timeScale) {
      // Only the scale changes; the pattern read afterwards comes from the new scale's slot.
      this.timeScale = timeScale;
   }

   @Override
   public void setTimeScale(TimeScale timeScale) {
      setScale(timeScale);
   }

   @Override
   public boolean isHideZeroes() {
      return hideZeroValues;
   }

   @Override
   public void setHideZeroes(boolean hideZeroes) {
      hideZeroValues = hideZeroes;
   }

   /**
    * Builds an expression field from the given field and a constant value. */
   private ExpressionField buildDiffExpression(
      FieldSandbox sandbox, ExpressionFieldBuilder builder, Field field, double defaultValue
   ) {
       // The expression is a fixed sequence of builder tokens with the field and a constant
       // holding defaultValue placed among them; their order sets the shape of the expression.
       LinkedNodeList nodes = new LinkedNodeList();
       nodes.add(builder.createToken(16));
       nodes.add(builder.createToken(26));
       nodes.add(builder.createToken(18));
       nodes.add(builder.createToken(26));
       nodes.add(field);
       nodes.add(builder.createToken(27));
       nodes.add(builder.createToken(3));
       nodes.add(new ConstantField(new FieldDoubleData(sandbox, defaultValue)));
       nodes.add(builder.createToken(27));
       // The builder's result is returned as is and may be null; replaceWithDrawers checks for
       // that.
       return builder.buildField(
          null, "", -1, 2, nodes, FieldDataOperator.getParentOperator()
       );
   }

   /**
    * Replaces each entry that is the given field with a drawer list made of
    * two expression fields. */
   public void replaceWithDrawers(
      FieldSandbox sandbox, FieldListProvider providerAllUserFields,
      Field field, double defaultValue
   ) {
      // The field list provider must belong to the same provider as the field.
      Verify.check(providerAllUserFields.getFieldDataProviderId() == field.getProviderId());
      // To create the fields
      ExpressionFieldBuilder builder = null;
      for (Iterator itEntry = drawersById.entrySet().iterator();
           itEntry.hasNext();
      ) {
         Map.Entry entry = (Map.Entry) itEntry.next();
         ArrayList list = (ArrayList) entry.getValue();
         // Only FilteredColorField entries holding this very field object, compared by identity,
         // are replaced; entries of every provider are checked.
         for (int i = list.size() - 1; i >= 0; --i) {
            if (list.get(i) instanceof FilteredColorField
                && ((FilteredColorField) list.get(i)).getField() == field) {
               if (builder == null) {
                  builder = new ExpressionFieldBuilder(sandbox, providerAllUserFields);
               }
               ExpressionField field1 = buildDiffExpression(sandbox, builder, field, defaultValue);
               // The second expression uses 1.0 in place of defaultValue.
               ExpressionField field2 = buildDiffExpression(sandbox, builder, field, 1.0);
               // If either expression fails to build, the entry stays unchanged.
               if (field1 != null && field2 != null) {
                  FormatFieldDrawerList drawerList = new FormatFieldDrawerList();
                  // First drawer is red:
                  drawerList.add(
                     new DefaultFieldDrawer(
                        field1, new BarDrawer.Solid(Color.RED, null)
                     )
                  );
                  // Second drawer is dark green:
                  drawerList.add(
                     new DefaultFieldDrawer(
                        field2, new BarDrawer.Solid(Color.GREEN.darker(), null)
                     )
                  );
                  // The graph takes the default format of the first expression.
                  drawerList.setFormat(field1.getDefaultFormat());
                  // Set in place at the same index, so the row order of the provider's entries is
                  // kept.
                  list.set(i, drawerList);
               }
            }
         }
      }
   }

}
