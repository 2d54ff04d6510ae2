/*
 * Paints two icons side by side as one. The width adds padding on both ends plus the gap between
 * the icons, and the height is the taller icon's. paintIcon offsets the second icon by the first
 * icon's width plus the gap, and centers each icon vertically.
 */
package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon which paints two icons, side by side.
 */
public class DoubleIcon implements Icon {

   private Icon first;
   private Icon second;
   private int gap;
   private int padding;

   public DoubleIcon(Icon first, Icon second, int padding, int gap) {
      this.first = first;
      this.second = second;
      this.gap = gap;
      this.padding = padding;
   }

   public DoubleIcon(Icon first, Icon second, int gap) {
      this(first, second, 0, gap);
   }

   @Override
   public int getIconHeight() {
      return Math.max(first.getIconHeight(),
                      second.getIconHeight());
   }

   @Override
   public int getIconWidth() {
      // Example: icons 16 and 12 wide, padding 2 and gap 4 give 2+16+4+12+2 = 36.
      return padding + first.getIconWidth() + gap + second.getIconWidth() + padding;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      int h = getIconHeight();
      // Vertical centering: a total height of 16 and an icon 12 high give an offset of 2; an odd
      // difference rounds down.
      first.paintIcon(c, g, x + padding, y + (h - first.getIconHeight()) / 2);
      second.paintIcon(c,
                       g,
                       x + padding + first.getIconWidth() + gap,
                       y + (h - second.getIconHeight()) / 2);
   }
}
