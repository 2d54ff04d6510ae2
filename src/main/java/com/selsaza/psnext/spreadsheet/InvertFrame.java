/*
 * Outlines the rectangle between (x1,y1) and (x2,y2) in XOR mode, so drawing it twice erases it.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Color;
import java.awt.Graphics;

public class InvertFrame extends InvertGraphic {

  /* (non-Javadoc)
   * @see com.selsaza.psnext.spreadsheet.InvertGraphic#draw(java.awt.Graphics)
   */
  public void draw(Graphics g) {
    g.setColor(Color.black);
    g.setXORMode(Color.white);

    g.drawLine(x1, y1, x2, y1);
    g.drawLine(x2, y1, x2, y2);
    g.drawLine(x2, y2, x1, y2);
    g.drawLine(x1, y2, x1, y1);
    // Restores normal painting for later use of this Graphics.
    g.setPaintMode();
  }
}
