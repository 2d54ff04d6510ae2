/*
 * Offers the colors in the given list as combo-box choices. The list is wrapped once, at
 * construction, in an iterator-backed list model, and each entry is drawn with a color-and-label
 * list renderer.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ColorWithLabelListCellRenderer;
import com.selsaza.psnext.util.IteratorListModel;

import java.util.ArrayList;

public class GridCellColorWithLabelComboBoxEditor extends GridCellComboBoxEditor
{

  public GridCellColorWithLabelComboBoxEditor(ArrayList colors)
  {
    super();
    
    setModel(new IteratorListModel(new CollectionExtIterator(colors)));
    setRenderer2(new ColorWithLabelListCellRenderer());
  }

}
