/*
 * Lets an object hand out the FieldGridColumnModel it keeps.
 */
package com.selsaza.psnext.spreadsheet;

public interface FieldGridColumnModelProvider
{
    public FieldGridColumnModel getFieldGridColumnModel();
}
