/*
 * Walks a sequence of objects and gives each object as many grid rows as DistrViewOptions holds
 * entries for its provider, then builds the field shown in each cell of those rows. The row count
 * comes from countEntriesFor on the object. createCellField takes the entry at the current row
 * index and returns a label field for the fixed header columns and the data or graph field for the
 * others.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.MultiRowsPerObjectIterator;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.graph.FormatFieldDrawerList;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtIterator;

public class DistrViewRowIterator extends MultiRowsPerObjectIterator
   implements MultiRowsPerObjectIterator.DataAccessorProvider
{
   /**
    * Shared with clones rather than copied, so every clone reads the same options.
    */
   private DistrViewOptions options;

   public DistrViewRowIterator(
      ExtIterator i, DistrViewOptions options, boolean prependParentRows
   ) {
      super(i, prependParentRows);
      this.options = options;
   }

   public DistrViewRowIterator(DistrViewRowIterator src) {
      super(src);
      options = src.options;
   }

   @Override
   public Object clone() {
      return new DistrViewRowIterator(this);
   }

   /**
    * The row indexes the entries filed under the current object's provider.
    */
   public Object getOptionValue(int row) {
      Object o = current();
      return options.getEntryFor(o, row);
   }

   @Override
   public int getRowCount(Object o) {
      return options.countEntriesFor(o);
   }

   public Field createCellField(FieldSandbox sandbox, Grid grid, int column) {
      Object o = current();
      // Rows past the entry count get no field, so null is returned.
      if (getRowIndex() < options.countEntriesFor(o)) {
         Object opt = getOptionValue(getRowIndex());
         if (opt instanceof FormatFieldDrawerList) {
            FormatFieldDrawerList fdList = (FormatFieldDrawerList) opt;
            if (column < grid.getFixedColumnCount()) {
               // With more than one header column, the first one gets an empty label for a graph
               // row and the others show the y axis field.
               if (column == 0 && grid.getFixedColumnCount() > 1) {
                  // Empty label in the first of several header columns
                  Field titleField =
                     new ConstantField(new FieldStringData(sandbox, ""));
                  titleField.setOptionOne(true);
                  return titleField;
               }
               return fdList.buildYAxisField();
            }
            return fdList.buildGraphField();
         }
         else if (opt instanceof FilteredColorField) {
            Field field = ((FilteredColorField) opt).getField();
            if (column < grid.getFixedColumnCount()) {
               String name;
               if (column == 0 && grid.getFixedColumnCount() > 1) {
                  // The first of several header columns shows the provider's name and the others
                  // the field's name; the sandbox must be a Sandbox here, as it is cast.
                  name = ((Sandbox) sandbox).getProvider(field.getProviderId()).toString();
               }
               else {
                  name = field.getName();
               }
               ConstantField titleField =
                  new ConstantField(new FieldStringData(sandbox, name));
               titleField.setOptionOne(true);
               return titleField;
            }
            // Columns after the headers show the field itself.
            return field;
         }
      }
      return null;
   }

}
