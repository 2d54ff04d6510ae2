/*
 * Edits a boolean cell with an ExtJCheckBox centered in a panel, with no insets. prepareEditor
 * styles the checkbox and panel, loads the value and returns the panel. It changes text positions
 * only when the cell has an icon. setValue3 accepts Boolean values or strings parsed by
 * Boolean.valueOf, and getValue3 reports the selection as a Boolean. isEditStart lets a mouse
 * event start editing only when it hits the checkbox, and each checkbox action ends editing
 * through stopEditing.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A GridCellCheckBoxEditor edits the panel of its renderer. It features a checkbox centered to represent the cell value.
 * 
 */
public class GridCellCheckBoxEditor extends AbstractGridCellEditor implements KeyListener, ActionListener
{
  private JPanel panel;
  /**
   * This one checkbox is shared by every cell, so changes made through getCheckBox or
   * setHorizontalAlignment carry over to all later cells.
   */
  private ExtJCheckBox checkBox;

  public GridCellCheckBoxEditor()
  {
    super();
    panel = new JPanel();
    panel.setLayout(new ExtGridBagLayout());
    panel.setOpaque(true);

    checkBox = new ExtJCheckBox();
    checkBox.setName("chkGridCellEditor");
    checkBox.setFocusPainted(false);
    checkBox.setHorizontalAlignment(SwingConstants.CENTER);

    // Fill NONE keeps the checkbox at its preferred size, and the CENTER anchor places it in the
    // middle of the cell.
    panel.add(checkBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    panel.addKeyListener(this);
    checkBox.addActionListener(this);
  }

  public JCheckBox getCheckBox()
  {
    return checkBox;
  }

  public void setName3(String name)
  {
    // Replaces the default name "chkGridCellEditor"; for example "Done" gives "chkDone".
    checkBox.setName("chk" + name);
  }

  public Component prepareEditor(GridCellEditorInfo info, Object value)
  {
    // Applies the cell style to the checkbox and to the panel
    GridCellComponent.applyStyle(info, checkBox);
    GridCellComponent.applyStyle(info, panel);

    // With no grid component, the focus link from an earlier cell stays in place.
    if (info.getComponent() != null)
    {
      checkBox.setNextFocusableComponent(info.getComponent());
    }

    setValue3(value);

    checkBox.setIcon(info.getIcon());
    // Without an icon, the text positions are not touched and keep whatever an earlier icon cell
    // set.
    if (info.getIcon() != null)
    {
      switch (info.getTextPosition())
      {
        case -1 : // no text
          checkBox.setText("");
          break;
        case SwingConstants.TOP :
          checkBox.setVerticalTextPosition(SwingConstants.TOP);
          checkBox.setHorizontalTextPosition(SwingConstants.CENTER);
          break;
        case SwingConstants.BOTTOM :
          checkBox.setVerticalTextPosition(SwingConstants.BOTTOM);
          checkBox.setHorizontalTextPosition(SwingConstants.CENTER);
          break;
        case SwingConstants.LEADING :
          checkBox.setVerticalTextPosition(SwingConstants.CENTER);
          checkBox.setHorizontalTextPosition(SwingConstants.LEADING);
          break;
        case SwingConstants.TRAILING :
          checkBox.setVerticalTextPosition(SwingConstants.CENTER);
          checkBox.setHorizontalTextPosition(SwingConstants.TRAILING);
          break;
      }
    }

    return panel;
  }

  public void setValue3(Object value)
  {
    if (value instanceof String)
    {
      // Only "true", in any letter case, parses to true; other strings give false.
      value = Boolean.valueOf((String) value);
    }
    // Null or a value that is neither Boolean nor String clears the box.
    checkBox.setSelected(value instanceof Boolean ? ((Boolean) value).booleanValue() : false);
  }

  public Object getValue3()
  {
    return new Boolean(checkBox.isSelected());
  }

  public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle cellRectangle)
  {
    // Cells that are not editable never start editing.
    if (!info.isCellEditable())
      return false;
    if (info.getEvent() instanceof MouseEvent && cellRectangle != null)
    {
      // The panel is laid out at the cell's bounds inside the grid only long enough to hit-test
      // the click, then removed. Because the checkbox keeps its preferred size in the middle, a
      // click in the empty margin of a wide cell hits the panel and returns false.
      panel.setBounds(cellRectangle);
      info.getComponent().add(panel);
      panel.validate();
      Point p = SwingUtilities.convertPoint(info.getComponent(), ((MouseEvent) info.getEvent()).getPoint(), panel);
      Component c = SwingUtilities.getDeepestComponentAt(panel, p.x, p.y);
      info.getComponent().remove(panel);
      return c instanceof JCheckBox;
    }
    // Keyboard events, or a missing rectangle, start editing without a hit test.
    return true;
  }

  public void focusEditor(EventObject eo, Component previousComponent, GridCellEditorInfo info)
  {
    checkBox.setNextFocusableComponent(previousComponent);
  }

  public boolean shouldStartEdit(EventObject eo)
  {
    // Every event is accepted here; the actual check is made in isEditStart.
    return true;
  }

  public void keyTyped(KeyEvent evt)
  {
    // Keys received by the panel are passed on so the checkbox can handle them itself.
    checkBox.dispatchEvent(evt);
  }

  public void keyPressed(KeyEvent evt)
  {
    checkBox.dispatchEvent(evt);
  }

  public void keyReleased(KeyEvent evt)
  {
    checkBox.dispatchEvent(evt);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Any toggle of the box ends the edit immediately.
    stopEditing();
  }

  public void setHorizontalAlignment(int horizontalAlignment)
  {
    // This aligns content only within the checkbox's own bounds; the GridBag anchor that centers
    // the checkbox in the panel stays unchanged.
    checkBox.setHorizontalAlignment(horizontalAlignment);
  }

}
