/*
 * Paints a white frame around a client tab's content, with a black line down the left side and
 * another along the bottom; a border whose tabIndex is -1 paints nothing.
 */
package com.selsaza.psnext.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class ClientBorder extends AbstractBorder {
  public static final long serialVersionUID = -5731052082701076967L;
  public int tabIndex; // Index pointing to tab content we are building a border for
  public int sideInset;
  public Client client;

  public Insets getBorderInsets(Component c) {
      // The top inset is fixed at 4 pixels; sideInset sets both the left and bottom insets, and
      // the right side has none.
      Insets insets = new Insets(4, sideInset, sideInset, 0);
      return insets;
  }
  public boolean isBorderOpaque() {
     return true;
  }


  public static int maxX = -1;
  public void paintBorder
  (Component c, Graphics g, int x, int y, int width, int height) {
      Insets b = getBorderInsets(c);
      Color saveColor = g.getColor();
      g.translate(x, y);
      if (tabIndex != -1) {
          // Fill the left, bottom and top border areas
          g.setColor(Color.white);
          g.fillRect(0, 0, b.left, height);
          g.fillRect(b.left, height - b.bottom, width - b.left, b.bottom);
          // The white strip across the top is a fixed 30 pixels high, whatever the top inset.
          g.fillRect(b.left, 0, width - b.left, 30);

          if (maxX != -1) {
              if (width > maxX + b.left) {
              }
          }
          g.setColor(Color.black);
          // The left line starts the tabbed pane's height below the top inset and runs down to the
          // bottom inset.
          g.drawLine(b.left - 1, b.top + client.getInstanceManager().getTabbedPane().getHeight() - 1,
              b.left - 1, height - b.bottom);   // Left side of tabs
          g.setColor(Color.black);
          g.drawLine(b.left, height - b.bottom,
              width, height - b.bottom);
      }
      // Undoing the translation and restoring the colour leaves the Graphics as it was passed in.
      g.translate(-x, -y);
      g.setColor(saveColor);
  }
}
