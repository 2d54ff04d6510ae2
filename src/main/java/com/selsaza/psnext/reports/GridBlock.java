/*
 * Holds a report grid block's settings: a field column model, distribution options and column
 * model, a date range with a manual-range flag, a splitter column, display options and an optional
 * style sheet. The preference interfaces are met by handing out these fields directly, and the
 * grid-only members are stubs. Display options are merged with the style sheet lazily and cached,
 * and setDisplayOptions and setStyleSheet clear the cache. Blocks are saved with an explicit
 * version number. remapProvider rebinds fields, options, date range and style sheet to a sandbox.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewPreference;
import com.selsaza.psnext.projectplanner.ManualDateRangeProvider;
import com.selsaza.psnext.projectplanner.SplitterPositionPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.MutableGridStyleProvider;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.GridPropertiesEditPanel;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;

public class GridBlock extends BasicBlock implements DistrViewPreference, ManualDateRangeProvider.CanUseFormulas, MutableGridStyleProvider, SplitterPositionPanel.Pref, ItemReferencer {
  public static final long serialVersionUID = 475298908099864323L;

  /** the view showing this block's preference (not saved) */
  private transient DistrViewPreference.Owner owner;

  @Override
  public DistrViewPreference.Owner getOwner() {
    return owner;
  }

  @Override
  public void setOwner(DistrViewPreference.Owner owner) {
    this.owner = owner;
  }
  
  /**
   * Leaves the models null until readExternal fills them. remapProvider supplies defaults for
   * distribution options, date range and distribution column model if they are still null.
   */
  public GridBlock() {
    defaultIndex = -1;
  }
  
  @Override
  public Object clone() {
    return new GridBlock(this);
  }
  
  @Override
  public EditPanel getEditPanel() {
    return new GridPropertiesEditPanel(this);
  }
  
  /**
   * Returns the unstyled options, creating and storing them when absent; readExternal moves old
   * fonts in through here.
   */
  @Override
  public GridDisplayOptions getDefaultOptions() { 
    if (displayOptions != null)
      return displayOptions;

    displayOptions = new GridDisplayOptions(displayOptions);
    return displayOptions;
  }

  /**
   * With a style sheet, the stored options are copied and the sheet is applied to the copy, so
   * displayOptions stays unstyled. Without a sheet, the cache is the stored object itself. With no
   * stored options, a default object is cached but not stored.
   */
  @Override
  public GridDisplayOptions getDisplayOptions() {
    if (cachedDisplayOptions == null) {
      if (displayOptions != null) {
        if (styleSheet != null) {
          cachedDisplayOptions = new GridDisplayOptions(displayOptions);
          styleSheet.applyDisplayOptions(cachedDisplayOptions);
        } else {
          cachedDisplayOptions = displayOptions;
        }
      }
      else {
        cachedDisplayOptions = new GridDisplayOptions();
      }
    }
    return cachedDisplayOptions;
  }
  
  @Override
  public void setDisplayOptions(GridDisplayOptions options) {
    displayOptions = options;
    cachedDisplayOptions = null;
  }

  @Override
  public StyleSheet getBaseStyle() {
    return styleSheet;
  }

  /**
   * Sheets are keyed by internal id, so one collected earlier under the same id is replaced.
   */
  @Override
  public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
    if (styleSheet != null)
      map.put(styleSheet.getInternalId(), styleSheet);
  }
  
  @Override
  public void setStyleSheet(StyleSheet sheet) {
    // The cached options are reset so they are rebuilt with the new sheet's styling.
    styleSheet = sheet;
    cachedDisplayOptions = null;
  }

  @Override
  public void applyMap(Sandbox sb, Map substitution) {
    if (styleSheet != null)
      styleSheet = sb.substituteStyleSheet(styleSheet, substitution);
  }

  /**
   * A new block starts with the manual date range off, a date range over the current sandbox and
   * splitter column -1.
   */
  public GridBlock(int viewDefinitionId) {
    super.viewDefinitionId = viewDefinitionId;
    super.filterField = null;
    super.formulaField = null;
    super.index = -1;
    columnModel = new SimpleFieldInputGrid.SimpleFieldInputGridColumnModel(true);
    distrColumnModel = new FieldGridDistrColumnModel();
    distrOptions = new DistrViewOptions();

    setUseManualDateRange(false);
    setDateRange(new ExpressionDateRange(Util.getCurrentSandbox()));
    defaultIndex = -1;
  }
  
  /**
   * Clones every model and option object, so the copy can change without touching b. b's three
   * models and date range must be non-null; display options and style sheet may be null. The
   * styled cache is not copied and is rebuilt on first use.
   */
  public GridBlock(GridBlock b) {
    super(b);
    
    this.columnModel = (SimpleFieldInputGrid.SimpleFieldInputGridColumnModel)b.columnModel.clone(); // mapped in remapProvider()
    this.distrColumnModel = (FieldGridDistrColumnModel) b.distrColumnModel.clone();
    this.distrOptions = (DistrViewOptions) b.distrOptions.clone();
    this.distrEnabled = b.distrEnabled;
    this.dateRange = (ExpressionDateRange) b.getDateRange().clone();
    this.defaultIndex = b.defaultIndex;
    if (b.displayOptions != null)
      this.displayOptions = (GridDisplayOptions) b.displayOptions.clone();
    if (b.styleSheet != null)
      this.styleSheet = (StyleSheet) b.styleSheet.clone();
  }
  
  /**
   * Counts the distribution option entries for this block's view definition id.
   */
  public int getDistrViewIndex() {
    return distrOptions.countEntries(super.viewDefinitionId);
  }
  
  /**
   * Fields are written in the exact order readExternal reads them; the leading 4 is the format
   * version that readExternal branches on.
   */
  @Override
  public void writeExternal(ObjectOutput stream) throws IOException {
    stream.writeInt(4);
    super.writeExternal(stream);
    stream.writeObject(columnModel);
    stream.writeObject(distrOptions);
    stream.writeBoolean(distrEnabled);
    stream.writeObject(dateRange);
    stream.writeInt(defaultIndex);
    stream.writeObject(distrColumnModel);
    stream.writeObject(displayOptions);
    stream.writeObject(styleSheet);
  }

  @Override
  public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
    final int version = stream.readInt();
    super.readExternal(stream);
    
    columnModel = (SimpleFieldInputGrid.SimpleFieldInputGridColumnModel) stream.readObject();

    // Version 0 holds only the column model. Version 1 adds distribution options, the flag, the
    // date range and one unused object. 2 adds the splitter column, 3 the distribution column
    // model, and 4 the display options and style sheet. Fields missing from an older stream keep
    // their constructor values.
    if (version > 0) {
      distrOptions = (DistrViewOptions) stream.readObject();
      distrEnabled = stream.readBoolean();
      dateRange = (ExpressionDateRange) stream.readObject();
      if (version < 2) {
        stream.readObject(); // read and discarded
      }
    }
    if (version >= 2) {
      defaultIndex = stream.readInt();
    }
    if (version >= 3) {
      distrColumnModel = (FieldGridDistrColumnModel) stream.readObject();
    }
    if (version > 3) {
      displayOptions = (GridDisplayOptions)stream.readObject();
      styleSheet = (StyleSheet)stream.readObject();
    }
    
    // Fonts kept on the column model by older formats move into the display options. They are then
    // cleared so they are not applied again; getDefaultOptions creates the options if the stream
    // had none.
    if (columnModel.headerFont != null) {
      getDefaultOptions().setHeaderFont(columnModel.headerFont);
      columnModel.headerFont = null;
    }

    if (columnModel.cellFont != null) {
      getDefaultOptions().setBodyFont(columnModel.cellFont);
      columnModel.cellFont = null;
    }
  }
  
  @Override
  public void collectIds(Set result) {
    super.collectIds(result);
    for (int i = columnModel.getFieldCount() - 1; i >= 0; --i) {
      Cell.collectFieldRefs(columnModel.getField(i), result);      
    }
  }
  
  @Override
  public void remapProvider(Sandbox sandbox, MasterReport.ContextProvider context) {
    super.remapProvider(sandbox, context);
    for (int i = columnModel.getFieldCount() - 1; i >= 0; --i) {
      Field field = columnModel.getField(i);
      if (field != null) {
        columnModel.setColumnField(i, Cell.resolveField(Report.strings.getString("GridBlockField") + field.toString(), sandbox, field, context)); //$NON-NLS-1$
      }
    }
    if (distrOptions != null) {
      distrOptions.adaptToSandboxWithIds(sandbox, context.loopMap);
    }
    else {
      distrOptions = new DistrViewOptions();
    }
    if (dateRange != null)
      dateRange.setSandbox(sandbox);
    else {
      setUseManualDateRange(false);
      setDateRange(new ExpressionDateRange(sandbox));
    }
    if (distrColumnModel == null) {
      distrColumnModel = new FieldGridDistrColumnModel();
    }
    if (styleSheet != null) {
        StyleSheet remappedStyleSheet = sandbox.findStyleSheet(styleSheet);
        if (remappedStyleSheet != null) {
          styleSheet = remappedStyleSheet;
        } else {
          if (!styleSheet.prepareWithContext(sandbox, context))
            styleSheet = null;
        }
    }
  }

  @Override
  public boolean referencesItem(Object item) {
    for (int i = columnModel.getFieldCount() - 1; i >= 0; --i) {
      if (Field.refersTo(columnModel.getField(i), item))
        return true;
    }
    return super.referencesItem(item) || distrOptions.referencesItem(item) || dateRange.referencesItem(item);
  }
  
  @Override
  public boolean matchesField(Field field) {
    for (int i = columnModel.getFieldCount() - 1; i >= 0; --i) {
      Field gridField = columnModel.getField(i);
      if (gridField != null && gridField.isEquivalent(field)) {
        return true;
      }
    }
    if (super.matchesField(field)) return true;
    return false;
  }

  @Override
  public void collectReferencedFields(Sandbox context, int operation, Set result) {
    super.collectReferencedFields(context, operation, result);
    for (int i=columnModel.getFieldCount() - 1; i >= 0; --i) {
      Field field = columnModel.getField(i);
      if (field != null)
        field.collectFields(operation, result);
    }
  }

  @Override
  public ExpressionDateRange getDateRange() {
    return dateRange;
  }

  public void setDateRange(ExpressionDateRange range) {
    this.dateRange = range;
  }
  /**
   * The manual date range flag is stored in distrEnabled.
   */
  @Override
  public boolean isUseManualDateRange() {
    return distrEnabled;
  }

  @Override
  public void setUseManualDateRange(boolean useIt) {
    this.distrEnabled = useIt;
  }
  
  @Override
  public int getSplitterColumn() {
    return defaultIndex;
  }
  
  @Override
  public void setSplitterColumn(int index) {
    defaultIndex = index;
  }

  //
  // per-Block options.
  //
  private boolean distrEnabled;
  private ExpressionDateRange dateRange;    // time range state
  
  //
  // implementation of ManualDateRangeProvider pattern
  //
  @Override
  public Sandbox getSandbox() { return Util.getCurrentSandbox(); }

  //
  // implementation of DistrViewPreference pattern
  //
  @Override
  public DistrViewOptions getViewOptions()       { return distrOptions; }
  @Override
  public FieldGridColumnModel getGridColumnModel()  { return columnModel; } 
  @Override
  public FieldGridDistrColumnModel getColumnModel()  { return distrColumnModel; }
  /**
   * Takes the other preference's objects by reference without cloning, so both share them. Its
   * grid column model must be a SimpleFieldInputGridColumnModel, or the cast fails.
   */
  @Override
  public void copyFrom(DistrViewPreference pref) {
    distrOptions = pref.getViewOptions();
    columnModel = (SimpleFieldInputGrid.SimpleFieldInputGridColumnModel)pref.getGridColumnModel();
    distrColumnModel = pref.getColumnModel();    
  }

  //
  // implementations of required DistrViewPreference things which make no sense for grid blocks
  //
  @Override
  public boolean isShowAllProjects() {
    return false;
  }

  @Override
  public void setLocalizableString(LocalizableString string) {
  }
  @Override
  public LocalizableString getLocalizableString() {
    return null;
  }
  @Override
  public FieldSortObjectList getSortList() {
    return null;
  }
  @Override
  public void setShowAllProjects(boolean showAll) {
  }
  @Override
  public void sort() { }
  @Override
  public FieldListProvider createListProvider(Sandbox sb) {
    return null;
  }

  /**
   * Fonts come from the styled options, so style sheet settings apply to them.
   */
  public Font getTitleFont() {
    return getDisplayOptions().getHeaderFont();
  }
  
  public Font getDataFont() {
    return getDisplayOptions().getBodyFont();
  }

  //
  // instance data
  //
  public SimpleFieldInputGrid.SimpleFieldInputGridColumnModel columnModel;
  public DistrViewOptions distrOptions;
  public int defaultIndex;   // splitter column
  public FieldGridDistrColumnModel distrColumnModel;
  public GridDisplayOptions displayOptions;
  /**
   * Styled copy of displayOptions, or that object itself when no sheet is set; getDisplayOptions
   * rebuilds it after setDisplayOptions or setStyleSheet clears it.
   */
  private transient GridDisplayOptions cachedDisplayOptions;
  public StyleSheet styleSheet;
}
