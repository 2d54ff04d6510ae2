package com.selsaza.psnext.collaboration;

import java.util.ArrayList;
import java.util.List;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The custom field definitions of one collaboration object kind (forum files or issues): the
 * user fields of its field list that are stored in a column of the object's table. Their list is
 * passed as the extra parameters of a remote save, which writes those columns with the row.
 */
public class CollaborationFieldDefinitions {

    private final FieldListProvider fieldList;

    public CollaborationFieldDefinitions(FieldListProvider fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * @return the user fields with a stored (non-view, mappable or indexed) column, in field list
     *         order; an empty list when there are none
     */
    public List getAttributeList() {
        List attributes = new ArrayList();
        ExtIterator it = fieldList.getFields();
        for (it.reset(); it.hasNext();) {
            Object next = it.next();
            if (next instanceof DefaultField && ((DefaultField) next).isUserField()) {
                ColDef colDef = ((DefaultField) next).getColDef();
                if (colDef != null && !colDef.isViewField() && (colDef.isMappable() || colDef.isIndexed())) {
                    attributes.add(next);
                }
            }
        }
        return attributes;
    }
}
