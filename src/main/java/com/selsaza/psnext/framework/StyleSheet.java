/*
 * Holds a named, ordered list of style pairs, each pairing a style with an optional condition
 * field, and applies the pairs whose condition holds to grid cells and display options. A sandbox
 * must prepare the sheet before use: preparation readies each pair's field and gives an unnamed
 * sheet a unique default name. Rendering walks the pairs from last to first, so the first pair is
 * applied last. The sheet is written with a versioned externalized format, and references to it
 * are lightweight copies carrying only the id and name, which resolve() looks up again through the
 * sandbox.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.StyleSheetPanel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridInfoFieldProvider;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class StyleSheet implements MutableOutlineNode, MutableStyle, BasicStyle, SolutionItem, FolderProvider, IconProvider, Externalizable {
   public static final long serialVersionUID = -332797696650131542L;
   /**
    * May be null after the no-arg constructor; getName then returns "" and setName creates it on
    * demand.
    */
   public LocalizableString localizedName;
   /**
    * Null after the no-arg constructor until readExternal or copyFrom sets it. Iterated backwards
    * by render and applyDisplayOptions, so index 0 is applied last.
    */
   public List<StylePair> pairs;
   /**
    * Key looked up in the processedStyles map during render; written from format version 2 on and
    * carried into serializable references. Not copied by the copy constructor, so copies start at
    * 0.
    */
   public long internalId;
   /**
    * May be null; getFolderPath maps null to "", but compareTo reads this field directly.
    */
   public String folderPath;
   /**
    * Outline expansion state only; writeExternal does not write it, so it is false after reading.
    */
   public transient boolean expanded;
   
   /**
    * Constructor for StyleSheet
    */
   
   public StyleSheet() {
      expanded = false;
   }

   @Override
   public long getInternalId() {
      return internalId;
   }

   @Override
   public void setInternalId(long internalId) {
      this.internalId = internalId;
   }

   /**
    * Constructor for StyleSheet
    * 
    * @param name  the name
    */
   
   public StyleSheet(String name) {
      // Runs the no-arg constructor first so expanded is set before the name and an empty pair
      // list are assigned.
      this();
      setName(name);
      pairs = new ArrayList<StylePair>();
   }

   /**
    * Constructor for StyleSheet
    * 
    * @param style  the style
    */
   
   public StyleSheet(StyleSheet style) {
      // Copies the name text and folder but not internalId. Each pair goes through the StylePair
      // copy constructor, which clones expression fields and shares other fields and styles.
      this(style.getName());
      localizedName = new LocalizableString(style.localizedName);
      for (Iterator<StylePair> iterator = style.pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         pairs.add(new StylePair(pair));
      }
      
      // folder
      folderPath = style.folderPath;
   }
   
   /**
    * @param session
    */
   public boolean prepare(Sandbox session) {
      // A null context makes every pair take the plain field.prepare path in StylePair.prepare.
      return prepareWithContext(session, null);
   }
   
   /**
    * @param session
    */
   public boolean prepareWithContext(Sandbox session, MasterReport.ContextProvider context) {
      // Stops at the first pair that fails; later pairs stay unprepared and no default name is
      // assigned in that case.
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         if (!pair.prepare(session, context)) {
            return false;
         }
      }
      // Only a sheet without a name gets one, built from the localized "Style" text and made
      // unique among the session's sheets.
      if (localizedName == null) {
         localizedName = new LocalizableString(session.getStyleSheets().makeUniqueName(
               StyleSheetPanel.bundle10.getString("Style")));
      }
      return true;
   }
   
   /**
    * Pairs without a condition field add nothing to the set.
    */
   public void collectFieldIds(Set<Long> set) {
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         pair.collectFieldIds(set);
      }
   }
   
   public void collectFields(int collectMode, Set<Field> fields) {
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         pair.collectFields(collectMode, fields);
      }
   }
   
   /**
    * Returns true at the first pair whose condition field uses the given field; styles themselves
    * are not checked here.
    */
   public boolean usesField(Field field) {
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         boolean b = pair.usesField(field);
         if (b) {
            return true;
         }
      }
      return false;
   }
   
   public boolean usesFieldId(int fieldId) {
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         boolean b = pair.usesFieldId(fieldId);
         if (b) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   public boolean referencesItem(Object item) {
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair pair = iterator.next();
         if (pair.referencesItem(item)) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   public Object clone() {
      // Both clone and copy go through the copy constructor, so the result has internalId 0 and no
      // shared pair objects except non-expression fields and styles.
      return new StyleSheet(this);
   }

   @Override
   public MutableStyle copy() {
      return new StyleSheet(this);
   }

   @Override
   public String getPath() {
      return getFolderPath();
   }

   @Override
   public String getFolder() {
      return getFolderPath();
   }
   
   /**
    * Owner is not kept by this class.
    */
   public void setOwner(Object owner) {
   }
   
   @Override
   public int compareTo(Object object) {
      if (object instanceof FolderProvider) {
         // Objects that also provide folders sort by folder first; for example a sheet in folder
         // "A" sorts before any sheet in "B" whatever their names. Equal folders fall through to a
         // name comparison against the other object's toString.
         int compare = Util.nameComparator.compare(folderPath, ((FolderProvider)object).getFolderPath());
         if (compare != 0) {
            return compare;
         }
      }
      return Util.nameComparator.compare(localizedName, object.toString());
   }

   public void copyFrom(StyleSheet styleSheet) {
      // Copies the name into a new LocalizableString but assigns the same pairs list, so later
      // changes to either sheet's list appear in both. internalId and expanded are left as they
      // were.
      localizedName = new LocalizableString(styleSheet.localizedName);
      pairs = styleSheet.pairs;
      folderPath = styleSheet.folderPath;
   }
   
   @Override
   public void writeExternal(ObjectOutput objectOutput) throws IOException {
      // Format version 3: name as LocalizableString, pair list, folder path, then the id;
      // readExternal reads in this order.
      objectOutput.writeInt(3);
      objectOutput.writeObject(localizedName);
      objectOutput.writeObject(pairs);
      objectOutput.writeObject(folderPath);
      objectOutput.writeLong(internalId);
   }
   
   @Override
   public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
      int version = objectInput.readInt();
      // Versions below 3 stored the name as a plain String, which is wrapped here.
      if (version >= 3) {
         localizedName = (LocalizableString) objectInput.readObject();
      }
      else {
         localizedName = new LocalizableString((String)objectInput.readObject());
      }
      pairs = (ArrayList<StylePair>) objectInput.readObject();
      // Version 0 has no folder and no id; version 1 adds the folder, leaving internalId at 0;
      // version 2 and later also carry the id.
      if (version > 0) {
         folderPath = (String) objectInput.readObject();
         if (version > 1) {
            internalId = objectInput.readLong();
         }
      }
   }
   
   /**
    * @param name
    * @return StyleSheet
    */
   
   public static StyleSheet create(Sandbox session, String name) {
      // Returns null, after reporting the error, if construction throws, so callers must handle a
      // null sheet.
      StyleSheet result = null;
      try {
         result = new StyleSheet(name);
      } catch (Throwable e) {
         ErrorProcessing.report(e);
      }
      return result;
   }
   
   /**
    * @return StylePair
    */
   
   public static StylePair createDefaultPair() {
      // The pair has no condition field, so isPairSatisfied accepts it for every cell.
      return new StylePair(PrimitiveStyle.defaultStyles[0].asStyle());
   }
   
   /**
    * @param list
    */
   
   public static void addAllPrimitiveStyles(List list) {
      // Adds the PrimitiveStyle entries themselves, not the styles their asStyle returns.
      for (int i = 0; i < PrimitiveStyle.defaultStyles.length; i++) {
         list.add(PrimitiveStyle.defaultStyles[i]);
      }
   }
   
   /**
    * Overrides method toString in class java.lang.Object
    * 
    * @return String
    *  
    */
   
   @Override
   public String toString() {
      return getName();
   }
   
   /**
    * @return String
    */
   
   @Override
   public String getName() {
      // An unnamed sheet shows as "" in toString and sorting.
      return localizedName != null ? localizedName.getText() : "";
   }
   
   /**
    * Method setName
    * 
    * @param name  the name
    */
   
   @Override
   public void setName(String name) {
      if (localizedName == null) {
         localizedName = new LocalizableString();
      }
      localizedName.setText(name);
   }
   
   /**
    * @param folderPath
    */
   
   public void setFolderPath(String folderPath) {
      this.folderPath = folderPath;
   }
   
   /**
    * @return String
    */
   
   @Override
   public String getFolderPath() {
      return folderPath != null ? folderPath : "";
   }
   
  
   /**
    * @return Icon
    */
   
   @Override
   public Icon getIcon() {
      return ImageUtil.getIcon("properties.png");
   }
   
   /**
    * @return String
    */
   
   @Override
   public String describeStyles() {
      // Builds "name=description" per pair joined by FieldListData.separator plus a space, with
      // none after the last; two pairs A and B give "A=<a>" + separator + " B=<b>".
      StringBuffer buffer = new StringBuffer();
      for (Iterator<StylePair> iterator = pairs.iterator(); iterator.hasNext();) {
         StylePair stylePair = iterator.next();
         MutableStyle style = stylePair.getStyle();
         buffer.append(style.getName());
         buffer.append("="); //$NON-NLS-1$
         buffer.append(style.describeStyles());
         if (iterator.hasNext()) {
            buffer.append(FieldListData.separator);
            buffer.append(" "); //$NON-NLS-1$
         }
      }
      return buffer.toString();
   }
   
   /**
    * @param grid
    * @return GridCellEditor
    */
   
   @Override
   public GridCellEditor getEditor(final Grid grid) {
      // Text part is read-only; the sheet can only be changed through the button, which opens the
      // edit dialog on this instance and then refreshes the grid so cells pick up the edits.
      GridCellTextEditor cellEditor = new GridCellTextEditor();
      cellEditor.getTextComponent().setEditable(false);
      GridCellWithButtonEditor gridCellWithButtonEditor = new GridCellWithButtonEditor(
            cellEditor, false);
      gridCellWithButtonEditor.getButton().addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            new StyleSheetEditDlg(Util.getSandbox(), StyleSheet.this, Util
                  .getSandbox().getStyleSheets(), true).show();
            grid.refresh();
         }
      });
      return gridCellWithButtonEditor;
   }
   
   /**
    * @return GridCellRenderer
    */
   
   @Override
   public GridCellRenderer getRenderer() {
      return new GridCellWithButtonRenderer(new GridCellTextRenderer());
   }

   /**
    * Does this pair meet the condition for use (i.e. is the optional field TRUE?)
    *  
    * @param pair
    * @param dataProvider
    * @return boolean
    */
   
   public boolean isPairSatisfied(StylePair pair, FieldDataProvider dataProvider) {
      // A pair without a field always applies. Otherwise the field is evaluated in the current
      // sandbox against the given provider with no slot; a null result or a false value rejects
      // the pair.
      Field field = pair.getField();
      if (field != null) {
         FieldData data = field.fetchData((FieldSandbox) Util.getSandbox(), dataProvider, (Slot) null);
         if (data == null || data.isFalse()) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * @param target
    * @param rendererInfo
    * @param cellBorderInfo
    * @param processedStyles
    */
   
   @Override
   public void render(Object target, GridCellRendererInfo rendererInfo,
         GridCellBorderInfo cellBorderInfo, Map<Long, StyleSheet> processedStyles) {
      // With no map, a new one is created and passed down to the nested styles. With a map holding
      // a sheet under this sheet's id, that sheet renders instead and this one stops; the map is
      // read here but never filled.
      if (processedStyles == null) {
         processedStyles = new HashMap<>();
      }
      else {
         StyleSheet styleSheet = processedStyles.get(this.getInternalId());
         if (styleSheet != null) {
            styleSheet.render(target, rendererInfo, cellBorderInfo, processedStyles);
            return;
         }
      }
      // Wraps the cell info and target so condition fields can read values of the cell being
      // drawn.
      GridInfoFieldProvider.InfoFDP dataProvider = new GridInfoFieldProvider.InfoFDP(rendererInfo,
            target);
      // Starts at the end of the list; with three pairs the order is 2, 1, 0, so pair 0 is applied
      // last.
      ListIterator<StylePair> iterator = pairs.listIterator(pairs.size());
      while (iterator.hasPrevious()) {
         StylePair pair = iterator.previous();
         boolean b = isPairSatisfied(pair, dataProvider);
         if (b) {
            pair.getStyle().render(target, rendererInfo, cellBorderInfo, processedStyles);
         }
      }
   }
   
   /**
    * @param options
    */
   
   @Override
   public void applyDisplayOptions(GridDisplayOptions options) {
      // Conditions are evaluated with a null data provider here, so there is no cell for them to
      // read.
      ListIterator<StylePair> iterator = pairs.listIterator(pairs.size());
      while (iterator.hasPrevious()) {
         StylePair pair = iterator.previous();
         boolean b = isPairSatisfied(pair, null);
         if (b) {
            pair.getStyle().applyDisplayOptions(options);
         }
      }
   }
   
   /** As a base style, a sheet applies the grid display options of its satisfied styles. */
   @Override
   public void applyOptions(GridDisplayOptions options) {
      applyDisplayOptions(options);
   }

   /**
    * @return Style
    */
   
   @Override
   public MutableStyle asStyle() {
      // Returns this instance, not a copy, so a StylePair copied from a pair whose style is a
      // sheet shares that sheet.
      return this;
   }
   
   /**
    * Interface StyleSheetProvider
    *  
    */

   
   public interface StyleSheetProvider {
      BasicStyle getBaseStyle();
      
      void collectStyleSheets(Sandbox session, Map<Long, StyleSheet> map);

      /**
       * Replaces the style sheets this provider refers to by their substitutes in map, the
       * counterpart of collectStyleSheets. A provider holding no style sheet references of its
       * own has nothing to replace.
       */
      default void applyMap(Sandbox session, Map<Long, StyleSheet> map) {
      }
   }
   
   /**
    * Class StylePair
    */
   
   static class StylePair implements
         MutableExpressionProvider.FilterExpressionProvider, ItemReferencer, Externalizable {
      /**
       * Condition field and style of one pair; the field may be null, meaning the style applies
       * unconditionally.
       */
      public static final long serialVersionUID = -7098594638725298324L;
      public Field field;
      public MutableStyle style;
      
      /**
       * Constructor for StylePair
       *  
       */
      
      public StylePair() {
      }
      
      public StylePair(MutableStyle style) {
         this.style = style;
      }
      
      
      public StylePair(StylePair pair) {
         // Expression fields are cloned so that editing the copy's expression leaves the source
         // pair unchanged; other fields are shared.
         if (pair.field instanceof ExpressionField) {
            field = (Field) pair.field.clone();
         }
         else {
            field = pair.field;
         }
         style = pair.style.asStyle();
      }
      
      
      public void collectFieldIds(Set<Long> set) {
         // A pair without a condition contributes no field ids; the style is not asked.
         if (field != null) {
            field.collectFieldIds(set);
         }
      }
      
      
      /**
       * @param collectMode
       * @param fields
       */
      
      public void collectFields(int collectMode, Set<Field> fields) {
         if (field != null) {
            field.collectFields(collectMode, fields);
         }
      }
      
      /**
       * A null field means the pair uses no field id.
       */
      public boolean usesFieldId(int fieldId) {
         if (field != null) {
            return field.usesFieldId(fieldId);
         }
         else {
            return false;
         }
      }
      
      /**
       * @param testField
       * @return boolean
       */
      
      public boolean usesField(Field testField) {
         if (field != null) {
            return field.usesField(testField);
         }
         else {
            return false;
         }
      }
      
      /**
       * @param session
       */
      
      public boolean prepare(Sandbox session, MasterReport.ContextProvider context) {
         // With a context and an expression field, a field that fails the context check is
         // replaced by the context's resolved expression, and field.prepare is not called.
         // Otherwise field.prepare runs; a failing non-expression field fails the whole sheet,
         // while a failing expression field only gets flag 131072 and the pair still counts as
         // prepared.
         if (field != null) {
            if (context != null && field instanceof ExpressionField) {
             if (!context.checkField(session, field)) {
                if (field instanceof ExpressionField) {
                   field = context.resolveExpression("Style",  session, field, new GridInfoFieldProvider(session));
                }
             }
            }
            else if (!field.prepare(session)) {
               
               if (!(field instanceof ExpressionField)) {
                  
                  return false;
               }
               else {
                  field.addFlags(131072);
               }
            }
         }
         // Overriding styles are resolved against the session whether or not there is a field.
         if (style instanceof StyleSheetOverrider) {
            ((StyleSheetOverrider) style).resolve(session);
         }
         return true;
      }
      
      @Override
      public boolean referencesItem(Object item) {
         // The condition field is checked first, then the style if it can report references.
         if (Field.refersTo(field, item)) {
            return true;
         }
         if (style instanceof ItemReferencer) {
            return ((ItemReferencer) style).referencesItem(item);
         }
         return false;
      }

      /**
       * @return Field
       */
      
      public Field getField() {
         return field;
      }
      
      /**
       * @return Style
       */
      
      public MutableStyle getStyle() {
         return style;
      }
      
      /**
       * @return ExpressionField
       */
      
      @Override
      public ExpressionField getExpression() {
         // An expression field with a negative id is returned as the same instance, so edits to it
         // change the pair directly.
         if (field instanceof ExpressionField && field.getFieldId() < 0) {
            return (ExpressionField) field; // an expression already
         }
         ExpressionField expressionField = null;
         // Other expression fields are cloned with the default text cleared, leaving the pair's
         // own field untouched.
         if (field instanceof ExpressionField) {
            ExpressionField ff = (ExpressionField) field.clone();
            ff.setDefaultText(""); //$NON-NLS-1$
            expressionField = ff;
         }
         else if (field != null) {
            Sandbox session = Util.getSandbox();
            expressionField = new FilterField(session, -1, -1,
                  4, FieldDataOperator.getInstance());
            expressionField.tryParse(session, new GridInfoFieldProvider(session), field
                  .toString());
         }
         return expressionField;
      }
      
      /**
       * @param expressionField
       * @return boolean
       */
      
      @Override
      public boolean setExpression(ExpressionField expressionField) {
         // Accepts null, which makes the pair unconditional; always reports success.
         field = expressionField;
         return true;
      }
      
      @Override
      public Field getFilterField() {
         return field;
      }
      
      
      @Override
      public void setFilterField(Field field) {
         this.field = field;
         
      }

      
      @Override
      public void writeExternal(ObjectOutput out) throws IOException {
         // Writes style before field with no version number; readExternal must read in the same
         // order.
         out.writeObject(style);
         out.writeObject(field);
      }

      
      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         style = (MutableStyle)in.readObject();
         field = (Field)in.readObject();
      }
      
   }

   @Override
   public OutlineNode getParent2() {
      return null;
   }

   @Override
   public int getChildCount() {
      return 0;
   }

   @Override
   public boolean isExpanded() {
      return expanded;
   }

   @Override
   public boolean hasChildren() {
      return false;
   }

   @Override
   public ExtIterator getChildren() {
      // Iterates the pair list directly; a null list, as after the no-arg constructor, is passed
      // on as is.
      return new CollectionExtIterator(pairs);
   }

   @Override
   public void addChild(OutlineNode child) {
   }

   @Override
   public int getChildIndex(int childIndex) {
      return 0;
   }

   @Override
   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   @Override
   public SerializableReferenceProvider getSerializableReference() {
      // The stub carries only id and name, with pairs null; resolve turns it back into the
      // session's sheet.
      StyleSheet shc = new StyleSheet();
      shc.internalId = this.internalId;
      shc.localizedName = this.localizedName;
      return shc;
   }

   @Override
   public SerializableReferenceProvider resolve(Sandbox session) {
      // BY_NAME searches with a stub holding only this name. Any other mode searches with this
      // sheet.
      UnresolvableMode unresolvableMode = session.getUnresolvableMode();
      ResolveMode mode = session.getResolveMode();
      StyleSheet result = null;
      if (mode == ResolveMode.BY_NAME) {
         StyleSheet sheet = new StyleSheet();
         sheet.localizedName = this.localizedName;
         result = session.findStyleSheet(sheet);
      }
      else if (mode == ResolveMode.BY_ID) {
         result = session.findStyleSheet(this);
      }
      else {
         result = session.findStyleSheet(this);
      }
      // When no sheet is found, DROP returns null and KEEP returns this unresolved stub; any other
      // mode also returns null.
      if (result == null) {
         if (unresolvableMode == UnresolvableMode.DROP) {
            return null;
         }
         if (unresolvableMode == UnresolvableMode.KEEP) {
            return this;
         }
      }
      return result;
   }
   
   @Override
   public LocalizableString getLocalizableString() {
      return localizedName;
   }

   @Override
   public void getLocalizableItems(Object item, long itemId, String prefix,
         List<LocalizableItem> result) {
      // The key is the prefix plus ".Name"; prefix "Sheet1" gives "Sheet1.Name".
      result.add(new LocalizableItem(this, itemId, prefix + ".Name", getLocalizableString()));

   }
}
