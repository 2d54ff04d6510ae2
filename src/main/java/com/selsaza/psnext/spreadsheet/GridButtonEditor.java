/*
 * Edits a grid cell by showing one shared ExtJButton, which prepareEditor returns unchanged for
 * every cell. The button itself is the editor's value. setValue3 ignores incoming values, so the
 * button's label never changes, and clicks reach callers through listeners added with
 * addActionListener2.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtJButton;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.Icon;

/**
 * A GridButtonEditor edits a cell with a button.
 *  
 */

public class GridButtonEditor extends AbstractGridCellEditor
{
  private ExtJButton button;

  public GridButtonEditor(ExtJButton button)
  {
    super();
    this.button = button;
    this.button.setFocusPainted(false);
  }
  
  public GridButtonEditor(String text)
  {
    this(new ExtJButton(text));
  }

  public GridButtonEditor(Icon icon)
  {
    this(new ExtJButton(icon));
  }

  public GridButtonEditor()
  {
    this("");
  }

  public Component prepareEditor(GridCellEditorInfo info, Object value)
  {
    return button;
  }

  public ExtJButton getButton()
  {
    return button;
  }

  public Object getValue3()
  {
    return button;
  }

  public void setValue3(Object value)
  {
    // don't change the button's label
  }

  /**
   * Tab from the button moves to the component that had focus before editing began.
   */
  public void focusEditor(EventObject eo, Component previousComponent, GridCellEditorInfo info)
  {
    button.setNextFocusableComponent(previousComponent);
  }

  public void addActionListener2(ActionListener listener)
  {
    button.addActionListener(listener);
  }

  /**
   * Returns its argument unchanged, so the caller alone decides whether the button shows.
   */
  public boolean isButtonVisible(boolean b)
  {
    return b;
  }
}
