/*
 * Lays out one pane with an optional horizontal scroll bar along its bottom and an optional
 * vertical scroll bar along its right edge. Components are registered by the names "Pane",
 * "XScroll" and "YScroll". The size methods and layoutContainer count a bar only while it is
 * visible, and give the pane whatever the bars and the parent's insets leave over.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * A layout manager aligning a pane with a horizontal scroll bar below it
 * and a vertical scroll bar to its right.
 */
public class ScrollBarLayout implements LayoutManager2 {
  /**
   * Each slot is filled only by addLayoutComponent with its matching name. removeLayoutComponent
   * does nothing, so a removed component stays referenced here.
   */
  private Component paneComponent;
  private Component xScrollBar;
  private Component yScrollBar;
  
  // LayoutManager2 methods.
  public void addLayoutComponent(Component comp, Object constraints) {
    // A null constraint goes on to the string version, where it matches no name, so that component
    // is never placed.
    if ((constraints == null) || (constraints instanceof String)) {
      addLayoutComponent((String) constraints, comp);
    } else {
      throw new IllegalArgumentException("cannot add to layout: "
      + "constraint must be a string (or null)");
    }
  }
  
  public Dimension maximumLayoutSize(Container parent) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
  
  public float getLayoutAlignmentX(Container parent) {
    return 0.5f;
  }
  
  public float getLayoutAlignmentY(Container parent) {
    return 0.5f;
  }
  
  /**
   * No sizes are cached between calls, so there is nothing to reset.
   */
  public void invalidateLayout(Container parent) {
  }
  
  // LayoutManager methods.
  public void addLayoutComponent(String name, Component comp) {
    if ("Pane".equals(name)) {
      paneComponent = comp;
    } else if ("XScroll".equals(name)) {
      xScrollBar = comp;
    } else if ("YScroll".equals(name)) {
      yScrollBar = comp;
    }
  }
  
  public void removeLayoutComponent(Component comp) {
  }
  
  public Dimension minimumLayoutSize(Container parent) {
    // A Pane component must have been added first. The result is the pane's own size, plus each
    // visible bar's thickness on the matching axis, plus the parent's insets.
    Dimension minSize = paneComponent.getMinimumSize();
    if (xScrollBar != null && xScrollBar.isVisible())
      minSize.height += xScrollBar.getMinimumSize().height;
    if (yScrollBar != null && yScrollBar.isVisible())
      minSize.width += yScrollBar.getMinimumSize().width;
    Insets insets = parent.getInsets();
    minSize.width += (insets.left + insets.right);
    minSize.height += (insets.top + insets.bottom);
    return minSize;
  }
  
  public Dimension preferredLayoutSize(Container parent) {
    Dimension prefSize = paneComponent.getPreferredSize();
    if (xScrollBar != null && xScrollBar.isVisible())
      prefSize.height += xScrollBar.getPreferredSize().height;
    if (yScrollBar != null && yScrollBar.isVisible())
      prefSize.width += yScrollBar.getPreferredSize().width;
    Insets insets = parent.getInsets();
    prefSize.width += (insets.left + insets.right);
    prefSize.height += (insets.top + insets.bottom);
    return prefSize;
  }
  
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int xScrollHeight = 0;
    if (xScrollBar != null && xScrollBar.isVisible()) {
      // Bar thickness comes from the preferred size. A missing or hidden bar counts as zero, so
      // the pane takes its room and the bar is not given bounds.
      xScrollHeight = xScrollBar.getPreferredSize().height;
    }
    int yScrollWidth = 0;
    if (yScrollBar != null && yScrollBar.isVisible()) {
      yScrollWidth = yScrollBar.getPreferredSize().width;
    }
    
    // Example: with a parent of 400x300, zero insets and 16-pixel bars, the pane gets 384x284. The
    // horizontal bar sits at y=284 with width 384, and the vertical bar at x=384 with height 284.
    int paneMaxY = parent.getSize().height - insets.bottom - xScrollHeight;
    int paneHeight = paneMaxY - insets.top;
    int paneMaxX = parent.getSize().width - insets.right - yScrollWidth;
    int paneWidth = paneMaxX - insets.left;
    
    paneComponent.setBounds(insets.left, insets.top, paneWidth, paneHeight);
    if (xScrollHeight > 0)
      xScrollBar.setBounds(insets.left, paneMaxY, paneWidth, xScrollHeight);
    if (yScrollWidth > 0)
      yScrollBar.setBounds(paneMaxX, insets.top, yScrollWidth, paneHeight);
  }
}
