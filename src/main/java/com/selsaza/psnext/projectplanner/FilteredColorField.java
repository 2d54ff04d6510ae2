package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.FilteredColorList;
import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * Pairs one Field with a FilteredColorList of filter-based colors.
 */
public class FilteredColorField implements Externalizable
{
  public static final long serialVersionUID = 1L;

  private Field field;
  private FilteredColorList colorList;


  /**
   * No-arg constructor needed by Externalizable; field and colorList stay null until readExternal
   * fills them.
   */
  public FilteredColorField()
  {
  }

  public FilteredColorField(Field f)
  {
    field = f;
    colorList = new FilteredColorList();
  }

  public FilteredColorField(FilteredColorField source)
  {
    field = source.field;
    // The color list is cloned while the field is shared with the source; a source built with the
    // no-arg constructor and never read has a null list and fails here.
    colorList = (FilteredColorList)source.colorList.clone();
  }

  @Override
  public Object clone()
  {
    return new FilteredColorField(this);
  }

  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    out.writeInt(0);  // object version

    // Only the field's reference is written, so the read-back field needs resolve before use.
    out.writeObject(field != null ? field.getReference() : null);
    out.writeObject(colorList);
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    in.readInt();  // object version
    field = (Field)in.readObject();
    colorList = (FilteredColorList)in.readObject();
  }

  /**
   * Resolves the field in the given sandbox and filters the color list.
   * @return false if there is no field or it cannot be resolved in the sandbox.
   */
  public boolean resolve(Sandbox sandbox)
  {
    if (field == null) return false;  // Without a field to which to apply filters, there's nothing to do

    // Replaces the reference with the sandbox's own field; a null result means it could not be
    // found there.
    field = (Field)field.resolveSelf(sandbox);
    if (field == null) return false;

    // A new empty set is passed on each call, so no state from earlier resolves carries over.
    colorList.filter(sandbox, new HashSet());

    return true;
  }

  public Field getField()
  {
    return field;
  }

  public FilteredColorList getColorList()
  {
    return colorList;
  }

  /** The filters with their colors (same as getColorList). */
  public FilteredColorList getFilters()
  {
    return getColorList();
  }

  public void setColorList(FilteredColorList list)
  {
    colorList = list;
  }

  /**
   * @return true if the specified <i>f</i> is the Field for this FilteredColorField or is
   * contained in its color list.
   */
  public boolean matches(Field f)
  {
    // The field is compared by identity, while the color list uses its own containsField test.
    if (f == field) return true;

    return colorList.containsField(f);
  }

}
