package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class overrides Gantt attributes of a Gantt style.
 */

public class GanttOverride implements Externalizable {
  /**
   * Serialized form is versioned by the int written first in writeExternal, so field changes
   * should bump that number rather than this UID.
   */
  public static final long serialVersionUID = 7733445511228877L;

  public GanttTextStyle.LevelStyle textStyle;
  public GanttLabelStyle.FieldSet labelStyle;
  public GanttBarStyle.RegionSet barStyle;
  public GanttSymbolStyle.FieldSymbolSet symbolStyle;
  public Font font;

  /**
   * Creates a default GanttOverride object. All attributes are set to null.
   */

  public GanttOverride() {
    textStyle = null;
    labelStyle = null;
    barStyle = null;
    symbolStyle = null;
    font = null;
  }

  /**
   * Creates a copy of the specified GanttOverride object.
   *
   * @param override Specified GanttOverride object to be copied
   */

  public GanttOverride(GanttOverride override) {
    // Style sets are cloned so editing the copy never alters the source; the font is shared, as
    // Font is immutable.
    textStyle = (override.textStyle != null) ? (GanttTextStyle.LevelStyle) override.textStyle.clone() : null;
    labelStyle = (override.labelStyle != null) ? (GanttLabelStyle.FieldSet) override.labelStyle.clone() : null;
    barStyle = (override.barStyle != null) ? (GanttBarStyle.RegionSet) override.barStyle.clone() : null;
    symbolStyle = (override.symbolStyle != null) ? (GanttSymbolStyle.FieldSymbolSet) override.symbolStyle.clone() : null;
    font = override.font;
  }

  /**
   * Clones this object.
   *
   * @return GanttOverride object
   */

  @Override
  public Object clone() {
    return new GanttOverride(this);
  }

  /**
   * Writes this GanttOverride object to an ObjectOutput stream.
   *
   * @param out outputStream stream
   *
   * @throws IOException I/O error
   */
  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException {
    // Bump this when fields are added; readExternal reads the font only when the stored version is
    // at least 1.
    out.writeInt(1); // version of this class
    out.writeObject(textStyle);
    out.writeObject(labelStyle);
    out.writeObject(barStyle);
    out.writeObject(symbolStyle);
    out.writeObject(font); // in version 1
  }


  /**
   * Reads this GanttOverride object from an ObjectInput stream.
   *
   * @param in inputStream stream
   *
   * @throws IOException            I/O error
   * @throws ClassNotFoundException class of a serialized object cannot be found
   */
  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    // Streams written before version 1 carry no font, which then keeps its current value, null for
    // a new object.
    int version = in.readInt(); // version of this class
    textStyle = (GanttTextStyle.LevelStyle) in.readObject();
    labelStyle = (GanttLabelStyle.FieldSet) in.readObject();
    barStyle = (GanttBarStyle.RegionSet) in.readObject();
    symbolStyle = (GanttSymbolStyle.FieldSymbolSet) in.readObject();
    if (version >= 1) {
      // The stored font passes through Util.resolveFont before being kept.
      font = Util.resolveFont((Font) in.readObject());
    }
  }

  /**
   * Resolves this GanttOverride object for a specified Field Engine sandbox.
   *
   * @param sandbox Field Engine sandbox
   *
   * @return always true
   * @see FieldSandbox
   */

  public boolean apply(FieldSandbox sandbox) {
    // Only label, bar and symbol styles need the sandbox; text style and font are left untouched.
    if (labelStyle != null) {
      labelStyle.refreshFields(sandbox);
    }

    if (barStyle != null) {
      barStyle.resolveFilter(sandbox);
    }

    if (symbolStyle != null) {
      symbolStyle.resolveFields(sandbox);
    }

    return true;
  }

  /**
   * Checks whether all attributes of this GanttOverride object are null.
   *
   * @return boolean TRUE = all attributes are null FALSE = some attribute(s) are not null
   */

  public boolean isEmpty() {
    // An empty override sets nothing, so callers may treat it the same as having no override.
    return ((textStyle == null) && (labelStyle == null) && (barStyle == null) &&
        (symbolStyle == null) && (font == null));
  }

  /**
   * Gets the font of this GanttOverride object.
   *
   * @return font
   */

  public Font getFont() {
    return (font);
  }
}
