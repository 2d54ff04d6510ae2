package com.selsaza.psnext.util;

import com.selsaza.psnext.projectplanner.GanttSpan;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class DropShadowLineBreak extends JPanel {
   public DropShadowLineBreak() {
      super();
      setOpaque(false);
   }

   @Override
   public Dimension getMinimumSize() {
      return new Dimension(0, 4);
   }

   @Override
   public Dimension getPreferredSize() {
      // 32767 is the largest short value and lets the panel stretch to any width while staying 4
      // pixels high.
      return new Dimension(32767, 4);
   }

   @Override
   public Dimension getMaximumSize() {
      return new Dimension(32767, 4);
   }

   @Override
   public void paint(Graphics painter) {
      super.paint(painter);
      // The shadow is drawn from 0 to the width of the panel's bounds, in the panel's own
      // coordinates, and at y -1 to 0.
      Object old = null;
      Rectangle bounds = this.getBounds();
      GanttSpan.drawShadow(false, painter,
                           0, bounds.width,
                           -1, 0,
                           false);
   }
}
