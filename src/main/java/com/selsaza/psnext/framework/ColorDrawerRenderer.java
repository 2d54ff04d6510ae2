/*
 * Paints a single ColorDrawer inside a plain panel. The same class serves as a grid cell renderer,
 * as the combo list renderer, and as the editor and sample component. The drawer is set directly
 * or taken from the value being rendered, and paint then draws it over the panel's background,
 * inset by a tenth of the inner size on each side.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.FieldObjectData;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ColorDrawerRenderer extends JPanel implements ListCellRenderer, GridCellRenderer {

  /**
   * When null, only the panel background is painted.
   */
  private ColorDrawer drawer;

  // --- constructors -----------------------------------------------------
  public ColorDrawerRenderer() {
    this(null);
  }

  public ColorDrawerRenderer(Dimension preferredSize) {
    // Opaque, so each repaint fills the background and clears the previous drawing before the
    // drawer is drawn.
    setOpaque(true);
    setDoubleBuffered(false);
    drawer = null;
    // A null size keeps whatever preferred size the layout would compute.
    if (preferredSize != null) setPreferredSize(preferredSize);
  }

  // --- access methods ---------------------------------------------------
  public void setDrawer(ColorDrawer newDrawer) {
    drawer = newDrawer;
  }

  public ColorDrawer getDrawer() {
    return drawer;
  }

  // --- implementation of the grid cell renderer methods  ----------------
  @Override
  public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object data) {
    GridCellComponent.applyStyle(rendererInfo, this);
    // Accepts bare or wrapped drawers; any other value clears the drawer, so a reused instance
    // does not show the previous cell's drawer.
    if (data instanceof ColorDrawer)
      setDrawer((ColorDrawer)data);
    else if (data instanceof FieldObjectData)
      setDrawer((ColorDrawer)((FieldObjectData)data).getValue());
    else
      setDrawer(null);
    return this;
  }

  // --- implementation of the list cell renderer method ------------------
  @Override
  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus) {
    // One instance is reused for every list row; a null value paints an empty swatch, and a
    // non-ColorDrawer value fails the cast.
    setDrawer((ColorDrawer)value);
    setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
    return this;
  }

  // --- overriding component's methods -----------------------------------
  @Override
  public void paint(Graphics g) {
    // The background is painted first so the drawer is drawn on top of it.
    super.paint(g);
    if (drawer != null) {
      Insets insets = getInsets();
      // Example: a 100 x 20 panel with zero insets passes 10, 2, 90, 18 to the drawer.
      int innerWidth = getWidth() -(insets.left + insets.right);
      int innerHeight = getHeight() - (insets.top + insets.bottom);
      if (drawer instanceof BarDrawer.GradientDrawer) {
         ((BarDrawer.GradientDrawer)drawer).paintBar(g, innerWidth / 10,
                                              innerHeight / 10,
                                              9 * innerWidth / 10,
                                              9 * innerHeight / 10, false);
      } else {
         drawer.draw(g, innerWidth / 10,
                           innerHeight / 10,
                           9 * innerWidth / 10,
                           9 * innerHeight / 10);
      }
    }
  }
}
