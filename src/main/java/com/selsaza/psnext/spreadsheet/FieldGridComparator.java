/*
 * A Comparator that also reports the field it sorts on and its direction.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;

import java.util.Comparator;

public interface FieldGridComparator
    extends
        Comparator
{
    public boolean isAscending();

    public Field getField();
}
