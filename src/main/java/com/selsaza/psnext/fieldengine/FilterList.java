package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A dynamic array specialized to contain FilterField-s.
 */
public class FilterList extends ArrayList implements Externalizable {
  private static final long serialVersionUID = 3038722176719463103L;

  public FilterList() {
  }

  public FilterList(NamedItemList namedItemList) {
    addAll(namedItemList);
  }

  public FilterList(FilterList source) {
    for (Iterator it = source.iterator(); it.hasNext();) {
      FilterField filter = (FilterField) it.next();
      // Filters with a negative id are cloned; filters with a stored id are shared between the
      // source and the copy.
      add(filter.getFieldId() < 0 ? filter.clone() : filter);
    }
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    return (new FilterList(this));
  }
  
  //-----------------------------------------------------------------------
  /**
   * @return true if every filter of this list accepts the provider
   */
  public boolean evaluateAll(FieldSandbox sandbox, FieldDataProvider p) {
    for (Iterator it = this.iterator(); it.hasNext();) {
      FilterField ff = (FilterField) it.next();
      if (!ff.evaluate(sandbox, p)) {
        return false;
      }
    }
    return true;
  }

  //-----------------------------------------------------------------------
  /**
   * @return true if every filter of this list accepts the provider in the slot
   */
  public boolean evaluateAll(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
    for (Iterator it = this.iterator(); it.hasNext();) {
      FilterField ff = (FilterField) it.next();
      if (!ff.evaluate(sandbox, p, slot, null)) {
        return false;
      }
    }
    return true;
  }

  //-----------------------------------------------------------------------
  /**
   * @param fieldRef
   * @return true if this list contains a filter equivalent to fieldRef
   */
  public boolean containsFieldReference(Field fieldRef) {
    for (Iterator it = this.iterator(); it.hasNext();) {
      FilterField ff = (FilterField) it.next();
      if (ff.isEquivalent(fieldRef)) {
        return true;
      }
    }
    return false;
  }

  /** Adds a filter; the user's own filters keep field id -1 (see FilterListDialog.newFilter). */
  public void addField(Field filter) {
    add(filter);
  }

  //-----------------------------------------------------------------------
  /**
   * @return true if a filter of this list refers to the field
   */
  public boolean referencesField(Field field) {
    for (Iterator it = this.iterator(); it.hasNext();) {
      Field ff = (Field) it.next();
      if (ff.referencesItem(field)) {
        return true;
      }
    }
    return false;
  }

  /** Whether every filter accepts the provider (a task, project, resource ...). */
  public boolean accepts(FieldSandbox sandbox, FieldDataProvider p) {
    return evaluateAll(sandbox, p);
  }

  public boolean matches(FieldSandbox sandbox, FieldDataProvider p) {
    return evaluateAll(sandbox, p);
  }

  /** Resolves the filters again in the sandbox (dropping those no longer valid). */
  public void resolve(FieldSandbox s) {
    resolveAll(s);
  }

  public void updateFieldReferences(FieldSandbox s) {
    resolveAll(s);
  }

   //-----------------------------------------------------------------------
  public void resolveAll(FieldSandbox s) {
      ArrayList resultList = new ArrayList();
      for (Iterator it = this.iterator(); it.hasNext();) {
          Field f = (Field)it.next();
          // Filters with a negative id are kept only if they are still valid. Stored filters are
          // resolved again and dropped if they resolve to something that is not a FilterField, or
          // to null.
          if(f.getFieldId() < 0) {
              if(f.isValid(s)) {
                  // keep the newly created field
                  resultList.add(f);
              }
          }
          else {
              // resolve self and keep it if it is still a filter
              f = (Field)f.resolveSelf(s);
              if(f instanceof FilterField) {
                  resultList.add(f);
              }
          }
      }
      clear();
      addAll(resultList);
  }

  //-----------------------------------------------------------------------
  /**
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException  {
    // Reads a leading int and ignores it, then the count of filters written by writeExternal, and
    // clears the list before loading.
    in.readInt();

    int size = in.readInt();
    clear();
    while (size-- != 0) {
      add((Field) in.readObject());
    }
  }

  /**
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(0);

    out.writeInt(size());
    for (Iterator it = this.iterator(); it.hasNext();) {
      // Each filter is written as getReference() rather than as the filter object itself.
      out.writeObject(((Field) it.next()).getReference());
    }
  }
}
