package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.EffectiveWorkScheduleProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.MemoFieldGridCellEditor;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCostEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditorListener;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridEditorEvent;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

/**
 * A reporting widget for allowing users to enter information in the context of
 * a readable report.
 */
public class ReportInputField
  implements MasterReport.ReportGenerator, Externalizable, FieldCellEditorContainer,
  GridCellEditorListener, ActionListener, GridCellWithButtonEditor.ButtonActionAllower,
  StyleSheet.StyleSheetProvider, FormsHolder, ItemReferencer
{
  public static final long serialVersionUID = -8173271689881992488L;
  /**
   * Bundle for the header position labels and the fixed texts used below; headerPositions reads it
   * during static initialization, so it must stay declared above that array.
   */
  public final static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportInputField");
  /**
   * Position recorded by setPosition and returned by getPosition; -1 until set. Externalizable
   * deserialization runs the public no-arg constructor, so a read-back object starts at -1 again.
   */
  private transient int index = -1;

  /**
   * One header placement choice: rebuild uses kind as gridx and side as gridy of the header label,
   * and alignment as its anchor. The value component sits at grid (1,1), so kind 1 side 0 puts the
   * header above it, kind 1 side 2 below, kind 0 side 1 to the left and kind 2 side 1 to the
   * right.
   */
  public static class HeaderPosition {
    public int alignment;
    public String label;
    public int kind;
    public int side;

    public HeaderPosition(String label, int kind, int side, int alignment) {
      this.label = label;
      this.kind = kind;
      this.side = side;
      this.alignment = alignment;
    }

    /**
     * Returns the localized label, so a Swing list or combo box that renders these entries through
     * toString shows that text.
     */
    public String toString() {
      return label;
    }
  }

  /**
   * Maps a position code to an anchor, then returns the first headerPositions entry with the same
   * kind, side and anchor. Only kind 1 (above or below) is handled; any other kind, or a code
   * outside the switch (alignment stays -1, which no entry has), returns -1. Example: kind 1, side
   * 2, position 4 gives EAST and matches index 9.
   */
  public static int findHeaderIndex(int kind, int side, int position) {
    if (kind == 1) {
      int alignment = -1;
      switch (position) {
        case 0:
          alignment = GridBagConstraints.CENTER;
          break;
        case 2:
        case 10:
          alignment = GridBagConstraints.WEST;
          break;
        case 4:
        case 11:
          alignment = GridBagConstraints.EAST;
          break;
      }
      for (int i = 0; i < headerPositions.length; i++) {
        HeaderPosition hp = headerPositions[i];
        if (hp.kind == kind && hp.side == side && hp.alignment == alignment)
          return i;
      }
    }
    return -1;
  }

  /**
   * Indexed by cell.labelFlags: rebuild reads headerPositions[labelFlags] and adds a header only
   * for indexes 1 to 12, so entry 0 means no header. initDefaults picks index 1 (above, anchored
   * west) and the scale constructor picks 5 (left, anchored west).
   */
  public static final HeaderPosition[] headerPositions = new HeaderPosition[] {
    new HeaderPosition(resourceBundle.getString("None"), 0, 0, 0),
    new HeaderPosition(resourceBundle.getString("Top_"), 1, 0, GridBagConstraints.WEST),
    new HeaderPosition(resourceBundle.getString("Top_1"), 1, 0, GridBagConstraints.CENTER),
    new HeaderPosition(resourceBundle.getString("Top_2"), 1, 0, GridBagConstraints.EAST),
    new HeaderPosition(resourceBundle.getString("Left_"), 0, 1, GridBagConstraints.NORTHWEST),
    new HeaderPosition(resourceBundle.getString("Left_1"), 0, 1, GridBagConstraints.WEST),
    new HeaderPosition(resourceBundle.getString("Left_2"), 0, 1, GridBagConstraints.SOUTHWEST),
    new HeaderPosition(resourceBundle.getString("Bottom_"), 1, 2, GridBagConstraints.WEST),
    new HeaderPosition(resourceBundle.getString("Bottom_1"), 1, 2, GridBagConstraints.CENTER),
    new HeaderPosition(resourceBundle.getString("Bottom_2"), 1, 2, GridBagConstraints.EAST),
    new HeaderPosition(resourceBundle.getString("Right_"), 2, 1, GridBagConstraints.NORTHWEST),
    new HeaderPosition(resourceBundle.getString("Right_1"), 2, 1, GridBagConstraints.WEST),
    new HeaderPosition(resourceBundle.getString("Right_2"), 2, 1, GridBagConstraints.SOUTHWEST),
  };

  /**
   * Serialized cell holding the field, label field, formats and field id; every display built by
   * rebuild is derived from it.
   */
  public Cell cell;

  /**
   * Serialized placement and size in the report layout; HeaderLabel also reads its width to cap
   * header widths.
   */
  public ReportLayout.ReportLayoutConstraint constraint;

  /**
   * Created once by createPanel and reused after that, with its children removed before each
   * rebuild; refresh4 clears it so the next createPanel makes a new one.
   */
  transient public JPanel panel = null;

  /**
   * Set by createPanel before rebuild; getSandbox and fetchFieldData both dereference it, so those
   * calls need createPanel first.
   */
  transient public FieldIteratorProvider iteratorProvider;
  transient public MasterReport masterReport;
  transient public GridCellEditor editor;
  transient public GridCellTextAreaRenderer textAreaRenderer;
  transient public JComponent component;
  transient public JLabel headerLabel;
  transient public FieldDataProvider dataProvider;
  /**
   * True when updateField received a different provider, or when the enabled state flipped on an
   * editor that asks for a rebuild; it is passed to needsRebuild in refreshIfNeeded.
   */
  transient public boolean dataChanged;
  /**
   * True when the value component was wrapped in a scroll pane; updateTextState then ignores width
   * overflow when it decides on a tooltip.
   */
  transient public boolean scrolled;
  /**
   * Reentrancy guard: isEditing sets it for its whole body, and refreshIfNeeded skips rebuilding
   * while it is set.
   */
  transient public boolean updating;
  /**
   * Last value pushed into the editor or written from it. Updates are skipped when new data equals
   * it, writeValue suppresses a repeated error dialog for it, and null forces the next update to
   * go through.
   */
  transient public Object lastValue;
  /**
   * The cell after resolveIterated; for conditional cells it can be a different object from cell.
   * It is null until rebuild runs, and most display methods dereference it.
   */
  transient public Cell resolvedCell;
  /**
   * Set by createCheckBoxEditor; convertValue then hands data through unchanged, and
   * createEditorInfo is not asked for the default editor background.
   */
  transient public boolean checkbox;
  /**
   * Set when the merged editor formats carry their own background; setEditEnabled then leaves the
   * foreground alone instead of graying it.
   */
  transient public boolean backgroundSet;
  /**
   * Cell-enabled state of a button editor captured at the end of rebuild; setEditEnabled restores
   * it when editing is enabled again.
   */
  transient public boolean buttonAllowed;
  transient public boolean enabled;
  /**
   * Original foreground of a text component, saved before setEditEnabled grays it so it can be
   * restored.
   */
  transient public Color foreground;
  
  
  public void collectReports(FieldIteratorProvider it, List pages) {
  }

  /**
   * fixerUppers is ignored; the panel comes straight from createPanel.
   */
  public JPanel buildPanel(FieldIteratorProvider it, List fixerUppers) {
    return createPanel(it);
  }

  /**
   * Does nothing when the cell or its format info is null.
   */
  public void setFormatEnabled(boolean formatEnabled) {
    if (cell != null && cell.formatInfo != null)
      cell.formatInfo.setEnabled(formatEnabled);
  }

  /** Whether the field's format is inherited: its cell has no enabled format of its own. */
  public boolean isFormatInherited() {
    return cell == null || cell.formatInfo == null || !cell.formatInfo.isEnabled();
  }

  /** Makes the field's format inherited (true) or its cell's own (false); isFormatInherited() reads it back. */
  public void setFormatInherited(boolean inherited) {
    setFormatEnabled(!inherited);
  }

  /**
   * True only when rebuild chose the read-only text area renderer. Several methods test this
   * instead of editor, because in that case editor stays null.
   */
  public boolean hasTextArea() {
    return textAreaRenderer != null;
  }
  
  /**
   * Needs cell and cell.formatInfo to be non-null. The constraint becomes 50 by 20. An existing
   * label field is kept; otherwise the field's name with the pattern "{0}:" is used, or an empty
   * constant when there is no field. labelFlags 1 selects the header-above, anchored-west entry.
   */
  public void initDefaults() {
    constraint = new ReportLayout.ReportLayoutConstraint(100 / 2, 20);
    cell.formatInfo.expandable = false;
    if (cell.labelField == null) {
      if (cell.field != null)
        cell.labelField = new FieldNameField(cell.field, "{0}:");
      else
        cell.labelField = Cell.createConstantField("");
    }
    cell.labelFlags = 1;
  }

  /**
   * Needed by Externalizable; readExternal fills cell and constraint afterwards.
   */
  public ReportInputField() {
  }

  /**
   * The field id comes from the field's provider id, and the label is set before initDefaults,
   * which keeps it because it is no longer null.
   */
  public ReportInputField(Field field) {
    cell = new Cell(field, false);
    cell.fieldId = field.getProviderId();
    cell.labelField = new FieldNameField(field, "{0}:");
    initDefaults();
  }

  /**
   * Delegates with a new text cell built from the bundle's "Text" string.
   */
  public ReportInputField(int fieldId) {
    this(fieldId, new Cell(resourceBundle.getString("Text")));
  }
  
  /**
   * Adopts the caller's cell object itself and turns off auto-fit on it before the defaults are
   * applied.
   */
  public ReportInputField(int fieldId, Cell cell) {
    this.cell = cell;
    this.cell.formatInfo.autoFit = false;
    this.cell.fieldId = fieldId;
    initDefaults();
  }

  /**
   * Takes the cell through duplicate() and the constraint through clone() instead of sharing the
   * source's references. No display state is carried over, so the copy needs createPanel before it
   * can be shown.
   */
  public ReportInputField(ReportInputField ri) {
    cell = ri.cell.duplicate();
    constraint = (ReportLayout.ReportLayoutConstraint) ri.constraint.clone();
  }

  /**
   * Keeps an existing label when the cell has a field and otherwise builds the "{0}:" name label.
   * A cell without a field always gets an empty constant label, even if it had one. The header
   * index is taken as given.
   */
  public ReportInputField(
    Cell cell,
    ReportLayout.ReportLayoutConstraint constraint,
    int headerFlags) {
    this.cell = cell;
    this.constraint = constraint;
    if (this.cell.field != null) {
      if (this.cell.labelField == null)
        this.cell.labelField = new FieldNameField(this.cell.field, "{0}:");
    } else {
      this.cell.labelField = Cell.createConstantField("");
    }
    this.cell.labelFlags = headerFlags;
  }

  /**
   * Puts the header left of the value (index 5) with a non-proportional label format. HeaderLabel
   * then sizes the header from scaleFactor: scale 0.25 gives 0.25/0.75, so the header gets one
   * third of the component's preferred width.
   */
  public ReportInputField(
    Cell cell,
    ReportLayout.ReportLayoutConstraint constraint,
    double scale) {
    // The header flags passed here are replaced below.
    this(cell, constraint, 0);
    this.cell.labelFormatInfo = new CellFormatInfo();
    this.cell.labelFormatInfo.proportional = false;
    this.cell.labelFormatInfo.scale = scale;
    this.cell.labelFlags = 5;
  }

  /**
   * Writes the format version 5, then the constraint, then the cell; readExternal reads in this
   * same order and branches on the version, so any format change needs a new version and a
   * matching upgrade branch.
   */
  public void writeExternal(final ObjectOutput out) throws IOException {
    out.writeInt(5);
    out.writeObject(constraint);
    out.writeObject(cell);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    // Older streams have extra objects after the cell; the checks below read them in the order
    // they were written.
    int version = in.readInt();
    Object obj = null;
    // A failure reading the constraint is swallowed so the cell can still be restored; obj is then
    // left null.
    try {
      obj = in.readObject();
    } catch (Throwable t) {
      // keep deserializing even if the constraint cannot be read
      if (Util.isDebug())
        t.printStackTrace();
    }
    // Anything that is not a layout constraint is taken to be a Rectangle and wrapped in a new
    // constraint with both flags false.
    if (!(obj instanceof ReportLayout.ReportLayoutConstraint))
      constraint =
        new ReportLayout.ReportLayoutConstraint((Rectangle) obj, false, false);
    else
      constraint = (ReportLayout.ReportLayoutConstraint) obj;
    cell = (Cell) in.readObject();
    // Version 0 stored no label, so one is built from the field's name (the cell must have a
    // field); versions 1 and 2 stored the label text right after the cell.
    if (version < 1) {
      cell.labelField = Cell.createConstantField(cell.field.getName());
    } else if (version < 3) {
      cell.labelField = Cell.createConstantField((String) in.readObject());
    }
    // Version 2 also stored the header flags, after the label text; version 0 and 1 streams get
    // flags 1, the header above the value.
    if (version < 2) {
      cell.labelFlags = 1;
    } else if (version < 3) {
      cell.labelFlags = in.readInt();
    }
    if (version < 4) {
      cell.formatInfo.expandable = false;
    }
    
    // Pre-5 constant labels (field id -99) whose text is the field name plus a colon, or just the
    // field name, become FieldNameField labels with the "{0}:" or a null pattern, so the text is
    // derived from the field. Labels with id -14 that are already FieldNameField get the "{0}:"
    // pattern.
    if (version < 5) {
      if(cell.labelField != null) {
        // upgrade labels saved before version 5
        if(cell.labelField.getFieldId() == -99) {
          if (cell.labelField.toString().equals(cell.field.getName() + ":")) {
            cell.labelField = new FieldNameField(cell.field, "{0}:");
          } else if (cell.labelField.toString().equals(cell.field.getName())){
            cell.labelField = new FieldNameField(cell.field, null);
          }
        } else if(cell.labelField.getFieldId() == -14 && cell.labelField instanceof FieldNameField) {
          ((FieldNameField)cell.labelField).pattern = "{0}:";
        }
      }
    }      
    
  }

  /**
   * Set the index of this input field within a particular context.
   */
  public void setIndex(int i) {
    // Names whichever of the editor or the text area exists, using the index; a label-only display
    // is not named. This does not change the value that getPosition returns, which only
    // setPosition sets.
    if (editor != null) {
      String name = "EditReportInputField"+Integer.toString(i);
      editor.setName3(name);
    } else if (hasTextArea()) {
      String name = "ReportTextArea"+Integer.toString(i);
      textAreaRenderer.setTextFieldName(name);      
    }
  }


  /**
   * Get the current index in the MasterReport array.
   */
  public int getPosition() {
    return index;
  }

  /**
   * Record this object's current position in the MasterReport array.
   */
  public void setPosition(int i) {
    index = i;
  }

  /**
   * Get the constraints specifying this object's appearance
   */
  public ReportLayout.ReportLayoutConstraint getLayoutConstraint() {
    return constraint;
  }

  /**
   * Falls back to the cell's own text when there is no label or it renders as an empty string;
   * used in the null-component check message.
   */
  public String getTitleText() {
    if ((cell.labelField == null) || (cell.labelField.toString().isEmpty()))
      return cell.toString();
    else
      return cell.labelField.toString();
  }

  public Color getBackground2() {
    return Color.white;
  }

  public Color getForeground() {
    return Color.black;
  }

  /**
   * Editability is driven by updateField and rebuild through setEditEnabled, not by this call.
   */
  public void setEditable(boolean editable) {
    // do nothing
  }

  public MasterReport.ReportGenerator copy() {
    return new ReportInputField(this);
  }

  public void getLocalizableItems(
    Object parent,
    long fieldId,
    String propertyName,
    List<LocalizableItem> list) {
    cell.getLocalizableItems(parent, fieldId, propertyName, list);    
  }  

  public boolean usesField(Field field) {
    return cell.refersToField(field);
  }

  /**
   * For an EditableOnlySet the cell's editable flag is refreshed first. isEditable2 returns false
   * until rebuild has set resolvedCell.
   */
  public void collectFields(Sandbox sb, int level, Set details) {
    if (details instanceof MasterReport.EditableOnlySet) {
      cell.editable = isEditable2(sb);
    }
    cell.collectFields(sb, level, details);
  }

  public void collectIds(Set ids) {
    cell.collectReferencedFields(ids);
  }
  
  public void collectProjects(FieldIteratorProvider iter, Collection projects) {
  }

  public void applyIterator(FieldIteratorProvider iter) {
  }

  public void remapForms(Sandbox sb, Map map) {
    cell.remapForms(sb, map);
  }

  public void applyMap(Sandbox sb, Map map) {
    cell.applyMap(sb, map);
  }

  @Override
  public void collectStyleSheets(Sandbox sb, Map<Long, StyleSheet> map) {
    cell.collectStyleSheets(sb, map);
  }

  public BasicStyle getBaseStyle() {
    return cell.getBaseStyle();
  }

  /**
   * Keeps the field from before resolution. If resolveFields leaves the cell with no field, a text
   * field showing the expression text or the old field name takes its place, so the cell still
   * displays something.
   */
  public void loadContext(
    Sandbox sb,
    MasterReport.ContextProvider contextProvider) {
    contextProvider.setCell(cell);
    Field outer = cell.getField();
    cell.resolveFields(sb, contextProvider);
    if (cell.field == null && outer != null) {
      String text;
      if (outer instanceof ExpressionField) {
        text = ((ExpressionField) outer).getExpressionText((FieldSandbox) sb);
      } else {
        text = outer.getName();
      }

      cell.field = Cell.createTextField(sb, text);
    }
  }

  
  public boolean referencesItem(Object symbol) {
    return cell.referencesItem(symbol);
  }
  /**
   * Visible only while the cell has a field.
   */
  public boolean isVisible() {
    return cell.hasField();
  }
  public JPanel getPanel() {
    return panel;
  }
  /**
   * Rebuilds the panel contents in place (the same panel object is reused), then passes -1 to
   * MasterReport.assignPosition.
   */
  public void refreshWith(FieldIteratorProvider iterator) {
    createPanel(iterator);
    MasterReport.assignPosition(this, -1);
  }
  /**
   * Hands the cell to editCell together with a temporary header cell that carries the label, its
   * flags and its format. A true result copies those header settings back; conditional cells get
   * no header cell, so their label is left as it is. A negative field id is first replaced by the
   * field's provider id, or 1 when there is no field.
   */
  public boolean isCompatible(Sandbox sb, ReportComponent archetype) {
    if (cell.fieldId < 0) {
      if (cell.field != null)
        cell.fieldId = cell.field.getProviderId();
      else
        cell.fieldId = 1;
    }
    Cell headerCell = null;
    if (!(cell instanceof ConditionalCell)) {
      headerCell = new Cell(cell.labelField);
      headerCell.labelFlags = cell.labelFlags;
      headerCell.formatInfo = cell.labelFormatInfo;
      // editCell gets a fresh format when the label has none of its own.
      if (headerCell.formatInfo == null)
        headerCell.formatInfo = new CellFormatInfo();
    }
    if (cell.editCell((JDialog) null, sb, (Line) null, headerCell, archetype)) {
      if (headerCell != null) {
        cell.labelField = headerCell.getField();
        cell.labelFlags = headerCell.labelFlags;
        cell.labelFormatInfo = headerCell.formatInfo;
      }
      return true;
    } else
      return false;
  }

  public void setOwner(MasterReport mr) {
    masterReport = mr;
  }

  /**
   * Reusing the same panel keeps any parent container's reference valid across rebuilds;
   * iteratorProvider must be set before rebuild because rebuild reads the sandbox through it.
   */
  public JPanel createPanel(FieldIteratorProvider iterator) {
    this.iteratorProvider = iterator;
    if (panel == null) {
      panel = new JPanel(new ExtGridBagLayout()) {
        private static final long serialVersionUID = 1L;

        // The panel always reports itself as showing, whether or not it is in a visible window.
        public boolean isShowing() {
          return true;
        }

        public Dimension getPreferredSize() {
          return super.getPreferredSize();
        }

        // Keeps the background alpha in step with opacity, on Java 4 and later only. Color(int)
        // drops the alpha, so opaque (255,0,0,0) becomes (255,0,0,255); going non-opaque sets
        // alpha to 0 and keeps the RGB.
        public void setOpaque(boolean isOpaque) {
          super.setOpaque(isOpaque);
          if (Util.isJavaAtLeast(4)) {
            Color bg = getBackground();
            if (bg != null) {
              if (isOpaque) {
                if (bg.getAlpha() == 0)
                  setBackground(new Color(bg.getRGB()));
              } else {
                if (bg.getAlpha() != 0)
                  setBackground(
                    new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));
              }
            }
          }
        }
      };
    } else {
      // Clears the old children so rebuild does not add a second set of components.
      panel.removeAll();
    }
    rebuild();
    return panel;
  }

  public void layoutPanel() {
  }

  /**
   * Only drops the panel reference; the next createPanel builds a new one.
   */
  public void refresh4() {
    panel = null;
  }

  public FormatInfo getFormat() {
    return cell.formatInfo;
  }

  /**
   * Combines the constraint's x and y into one number. With x=10 and y=20: (5·100000+20)·100000+10
   * = 50002000010.
   */
  public double getScale() {
    double slope = 100000.0;
    double h = 5.0;
    return (h * slope + constraint.y) * slope + constraint.x;
  }

  public void applyPageSetup(Collection list, PageSetupPreference pageSetup) {
    ErrorProcessing.reportMessage("ReportInputFields cannot be printed this way.");
  }

  public void propagate(Sandbox sb, MasterReport mr) {
  }

  
  public void collectItems(Sandbox sb, Collection items) {
  }
  /**
   * Throws when createPanel has not yet supplied an iterator provider.
   */
  public Sandbox getSandbox() {
    return iteratorProvider.getSandbox();
  }
  public FieldDataProvider getFieldDataProvider() {
    return dataProvider;
  }
  public Field getField() {
    return cell.field;
  }
  /** The value the field shows (the one last put in its editor or written from it). */
  public Object getValue() {
    return lastValue;
  }
  public Slot getSlot() {
    return null;
  }

  /**
   * The cell's field id mapped through ReportPanel; writeValue and writeText pass it when they
   * open an undo edit.
   */
  public int getPanelIndex() {
    return MasterReport.ReportPanel.mapTypeCode(cell.fieldId);
  }
  /**
   * Stick whatever changes the user has made into the database.
   */
  public boolean isEditing() {
    // Despite its name, this method either refreshes an idle editor from the data or commits the
    // pending edit; it returns false only when the commit is refused.
    boolean ok = true;
    if (!updating) {
      try {
        updating = true;
        // No pending edit: fresh data is converted and pushed only when it differs from lastValue,
        // and resetEdit keeps the push from counting as a user edit.
        if (editor != null && !editor.hasEdit()) {
          FieldData data = fetchFieldData();
          if (data != null) {
            Object currentValue = convertValue(data);
            if (lastValue == null || !lastValue.equals(currentValue)) {
              editor.setValue3(currentValue);
              editor.resetEdit();
              lastValue = currentValue;
              updateTextState();
            }
          }
        } else {
          // uo stays null outside the client, where the text orientation is not remembered.
          UserOptions uo = null;
          if (Util.isClient()) {
            uo = Client.getUserOptions();
          }
          // Remember the text orientation of the corresponding field
          GridCellTextEditor gcte = null;
          if (editor instanceof GridCellWithButtonEditor) {
            GridCellWithButtonEditor gcwbe = (GridCellWithButtonEditor) editor;
            if (gcwbe.getEditor() instanceof GridCellTextEditor)
              gcte = (GridCellTextEditor) ((GridCellWithButtonEditor) editor).getEditor();
          } else if(editor instanceof GridCellTextEditor) {
            gcte = (GridCellTextEditor) editor;
          }
          if (gcte != null && uo != null) {
            Field field = cell.field;
            if (field != null) {
              String fieldId = Integer.toString(field.getCompositeId());
              if (gcte.getTextComponent().getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT) {
                uo.getGlobalOptions().getSelectedItems().add(fieldId);
              } else {
                uo.getGlobalOptions().getSelectedItems().remove(fieldId);
              }
            }
          }
          
          // The refresh is scheduled even when the commit fails, so dependent fields are redrawn
          // from the current data.
          ok = commitEditor();
          // Tell the parent report panel to refresh dependent fields
          scheduleRefresh();
        }
      } finally {
        // Cleared in finally so an exception does not block every later call.
        updating = false;
      }
    }
    return ok;
  }
  
  /**
   * Request a refresh to occur later.
   */
  public void scheduleRefresh() {
    // Let the main panel hosting the field refresh all dependent fields,
    // once the value has been set by swing event propagation
    Runnable proc = new Runnable() {
      public void run() {
        refreshParentPanel();
      }
    };
    SwingUtilities.invokeLater(proc);
  }
  
  /**
   * Refresh the parent report panel.
   * Called after certain events to allow it to refresh the other displayed fields
   */
  public void refreshParentPanel() {
    
    // Walks up the ancestors to the nearest ReportPanel and notifies it with the field id and an
    // event whose source is the field. Nothing happens when there is no panel or no such ancestor.
    if (panel != null) {
      for (Container parent = panel.getParent(); 
        parent != null;
        parent = parent.getParent()) {
        if (parent instanceof MasterReport.ReportPanel) {
          ((MasterReport.ReportPanel) parent).notifyChanged(cell.fieldId, new ChangeEvent(getField()));
          break;
        }
      }
    }
  }
  
  public void refresh() {
    updateEditor();    
  }

  /**
   * The flag argument is ignored. With an editor, the data is reloaded only if the provider is not
   * a Locker or its lock succeeds, and an OrganizedPO then gets DB state 3. A refresh is scheduled
   * in every case.
   */
  public void setEditing(boolean isEditingMode) {
    if (editor != null) {
      if (!(dataProvider instanceof Locker) 
          || Locker.Helper.tryLock((Locker) dataProvider)) {
        updateEditor();
        if (dataProvider instanceof OrganizedPO) {
          OrganizedPO dataProvider = (OrganizedPO) this.dataProvider;
          if (dataProvider != null)
             dataProvider.setDBstate(3);
        }
      }
    }
    scheduleRefresh();
  }

  /**
   * dataChanged compares provider identity. An editable model with a null provider only clears the
   * provider; two nulls change nothing. A field id of 0 keeps the current provider. Editability is
   * then chosen in this order: published OrganizedPO, read-only display, editable model, and
   * finally the field's own writability.
   */
  public void updateField(
    FieldSandbox sb,
    FieldDataProvider dp,
    EditableFieldModel efm) {
    dataChanged = (dataProvider != dp);
    if (efm != null && dp == null) {
      dataProvider = dp;
      return;
    }
    if (dp == null && dataProvider == null)
      return;
    boolean oldEnabled = enabled;
    if (cell.fieldId != 0)
      dataProvider = dp;
    
    if (dataProvider instanceof OrganizedPO && ((OrganizedPO) dataProvider).isPublished()) {
      setEditEnabled(false);
    } else if (isReadOnly()) {
      setEditEnabled(true);
    } else if (efm != null) {
      setEditEnabled(dataProvider != null
        && efm.isEditable(sb, dataProvider, cell.field, null));
    } else {
      setEditEnabled(
        dataProvider != null
          && isEditable2((Sandbox) sb)
          && cell.field.isWritable(sb, dataProvider, (Slot) null, (FieldContext) null));
    }    
    // this will invalidate the current editor if needed
    if(!dataChanged) {
      // Same provider but a flipped enabled state on an editor that asks for a rebuild: marking
      // the data as changed makes refreshIfNeeded rebuild it.
      if (editor != null && editor.needsRebuild(true) && dataProvider != null && oldEnabled != enabled)
        dataChanged = true;
    }
    // Always update the contents 
    updateEditor();
  }

  /**
   * Text components get their editable state, with summary cells never editable. With no explicit
   * background they are also grayed when disabled, and their saved foreground comes back when
   * enabled. Other components get enabled, except that labels stay enabled, and every direct child
   * follows isEnabled.
   */
  private void setEditEnabled(boolean isEnabled) {
    if (component != null) {
      if (backgroundSet && component instanceof JTextComponent)
        ((JTextComponent) component).setEditable(isEnabled && !resolvedCell.isSummary());
      else if (component instanceof JTextComponent) {
        if (foreground == null) {
          foreground = component.getForeground();
        }
        ((JTextComponent) component).setEditable(isEnabled && !resolvedCell.isSummary());
        if (!isEnabled) {
          component.setForeground(Color.GRAY);
        } else{
          component.setForeground(foreground);
        }
      } else {
        // labels are kept enabled so they are not grayed out
        component.setEnabled(component instanceof JLabel || isEnabled);
      }
      for(int i =0; i < component.getComponentCount(); i++) {
        component.getComponent(i).setEnabled(isEnabled);
      }
      
      // The button state is driven through the editor itself
      if (editor instanceof GridCellWithButtonEditor) {
        GridCellWithButtonEditor btnEditor = (GridCellWithButtonEditor) editor;
        if (!isEnabled && dataProvider != null) {
          btnEditor.setCellEnabled(false);
        } else {
          btnEditor.setCellEnabled(buttonAllowed);
        }
        btnEditor.getButton().setEnabled(true);
      }
      
    } else {
      // A missing component only triggers the check failure; enabled is still recorded below.
      Verify.check(false, "Component associated with Input Field should never be null: " + getTitleText());
    }
    enabled = isEnabled;
  }

  /**
   * Called by the button editor before its action. An enabled cell over a Locker needs the lock
   * (and an OrganizedPO then gets DB state 3); in every other case the action is allowed.
   */
  public boolean isActionAllowed() {
    if (editor instanceof GridCellWithButtonEditor
        && ((GridCellWithButtonEditor) editor).isCellEnabled()
        && dataProvider instanceof Locker) {
      if (!Locker.Helper.tryLock((Locker) dataProvider))
        return false;
      if (dataProvider instanceof OrganizedPO) {
        ((OrganizedPO) dataProvider).setDBstate(3);
      }
    }
    return true;
  }

  /**
   * @return true if the commit was done, false if it cannot be done
   */  
  public boolean commitEditor()  {
    boolean okToChangeValue = true;
    if (editor != null && editor.hasEdit()) {
      if (dataProvider instanceof Locker) {
        if (!Locker.Helper.tryLock((Locker) dataProvider)) {
          okToChangeValue = false;
        }
        else if (dataProvider instanceof OrganizedPO) {
          ((OrganizedPO) dataProvider).setDBstate(3);
        }
      }
      if (okToChangeValue) {
        Object obj = editor.getValue3();
        if (obj == null)
          obj = "";
        okToChangeValue = writeValue(obj, cell.format);
        // Recorded after the write, so on success the next updateEditor finds no change and leaves
        // the editor alone.
        lastValue = obj;
      }
      editor.resetEdit();
      if (okToChangeValue == false) {
        lastValue = null; // so that the rejection message will come up again for the user to see again
        updateEditor();  // to get the rejected value out of the UI and in sync with data
      }
    }
    return okToChangeValue;
  }
  
  /*
   * Writes a value to the field. Returns success.
   */
  private boolean writeValue(Object value, FieldFormat format) {
    boolean success = true;
    Field field = cell.field;
    Sandbox sb = getSandbox();
    if (dataProvider != null && dataProvider.isUndoable())
      sb.getUndoSupport().beginEdit("Edit_ReportInput_Field", field.getName(), getPanelIndex());
    try {
      if (value instanceof FieldRichTextData || value instanceof FieldCostData)
        field.storeData(sb, dataProvider, (FieldData) value, null, null);
      else {
        String text = value.toString();
        field.putData(sb, dataProvider, text, null, format);
      }
    } catch (FieldPutDataException e) {
      if (e.getMessage() != null) {
        if (lastValue == null || !lastValue.equals(value)) {
          final String message = e.getMessage();
          Runnable proc = new Runnable() {
            public void run() {
              MessageDialog.showError(Client.getFrame(), message, "dlgRptInpFieldError");
            }
          };
          SwingUtilities.invokeLater(proc);
        }
      }
      if (dataProvider != null && dataProvider.isUndoable())
        sb.getUndoSupport().cancelEdit();
      success = false;
    }
    if(dataProvider != null && dataProvider.isUndoable()) {
      sb.getUndoSupport().endEdit();
    }
    return success;
  }

  /**
   * Same undo and error handling as writeValue, but always writes text; the calendar path uses it
   * with its own date format.
   */
  private boolean writeText(String text, FieldFormat format) {
    boolean success = true;
    Field field = cell.field;
    Sandbox sb = getSandbox();
    if (dataProvider != null && dataProvider.isUndoable())
      sb.getUndoSupport().beginEdit("Edit_ReportInput_Field", field.getName(), getPanelIndex());
    try {
      field.putData(sb, dataProvider, text, null, format);
    } catch (FieldPutDataException e) {
      if (e.getMessage() != null) {
        if (lastValue == null || !lastValue.equals(text)) {
          final String message = e.getMessage();
          Runnable proc = new Runnable() {
            public void run() {
              MessageDialog.showError(Client.getFrame(), message, "dlgRptInpFieldError");
            }
          };
          SwingUtilities.invokeLater(proc);
        }
      }
      if (dataProvider != null && dataProvider.isUndoable())
        sb.getUndoSupport().cancelEdit();
      success = false;
    }
    if(dataProvider != null && dataProvider.isUndoable()) {
      sb.getUndoSupport().endEdit();
    }
    return success;
  }
  
  
  
  /**
   * Get the data to put into the editor.
   */
  public FieldData fetchFieldData() {
    FieldData data;
    Field field = cell.field;
    if (dataProvider != null || field instanceof ConstantField) {
      try {
        data =
          field.getDataForced(
            getSandbox(),
            dataProvider,
            null,
            iteratorProvider.buildIterator(
              dataProvider,
              field.getProviderId(),
              null),
            null);
      } catch (FieldGetDataException e) {
        data = new FieldStringData(getSandbox(), e.getDisplayText());
      }
    } else {
      data = field.getDataCopy();
      data.resetState();
    }
    return data;
  }
    
  /**
   * Rebuilds when the editor asks, when resolving the cell now gives a different cell (a condition
   * switched), or for a combo editor whose resolved field evaluates true. Nothing is rebuilt while
   * updating is set.
   */
  private void refreshIfNeeded() {
    // if we need to build the thing from scratch:
    if (!updating && (
      (editor != null && editor.needsRebuild(dataChanged)) ||
      resolvedCell != cell.resolveIterated(getSandbox(), dataProvider, iteratorProvider) || 
      (editor instanceof GridCellComboBoxEditor && resolvedCell.field.evaluatesTrue())  
    )) {
      refreshWith(iteratorProvider);
      panel.validate();
    }
  }
  

  /**
   * Update the contents of the component for the current data object.
   * We need only update the contents.
   */
  public void updateEditor() {
    refreshIfNeeded();
    // update component contents with new DataProvider
    Object obj = fetchFieldData();
    Icon i = cell.icon;
    // A bar icon takes its fill from the numeric value; any failure leaves it empty at 0.
    if (i instanceof Cell.BarIconAdapter) {
      Cell.BarIconAdapter bia = (Cell.BarIconAdapter) i;
      try {
        bia.fillFraction = ((FieldData) obj).getDoubleValue();
      } catch (Throwable t) {
        // the safe thing: when in doubt, show 'empty'.
        bia.fillFraction = 0.0;
      }
    }
    if (editor != null) {
      GridCellEditor rawEditor = editor;
      // Only text editors get the formatted string from convertValue; checkbox, combo and cost
      // editors receive the FieldData object itself.
      if (rawEditor instanceof GridCellWithButtonEditor) {
        rawEditor = ((GridCellWithButtonEditor) editor).getEditor();
      }
      if (rawEditor instanceof GridCellTextEditor) {
        obj = convertValue(obj);
      }
      if (lastValue == null || !lastValue.equals(obj)) {
        editor.setValue3(obj);
        editor.resetEdit();
        lastValue = obj;
        updateTextState();
      }
    } else if (hasTextArea()) {
      Object convertedData = convertValue(obj);
      if (lastValue == null || !lastValue.equals(convertedData)) {
        textAreaRenderer.setValue(convertedData);
        lastValue = convertedData;
        updateTextState();
      }
    }
  }
  
  /**
   * Finds the text component shown: the component itself, the text area's component, a text
   * editor's component, or an editable combo's editor component. A non-editable combo instead
   * switches to the truncating renderer when its format truncates.
   */
  public void updateTextState() {
    JTextComponent textComp = null;
    if (component instanceof JTextComponent) {
      textComp = (JTextComponent) component;
    } else if (hasTextArea()) {
      textComp = textAreaRenderer.getTextComponent();
    } else if (editor != null) {
      GridCellEditor rawEditor = editor;
      if (editor instanceof GridCellWithButtonEditor) {
        rawEditor = ((GridCellWithButtonEditor) editor).getEditor();        
      }
      if (rawEditor instanceof GridCellTextEditor) {
        textComp = ((GridCellTextEditor)rawEditor).getTextComponent();
      } else if (rawEditor instanceof GridCellComboBoxEditor) {
        GridCellComboBoxEditor gcb = (GridCellComboBoxEditor) rawEditor;
        if (gcb.getComboBox().isEditable()) {
          Component c = gcb.getComboBox().getEditor().getEditorComponent();
          if (c instanceof JTextComponent)
            textComp = (JTextComponent)c;         
        } else {
          if (resolvedCell.formatInfo.isTruncating()) {
            ((GridCellComboBoxEditor)rawEditor).useTruncatingRenderer();
          }
        }
      }      
    }
    if (textComp != null) {
      // For content types 2 and 12 with a truncating format on an unlocked cell the caret goes to
      // the end; every other text starts at position 0, so its beginning is visible.
      if((resolvedCell.field.getContentType() == 2 ||
          resolvedCell.field.getContentType() == 12) && !resolvedCell.isLocked() && 
          resolvedCell.formatInfo.isTruncating()) { 
        // place the caret at the end of the text
        textComp.setCaretPosition(textComp.getDocument().getLength());
      } else {
        textComp.setCaretPosition(0);
      }
    }
    
    
    // Sets a tooltip only once the component has a width: when the text is taller than the view,
    // or wider and not in a scroll pane. Calculated fields resolve and keep a provider for
    // formatSlot; others use the fetched data's text. A blank result removes the tooltip, and any
    // failure is ignored except for a debug trace.
    try {
      Dimension viewSize = component.getSize();
      if (viewSize.width > 0) {
        Dimension prefDim = component.getPreferredSize();
        String tip = null;
        if (prefDim.height > viewSize.height || (
          !scrolled && prefDim.width > viewSize.width)) {
          if (cell.field.isCalculated()) {
            // resolve the data provider as we do not know it here.
            dataProvider = FieldIteratorProvider.resolveFieldDataProvider(getSandbox(), dataProvider, cell.fieldId);
            tip = cell.field.formatSlot(dataProvider, null);
          } else {
            tip = fetchFieldData().toString();
          }
          
          if (tip != null) {
            tip = tip.trim();
            if (tip.length() == 0)
              tip = null;
          }
        }
        // we want to support multiline truncatable components
        if (component instanceof JPanel) {
            // A panel component passes the tip to every JComponent child except buttons.
            for (int i = 0; i < component.getComponentCount(); i++) {
                Component child = component.getComponent(i);
                // JComponents but not the buttons in ReportInputField
                if (child instanceof JComponent && !(child instanceof JButton)) {
                    ((JComponent)child).setToolTipText(tip);
                }
            }
        } else {
          component.setToolTipText(tip);
        }
      }
    } catch (Throwable t) {
      if (Util.isDebug())
        t.printStackTrace();
    }
  }

  /**
   * Starting an edit first syncs or commits through isEditing.
   */
  public void editingStarted(GridEditorEvent evt) {
    isEditing();
  }

  public Grid getGrid() {
    return null;
  }

  /**
   * Writes what was typed, reloads the editor from the stored data (which also shows a rejected
   * value being reverted), then refreshes dependent fields.
   */
  public void editingStopped(GridEditorEvent evt) {
    // a stop (focus leaving the field) keeps what was typed
    commitEditor();
    updateEditor();
    scheduleRefresh();
  }

  public void editingCanceled(GridEditorEvent evt) {
  }

  /**
   * Enter in a text field commits through isEditing; any other source, such as the calendar
   * button, opens the date picker.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof JTextField) {
      isEditing();
    } else {
      // make pending edits commit before the calendar opens
      Util.stopEditing();
      Object obj = null;
      Sandbox sb = getSandbox();
      WorkSchedule ws;
      if (dataProvider instanceof EffectiveWorkScheduleProvider)
        ws = ((EffectiveWorkScheduleProvider) dataProvider).getWorkSchedule();
      else
        ws = sb.getWorkSchedule();
      // The short date and time format with a four-digit year both shows the current value to the
      // calendar and formats the chosen date, so the text written back parses with the same
      // format.
      FieldDateData.DateFieldFormat fieldFormat =
        new FieldDateData.StyleDateFormat(DateFormat.SHORT, DateFormat.SHORT, false);
      fieldFormat.forceFourDigitYear();
      CalendarDialog cd =
        CalendarDialog.showFromText(
          component,
          sb,
          ws,
          cell.field.formatData(
            (FieldSandbox) sb,
            dataProvider,
            (Slot) null,
            (ExtIterator) null,
            (FieldFormat) fieldFormat));
      cd.show();
      boolean isCellEnabled = true;
      if (editor instanceof GridCellWithButtonEditor) {
        isCellEnabled = ((GridCellWithButtonEditor) editor).isCellEnabled();
      }
      // Writes only when a date was chosen and the button editor's cell is enabled; otherwise
      // refresh puts the stored value back on screen.
      String text = cd.formatSelectedDate(fieldFormat);
      if (text != null && isCellEnabled) {
        writeText(text, fieldFormat);
        updateEditor();
        scheduleRefresh();
      } else {
        refresh();
      }
    }
  }
  /**
   * Layers the formatting in order: template title font, then the base cell's format when the cell
   * was resolved to another one, then the resolved format (later values win), then the panel font
   * as a fallback. Right-to-left comes from the remembered user option or field flag 1073741824.
   * The editable state follows isEditable2 and the field's writability.
   */
  public GridCellEditorInfo createEditorInfo(Object obj, boolean isEditor) {
    GridCellEditorInfo editorInfo = new GridCellEditorInfo(null);
    if (masterReport instanceof TemplateSetup.TemplateMasterReport) {
      TemplateSetup.TemplateMasterReport mr = (TemplateSetup.TemplateMasterReport) masterReport;
      editorInfo.setFont(mr.getTitleFont());
    }
    // two formats cases
    if (resolvedCell != cell)
      cell.formatInfo.applyTo(editorInfo);

    resolvedCell.formatInfo.applyTo(editorInfo);
    if (editorInfo.getFont() == null){
      editorInfo.setFont(panel.getFont());
    }
    UserOptions uo = null;
    if (Util.isClient()) {
      uo = Client.getUserOptions();
    }
    Field field = cell.field;
    if (field != null) {
      String fieldId = Integer.toString(field.getCompositeId());
      editorInfo.rightToLeft =  (uo != null && uo.getGlobalOptions().getSelectedItems().contains(fieldId)) || field.hasFlags(1073741824);
    }
    
    // Editors without a background take the default text-field background; an explicit one sets
    // backgroundSet, so setEditEnabled keeps those colors.
    if (isEditor) {
      if (editorInfo.getBackground() == null) {
        // for simple editors with no formatting, use the same colors as
        // text-fields in the client.
        editorInfo.setBackground(new JTextField().getBackground());
      } else {
        backgroundSet = true;
      }
    }

    // Styles render in the same order as the formats, base cell first and resolved cell last.
    if (resolvedCell != cell) {
      BasicStyle basicStyle = cell.getBaseStyle();
      if(basicStyle != null)
        basicStyle.render(obj, editorInfo, null, null);
    }
    BasicStyle basicStyle = resolvedCell.getBaseStyle();
    if(basicStyle != null)
      basicStyle.render(obj, editorInfo, null, null);
    Sandbox sb = getSandbox();
    editorInfo.setEditing(
      isEditable2(sb)
        && cell.field.isWritable(
          (FieldSandbox) sb,
          dataProvider,
          (Slot) null,
          (FieldContext) null));

    return editorInfo;
  }

  /*
   * Resets the state and rebuilds the editor or display component for the
   * current data provider.
   */
  private void rebuild() {
    Sandbox sb = getSandbox();
    // reset all state variables
    resolvedCell = null;
    dataProvider = null;
    lastValue = null;
    backgroundSet = false;
    checkbox = false;
    buttonAllowed = false;
    editor = null;
    textAreaRenderer = null;
    updating = false;
    dataChanged = false;
    scrolled = false;
    component = null;
    this.headerLabel = null;
    foreground = null;
    // For the dataProvider, start with the current effective iterator
    int fieldId = cell.fieldId;
    if (dataProvider == null
      || dataProvider != iteratorProvider.getCurrent(fieldId)) {
      dataProvider = iteratorProvider.getCurrent(fieldId);
      if (dataProvider == null) {
        // There is no current iterator on this, so let's use the global one at this level
        dataProvider = sb.getGlobalProvider(fieldId, iteratorProvider.getScope());
      }
      // If no global one was active then use by default the first one
      if (dataProvider == null) {
        Iterator iter =
          iteratorProvider.iteratorFor(
            fieldId,
            (FieldIteratorProvider.FieldIteratorFilterProvider) null);
        if (iter.hasNext())
          dataProvider = (FieldDataProvider) iter.next();
      }
      iteratorProvider.putContext(fieldId, (Object) dataProvider);
    }
    try {
      // Resolve the forms to swap in conditional cells if needed
      resolvedCell = cell.resolveIterated(sb, dataProvider, iteratorProvider);
      if (resolvedCell != cell) {
        cell.field = resolvedCell.field;
        cell.format = resolvedCell.format;
        // keep the formatting of the fallback cell
        if (cell instanceof ConditionalCell)
          resolvedCell.formatInfo.copyFrom(((ConditionalCell)cell).fallbackCell.formatInfo);
      }
      // get basic info ready
      int headerFlags = resolvedCell.labelFlags;
      String labelText;
      // The label is formatted against the sandbox root object. A resolved cell with an empty
      // label, such as one from an else branch, uses the base cell's label.
      if (resolvedCell.labelField == null || resolvedCell.labelField.toString().length() == 0) {
        // for cells resolved in an "else" conditional expression that have no label field of their own
        // -> use the label from the base cell
        labelText = cell.labelField.formatData((FieldSandbox) sb, (FieldDataProvider) sb.getRootObject(), (Slot) null,
          (ExtIterator) null, (FieldFormat) null);
      } else {
        labelText = resolvedCell.labelField.formatData((FieldSandbox) sb, (FieldDataProvider) sb.getRootObject(),
          (Slot) null, (ExtIterator) null, (FieldFormat) null);
      }
      Object data = fetchFieldData();
      checkbox = false;
      JComponent bottomComponent = null;
      Insets insets;
      FieldData data2 = resolvedCell.getField().getFieldData();
      // isMemo starts from data type id 2 and is cleared by the branches that pick a non-text
      // display. Only when it is still set and the cell is locked does the value get a wrapping
      // text area inside a vertical-scroll pane.
      boolean isMemo = (data2 != null && data2.getTypeId() == 2);
      // Summary and transparent cells get a read-only display with no insets: a label for blank
      // text, a checkbox for unformatted boolean data, a text area renderer for text cells,
      // no-header cells or transparent cells, and otherwise a text editor that is made
      // non-editable.
      if (resolvedCell.isSummary()
        || isTransparent()) {
        // Regular component -> work out how it will be laid out and sized
        insets = new Insets(0, 0, 0, 0);
        if ((resolvedCell.isTextCell() && resolvedCell.getDisplayText().length() == 0) ||
            (resolvedCell.isFormulaCell() && resolvedCell.getDisplayText().equals("\"\""))) {
          isMemo = false;
          // blank display -- show as a label to make sure we get
          // background coloring right
          component =
            new JLabel(null, resolvedCell.getIcon(), SwingConstants.LEFT);
          GridCellRendererInfo info = new GridCellRendererInfo(null);
          // two formats cases
          if (resolvedCell != cell)
            cell.formatInfo.applyTo(info);

          resolvedCell.formatInfo.applyTo(info);
          // The label becomes opaque only when the merged formats supply a background, so that
          // color actually paints.
          if (info.getBackground() != null) {
            component.setBackground(resolvedCell.formatInfo.background);
            component.setOpaque(true);
          }
        } else if (
          data instanceof FieldBooleanData && resolvedCell.format == null) {
          isMemo = false;
          editor = createCheckBoxEditor(sb);
        } else if (
          resolvedCell.isTextCell() || headerFlags == 0 || isTransparent()) {
          // read-only text is shown through a text area renderer
          textAreaRenderer = new GridCellTextAreaRenderer(false, resolvedCell.isLocked()) {
            public void setValue(Object value) {
              if (value instanceof FieldRichTextData) {
                getTextComponent().setDocument(
                  ((FieldRichTextData) value).resolveDocument());
              } else {
                super.setContent(value, null);
              }
            }
          };
          textAreaRenderer.setEditable(false);
          GridCellEditorInfo info = createEditorInfo(data, false);
          data = convertValue(data);
          component =
            (JComponent) textAreaRenderer.prepareRenderer(info, data);
          component.setEnabled(false);
        } else {
          if(isMemo && resolvedCell.isLocked()) {
            ExtJTextArea jta = new ExtJTextArea();
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
            editor = new GridCellTextEditor(jta);              
          } else {
            editor = new GridCellTextEditor();
          }
          data = convertValue(data);
        }
        // No component yet means an editor was chosen; checkboxes ask for no default background. A
        // missing editor falls back to a label showing the bundle's problem text. Text components
        // are made non-editable; other components are disabled.
        if (component == null) {
          GridCellEditorInfo info =
            createEditorInfo(data, !checkbox);
          if (editor == null)
            component =
              new JLabel(
                resourceBundle.getString("Problem_creating_component"),
                null,
                SwingConstants.LEFT);
          else {
            component =
              (JComponent) editor.prepareEditor(info, data);
            if (component instanceof JTextComponent) {
              ((JTextComponent) component).setEditable(false);
              component.setBackground(info.getBackground());
            } else {
              component.setEnabled(false);
            }
          }
        }
      } else {
        // Editor component -> work out how it will be laid out and sized
        insets = new Insets(2, 2, 2, 2);
        if (cell.field.isGridCellEditorProvider()) {
          editor = cell.field.getEditor(this);
          if (editor == null) {
            editor = new GridCellTextEditor();
          }
          if(!editor.needsRebuild(true)) {
            if ( editor instanceof AbstractGridCellEditor 
                && cell.field instanceof DefaultField
                && ((DefaultField)cell.field).getExpressionField() != null
                && ((DefaultField)cell.field).getExpressionField().getContentType() == 12) {   
              ((AbstractGridCellEditor) editor).setFormattedInput(true);
            }
          }
          GridCellEditor rawEditor = editor;
          if (rawEditor instanceof GridCellWithButtonEditor) {
            GridCellWithButtonEditor gcwbe = (GridCellWithButtonEditor) editor;
            // Clicking the field's button first calls Util.stopEditing, as the calendar path does.
            gcwbe.getButton().addActionListener(
              new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  Util.stopEditing();
                }
              });
            rawEditor = gcwbe.getEditor();
          }
          // A locked memo swaps in a wrapping text area with the same border. It goes inside the
          // button editor unless that editor is a memo editor, in which case the text editor
          // replaces it. A non-text inner editor clears isMemo.
          if (rawEditor instanceof GridCellTextEditor) {
            if(isMemo && resolvedCell.isLocked()) {              
              ExtJTextArea jta = new ExtJTextArea();
              jta.setBorder(((GridCellTextEditor) rawEditor).getTextComponent().getBorder());
              jta.setLineWrap(true);
              jta.setWrapStyleWord(true);
              rawEditor = new GridCellTextEditor(jta);
              if (!(editor instanceof MemoFieldGridCellEditor)
                  && editor instanceof GridCellWithButtonEditor)
                ((GridCellWithButtonEditor) editor).setEditor(rawEditor);
              else
                editor = rawEditor;
            }
          }  else {
            isMemo = false; 
          }
          // Enter in a single-line field reaches actionPerformed and commits, and the cut key gets
          // the clearing variant for formula fields.
          if (rawEditor instanceof GridCellTextEditor) {
            JTextComponent comp =
              ((GridCellTextEditor) rawEditor).getTextComponent();
            if (comp instanceof JTextField) {
              ((JTextField) comp).addActionListener(this);
            }
            installCutAction(comp);
          }
        } else {
          // Dates get a calendar button only when the cell is editable and the field is writable;
          // the button reports to actionPerformed through its non-text-field branch.
          if (data instanceof FieldDateData) {
            isMemo = false; 
            FieldGridTextEditor fgte = new FieldGridTextEditor(sb);
            if(isEditable2(sb) 
                && cell.field.isWritable(
                  (FieldSandbox) sb,
                  dataProvider,
                  (Slot) null,
                  (FieldContext) null)) {
              GridCellWithButtonEditor button =
                new GridCellWithButtonEditor(fgte);
              button.getButton().addActionListener(this);
              button.getButton().setIcon(ImageUtil.getIcon("calendar.png"));
              JTextComponent comp = fgte.getTextComponent();
              if (comp instanceof JTextField) {
                ((JTextField) comp).addActionListener(this);
              }
              button.setFormattedInput(true);
              editor = button;
            } else {
              fgte.setFormattedInput(true);
              editor = fgte;
            }
            data = convertValue(data);
          } else if (data instanceof FieldCostData) {
            // Enter in the cost editor's text field also commits; failing to attach the listener
            // is only reported. The cost data takes the cell's format, or the field's default when
            // there is none.
            editor = new GridCellCostEditor(this);
            ((GridCellCostEditor) editor).setFormattedInput(true);
            try {
              ((JTextField) ((GridCellTextEditor) ((GridCellCostEditor) editor)
                .getEditor()).getTextComponent())
                  .addActionListener(this);
            } catch (Throwable t) {
              Verify.report(t, "Can't set action listener for ReportInputField");
            }
            FieldFormat ff = cell.format;
            if (ff == null) {
              ff = cell.field.getDefaultFormat();
            }
            ((FieldCostData) data).setFormat(ff);
          } else if (data instanceof FieldBooleanData) {
            isMemo = false;
            // A bundled boolean format becomes a combo box listing the true text first, then the
            // false text; any other boolean becomes a checkbox.
            if (resolvedCell.format instanceof FieldBooleanData.BundledBooleanFormat) {
              FieldBooleanData.BundledBooleanFormat bumleFormat = (FieldBooleanData.BundledBooleanFormat)resolvedCell.format;
              editor = new GridCellComboBoxEditor(new DefaultComboBoxModel(new Object[] {bumleFormat.textFor(true), bumleFormat.textFor(false)}));            
            } else {
              editor = createCheckBoxEditor(sb);
            }
          } else if (isMemo && resolvedCell.isLocked()) {
            ExtJTextArea jta;
            // In a scroll pane the grandparent is the pane itself (the viewport is the parent), so
            // the preferred width shrinks by the scroll bar width plus 1: 300 with a 15-wide bar
            // gives 284.
            if (constraint.scrollable) {
              jta = new ExtJTextArea() {
                public Dimension getPreferredSize() {
                  Dimension pref = super.getPreferredSize();
                  // leave room for the vertical scroll bar
                  Container scrollParent = getParent().getParent();
                  if (scrollParent instanceof JScrollPane) {
                    JScrollBar bar = ((JScrollPane) scrollParent).getVerticalScrollBar();
                    pref.setSize(pref.getWidth() - bar.getPreferredSize().getWidth() - 1.0,
                      pref.getHeight());
                  }
                  return pref;
                }
              };
            } else {
              jta = new ExtJTextArea();
            }
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
            jta.setBorder(new GridCellTextEditor().getTextComponent().getBorder());
            editor = new GridCellTextEditor(jta);
          } else {
            // Enter in the text field commits through actionPerformed; failing to attach the
            // listener is only reported.
            editor = new GridCellTextEditor();
            try {
              ((JTextField) ((GridCellTextEditor) editor).getTextComponent())
                  .addActionListener(this);
            } catch (RuntimeException t) {
              Verify.report(t, "Can't set action listener for ReportInputField");
            }
            data = convertValue(data);
          }
        }
        // Registering this object as the editor's listener routes the edit start, stop and cancel
        // events back to the methods above.
        GridCellEditorInfo info = createEditorInfo(data, true);
        component =
          (JComponent) editor.prepareEditor(info, data);
        if (checkbox) {
          component.setOpaque(false);
        }
        editor.addEditorListener(this);
      }

      GridCellEditor rawEditor = editor;
      if (rawEditor instanceof GridCellWithButtonEditor) {
        rawEditor = ((GridCellWithButtonEditor) editor).getEditor();
      }
      // Combo boxes are shown decorated here.
      if (rawEditor instanceof GridCellComboBoxEditor) {
        ((GridCellComboBoxEditor) rawEditor).setUndecorated(false);
      }      
      JComponent customTooltipComp = null;
      // Check for a custom tooltip from the original cell
      if (cell.field instanceof DefaultField) {
        String toolTip = ((DefaultField)cell.field).getToolTipText();
        if (toolTip != null) {
          // Set it on the component that displays the text
          if (component instanceof GridCellTextAreaRenderer) {
            ((GridCellTextAreaRenderer) component).getTextComponent().setToolTipText(toolTip);
          } else {
            component.setToolTipText(toolTip);
            // We also need to propagate to the child ones
            if (component instanceof Container) {
              for(int i =0; i < component.getComponentCount(); i++) {
                Component child = component.getComponent(i);
                if (child instanceof JComponent)
                  ((JComponent)child).setToolTipText(toolTip);
              }
            }
          }
        }
      }
      // Locked memos are wrapped in a pane with a vertical bar as needed, and text area renderers
      // in a borderless pane with no bars. In both cases component then refers to the text
      // component inside the pane.
      JComponent comp = component;
      if (isMemo && resolvedCell.isLocked()) {
        JScrollPane jsp = new JScrollPane();
        NimbusUtilities.setContentMargins(jsp, new Insets(1, 1, 1, 1));
        jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        if(textAreaRenderer != null) {
          component = textAreaRenderer.getTextComponent();
        }
        jsp.setViewportView(component);
        comp = jsp;
        scrolled = true;
      } else if (textAreaRenderer != null) {
        JScrollPane scroll = new JScrollPane();
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(
          ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        if(textAreaRenderer != null) {
          component = textAreaRenderer.getTextComponent();
        }
        scroll.setViewportView(component);
        comp = scroll;
        scrolled = true;
      }
      // paint the component
      
      updateTextState();      
      // The value fills grid cell (1,1) with weight 1 in both directions, which leaves (0,1),
      // (1,0), (1,2) and (2,1) free for the header positions.
      panel.add(
        comp,
        new GridBagConstraints(
          1,
          1,
          1,
          1,
          1.0,
          1.0,
          GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH,
          insets,
          0,
          0));
      // Borders come from the resolved format when it applies borders, else from the base cell's
      // format; the border moves from the panel to the value component.
      FormatInfo f = resolvedCell.formatInfo;
      if (f == null || !f.applyBorders)
        f = cell.formatInfo;
      if (f.applyBorders) {
        comp.setBorder(new ReportComponentBorder(f, true));
        panel.setBorder(null);
      }
      // Headers are added only for flags 1 to 12 and never for text cells. With no icon and no
      // text, a single space keeps the label from having zero size.
      if (headerFlags > 0 && headerFlags < headerPositions.length && !resolvedCell.isTextCell()) {
        if (resolvedCell.getIcon() == null && labelText.length() == 0) {
          labelText = " ";
        }
        this.headerLabel = new HeaderLabel(labelText, resolvedCell.getIcon(), comp);
        // compute the header justification
        int justification = headerPositions[headerFlags].alignment;
        double expansion = 0.0;
        if (resolvedCell.labelFormatInfo != null) {
          // Label position 0 puts the text after the icon, 1 before it, 2 above it and 3 below it;
          // any other value leaves Swing's defaults.
          switch (resolvedCell.labelFormatInfo.position) {
            case 0 :
              headerLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
              headerLabel.setVerticalTextPosition(SwingConstants.CENTER);
              break;
            case 1 :
              headerLabel.setHorizontalTextPosition(SwingConstants.LEADING);
              headerLabel.setVerticalTextPosition(SwingConstants.CENTER);
              break;
            case 2 :
              headerLabel.setHorizontalTextPosition(SwingConstants.CENTER);
              headerLabel.setVerticalTextPosition(SwingConstants.TOP);
              break;
            case 3 :
              headerLabel.setHorizontalTextPosition(SwingConstants.CENTER);
              headerLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
              break;
          }            
          // A fixed-ratio label competes for extra width with weight scaleFactor() against the
          // value's weight 1.0: scale 0.25 gives a weight of about 0.33.
          if (!resolvedCell.labelFormatInfo.proportional && !resolvedCell.labelFormatInfo.inches) {
            expansion = scaleFactor();
          }
          if (resolvedCell.labelFormatInfo.alignment != -1) {
              headerLabel.setHorizontalAlignment(resolvedCell.labelFormatInfo.alignment);
          }
          if (resolvedCell.labelFormatInfo.colorsSet)
            headerLabel.setForeground(resolvedCell.labelFormatInfo.foreground);
          if (resolvedCell.labelFormatInfo.fontSet) {
            headerLabel.setFont(resolvedCell.labelFormatInfo.font);         
          }
        }
        // Without a label font of its own, a template report's text font is used.
        if ((resolvedCell.labelFormatInfo == null || !resolvedCell.labelFormatInfo.fontSet)
            && this.masterReport instanceof TemplateSetup.TemplateMasterReport) {
          TemplateSetup.TemplateMasterReport  templateSetup = (TemplateSetup.TemplateMasterReport) this.masterReport;
          Font f1 = templateSetup.getTextFont();
          if (f1 != null)
            headerLabel.setFont(f1);                  
        }        
        headerLabel.setOpaque(false);
        panel.add(
          this.headerLabel,
          new GridBagConstraints(
            headerPositions[headerFlags].kind,
            headerPositions[headerFlags].side,
            1,
            1,
            expansion,
            0.0,
            justification,
            GridBagConstraints.HORIZONTAL,
            new Insets(2, 2, 2, 2),
            0,
            0));
      }
      panel.setOpaque(false);

      // Saves the button editor's initial cell state for setEditEnabled and makes this object the
      // judge of its button actions.
      if (editor instanceof GridCellWithButtonEditor) {
        buttonAllowed =
          ((GridCellWithButtonEditor) editor).isCellEnabled();
        ((GridCellWithButtonEditor) editor).setActionAllower((GridCellWithButtonEditor.ButtonActionAllower) this);
      }
      // The initial editability follows the same priority as updateField without an editable
      // model.
      if (dataProvider instanceof OrganizedPO && ((OrganizedPO) dataProvider).isPublished()) {
        setEditEnabled(false);
      } else {
          boolean isEditable = isEditable2(sb);
        setEditEnabled(isReadOnly() || 
          (dataProvider != null
          && isEditable
          && cell.field.isWritable(
            (FieldSandbox) sb,
            dataProvider,
            (Slot) null,
            (FieldContext) null)));
      }
      // Clears any edit flag that building the editor may have set, so nothing is committed until
      // the user types.
      if (editor != null) {
        editor.resetEdit();
      }
      
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  
  /**
   * Install an action into the specified component which can empty the component text of a calculated field
   * @param comp The text component to install the action into.
   */
  public void installCutAction(JTextComponent comp) {
    if(comp != null && resolvedCell.field instanceof UserField && 
        ((UserField)resolvedCell.field).getFormula() != null) {
      ActionMap am = comp.getActionMap();
      if (am != null){
        Action cutAction = am.get("cut");
        if (cutAction instanceof Action 
            && !(cutAction instanceof  MyDoAClearWithCutAction)) {
          Action ma = new MyDoAClearWithCutAction(comp, cutAction);
          am.put("cut", ma);
        }
      }
    }
  }
  

  // Cut action that also clears the field data when the text becomes empty.
  class MyDoAClearWithCutAction implements Action {
    public Action delegate;
    public JTextComponent tc;

    public MyDoAClearWithCutAction(JTextComponent tc, Action delegate) {
      this.tc = tc;
      this.delegate = delegate;

    }
    
    public void actionPerformed(ActionEvent e) {
      
      // The user data is read before the cut runs, so the check reflects the state before the text
      // changed.
      UserData userData = ((UserField) resolvedCell.field).getUserData(dataProvider);
      delegate.actionPerformed(e);
      if (userData != null && tc.getText().length() == 0) {
        try {
          resolvedCell.field.putCurrentData((FieldSandbox) getSandbox(), dataProvider, (Slot) null,
            (FieldContext) null);
          // Resetting the edit first makes isEditing reload the field's data instead of committing
          // the empty text.
          editor.resetEdit();
          isEditing();
        } catch (FieldPutDataException ex) {
          // leave the field unchanged
        }
      }
    }

    public Object getValue(String key) {
      return delegate.getValue(key);
    }

    public void putValue(String key, Object value) {
      delegate.putValue(key, value);
    }

    public void setEnabled(boolean b) {
      delegate.setEnabled(b);
    }

    public boolean isEnabled() {
      return delegate.isEnabled();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
      delegate.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
      delegate.removePropertyChangeListener(listener);
    }
  }
    
  /**
   * True only for content type 2 whose field data has type id 22; any exception, such as an
   * unresolved cell, gives false.
   */
  public boolean isRichTextField() {
    try {
      if (resolvedCell.getField().getContentType() != 2)
        return false;
      else
        return resolvedCell.getField().getFieldData().getTypeId() == 22;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Construct an object to show in the editor, given the data value passed in
   */
  public Object convertValue(Object data) {
    Object info = data;
    if (!checkbox && !(data instanceof FieldRichTextData)) {
      if (!(data instanceof FieldData))
        info = "";
      else {
        FieldFormat ff = resolvedCell.format;
        if (ff == null) {
          ff = resolvedCell.field.getDefaultFormat();
        }
        if (ff == null || ff.accepts((FieldData) data)) {
          if (ff != null && ff.blanksValue() && ((FieldData) data).isEditable()) {
            info = "";
          } else {
            if (data instanceof FieldCostData) {
              ((FieldCostData) data).setFormat(ff);
            } else {
              if (isRichTextField())
                info = new FieldRichTextData(getSandbox(), ((FieldData)data).format2(ff));
              else 
                info = ((FieldData) data).format2(ff);
            }
          }
        }
      }
    }
    return info;
  }

  /**
   * Text area displays, unbuilt fields and summary cells count as read-only; a summary shown with
   * a checkbox editor does not.
   */
  public boolean isReadOnly() {
    return hasTextArea()
      || resolvedCell == null
      || (resolvedCell.isSummary() && !(editor instanceof FieldGridCheckBoxEditor));
  }  
  
  /**
   * Needs resolvedCell: true when the field's isOptionOne holds and its format sets a fully
   * transparent background.
   */
  public boolean isTransparent() {
    return resolvedCell.getField().isOptionOne()
        && resolvedCell.formatInfo.colorsSet
        && resolvedCell.formatInfo.background.getAlpha() == 0;
  }
  
  /**
   * False until rebuild has resolved a field, for summary cells, when sb's access rights equal
   * 256, and when the field's provider id is not accepted for getSandbox()'s rights. Otherwise
   * true only when there is a provider, or when the field's provider id is 0.
   */
  public boolean isEditable2(Sandbox sb) {
    if ((resolvedCell == null)
      || (resolvedCell.isSummary())
      || (resolvedCell.field == null)) {
      return false;
    } else {
      if (sb.accessRights == 256L)
        return false;
      if(!SimpleFieldInputGrid.isAcceptedType(resolvedCell.field.getProviderId(), getSandbox().accessRights))
        return false;
      if(dataProvider != null || resolvedCell.field.getProviderId() == 0) {
        // The cell contains a valid context for the field
        return true;
      }
    }
    return false;
  }

  /**
   * Turns off the resolved format's colors and sets checkbox, which changes how convertValue and
   * the editor-info lookup treat this field.
   */
  public GridCellEditor createCheckBoxEditor(Sandbox sb) {
    GridCellEditor ge;
    FieldGridCheckBoxEditor fgcbe = new FieldGridCheckBoxEditor(sb);
    fgcbe.setHorizontalAlignment(SwingConstants.LEFT);
    fgcbe.getCheckBox().setOpaque(false);
    resolvedCell.formatInfo.colorsSet = false;
    checkbox = true;
    ge = fgcbe;
    return ge;
  }

  /**
   * Turns a ratio into a weight scale/(1-scale), clamped to at most 0.99/0.01 = 99: 0.5 gives 1.0,
   * 0.25 gives about 0.33, and 1.2 is clamped to give 99.
   */
  public double scaleFactor() {
    double scale = resolvedCell.labelFormatInfo.scale;
    if (scale >= 0.99)
      scale = 0.99;
    return scale / (1.0 - scale);
  }
  
  /**
   * Header label whose width follows the label format: natural size when proportional, scale times
   * 96 when in inches, or else a share of the value component's width.
   */
  private class HeaderLabel extends JLabel {
    public JComponent component;

    public HeaderLabel(String text, Icon icon, JComponent component) {
      super(text, icon, SwingConstants.LEFT);
      this.component = component;
    }
    /**
     * Preferred size keeps the minimum height. The inches case uses scale·96, so 1.5 gives 144;
     * otherwise the width is the value's preferred width times scaleFactor, so 300 at scale 0.25
     * gives 100.
     */
    public Dimension getPreferredSize() {
      if (resolvedCell.labelFormatInfo == null || resolvedCell.labelFormatInfo.proportional)
        return super.getPreferredSize();
      Dimension min = headerLabel.getMinimumSize();
      if (resolvedCell.labelFormatInfo.inches) {
        int width = (int)(resolvedCell.labelFormatInfo.scale* 96.0);
        return new Dimension(width, (int) min.getHeight());
      }
      double scale = scaleFactor();
      Dimension pref = component.getPreferredSize();
      int width = (int)(pref.getWidth()*scale);
      return new Dimension(width, (int) min.getHeight());
    }
    /**
     * In inches mode the minimum width is scale·96, capped at the constraint width. Otherwise the
     * constraint width times scale is used when it is below the natural minimum: width 200 at
     * scale 0.25 gives 50, under a natural 80.
     */
    public Dimension getMinimumSize() {
      if (resolvedCell.labelFormatInfo == null || resolvedCell.labelFormatInfo.proportional)
        return super.getMinimumSize();
      Dimension min = super.getMinimumSize();
      if (resolvedCell.labelFormatInfo.inches) {
        int width = (int)(resolvedCell.labelFormatInfo.scale* 96.0);
        int max =  (int)(ReportInputField.this.getLayoutConstraint().getWidth());
        if( width > max)
          return new Dimension(max, (int) min.getHeight());

        return new Dimension(width, (int) min.getHeight());
      }
      double scale = resolvedCell.labelFormatInfo.scale;
      int width = (int)(ReportInputField.this.getLayoutConstraint().getWidth() * scale);
      if( width < min.getWidth())
        return new Dimension(width, (int) min.getHeight());
      return super.getMinimumSize();
    }
  }
}
