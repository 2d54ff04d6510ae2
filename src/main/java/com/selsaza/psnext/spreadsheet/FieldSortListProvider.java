package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;

/** Supplies a sort list and a field list provider. */

public interface FieldSortListProvider {
    
  public FieldSortObjectList getSortList();
  public void sort();
  public FieldListProvider createListProvider(Sandbox sandbox);
}
