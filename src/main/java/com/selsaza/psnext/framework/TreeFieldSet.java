package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;

/**
 * A level of a tree view (e.g. the resource organization tree): the field list of the objects
 * the level shows and the field a new view shows of them.
 */
public class TreeFieldSet
{
    public final FieldListProvider fields;
    public final Field defaultField;

    public TreeFieldSet(FieldListProvider fields, Field defaultField)
    {
        this.fields = fields;
        this.defaultField = defaultField;
    }
}
