/*
 * Draws the line from (x1,y1) to (x2,y2) in XOR mode, so a second draw restores the pixels.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Color;
import java.awt.Graphics;

public class InvertLine extends InvertGraphic {

  /* (non-Javadoc)
   * @see com.selsaza.psnext.spreadsheet.InvertGraphic#draw(java.awt.Graphics)
   */
  public void draw(Graphics g) {
    g.setColor(Color.black);
    g.setXORMode(Color.white);

    g.drawLine(x1, y1, x2, y2);

    g.setPaintMode();
  }
}
