package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WordWrapPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Renders text that wraps inside the cell.
 */
public class GridCellWordWrapRenderer extends JPanel implements GridCellRenderer {
  private WordWrapPanel wrapPanel = new WordWrapPanel();
  
  public GridCellWordWrapRenderer() {
    this(false, false);
  }
  
  /**
   * Constructor
   */
  public GridCellWordWrapRenderer(boolean wrap, boolean truncate) {
    wrapPanel.setNoVCenter(wrap);
    wrapPanel.setRotated(truncate);
    
    // A 2 pixel gap separates the text from an icon placed beside it.
    setLayout(new BorderLayout(2, 2));
    add(wrapPanel, BorderLayout.CENTER);
    
    setDoubleBuffered(false);
  }
  
  public void setWrapEnabled(boolean wrap) {
    wrapPanel.setNoVCenter(wrap);
  }

  public void setTruncateEnabled(boolean truncate) {
    wrapPanel.setRotated(truncate);
  }
  
  /**
   * @see GridCellRenderer#prepareRenderer(GridCellRendererInfo, Object)
   */
  public Component prepareRenderer(GridCellRendererInfo info, Object value) {
    // apply the style to the panel that wraps us
    GridCellComponent.applyStyle(info, this);
    
    if (Util.isFeatureEnabled(4)) {
      // make transparent to wrap panel
      wrapPanel.setOpaque(false);
      // Both panels turn transparent so the background painted by the grid shows through.
      setOpaque(false);
    }
    
    // set component info
    wrapPanel.setForeground(info.getForeground());
    wrapPanel.setBackground(info.getBackground());
    wrapPanel.setFont(info.getFont());
    wrapPanel.setMaxLines(info.getAlignment());
    wrapPanel.setJustify(info.isUnderline());
    
    // set the text
    setText(value);
    
    // rebuild to add the proper icon position if needed
    removeAll();
    add(wrapPanel, BorderLayout.CENTER);
    
    if (info.getIcon() != null) {
	    // A new label is made per call, for each cell that has an icon.
	    JLabel icon = new JLabel(info.getIcon());
	    if (Util.isFeatureEnabled(4)) {
	      icon.setOpaque(false);
	    }
	    // the icon goes on the side opposite the text
	    int pos = info.getTextPosition();
	    switch (pos) {
	      case SwingConstants.CENTER:
	      // Any unlisted position, CENTER included, puts the icon in the center slot.
	      default:
	      add(icon, BorderLayout.CENTER);
	        break;
	      case SwingConstants.TOP:
	      add(icon, BorderLayout.SOUTH);
	        break;
	      case SwingConstants.BOTTOM:
	        add(icon, BorderLayout.NORTH);
	        break;
	      case SwingConstants.LEADING:
	        // With left-to-right orientation, LEADING text puts the icon east; right-to-left flips
	        // it.
	        add(icon, getComponentOrientation().isLeftToRight() ? BorderLayout.EAST : BorderLayout.WEST);
	        break;
	      case SwingConstants.TRAILING:
	        add(icon, getComponentOrientation().isLeftToRight() ? BorderLayout.WEST : BorderLayout.EAST);
	        break;
	    }
    }
    
    return this;
  }
  
  /**
   * Determines the height for the specified width
   */
  public int getHeightForWidth(int cellWidth) {
    // Used to size a row so the wrapped text fits in the given width.
    return wrapPanel.fitHeight(cellWidth);
  }
  
  /**
   * Sets the text to display in the wrapped label
   */
  public void setText(Object value) {
    // A null value shows as empty text.
    wrapPanel.setText((value != null ? value.toString() : ""));
  }

}
