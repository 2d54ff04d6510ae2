package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A field to display white space in between view fields. The types include: empty, space, tab, carriage return,
 * line feed, or other
 *
 */
public class WhiteSpaceField
       extends Field
{
  public static final long serialVersionUID = 4886442898460012556L;

  /**
   * Constructor for WhiteSpaceField
   */
  public WhiteSpaceField() {
    this(null, ""); //$NON-NLS-1$
  }

  /**
   * Constructor for a custom text field
   * @param ps
   * @param text
   */
  public WhiteSpaceField( FieldSandbox ps, String text) {
    // The -1 ids and 0 mark a field not bound to any view column.
    super(-1, -1, 0, new FieldStringData(ps, text));
  }

  /**
   * Copy Constructor
   * @param f
   */
  public WhiteSpaceField( WhiteSpaceField f ) {
    super(f);
  }

  /**
   * Return a clone 
   * @return
   *   a clone of the whitespace field
   */
  @Override
  public Object clone() {
    return new WhiteSpaceField(this);
  }

  /**
   * copy this field
   * @return
   */
  @Override
  public Field copy() {
    return new WhiteSpaceField(this);
  }

  /**
   * Read in the whitespace field.
   * @param in
   * @exception IOException
   * @exception ClassNotFoundException
   */
  @Override
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
    String s;
    int id = in.readInt();
    // Ids below 1000 come from the older layout and are read by the base class; writeExternal
    // always writes 1000, so new data takes the byte-code path.
    if (id < 1000) {
      super.readFields(id, in);
    }
    else {
      // Byte codes: 0 empty, 1 space, 2 tab, 3 line feed, 4 carriage return, 5 followed by a
      // serialized string; unknown codes read as empty.
      byte b = in.readByte();
      if (b == 0) {
        s = "";                 //$NON-NLS-1$
      }
      else if (b == 1) {
        s = " ";                //$NON-NLS-1$
      }
      else if (b == 2) {
        s = "\t";               //$NON-NLS-1$
      }
      else if (b == 3) {
        s = "\n";               //$NON-NLS-1$
      }
      else if (b == 4) {
        s = "\r";               //$NON-NLS-1$
      }
      else if (b == 5) {
        s = (String)in.readObject();
      }
      else {
        s = "";                 //$NON-NLS-1$
      }
      ((FieldStringData)getFieldData()).setText(s, (FieldFormat)null);
    }
  }

  /**
   * Write the whitespace field.
   * @param out
   * @exception IOException
   */
  @Override
  public void writeExternal( ObjectOutput out ) throws IOException {
    // Marks the compact format; readExternal switches on any id of 1000 or more.
    out.writeInt(1000); // new style indicator
    String s = ((FieldStringData)getFieldData()).getString();
    // Checks must match readExternal's codes exactly, or round trips change the text.
    if (s.equals("")) { //$NON-NLS-1$
      out.writeByte(0);
    }
    else if (s.equals(" ")) { //$NON-NLS-1$
      out.writeByte(1);
    }
    else if (s.equals("\t")) { //$NON-NLS-1$
      out.writeByte(2);
    }
    else if (s.equals("\n")) { //$NON-NLS-1$
      out.writeByte(3);
    }
    else if (s.equals("\r")) { //$NON-NLS-1$
      out.writeByte(4);
    }
    else {
      out.writeByte(5);
      out.writeObject(s);
    }
  }

  /**
   * Compare equality with another field
   * @param comp
   *   the object to compare with
   * @return
   *   <tt>true</tt> if equal, <tt>false</tt> otherwise
   */
  @Override
  public boolean equals( Object comp ) {
    if (comp instanceof WhiteSpaceField) {
      // Equality rests only on the field data; hashCode is not overridden alongside it.
      return this.getFieldData().equals(((WhiteSpaceField)comp).getFieldData());
    }
    return false;
  }

  /**
   * Retrieve the whitespace field data
   * @param ps
   *   a field sandbox
   * @param fdp
   *   a data provider
   * @param slot
   *   a slot associated with this field
   * @return
   *   the field data within this field
   */
  @Override
  public FieldData fetchData( FieldSandbox ps, FieldDataProvider fdp, Slot slot ) {
    // Returns a copy so callers cannot change this field's stored text.
    return getDataCopy();
  }

  /**
   * Get the basic name for this field
   * @return
   */
  @Override
  public String getBaseName() {
    return getDataCopy().toString();
  }
}
