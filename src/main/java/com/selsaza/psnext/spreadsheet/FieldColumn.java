/*
 * Holds the per-column state that a field grid column model stores and queries, together with
 * sandbox and criteria checks that decide whether the column survives pruning.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.SortableObject;

public interface FieldColumn extends Cloner, SortableObject {
    public void setWidth(int width);
    public int getWidth();
    public void setField(Field field);
    public Field getField();
    public void setFrozen(boolean frozen);
    public boolean isFrozen();
    public void setHidden(boolean hidden);
    public boolean isHidden();
    public Field getFieldFromProvider(FieldDataProvider fdp);
    /**
     * A false result makes DefaultFieldGridColumnModel.pruneBySandbox remove the column and makes
     * isValid report false.
     */
    public boolean keepForSandbox(FieldSandbox sandbox);
    public boolean matchesCriteria(Criteria criteria);
    /**
     * DefaultFieldGridColumnModel.getAlignment returns this value as the column's cell alignment.
     */
    public void setSortOrder(int index);
    public int getSortOrder();
}
