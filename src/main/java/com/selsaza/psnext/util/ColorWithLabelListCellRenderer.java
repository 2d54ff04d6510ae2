/*
 * Renders list entries as labels: a Color gets a 16 by 12 swatch and its preset name, any other
 * value its text with no icon, and null the same "None" label that ColorUtilities gives.
 */
package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * render the colors list with two list elements
 */
public class ColorWithLabelListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      JLabel thisLabel = (JLabel)super.getListCellRendererComponent(list, 
          value, index, isSelected, cellHasFocus);
      if (value instanceof Color) {
        Color aColor = (Color)value;
        thisLabel.setIcon(new ColorIcon(aColor, 16, 12));
        thisLabel.setText(ColorUtilities.getColorName(aColor));
      } else {
        // The icon is cleared because DefaultListCellRenderer reuses one label for every cell, so
        // a swatch from an earlier Color cell would otherwise remain.
        thisLabel.setIcon(null);
        if (value != null) {
          thisLabel.setText(value.toString());
        } else {
          thisLabel.setText(ColorUtilities.getColorName(null));
        }
      }
      return thisLabel;
    }
      
  
}
