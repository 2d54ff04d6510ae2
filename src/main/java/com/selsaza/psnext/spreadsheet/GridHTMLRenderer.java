/*
 * Contract for producing a cell's HTML text from its renderer info and value.
 */
package com.selsaza.psnext.spreadsheet;

public interface GridHTMLRenderer {
    String renderHtml(GridCellRendererInfo info, Object value);
}
