/*
 * Generic interface that declares no methods, so implementing it requires nothing.
 */
package com.selsaza.psnext.spreadsheet;

public interface GridColumnDataModel<T> {
}
