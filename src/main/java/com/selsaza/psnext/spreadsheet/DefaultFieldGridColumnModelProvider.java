/*
 * Names a FieldGridColumnModelProvider kind that adds no members of its own.
 */
package com.selsaza.psnext.spreadsheet;

public interface DefaultFieldGridColumnModelProvider extends FieldGridColumnModelProvider {

}
