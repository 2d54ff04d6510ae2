/*
 * Draws a text label centered between two horizontal separator lines, for use as a heading row
 * inside combo boxes and lists. setRendererEnabled installs a renderer that shows any
 * SeparatorLabel list value as the component itself, styled from the list, and leaves other values
 * to default rendering.
 */
package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SeparatorLabel extends JPanel
{
  public ExtJLabel label;

  public SeparatorLabel(String s)
  {
    label = new ExtJLabel(s);
    layoutComponents();
  }

  public void layoutComponents() {
    setLayout(new ExtGridBagLayout());

    label.setFocusable(false);
    // Both side separators have weight 1.0 and fill horizontally (fill 2), so they share the extra
    // width equally and keep the label centered; anchors 17 and 13 are WEST and EAST.
    add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));

    // Weight 0 and fill 0 (NONE) keep the label at its natural size, with 2 pixels of padding on
    // each side.
    add(label, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 2, 0, 2), 0, 0));

    add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 13, 2, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void applyStyleFrom(JComponent component)
  {
    setBackground(component.getBackground());
    setForeground(component.getForeground());
    label.setFont(component.getFont());
  }

  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Adds 20 pixels so the separators stay visible beside the label at preferred size.
    size.width += 20;
    return size;
  }

  /**
   * The renderer changes only when the requested state differs from the current one; disabling
   * installs a new DefaultListCellRenderer rather than any renderer the combo box had before.
   */
  public static void setRendererEnabled(JComboBox comboBox, boolean enabled)
  {
    if ((comboBox.getRenderer() instanceof SeparatorLabelRenderer)) {
      if (!(enabled))
        comboBox.setRenderer(new DefaultListCellRenderer());
    }
    else if (enabled)
      comboBox.setRenderer(new SeparatorLabelRenderer());
  }

  public static void setRendererEnabled(JList list, boolean enabled)
  {
    if ((list.getCellRenderer() instanceof SeparatorLabelRenderer)) {
      if (!(enabled))
        list.setCellRenderer(new DefaultListCellRenderer());
    }
    else if (enabled)
      list.setCellRenderer(new SeparatorLabelRenderer());
  }

  public static class SeparatorLabelRenderer extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // A separator is returned as is, so selection and focus do not highlight it; only the list's
      // colors and font are copied onto it.
      if ((value instanceof SeparatorLabel)) {
        SeparatorLabel separatorLabel = (SeparatorLabel)value;
        separatorLabel.applyStyleFrom(list);
        return separatorLabel;
      }
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }
}
