package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;
import javax.swing.SwingConstants;

/**
 * Format settings (borders, font, colors and style sheet) for grid cells.
 */
public class FormatInfo implements Externalizable, ItemReferencer {
  /**
   * the serialization version
   * Version 1 is the starting point
   * Version 2 adds information about style sheet.
   */
  public static final long serialVersionUID = 3911965470652681982L;


// borders

  /**
   * boolean indicating whether the cell has borders at all.
   */
  public boolean applyBorders = false;

  /**
   * boolean indicating whether the cell be rendered with a bottom border.
   */
  public boolean borderBottom = true;

  /**
   * boolean indicating whether the cell will be rendered with a top border.
   */
  public boolean borderTop = true;

  /**
   * boolean indicating whether the cell will be rendered with a right border.
   */
  public boolean borderRight = true;

  /**
   * boolean indicating whether the cell will be rendered with a left border.
   */
  public boolean borderLeft = true;

  /**
   * Thickness of the border
   */
  public int borderWidth = 0;

  /**
   * Visibility of border
   */
  public boolean borderVisible;

  /**
   * Color of the borders.
   */
  public Color borderColor;




  /* ----------------------- font ------------------------- */

  /**
   * boolean indicating whether a Font has been set.
   */
  public boolean fontSet = false;

  /**
   * Font object to render strings with, if fontSet == true
   */
  public java.awt.Font font = null;

  /**
   * a String with the font name to be used to render strings with.
   */
  public String fontName = "SansSerif";

  /**
   * an integer with the font size to be used to render strings with.
   */
  public int fontSize = 12;

  /**
   * boolean indicating whether text will be underlined.
   */
  public boolean underlined = false;

  /**
   * boolean indicating whether the print font is italic.
   */
  public boolean italic = false;

  /**
   * boolean indicating whether the print font is bold.
   */
  public boolean bold = false;




 /* ----------------------- colors ------------------------- */

  /**
   * boolean indicating whether the foreground and background colors
   * have any meaning.
   */
  public boolean colorsSet = false;

  /**
   * foreground color for rendering text.
   */
  public Color foreground = Color.black;

  /**
   * Background color for rendering text.
   */
  public Color background = Color.white;

  /** Padding (spacing) around the text, in pixels. */
  public int pad = 0;

  /**
   * Optional style sheet applied to the cell.
   */
  public StyleSheet styleSheet;

  /*--------------------------------------------------------------------------*/

  /**
   * a constructor with default values.
   */

  public FormatInfo() {
  }

  /*--------------------------------------------------------------------------*/

  /**
   * This method returns the style sheet of this format.
   *
   * @return the style sheet that is used or null if none is used
   */
  public BasicStyle getStyleSheet() {
    return styleSheet;
  }

  /** Puts the style sheet of this format, if any, into the map under its internal id. */
  public void collectStyleSheets(Map<Long, StyleSheet> map) {
    if (styleSheet != null)
      map.put(styleSheet.getInternalId(), styleSheet);
  }

  // The same services under the names the report parts use

  public void loadContext(Sandbox sandbox, MasterReport.ContextProvider context) {
    resolveStyleSheet(sandbox, context);
  }

  public void resolveReferences(Sandbox sandbox, MasterReport.ContextProvider context) {
    resolveStyleSheet(sandbox, context);
  }

  public void resolveFields(Sandbox sandbox, MasterReport.ContextProvider context) {
    resolveStyleSheet(sandbox, context);
  }

  public void collectFields(int providerId, Set fields) {
    collectStyledFields(providerId, fields);
  }

  public void collectIds(Set ids) {
    collectStyleIds(ids);
  }

  public boolean refersToField(Field f) {
    return hasStyleFor(f);
  }

  public boolean usesField(Field f) {
    return hasStyleFor(f);
  }

  public void mapItems(Sandbox sandbox, Map styleSheets) {
    remapStyleSheet(sandbox, styleSheets);
  }

  public void remapItems(Sandbox sandbox, Map styleSheets) {
    remapStyleSheet(sandbox, styleSheets);
  }

  public Color getForeground2() {
    return foreground;
  }

  public void setForeground2(Color c) {
  }

  public Color getBackground2() {
    return background;
  }

  public void setBackground2(Color c) {
  }

  /** The conditional styles of the format: its style sheet, applied to each value shown. */
  public StyleSheet getConditionalFormat() {
    return styleSheet;
  }

  /** The cell style of the format (its style sheet). */
  public StyleSheet getCellFormat() {
    return styleSheet;
  }

  /*--------------------------------------------------------------------------*/

  /**
   * Determines whether the style sheet uses the given field.
   *
   * @param field is the field of interest
   * @return true if the format info contains a style sheet that uses the field
   */
  public boolean hasStyleFor(Field field) {
    if (styleSheet != null) {
      return styleSheet.usesField(field);
    }
    return false;
  }

  /*--------------------------------------------------------------------------*/

  /**
   * Checks whether the style sheet uses the given field ID
   *
   * @param fieldId to check for
   * @return true if the style sheet uses the field ID
   */
  public boolean hasStyleAt(int fieldId) {
    if (styleSheet != null) {
      return styleSheet.usesFieldId(fieldId);
    }
    return false;
  }

  /*--------------------------------------------------------------------------*/

  /**
   * Collects all field IDs within a style assigned to the cell.
   *
   * @param fieldIds is the set to add field IDs to.
   */
  public void collectStyleIds(Set<Long> fieldIds) {
    if (styleSheet != null) {
      styleSheet.collectFieldIds(fieldIds);
    }
  }

  /*--------------------------------------------------------------------------*/

  /**
   * Collects all fields within a style assigned to the cell.
   *
   *
   * @param customFieldId the field ID of the custom field
   * @param fields        is the set to add fields to.
   */
  public void collectStyledFields(int customFieldId, Set<Field> fields) {
    if (styleSheet != null) {
      styleSheet.collectFields(customFieldId, fields);
    }
  }

  /*--------------------------------------------------------------------------*/

  /**
   * This method updates a style sheet.
   *
   * @param sandbox   the sandbox the style sheet exists in.
   * @param formsMap the map of form objects.
   */
  public void remapStyleSheet(Sandbox sandbox, Map<Long, StyleSheet> formsMap) {
    // The instanceof test also skips a null style sheet.
    if (styleSheet instanceof StyleSheet) {
      styleSheet = sandbox.remapStyleSheet(styleSheet, formsMap);
    }
  }

  /**
   * This resolves the StyleSheets
   *
   *
   * @param sandbox the sandbox to resolve the style sheet in
   * @param context the context to prepare the style sheet with
   */
  public void resolveStyleSheet(Sandbox sandbox, MasterReport.ContextProvider context) {
    if (styleSheet instanceof StyleSheet) {
      // Only a style sheet with a positive internal ID is looked up in the sandbox. When it is
      // found, it replaces this one and no context preparation happens.
      if (styleSheet.getInternalId() > 0) {
        StyleSheet resolved = sandbox.findStyleSheet(styleSheet);
        if (resolved != null) {
          styleSheet = resolved;
          return;
        }
      }
      // otherwise prepare the style sheet for the context
      if(!styleSheet.prepareWithContext(sandbox, context))
        styleSheet = null;

      }
  }

  /*--------------------------------------------------------------------------*/

  /**
   * we reference the given style sheet only,
   * @param referenceTestObject the candidate to test against
   */
  public boolean referencesItem(Object referenceTestObject) {
    // This compares identity, not equals, so an equal but separate style sheet instance does not
    // count as referenced.
    return (referenceTestObject instanceof StyleSheet) &&
            referenceTestObject == styleSheet;
  }

  // ------------ internal methods -------------------------------------

  /**
   * Implements the Externalizable interface.
   *
   * @param out the stream to write to.
   * @exception IOException if serialization fails.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Version 1 means no style sheet follows and version 2 means one does. readExternal uses this
    // to decide whether to read the trailing object.
    int version = 1;
    if (styleSheet != null) // auto upgrades
      version = 2;
    if (pad != 0)
      version = 3;

    out.writeInt(version);
// borders
    out.writeBoolean(this.applyBorders);
    out.writeBoolean(this.borderBottom);
    out.writeBoolean(this.borderTop);
    out.writeBoolean(this.borderRight);
    out.writeBoolean(this.borderLeft);
    out.writeInt(this.borderWidth);
    out.writeBoolean(this.borderVisible);
    out.writeObject(borderColor);

    // font
    out.writeBoolean(this.fontSet);
    out.writeObject(this.font);
    out.writeObject(this.fontName);
    out.writeInt(this.fontSize);
    out.writeBoolean(this.underlined);
    out.writeBoolean(this.italic);
    out.writeBoolean(this.bold);

    // colors
    out.writeBoolean(this.colorsSet);
    out.writeObject(this.foreground);
    out.writeObject(this.background);

    // The style sheet is written from version 2 on (null when there is none in version 3), then
    // the padding from version 3 on.
    if(version > 1)
      out.writeObject(styleSheet);
    if(version > 2)
      out.writeInt(pad);
  }

  /**
   * Compares fonts from the format info.
   *
   * @param formatInfo1 The format info to compare with.
   */
  public boolean fontDiffers(FormatInfo formatInfo1) {
    // fontName on this object must be non-null. Names are compared ignoring case. The Font object
    // and fontSet are not compared.
    return !(this.fontName.equalsIgnoreCase(formatInfo1.fontName)) || this.fontSize != formatInfo1.fontSize ||
            this.underlined != formatInfo1.underlined || this.italic != formatInfo1.italic ||
            this.bold != formatInfo1.bold;
  }

  /**
   * Compares foreground and background colors from the format info.
   *
   * @param formatInfo1 The format info to compare with.
   */
  public boolean colorsDiffer(FormatInfo formatInfo1) {
    // Both colors on this object must be non-null. colorsSet is not compared.
    return !(this.foreground.equals(formatInfo1.foreground)) || !(this.background.equals(formatInfo1.background));
  }

  public boolean bordersDiffer(FormatInfo formatInfo1) {
    // Only the four side flags are compared. Width, color, visibility and applyBorders are
    // ignored.
    return borderBottom != formatInfo1.borderBottom
      || borderTop != formatInfo1.borderTop
      || borderRight != formatInfo1.borderRight
      || borderLeft != formatInfo1.borderLeft;
  }


  /**
   * Implements the Externalizable interface. So, the default constructor and readExternal
   * can be used.
   *
   * @param in the stream to read from.
   * @exception IOException if serialization fails.
   * @exception ClassNotFoundException if deserialization fails.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    this.applyBorders = in.readBoolean();
    this.borderBottom = in.readBoolean();
    this.borderTop = in.readBoolean();
    this.borderRight = in.readBoolean();
    this.borderLeft = in.readBoolean();
    // A version 0 stream has no border width, so the field keeps its default of 0.
    if(version > 0)
      this.borderWidth = in.readInt();
    this.borderVisible = in.readBoolean();
    this.borderColor = (Color) in.readObject();
    this.fontSet = in.readBoolean();
    // The stored font is passed through Util.resolveFont instead of being used as read.
    this.font = Util.resolveFont((Font) in.readObject());
    this.fontName = (String) in.readObject();
    this.fontSize = in.readInt();
    this.underlined = in.readBoolean();
    this.italic = in.readBoolean();
    this.bold = in.readBoolean();
    this.colorsSet = in.readBoolean();
    this.foreground = (Color) in.readObject();
    this.background = (Color) in.readObject();

    // Streams before version 2 carry no style sheet, so the field stays null.
    if(version > 1)
      this.styleSheet = (StyleSheet)in.readObject();
    if(version > 2)
      this.pad = in.readInt();

  }


  /*--------------------------------------------------------------------------*/

  /**
   * This is the constructor from an existing format info, used for cloning purposes.
   *
   * @param fi the format info to clone from.
   */
  public FormatInfo(FormatInfo fi) {
    // Copies every group, which includes the style sheet through asStyle.
    copyFrom(fi, true, true, true, true, true);
  }
  
  /*--------------------------------------------------------------------------*/

  /**
   * This method copies selected portions of a format.
   *
   * @param fi      is the source format to read from.
   * @param borders are the border properties.
   * @param fore    are the foreground and background colors.
   * @param fonts   are the font properties.
   * @param align     indicates if alignment should be copied.
   * @param valign    indicates if vertical alignment should be copied.
   */
  public void copyFrom(FormatInfo fi, boolean borders, boolean fore, boolean fonts, boolean align, boolean valign) {
    // A null source leaves this object unchanged.
    if (fi != null) {
      if (borders) {
        this.applyBorders = fi.applyBorders;
        this.borderBottom = fi.borderBottom;
        this.borderTop = fi.borderTop;
        this.borderRight = fi.borderRight;
        this.borderLeft = fi.borderLeft;
        this.borderColor = fi.borderColor;
        this.borderWidth = fi.borderWidth;
        this.borderVisible = fi.borderVisible;
        this.pad = fi.pad;
      }

      if (fonts) {
        this.fontSet = fi.fontSet;
        // Font and Color objects are shared by reference, not duplicated.
        this.font = fi.font;
        this.underlined = fi.underlined;
        this.fontName = fi.fontName;
        this.fontSize = fi.fontSize;
        this.italic = fi.italic;
        this.bold = fi.bold;
      }

      if (fore) {
        this.colorsSet = fi.colorsSet;
        this.foreground = fi.foreground;
        this.background = fi.background;
      }

      if (align) {
        // Alignment goes through the overridable getter and setter. In this class both do nothing,
        // so nothing is copied here.
        setAlignment(fi.getAlignment());
      }

      if (valign) {
        setVerticalAlignment(fi.getVerticalAlignment());
      }

      // The style sheet is copied only when borders, fonts and colors are all being copied.
      if (fonts && fore && borders &&
              (fi.styleSheet != null)) {
        styleSheet = (StyleSheet) fi.styleSheet.asStyle();
      }
    }
  }

  /** Copies the whole format: borders, colors, fonts and both alignments. */
  public void copyFrom(FormatInfo fi) {
    copyFrom(fi, true, true, true, true, true);
    // a whole copy also takes over a missing style sheet
    if (fi != null && fi.styleSheet == null)
      styleSheet = null;
  }

  /*--------------------------------------------------------------------------*/

  /**
   * Returns a copy of this format info.
   *
   * @return the clone as a FormatInfo
   */
  public FormatInfo copy() {
    return new FormatInfo(this);
  }
  
  /*--------------------------------------------------------------------------*/

  public java.awt.Color getBorderColor() {
    // This class stores no separate border color, fill color, width or spacing through these
    // accessors. The getters return null or 0 and the setters do nothing.
    return null;
  }

  public java.awt.Color getFillColor() {
    return null;
  }

  public void setFillColor(Color color) {
  }

  /** Border line style; only block formats keep one (0 here). */
  public int getBorderStyle() {
    return 0;
  }

  public void setBorderStyle(int style) {
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  public int getSpacing() {
    return pad;
  }

  public void setBorderColor(Color color) {
    borderColor = color;
  }

  public void setBackgroundColor(Color color) {
    background = color;
  }


  /**
   * Tells us how high the font is when drawn
   * @return -1 for unknown
   */
  public int getFontHeight() {
    // -1 means unknown. applyRendererInfo uses this value to choose which branch sets alignment.
    return -1;
  }

  /**
   * @return whether the cell is enabled
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * @return whether the format is locked
   */
  public boolean isLocked() {
    return false;
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
  }

  public void setSpacing(int spacing) {
    pad = spacing;
  }

  public void setColumnSpan(int nbColumns){};


  /**
   * Toggles border flag
   *
   * @param applyBorderFlag whether to apply borders
   */
  public void setBorders(boolean applyBorderFlag) {
  }


  /**
   * Toggles bold.
   *
   * @param bold whether set bold
   */
  public void setBold(boolean bold) {
    // The undo record is taken before the change, so it captures the previous state.
    recordUndo();
    this.bold = bold;
    rebuildFont();
  }

  /**
   * Toggles italic.
   *
   * @param italic whether set italic
   */
  public void setItalic(boolean italic) {
    recordUndo();
    this.italic = italic;
    rebuildFont();
  }

  /**
   * Sets the font style as java.awt.Font gives it (PLAIN, BOLD, ITALIC bits): bold and italic
   * follow it.
   *
   * @param style the font style bits
   */
  public void setStyle(int style) {
    recordUndo();
    this.bold = (style & Font.BOLD) != 0;
    this.italic = (style & Font.ITALIC) != 0;
    rebuildFont();
  }

  /**
   * Toggles underline.
   *
   * @param underlined whether set underline
   */
  public void setUnderlined(boolean underlined) {
    // There is no font rebuild here because an AWT Font style holds only bold and italic.
    // Underline is applied separately in applyRendererInfo.
    recordUndo();
    this.underlined = underlined;
  }

  public void setAlignment(int align) {
  }

  public void setVerticalAlignment(int valign) {
  }

  public short getAlignment() {
    return -1; // unknown
  }

  public short getVerticalAlignment() {
    return -1; // unknown
  }

  /** Whether text is right aligned (block formats keep this flag in their alignment). */
  public boolean isRightAligned() {
    return getAlignment() == SwingConstants.RIGHT;
  }

  public void setRightAligned(boolean right) {
    setAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
  }

  /** Alignment of numbers (a SwingConstants code, -1 when unset); kept only by block formats. */
  public int getNumberAlignment() {
    return -1; // unknown
  }

  public void setNumberAlignment(int align) {
  }

  /**
   * Row banding: getRepeatCount1() normal rows are followed by getRepeatCount2() rows drawn in the
   * alternate colors (getForeground2/getBackground2). Only block formats keep the counts; this
   * class has plain rows only.
   */
  public int getRepeatCount1() {
    return 1;
  }

  public int getRepeatCount2() {
    return 0;
  }

  public void setRepeatCount1(int count) {
  }

  public void setRepeatCount2(int count) {
  }

  /**
   * Make a new Font given the values.
   *
   * @param name new font name
   */
  public void setFontName(String name) {
    recordUndo();
    fontName = name;
    rebuildFont();
  }

  /**
   * Make a new Font given the values.
   *
   * @param size new font size
   */
  public void setFontSize(int size) {
    recordUndo();
    fontSize = size;
    rebuildFont();

  }

  /**
   * Make a new Font given the values.
   */
  public void refreshFont() {
    recordUndo();
    rebuildFont();
  }

  private void rebuildFont() {
    // The AWT constants are BOLD = 1 and ITALIC = 2, so bold italic gives 3, which equals
    // Font.BOLD | Font.ITALIC.
    int fontStyle =
            (bold ? Font.BOLD : 0) +
                    (italic ? Font.ITALIC : 0);

    this.font =
            new Font(fontName, fontStyle, fontSize);
    // Any rebuild marks the font as set, so applyRendererInfo will use it from then on.
    fontSet = true;
  }


    /**
   * This method translates the border and formatting properties from the
   * given format info object to the border renderer.
   *
   * @param border is the border renderer to receive the manifest information.
   */
  public void applyTo(GridCellBorderInfo border) {
    applyBorderInfo(border);
  }

  public void applyTo(GridCellRendererInfo cell) {
    applyRendererInfo(cell);
  }

  public void applyBorderInfo(GridCellBorderInfo border) {
    // When applyBorders is false, the renderer's border is left untouched. Black is used only when
    // at least one side is on and no color is stored.
    if (applyBorders) {
      border.borderRight = borderRight;
      border.borderBottom = borderBottom;
      border.borderTop = borderTop;
      border.borderLeft = borderLeft;
      border.width = borderWidth;
      if (borderRight || borderBottom || borderTop || borderLeft) {
        if (borderColor != null)
          border.borderColor = borderColor;
        else
          border.borderColor = Color.BLACK;
      }
    }
  }

  /*--------------------------------------------------------------------------*/

  /**
   * This method translates the formatting properties from the given format
   * info to the cell renderer.
   *
   * @param cell is the cell renderer to build from the format.
   */
  public void applyRendererInfo(GridCellRendererInfo cell) {
    if (fontSet) {
      cell.setFont(font);
      cell.setUnderline(underlined);
    }
    // set named font or alignment itself
    if(fontSet && getFontHeight() != -1) {
      cell.setAlignment(getFontHeight());
    } else {

      // A -1 alignment leaves the renderer's current value unchanged.
      if (getAlignment() != -1)
        cell.textAlignment = getAlignment();
      if (getNumberAlignment() != -1)
        cell.numberAlignment = (short) getNumberAlignment();
      if (getVerticalAlignment() != -1)
        cell.verticalAlignment = getVerticalAlignment();
    }

    // Colors apply only when colorsSet is true, and a null color is skipped.
    if (colorsSet) {
       if (background != null)
         cell.setBackground(background);
       if (foreground != null)
         cell.setForeground(foreground);
    }

    // This is set on every call, whatever the flags say.
    cell.setEnabled(isEnabled());



  }



    /*--------------------------------------------------------------------------*/


  public void recordUndo() {
    // An edit is recorded only while a manager is active and a sequence is open. Changes made
    // outside a sequence cannot be undone.
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
      UndoFormatInfoEdit undoObj = new UndoFormatInfoEdit("FormatInfo edit");
      ExtUndoManager.getActiveManager().addUndo(undoObj);
    }
  }


  /**
   * A snapshot of every format field except the style sheet. Undo and redo both swap the snapshot
   * with the live object, so one instance toggles between the two states.
   */
  class UndoFormatInfoEdit extends ExtUndo {
    public boolean applyBorders;
    public boolean borderBottom;
    public boolean borderTop;
    public boolean borderRight;
    public boolean borderLeft;
    public int borderWidth;
    public boolean borderVisible;
    public Color borderColor;
    public boolean fontSet;
    public Font font;
    public String fontName;
    public int fontSize;
    public boolean underlined;
    public boolean italic;
    public boolean bold;
    public boolean colorsSet;
    public Color foreground;
    public Color background;

    public UndoFormatInfoEdit(String name) {
      super(name);
      applyBorders = FormatInfo.this.applyBorders;
      borderBottom = FormatInfo.this.borderBottom;
      borderTop = FormatInfo.this.borderTop;
      borderRight = FormatInfo.this.borderRight;
      borderLeft = FormatInfo.this.borderLeft;
      borderWidth = FormatInfo.this.borderWidth;
      borderVisible = FormatInfo.this.borderVisible;
      borderColor = FormatInfo.this.borderColor;
      fontSet = FormatInfo.this.fontSet;
      font = FormatInfo.this.font;
      fontName = FormatInfo.this.fontName;
      fontSize = FormatInfo.this.fontSize;
      underlined = FormatInfo.this.underlined;
      italic = FormatInfo.this.italic;
      bold = FormatInfo.this.bold;
      colorsSet = FormatInfo.this.colorsSet;
      foreground = FormatInfo.this.foreground;
      background = FormatInfo.this.background;
    }

    /**
     * Each field is exchanged with the owner's field, so a second call restores the first state
     * exactly. Any field added to FormatInfo must be added here and in the constructor.
     */
    private void swapState() {
      boolean onValue = FormatInfo.this.applyBorders;
      FormatInfo.this.applyBorders = applyBorders;
      applyBorders = onValue;
      onValue = FormatInfo.this.borderBottom;
      FormatInfo.this.borderBottom = borderBottom;
      borderBottom = onValue;
      onValue = FormatInfo.this.borderTop;
      FormatInfo.this.borderTop = borderTop;
      borderTop = onValue;
      onValue = FormatInfo.this.borderRight;
      FormatInfo.this.borderRight = borderRight;
      borderRight = onValue;
      onValue = FormatInfo.this.borderLeft;
      FormatInfo.this.borderLeft = borderLeft;
      borderLeft = onValue;
      int borderValue = FormatInfo.this.borderWidth;
      FormatInfo.this.borderWidth = borderWidth;
      borderWidth = borderValue;
      onValue = FormatInfo.this.borderVisible;
      FormatInfo.this.borderVisible = borderVisible;
      borderVisible = onValue;
      Color borderColorValue = FormatInfo.this.borderColor;
      FormatInfo.this.borderColor = borderColor;
      borderColor = borderColorValue;
      onValue = FormatInfo.this.fontSet;
      FormatInfo.this.fontSet = fontSet;
      fontSet = onValue;
      Font fontValue = FormatInfo.this.font;
      FormatInfo.this.font = font;
      font = fontValue;
      String fontNameValue = FormatInfo.this.fontName;
      FormatInfo.this.fontName = fontName;
      fontName = fontNameValue;
      int fontSizeValue = FormatInfo.this.fontSize;
      FormatInfo.this.fontSize = fontSize;
      fontSize = fontSizeValue;
      onValue = FormatInfo.this.underlined;
      FormatInfo.this.underlined = underlined;
      underlined = onValue;
      onValue = FormatInfo.this.italic;
      FormatInfo.this.italic = italic;
      italic = onValue;
      onValue = FormatInfo.this.bold;
      FormatInfo.this.bold = bold;
      bold = onValue;
      onValue = FormatInfo.this.colorsSet;
      FormatInfo.this.colorsSet = colorsSet;
      colorsSet = onValue;
      Color colorValue = FormatInfo.this.foreground;
      FormatInfo.this.foreground = foreground;
      foreground = colorValue;
      colorValue = FormatInfo.this.background;
      FormatInfo.this.background = background;
      background = colorValue;
    }

    @Override
    public void undo() {
      // The superclass undo runs before the swap.
      super.undo();
      swapState();
    }

    @Override
    public void redo() {
      super.redo();
      swapState();
    }

  }


}
