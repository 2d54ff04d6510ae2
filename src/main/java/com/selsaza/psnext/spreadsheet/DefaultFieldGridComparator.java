package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldComparator;
import com.selsaza.psnext.fieldengine.FieldSandbox;

public class DefaultFieldGridComparator extends FieldComparator implements FieldGridComparator {
    /**
     * Creates a comparator that orders objects by the field values.
     *
     * @param sandbox The sandbox from where to get FieldValue
     * @param field The field used for comparison.
     * @param ascending True if objects are to be ordered in ascending order by default.
     */
    public DefaultFieldGridComparator(FieldSandbox sandbox, Field field, boolean ascending) {
        // Passes null for the third comparator argument and keeps only sandbox, field and
        // direction.
        super(sandbox, field, null, ascending);
    }
}
