/*
 * Draws calendar header cells like the base header renderer, but without a border and in bold.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Component;
import java.awt.Font;

public class CalendarHeaderRenderer extends GridCellHeaderRenderer {

   /**
    * Class constructor.
    */
   public CalendarHeaderRenderer() {
      setBorder(null);
   }

   @Override
   public Component prepareRenderer(GridCellRendererInfo info, Object value) {
      // The base setup runs first so the bold font set afterwards is the one that sticks.
      super.prepareRenderer(info, value);

      // Use a bold font
      setFont(info.getFont().deriveFont(Font.BOLD));

      return this;
   }
}
