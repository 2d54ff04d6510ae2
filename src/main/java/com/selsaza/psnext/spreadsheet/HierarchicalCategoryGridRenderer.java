/*
 * Shows a category value as label text with each dot-qualified part cut down to its last segment,
 * so "Region.North,Region.South" displays as "North,South".
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.QuoteTokenizer;
import com.selsaza.psnext.util.Tokenizer;

public class HierarchicalCategoryGridRenderer extends GridCellLabelRenderer {

  /*  (non-Javadoc)
   * @see com.selsaza.psnext.spreadsheet.GridCellLabelRenderer#setLabelValue(java.lang.Object)
   */
  public void setLabelValue(Object value) {
    // A null value shows as empty text rather than "null".
    if (value != null) {
      String text = value.toString();
      //strip out the qualifier
      if (text.indexOf(',') >= 0) {
        //Strip out the qualifier from each value, preserving multiple values
        StringBuffer buffer = new StringBuffer(20);
        Tokenizer tokenizer = new QuoteTokenizer(',', text);
        // first keeps a comma from being written before the first entry, so the rejoined entries
        // have exactly one comma between them.
        boolean first = true;
        while (tokenizer.hasNext()) {
          String entry = (String) tokenizer.next();
          if (!first) {
            buffer.append(',');
          }
          buffer.append(stripQualifier(entry));
          first = false;
        }
        setText(buffer.toString());
      } else {
        setText(stripQualifier(text));
      }
    } else {
      setText("");
    }
  }

  /**
   * Keeps what follows the last dot, so "a.b.c" gives "c"; a string with no dot comes back
   * unchanged, and a trailing dot gives an empty string.
   */
  private String stripQualifier(String s) {
    int index = s.lastIndexOf('.');
    if (index >= 0) {
      return s.substring(index + 1);
    } else {
      return s;
    }
  }
}
