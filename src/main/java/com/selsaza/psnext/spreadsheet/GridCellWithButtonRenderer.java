package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridCellWithButtonRenderer extends JPanel implements GridCellWithButton, GridCellRenderer {
  
  // The cell renderer that will occupy the center of the panel
  private GridCellRenderer renderer;

  // The button that will go on the east side
  public ExtJButton button;

  // The mode
  private int mode;

  // The current component that is in the cell
  private Component content = null;

  // The spacer that is shown when the button is hidden
  private JPanel spacer = null;

  /**
   * Constructor
   */
  public GridCellWithButtonRenderer(GridCellRenderer renderer) {
    this(renderer, 0);
  }

  public void layoutButton() {
    // Wraps the button with a fixed 24 by 20 spacer that takes the button's place when the button
    // is hidden.
    JPanel panel = new ExtJPanel(new BorderLayout());
    panel.setBorder(null);
    spacer = new JPanel();
    spacer.setMinimumSize(new Dimension(24, 20));
    spacer.setPreferredSize(new Dimension(24, 20));
    spacer.setMaximumSize(new Dimension(24, 20));
    spacer.setVisible(false);
    panel.add(button, BorderLayout.CENTER);
    panel.add(spacer, BorderLayout.EAST);

    this.add(panel, BorderLayout.EAST);
  }

  /**
   * Constructor
   */
  public GridCellWithButtonRenderer(GridCellRenderer renderer, int mode) {
    setLayout(new BorderLayout());
    setOpaque(true);
    setDoubleBuffered(false);

    this.renderer = renderer;

    button = new ExtJButton();
    if (Util.isFeatureEnabled(4)) {
      button.setMinimumSize(new Dimension(20, 20));
      button.setPreferredSize(new Dimension(20, 20));
      button.setMaximumSize(new Dimension(20, 20));
    }

    button.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    button.setMargin(new Insets(0, 0, 0, 0));
    // The constructor places the button on the east side itself; layoutButton adds a second east
    // panel.
    this.add(button, BorderLayout.EAST);

    this.mode = mode;

  }

  /**
   * @see GridCellRenderer#prepareRenderer(GridCellRendererInfo, Object)
   */
  public Component prepareRenderer(GridCellRendererInfo info, Object value) {
    // apply the style to the panel that us encloses the renderer and
    // the button
    GridCellComponent.applyStyle(info, this);
    setBackground(info.getBackground());

    // call the enclosed renderer
    JComponent rendererComp = (JComponent) renderer.prepareRenderer(info, value);

    // remove the border from the inner component
    rendererComp.setBorder(null);

    // remove the previous renderer if it's different
    if (rendererComp != content && content != null && content.getParent() == this) {
      // Only a component still parented here is removed, and an unchanged one is never re-added.
      remove(content);
    }

    if (rendererComp.getParent() != this)
      add(rendererComp, BorderLayout.CENTER);

    // remember the component that was added
    content = rendererComp;

    button.setFont(info.getFont());

    // The button shows always in mode 2; otherwise only on the focused cell, and then in mode 1 or
    // when the cell is editable.
    button.setVisible(mode == 2 || 
        (info.isFocused() && 
            (mode == 1 || info.isCellEditable())));
      
    // spacer is non-null only after layoutButton has run.
    if (spacer != null) {
      spacer.setBackground(info.getBackground());
      // The spacer's parent gets the same background, so the east area matches the cell.
      spacer.getParent().setBackground(info.getBackground());
      spacer.setVisible(!button.isVisible());
    }

    return this;
  }

  public ExtJButton getButton() {
    return button;
  }

}
