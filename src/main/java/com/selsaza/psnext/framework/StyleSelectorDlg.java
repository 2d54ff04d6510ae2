/*
 * Modal chooser that turns a list of style sheets into a folder tree, shows it in an outline grid,
 * and lets the user tick styles with a check icon per row. A DataModel flattens the tree into a
 * row vector, using a TreeNodeDefaultOutliner that it shares with the grid's renderer and editor
 * for expansion state and flat mode. The Hierarchical and Flat radio buttons call setFlat, which
 * rebuilds the rows and moves width between the two columns. After the dialog closes, callers read
 * isConfirmed and getSelectedStyles, which reads the grid's selectedNodes set.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.IconClickListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.DoubleIcon;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class StyleSelectorDlg extends ExtJDialog {
  /**
   * Resource bundle used for the dialog title, button texts, radio labels and the column header
   * infos below.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.StyleSelectorDlg");

  /**
   * Header info for the two model columns, indexed by column number (0 = Name, 1 = Folder).
   */
  private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[] {
    new GridColHeaderInfo(bundle, "Name"),
    new GridColHeaderInfo(bundle, "Folder"),
  };

  /**
   * Grid model that shows tree nodes as rows; it also serves as the Comparator that sorts those
   * rows in flat mode.
   */
  static class DataModel implements GridDataModel, Comparator {
    /**
     * Current row list: descendants of root in depth-first order, or only leaves when collected
     * for sorting.
     */
    public Vector  rows = new Vector();
    public TreeNodeDefaultOutliner outliner;
    public TreeNode root;

    public DataModel(TreeNode root, TreeNodeDefaultOutliner outliner) {
      this.outliner = outliner;
      this.root = root;
      collectRows(root, false);
    }

    /**
     * Sort key column (0 = name first, 1 = folder first); sortDirection is +1 for ascending and -1
     * for descending.
     */
    public int sortColumn = 0;
    public int sortDirection = 1;

    /**
     * Clicking the same column twice flips the direction; a new column restarts ascending. Rows
     * are always rebuilt as a sorted leaf-only list.
     */
    public void sortBy(int column) {
      if (column == sortColumn)
        sortDirection = -sortDirection;
      else {
        sortColumn = column;
        sortDirection = 1;
      }
      rebuildRows(true);
    }

    /**
     * Only the root's direct non-leaf children change expansion state; deeper nodes keep their
     * state.
     */
    public void setExpanded(boolean expand) {
      for (Enumeration e = root.children(); e.hasMoreElements();) {
        TreeNode node = (TreeNode)e.nextElement();
        if (!node.isLeaf())
          outliner.setExpanded(node, expand);
      }
      rebuildRows(false);
    }

    /**
     * Both arguments must be DefaultMutableTreeNodes holding MutableStyle user objects, which
     * holds for the leaf-only lists that sorting produces.
     */
    public int compare(Object o1, Object o2) {
      MutableStyle node1 = (MutableStyle)((DefaultMutableTreeNode)o1).getUserObject();
      MutableStyle node2 = (MutableStyle)((DefaultMutableTreeNode)o2).getUserObject();

      long cmp = 0;
      // The other column breaks ties, so styles with equal names are ordered by folder and the
      // other way round.
      if (sortColumn == 0) {
        cmp = Util.compareStrings(node1.getName().toString(), node2.getName().toString());
        if (cmp == 0)
          cmp = Util.compareStrings(node1.getFolder().toString(), node2.getFolder().toString());
      } else if (sortColumn == 1) {
        cmp = Util.compareStrings(node1.getFolder().toString(), node2.getFolder().toString());
        if (cmp == 0)
          cmp = Util.compareStrings(node1.getName().toString(), node2.getName().toString());
      }
      // Maps the raw comparison to -1, 0 or +1 and applies the direction: with "A" vs "B" and
      // sortDirection -1, cmp < 0 returns +1, so "B" comes first. Any other sortColumn yields 0,
      // and the stable Collections.sort keeps the collected order.
      return (cmp > 0) ? sortDirection : ((cmp < 0) ? -sortDirection : 0);
    }

    /**
     * The sort flag also drives collectRows' leaf-only mode, so a sorted list never contains
     * folder rows.
     */
    public void rebuildRows(boolean sort) {
      rows.clear();
      collectRows(root, sort);
      if (sort)
        Collections.sort(rows, this);
    }

    /**
     * Expansion is ignored in flat mode; otherwise the node's membership in expandedNodes is
     * flipped and rows are rebuilt unsorted.
     */
    public void toggleExpanded(TreeNode node) {
      if (!outliner.flat) {
        if (!outliner.expandedNodes.remove(node))
          outliner.expandedNodes.add(node);
        rebuildRows(false);
      }
    }

    // In flat mode only leaves become rows, but the whole tree is still walked.
    public void collectRows(TreeNode node, boolean flat) {
      // A node's children are listed only in flat mode or when the node is absent from
      // expandedNodes. The root itself is never added as a row.
      if (outliner.flat || !outliner.expandedNodes.contains(node)) {
        for (Enumeration e = node.children(); e.hasMoreElements();) {
          TreeNode child = (TreeNode)e.nextElement();
          if (!flat || child.isLeaf())
            rows.add(child);
          collectRows(child, flat);
        }
      }
    }


    public int getNumRows() {
      return rows.size();
    }

    public int getNumColumns() {
      return 2;
    }

    /**
     * Only the outline column reports editable, but the grid disables text editing on its editor,
     * so the editor only handles expand and check-icon clicks.
     */
    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }

    public boolean clear(int row, int column) {
      return false;
    }

    public Object getRowHeaderValue(int row) {
      return "";
    }

    public Object getColumnHeaderValue(int column) {
      if (column >= 0 && column < getNumColumns())
        return columnHeaders[column].text;
      else
        return "";
    }

    public HelpInfo getColumnHeaderHelpInfo(int column) {
      if (column >= 0 && column < getNumColumns())
        return new HelpInfo(columnHeaders[column]);
      else
        return null;
    }

    public Object getRow(int row) {
      return rows.get(row);
    }

    /**
     * Column 0 returns the tree node itself so the outline renderer can draw indentation and
     * icons; column 1 returns the style's folder; anything else is an empty string.
     */
    public Object getCellValue(int row, int column) {
      Object value = getRow(row);
      if (column == 0)
        return value;

      if (value instanceof DefaultMutableTreeNode) {
        value = ((DefaultMutableTreeNode)value).getUserObject();
      }

      if (value instanceof MutableStyle) {
        MutableStyle sheet = (MutableStyle)value;
        switch (column) {
          case 1:
            return sheet.getFolder();
        }
      }
      return "";
    }

    public boolean setCellValue(Object value, int row, int column) {
      return false;

    }
  }

  /**
   * Expansion and level state for the outline: expandedNodes holds the toggled nodes, and flat
   * turns off indentation and expansion.
   */
  static class TreeNodeDefaultOutliner implements Outliner {
    public HashSet expandedNodes = new HashSet();
    public boolean flat = false;

    public TreeNodeDefaultOutliner() {
    }

    /**
     * Counts ancestors whose toString() is non-null. A DefaultMutableTreeNode with no user object
     * returns null and stops the walk, so such a root adds no level. In flat mode every row is
     * level 0.
     */
    public int getLevelOf(Object o) {
      int retVal = 0;
      if (!flat && o instanceof TreeNode) {
        TreeNode parent = ((TreeNode)o).getParent();
        while (parent != null && parent.toString() != null) {
          retVal = retVal + 1;
          parent = parent.getParent();
        }
      }
      return retVal;
    }

    public Object getParentOf(Object o) {
      if (o instanceof TreeNode)
        return ((TreeNode)o).getParent();
      else
        return null;
    }

    public boolean isExpandable(Object o) {
      if (o instanceof TreeNode)
        return ((TreeNode)o).getChildCount() != 0;
      else
        return false;
    }

    /**
     * Reports only whether the node is in expandedNodes, not whether it actually has children.
     */
    public boolean hasChildrenOf(Object o) {
      return expandedNodes.contains(o);
    }

    public void setExpanded(Object o, boolean expand) {
      if (expand)
        expandedNodes.add(o);
      else
        expandedNodes.remove(o);
    }

    /**
     * Copies the children into a new LinkedNodeList so later changes to the tree don't affect the
     * returned iterator.
     */
    public ExtIterator childrenOf(Object o) {
      TreeNode node = (TreeNode)o;
      LinkedNodeList children = new LinkedNodeList();
      for (Enumeration e = node.children(); e.hasMoreElements();) {
        children.add(e.nextElement());
      }
      return children.extIterator();
    }
  }

  /**
   * Grid showing the outline column plus a folder column; it acts as its own column model, icon
   * provider and listener for expand and check-icon events.
   */
  class OutlineGrid extends PopupMenuGrid implements OutlineAdjustmentListener, OutlineNodeIconProvider, GridColumnModel, MouseListener, GridSelectionListener, IconClickListener {
    public OutlineNodeRenderer renderer;
    public OutlineNodeEditor editor;

    private Icon plusIcon;
    private Icon minusIcon;
    private Icon checkIcon;
    private Icon uncheckIcon;

    public boolean enabled = true;

    public TreeNodeDefaultOutliner outliner = new TreeNodeDefaultOutliner();

    public OutlineGrid(TreeNode root) {
      // The model gets its own outliner; the next lines take that instance in place of the field's
      // initial one, so model, renderer and editor all share a single expansion and flat state.
      super(new DataModel(root, new TreeNodeDefaultOutliner()), null, null, false, true);
      setColumnModel((GridColumnModel)this);
      outliner = ((DataModel)this.getDataModel()).outliner;

      renderer = new OutlineNodeRenderer(new GridCellLabelRenderer(), outliner);
      editor = new OutlineNodeEditor(new GridCellTextEditor(), outliner);

      editor.addAdjustmentListener(this);
      // Check-icon toggling is wired up only when viewOnly is false, so a read-only dialog shows
      // the icons but never changes selectedNodes.
      if (!viewOnly)
        editor.addIconClickListener(this);
      renderer.getNodePanel().setIconProvider(this);
      editor.setEditingDisabled(true);

      configureColumns(1, true, false);
      setSelectionMode(4);

      plusIcon = ImageUtil.loadIcon("plussignwhite.gif");
      minusIcon = ImageUtil.loadIcon("minussignwhite.gif");
      checkIcon = ImageUtil.loadIcon("check.gif");
      uncheckIcon = ImageUtil.loadIcon("uncheck.gif");

      addGridSelectionListener((GridSelectionListener)this);
    }

    /**
     * A LinkedHashSet keeps the order in which nodes were ticked, and getSelectedStyles returns
     * styles in that order.
     */
    public HashSet selectedNodes = new LinkedHashSet();

    public boolean isSelected2(Object node) {
      return selectedNodes.contains(node);
    }

    /**
     * Repaints the whole grid (all -1 arguments) because expanding changes the row count.
     */
    public void setAllExpanded(boolean expand) {
      ((DataModel)this.getDataModel()).setExpanded(expand);
      repaintCells(-1, -1, -1, -1);
    }

    public void mouseClicked(MouseEvent mouseEvent) {
    }

    public void onSelectionChanged(GridSelectionEvent e) {

    }

    public void mouseEntered(MouseEvent mouseEvent) {
    }

    public void mouseExited(MouseEvent mouseEvent) {
    }

    /**
     * Only unconsumed double-clicks count. A double-click outside the rows sorts by the clicked
     * column in flat mode. A double-click on a row holding a StyleSheet opens its edit dialog and
     * consumes the event.
     */
    public void mousePressed(MouseEvent e) {
      if (e.isConsumed() || e.getClickCount() <= 1)
        return;

      int row = getRowAt(e.getPoint());
      if (row == -1) {
        if (outliner.flat) {
          int col = getColumnAt(e.getPoint());
          ((DataModel)getDataModel()).sortBy(col);
          repaintCells(-1, -1, -1, -1);
        }
      } else {
        Object modelNode = ((DefaultMutableTreeNode)((DataModel)getOutlineGrid().getDataModel()).getRow(row)).getUserObject();

        if (modelNode instanceof StyleSheet) {
          StyleSheetEditDlg dlg = new StyleSheetEditDlg(Util.getSandbox(), (StyleSheet)modelNode, Util.getSandbox().getStyleSheets(), true);
          dlg.show();
          e.consume();
        }
      }
    }

    /**
     * Folder column width kept while in hierarchical mode, where column 1 is hidden at width 0.
     */
    public int savedWidth;

    /**
     * Stops any edit before the row list changes under it. Switching to flat with widths {100, 0}
     * and savedWidth 0 sets savedWidth to 50 and gives {50, 50}; switching back stores 50 and
     * restores {100, 0}.
     */
    public void setFlat(boolean flat) {
      if (outliner.flat != flat) {
        stopEditing();
        DataModel model = (DataModel)this.getDataModel();
        outliner.flat = flat;
        model.rebuildRows(flat);
        if (flat) {
          // A saved width wider than the current name column would leave column 0 with zero or
          // negative width, so the split falls back to half.
          if (savedWidth == 0 || savedWidth > columnWidths[0])
            savedWidth = columnWidths[0] / 2;
          columnWidths[1] = savedWidth;
          columnWidths[0] -= columnWidths[1];
        } else {
          savedWidth = columnWidths[1];
          columnWidths[0] += columnWidths[1];
          columnWidths[1] = 0;
        }
        repaintCells(-1, -1, -1, -1);
      }
    }

    public void mouseReleased(MouseEvent mouseEvent) {
      super.mouseReleased(mouseEvent);
    }

    /**
     * The single editor instance is pointed at each row's node before it is returned; the other
     * columns are not edited.
     */
    public GridCellEditor getCellEditor(int row, int col, Object value) {
      if (col == 0) {
        editor.setNodeValue(value);
        return editor;
      } else
        return null;
    }

    /**
     * Holds three widths, one more than the model's two columns.
     */
    public int[] columnWidths = new int[] {100, 0, 100};

    /**
     * The folder column is hidden in hierarchical mode even though it has a width entry.
     */
    public boolean isColumnVisible(int column) {
      if (!outliner.flat && column == 1)
        return false;
      return column >= 0 && column < columnWidths.length;
    }

    /**
     * Column 1 can be resized only in flat mode, which keeps it at 0 while hierarchical so
     * setFlat's width arithmetic stays consistent.
     */
    public void setColumnWidth(int id, int newWidth) {
      if (outliner.flat || id != 1)
        if (id < columnWidths.length && id >= 0) {
          columnWidths[id] = newWidth;
        }
    }

    /** The grid sets a column's width through moveColumn(column, width). */
    public void moveColumn(int id, int newWidth) {
      setColumnWidth(id, newWidth);
    }

    /**
     * Negative ids report width 0 and ids past the array report 20.
     */
    public int getColumnWidth(int id) {
      if (id < 0)
        return 0;
      else if (id < columnWidths.length)
        return columnWidths[id];
      else
        return 20;
    }

    public boolean isResizable() {
      return false;
    }

    /**
     * The renderer is shared by all rows, so its node panel must be set to the current value on
     * every call.
     */
    public GridCellRenderer getCellRenderer(int row, int col, Object value) {
      if (col == 0) {
        renderer.getNodePanel().setNode(value);
        return renderer;
      } else
        return super.getCellRenderer(row, col, value);
    }

    /**
     * Fired by the editor when a node's plus or minus sign is clicked; the source node's expansion
     * is toggled and the grid is fully repainted.
     */
    public void adjustmentChanged(OutlineAdjustmentEvent e) {
      ((DataModel)this.getDataModel()).toggleExpanded((TreeNode)e.getSource());
      repaintCells(-1, -1, -1, -1);
    }

    /**
     * Toggles the clicked node, then gives all its descendants the same state: ticking an unticked
     * folder ticks every style under it, and ticking it again clears them all, overriding any
     * per-child choices.
     */
    public void iconClicked(EventObject event) {
      Object eventNode = event.getSource();
      boolean selected = !selectedNodes.remove(eventNode);
      if (selected)
        selectedNodes.add(eventNode);
      setSubtreeSelected(eventNode, selected);
      repaintCells(-1, -1, -1, -1);
    }

    public void setSubtreeSelected(Object node, boolean selected) {
      for (Enumeration e = ((TreeNode)node).children(); e.hasMoreElements();) {
        Object child = e.nextElement();
        if (selected)
          selectedNodes.add(child);
        else
          selectedNodes.remove(child);
        setSubtreeSelected(child, selected);
      }
    }

    public boolean hasIcons() {
      return true;
    }

    /**
     * Nodes with a parent get the plus sign; the parentless root gets no icon.
     */
    public Icon getIcon4(Object item) {
      if (outliner.getParentOf(item) != null)
        return plusIcon;
      else
        return null;
    }

    public Icon getCollapsedIcon(Object item) {
      if (outliner.getParentOf(item) != null)
        return minusIcon;
      else
        return null;
    }

    /**
     * The item's own icon comes from the node or its user object; when one exists it is paired
     * with a check or uncheck mark based on selectedNodes, otherwise the row has no icon.
     */
    public Icon getExpandedIcon(Object item) {
      Icon icon = null;
      if (item instanceof IconProvider)
        icon = ((IconProvider)item).getIcon();
      else if (item instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)item).getUserObject() instanceof IconProvider)
        icon = ((IconProvider)((DefaultMutableTreeNode)item).getUserObject()).getIcon();

      if (icon != null)
        return new DoubleIcon(isSelected2(item) ? checkIcon : uncheckIcon, icon, 4, 1);
      else
        return null;
    }
  }

  public JPanel contentPanel = new JPanel();
  public BorderLayout contentLayout = new BorderLayout();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtGridBagLayout buttonLayout = new ExtGridBagLayout();
  private JPanel centerPanel = new JPanel();
  private BorderLayout centerLayout = new BorderLayout();
  private JPanel gridPanel = new JPanel();
  private JPanel optionsPanel = new JPanel();
  private ExtJRadioButton hierarchicalButton = new ExtJRadioButton();
  private ExtGridBagLayout optionsLayout = new ExtGridBagLayout();
  private ExtJRadioButton flatButton = new ExtJRadioButton();
  private JScrollPane scrollPane = new JScrollPane();
  private BorderLayout gridLayout = new BorderLayout();
  private OutlineGrid outlineGrid;

  private ExtJButton helpButton = new ExtJButton();
  /**
   * Set only by onConfirm, so closing with Cancel, Close or the window frame leaves it false.
   */
  private boolean confirmed = false;
  public boolean viewOnly;

  /**
   * Construction errors are printed and swallowed rather than thrown to the caller.
   */
  public StyleSelectorDlg(Sandbox sandbox, List sheets, boolean viewOnly) {
    super(Util.getOwnerFrame(), bundle, "Style_Selector", true);
    this.viewOnly = viewOnly;
    try {
      MutableTreeNode root = FolderProvider.Builder.createTree(sheets);
      outlineGrid = new OutlineGrid(root);
      // Rebuilds the rows with the root's direct folders added to the expansion set.
      outlineGrid.setAllExpanded(true);
      initComponents();
      // pack() lays out the components first, then the fixed 500x400 size replaces the packed
      // size.
      pack();
      setSize(500, 400);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  private void initComponents() throws Exception {
    okButton.setBundleText(bundle, "OK");
    // In view-only mode there is nothing to confirm, so OK is hidden and Cancel is relabeled
    // Close.
    if (viewOnly)
      okButton.setVisible(false);
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onConfirm(e);
      }
    });

    if (viewOnly)
      cancelButton.setBundleText(bundle, "Close");
    else
      cancelButton.setBundleText(bundle, "Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    helpButton.setBundleText(bundle, "Help");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openHelp("dlgStyleSelector");
      }
    });

    hierarchicalButton.bindBundle(bundle, "Hierarchical");
    flatButton.bindBundle(bundle, "Flat");
    hierarchicalButton.setSelected(true);

    ButtonGroup  buttonGroup = new ButtonGroup();
    buttonGroup.add(hierarchicalButton);
    buttonGroup.add(flatButton);

    // Both radio buttons pass on the flat button's state; setFlat returns early when the mode is
    // unchanged, so the duplicate change events do nothing.
    hierarchicalButton.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        getOutlineGrid().setFlat(getFlatButton().isSelected());
      }
    });

    flatButton.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        getOutlineGrid().setFlat(getFlatButton().isSelected());
      }
    });

    contentPanel.setLayout(contentLayout);
    buttonPanel.setLayout(buttonLayout);
    centerPanel.setLayout(centerLayout);
    gridPanel.setLayout(gridLayout);
    optionsPanel.setLayout(optionsLayout);

    centerPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)));
    this.getContentPane().add(contentPanel);
    JLabel filler = new JLabel();
    // The weighted filler label pushes the OK, Cancel and Help buttons toward the right edge.
    buttonPanel.add(filler, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    gridPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    centerPanel.add(gridPanel, BorderLayout.CENTER);
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 3, 5));
    centerPanel.add(optionsPanel, BorderLayout.SOUTH);
    gridPanel.add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(outlineGrid, null);
    optionsPanel.add(hierarchicalButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 97, 0));
    optionsPanel.add(flatButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
  }

  public ExtJRadioButton getFlatButton() {
    return flatButton;
  }

  public OutlineGrid getOutlineGrid() {
    return outlineGrid;
  }

  public static GridColHeaderInfo[] getColumnHeaders() {
    return columnHeaders;
  }

  /**
   * confirmed is set before dispose so callers that check isConfirmed after the modal dialog
   * returns see the OK choice.
   */
  public void onConfirm(ActionEvent e) {
    confirmed = true;
    dispose();
  }

  /**
   * Only nodes whose user object is a MutableStyle are returned; ticked folder nodes contribute
   * nothing themselves, though ticking one also ticks its descendants.
   */
  public List getSelectedStyles() {
    List styles = new LinkedNodeList();
    for (Iterator it = outlineGrid.selectedNodes.iterator(); it.hasNext();) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)it.next();
      if (node.getUserObject() instanceof MutableStyle)
        styles.add(node.getUserObject());
      else if (hierarchicalButton.isSelected()) {
      }
    }
    return styles;
  }
}
