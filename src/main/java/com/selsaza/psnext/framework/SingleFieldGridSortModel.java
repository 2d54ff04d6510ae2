/*
 * Keeps one sort field and one direction for a field grid, both set together by setSorted or
 * setDescending. getComparator turns the current pair into a new FieldComparator that also uses
 * the sandbox. toggleSortColumn clears the field when it is given the current sort field. The
 * multi-column methods do nothing or report false, and clearSort throws.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldComparator;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.util.SortableObject;

import java.util.Comparator;

/**
 * Sorting model that sorts a field grid by a single field, using a {@link FieldComparator}.
 */
public class SingleFieldGridSortModel implements GridSortModel<Field>
{

   /**
    * A null sortField means no field is chosen; toggleSortColumn resets it to null.
    */
   public Field sortField;
   public boolean descending;
   public Sandbox sandbox;

   /**
    * A constructor.
    * @param sandbox {@link Sandbox}
    */
   public SingleFieldGridSortModel(Sandbox sandbox)
   {
      this.sandbox = sandbox;
   }

   /** {@inheritDoc} */
   @Override
   public Comparator getComparator()
   {
      // Each call builds a new comparator from the current values, so a comparator obtained
      // earlier keeps the old field and direction.
      return new FieldComparator(sandbox, getSortField(), isDescending());
   }

   public Field getSortField()
   {
      return sortField;
   }

   public boolean isDescending()
   {
      return descending;
   }

   @Override
   public boolean isSorted()
   {
      return false;
   }

   @Override
   public void toggleSortColumn(Field field)
   {
      // sameAs is called on the argument, so the argument must be non-null, while a null sortField
      // is passed through the cast unchanged.
      if (field.sameAs((SortableObject) sortField))
         sortField = null;
   }

   @Override
   public void clearSort()
   {
      // Clearing is unsupported here and always throws UnsupportedOperationException.
      throw new UnsupportedOperationException();
   }

   @Override
   public void setSorted(Field field, boolean value)
   {
      this.sortField = field;
      this.descending = value;
   }

   @Override
   public boolean isAscending(Field field)
   {
      // This returns true whenever the field is the current sort field, whichever direction is
      // stored.
      return field.sameAs((SortableObject) sortField);
   }

   @Override
   public boolean isMultiSort()
   {
      return false;
   }

   @Override
   public void addSortColumn(Field column)
   {
   }

   @Override
   public void setSortColumn(Field column, boolean ascending)
   {
   }

   @Override
   public void removeSortColumn(Field column)
   {
      descending = !descending;
   }

   @Override
   public void setAscending(Field field, boolean sortAscending)
   {

   }

   @Override
   public boolean isSortColumn(Field column)
   {
      return false;
   }

   @Override
   public void setDescending(Field sf, boolean descending)
   {
      this.sortField = sf;
      this.descending = descending;

   }
}
