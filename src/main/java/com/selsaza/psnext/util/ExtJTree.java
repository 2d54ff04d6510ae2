/*
 * Provides a JTree with connecting lines turned off that scrolls a newly selected path into view
 * whenever exactly one path is selected. When built with the blocking flag, collapsing a node
 * leaves its selected descendants selected. Any Windows tree UI is swapped for a Metal-based UI
 * that still draws cells with the Windows renderer. Helpers expand or collapse every row, list
 * expanded nodes, and turn selection off.
 */
package com.selsaza.psnext.util;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExtJTree extends JTree implements FocusListener {
  //if set to true, selected descendants of a path are not deselected when the path is collapsed
  private boolean descendantSelectionBlocked = false;
  /**
   * Created on the first createToolTip call and reused for every later tooltip.
   */
  public JToolTip toolTip = null;

  public ExtJTree() {
    super();
    putClientProperty("JTree.lineStyle", "None");
    addTreeSelectionListener(new MakeVisibleListener());
    // Focus repaints are registered only when this option is enabled.
    if (Util.isOptionEnabled(4))
      addFocusListener(this);
  }

  @Override
  public void focusGained(FocusEvent e) {
    repaint();
  }

  @Override
  public void focusLost(FocusEvent e) {
    repaint();
  }

  public ExtJTree(boolean descendantSelectionBlocked) {
    this();
    this.descendantSelectionBlocked = descendantSelectionBlocked;
  }

  /**
   * Repeats the no-argument constructor's setup because it must call super(root) and so cannot
   * chain to this().
   */
  public ExtJTree(TreeNode root) {
    super(root);
    putClientProperty("JTree.lineStyle", "None");
    addTreeSelectionListener(new MakeVisibleListener());
    if (Util.isOptionEnabled(4))
      addFocusListener(this);
  }

  @Override
  public JToolTip createToolTip() {
    if (toolTip == null)
      toolTip = new JCustomToolTip(this, true);
    return toolTip;
  }

  @Override
  public boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
    // Returning false reports that nothing was removed, so selected descendants stay selected
    // after a collapse.
    if (descendantSelectionBlocked)
      return false;
    return super.removeDescendantSelectedPaths(path, includePath);
  }

  @Override
  public void paintComponent(Graphics g) {
    Util.applyRenderingHints(g, true);
    super.paintComponent(g);
  }

  @Override
  public void setUI(TreeUI ui) {
    if (ui instanceof WindowsTreeUI)
      ui = new FixedWindowsTreeUI();
    super.setUI(ui);
  }

  public void expandAll() {
    // getRowCount is re-read on each pass, so rows revealed by expanding row i are reached too. A
    // root with child A holding B: row 0 expands and A appears as row 1, which expands and shows
    // B.
    for (int i = 0; i < this.getRowCount(); i++)
      this.expandRow(i);
  }

  public void collapseAll() {
    // Works from the last row up, so collapsing a row never shifts the indices of rows still to be
    // visited.
    for (int i = this.getRowCount() - 1; i >= 0; i--)
      this.collapseRow(i);
  }

  public Object[] getExpandedNodes(){
    // Only visible rows are checked, so expanded nodes under a collapsed ancestor are left out.
    Vector v = new Vector();
    for(int i=0; i<this.getRowCount(); i++){
      if(this.isExpanded(i)){
        v.add(this.getPathForRow(i).getLastPathComponent());
      }
    }
    return v.toArray();
  }

  public void disableSelection() {
    this.setSelectionModel(EmptySelectionModel.sharedInstance());
  }

  class MakeVisibleListener implements TreeSelectionListener {

    public void valueChanged(TreeSelectionEvent e) {
      // Multi-selections do not scroll.
      if (ExtJTree.this.getSelectionCount() == 1) //scroll only when a single item is chosen
        ExtJTree.this.scrollPathToVisible(e.getNewLeadSelectionPath());
    }
  }

  private static class FixedWindowsTreeUI extends MetalTreeUI {

    @Override
    public void ensureRowsAreVisible(int firstRow, int lastRow) {
      if (tree != null) {
        // Row ranges outside the tree are ignored.
        if (firstRow < 0 || lastRow >= getRowCount(tree)) {
          return;
        }

        final Rectangle visRect = tree.getVisibleRect();
        if (firstRow == lastRow) {

          Rectangle bounds = getPathBounds(tree, getPathForRow(tree,
                                                               firstRow));

          if (bounds != null) {
            // Taking x and width from the visible area limits scrolling to the vertical direction.
            bounds.x = visRect.x;
            bounds.width = visRect.width;
            tree.scrollRectToVisible(bounds);
          }
        } else {
          Rectangle firstBounds = getPathBounds(tree, getPathForRow(tree,
                                                                    firstRow));
          Rectangle bounds = firstBounds;
          // The range starts at the first row and reaches one viewport height down. With rows 20
          // px tall, a 50 px viewport and startY 100, endY is 150. The row whose bottom reaches
          // 160 ends the loop, so the scroll rectangle runs from 100 with height 60.
          int startY = firstBounds.y;
          int endY = startY + visRect.height;
          for (int i = firstRow + 1; i <= lastRow; i++) {
            bounds = getPathBounds(tree, getPathForRow(tree, i));
            if ((bounds.y + bounds.height) > endY) {
              // bounds is not completely visible, stop at this row
              i = lastRow;
            }
          }
          tree.scrollRectToVisible(new Rectangle(visRect.x, startY,
                                                 1,
                                                 ((bounds.y + bounds.height) -
                                                 startY)));
        }
      }
    }

    @Override
    public TreeCellRenderer createDefaultCellRenderer() {
      // The inner renderer needs an enclosing WindowsTreeUI, so cells keep the Windows look while
      // MetalTreeUI handles layout.
      return new WindowsTreeUI().new WindowsTreeCellRenderer();
    }

  }

}
