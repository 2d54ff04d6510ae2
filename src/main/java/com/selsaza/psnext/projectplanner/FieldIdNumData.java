/*
 * Holds text in the form prefix, then ':', then an integer, kept by the prefix-data superclass.
 * For example, "A:12" has the prefix "A" and gives "12" to the integer part. The copy constructor
 * and clone keep the separator and a separate copy of the integer.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldSandbox;

public class FieldIdNumData extends FieldStringPrefixData {
    public static final long serialVersionUID = -2896344032728619813L;

    public FieldIdNumData() {
        super();
    }

    public FieldIdNumData(FieldSandbox s) {
        super(s,':',new FieldIntegerData(s));
    }

    public FieldIdNumData(FieldIdNumData value) {
        super(value);
    }

    public Object clone() {
        return new FieldIdNumData(this);
    }

}
