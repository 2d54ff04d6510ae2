package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.ResourceBundle;

/**
 * A GridCellColorDrawerEditor edits a color and then draw it on the same component, hence the "drawer" term.
 *  
 */
public class GridCellColorDrawerEditor extends AbstractGridCellEditor implements ActionListener
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("spreadsheet.GridCellColorEditor");

  /**
   * The renderer holds the color being edited; editor and renderer share that state.
   */
  private GridCellColorDrawerRenderer renderer;
  private Component editorComponent = null;

  public GridCellColorDrawerEditor()
  {
    this(new GridCellColorDrawerRenderer());
  }
  
  public GridCellColorDrawerEditor(GridCellColorDrawerRenderer renderer)
  {
    super();
    this.renderer = renderer;
  }

  /**
   * The component is kept so the color chooser can be placed relative to it.
   */
  public Component prepareEditor(GridCellEditorInfo info, Object value)
  {
    // Set the renderer to be the editor component (because the label has been already designed from the renderer)
    editorComponent = renderer.prepareRenderer(info, value);
    return editorComponent;
  }

  /**
   * Values that are not a Color are ignored and leave the current color as it is.
   */
  public void setValue3(Object value)
  {
    if (value instanceof Color)
      renderer.setColor((Color)value);
  }

  public Object getValue3()
  {
    return renderer.getValue();
  }

  public boolean canEditCell(GridCellEditorInfo info, int row, int col)
  {
    return info.isCellEditable();
  }
  
  public void focusEditor(EventObject eo, Component previousComponent, GridCellEditorInfo info)
  {
  }

  /**
   * Opens the color chooser starting from the current color. A cancel (null) or the same color
   * does not stop editing; a new color is stored in the renderer and committed.
   */
  public void actionPerformed(ActionEvent e)
  {
    Color previousValue = renderer.getColor();
    Color color = ExtJColorChooser.chooseColor(editorComponent, resourceBundle.getString("Select_color"), previousValue);
    if (color == null || color.equals(previousValue))
      // There is actually no change => notify the editor listeners
      fireEditingStarted();
    else
    {
      renderer.setColor(color);
      stopEditing();
    }
  }
}
