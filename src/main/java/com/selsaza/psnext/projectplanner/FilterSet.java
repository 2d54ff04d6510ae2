package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * An ordered list of Field objects, with an optional label, that serves as a filter provider;
 * elements are cast to Field without checks, so only Field instances (or null where noted) should
 * be added.
 */
public class FilterSet extends ArrayList implements GatherIteratorProvider.FilterProvider, Externalizable
{
  public static final long serialVersionUID = 1L;

  private String label;

  public FilterSet()
  {
    label = "";
  }

  public FilterSet(FilterSet source)
  {
    super(source.size());
    // Uses copyFrom, so the copy shares fields with non-negative IDs with the source instead of
    // duplicating them.
    copyFrom(source);
  }

  @Override
  public Object clone()
  {
    return new FilterSet(this);
  }

  public void copyFrom(FilterSet source)
  {
    // The current contents are dropped first, so copying from a set into itself leaves it empty.
    clear();
    label = source.label;
    for (int i=0; i<source.size(); i++)
    {
      Field field = (Field)source.get(i);
      // Fields with a negative ID are copied; the others are shared.
      add(field.getFieldId() < 0 ? field.clone() : field);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    // Version 0 comes first; readExternal reads and ignores it, so the field order after it must
    // stay the same in both methods.
    out.writeInt(0);  // object version

    out.writeObject(label);

    out.writeInt(size());
    for (int i=0; i<size(); i++)
    {
      Field field = (Field)get(i);
      // Each field is written through its reference rather than the field itself, and readExternal
      // adds whatever object comes back, so elements may stay unresolved until resolve is called.
      out.writeObject(field != null ? field.getReference() : null);
    }
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    in.readInt();  // object version
    label = (String)in.readObject();

    int size = in.readInt();
    for (int i=0; i<size; i++)
    {
      add(in.readObject());
    }
  }

  @Override
  public String toString()
  {
    // A non-empty label wins; otherwise the fields are joined, e.g. two fields named A and B give
    // "A | B".
    if (label != null && label.length() > 0) return label;

    StringBuffer sb = new StringBuffer(40);
    for (int i=0; i<size(); i++)
    {
      if (sb.length() > 0) sb.append(" | ");
      sb.append(((Field)get(i)).toString());
    }
    return sb.toString();
  }

  /**
   * Compares provider IDs in pairs, O(n squared); a set with 0 or 1 fields never has duplicates.
   */
  public boolean hasDuplicates()
  {
    for (int i=0; i<size(); i++)
    {
      Field field = (Field)get(i);

      for (int j=i+1; j<size(); j++)
      {
        Field testField = (Field)get(j);
        if (field.getProviderId() == testField.getProviderId()) return true;
      }
    }
    return false;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String s)
  {
    label = s;
  }

  /**
   * Resolve the filter set against the fields in the given sandbox.  Ensure
   * that the fields are in the sandbox and meet the criteria for being filtered.
   * @param sandbox The Field Sandbox in which to locate the fields.
   */
  public boolean resolve(FieldSandbox sandbox)
  {
    HashSet activeFilterFields = new HashSet();

    // Walks backwards so that remove(i) does not shift the indexes still to be visited.
    for (int i=size()-1; i>=0; i--)
    {
      // The same activeFilterFields set is passed for every element, so each validation can see
      // what earlier ones collected.
      Field field = Field.validateField(sandbox, (Field)get(i), activeFilterFields);

      if (field instanceof FilterField)
      {
        set(i, field);  // Ensure Field is resolved
      }
      else
      {
        // Anything that does not validate to a FilterField, including a null result, is dropped
        // from the set.
        remove(i);
      }
    }
    // Always returns true, even when every field was removed.
    return true;
  }

  public boolean contains(Field field)
  {
    for (int i=0; i<size(); i++)
    {
      // Matches by isEquivalent, not identity, so a different but equivalent Field instance counts
      // as contained.
      if (((Field)get(i)).isEquivalent(field)) return true;
    }
    return false;
  }

  /**
   * Returns the <code>FilterField</code> in this <code>FilterSet</code> with a provider ID equal to the
   * specified <code>providerId</code>.
   * @param providerId The provider ID of the <code>FilterField</code> to return.
   * @return The <code>FilterField</code> in this <code>FilterSet</code> with <i>providerId</i> or <code>null</code>
   * if there is no such <code>FilterField</code>.
   */
  @Override
  public FilterField getFilterField(int providerId)
  {
    for (int i=0; i<size(); i++)
    {
      // Casts every element to FilterField, so this expects resolve to have removed any non-filter
      // fields first.
      FilterField filterField =  (FilterField)get(i);
      if (filterField.getProviderId() == providerId) return filterField;
    }
    return null;
  }

}
