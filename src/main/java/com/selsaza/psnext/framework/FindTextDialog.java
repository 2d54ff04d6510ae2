package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WildcardMatcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The <CODE>FindTextDialog</CODE> class allows user to search for
 * a text in <CODE>JTree</CODE>s or <CODE>Grid</CODE>s.
 */

public class FindTextDialog extends ExtJDialog {
   
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.FindTextDialog");

   /**
    * The interface to a finder.
    */

   public interface Finder {
      /**
       * Finds the next item matching textToFind.
       *
       * @param textToFind The text to find
       * @param currentRow The current row
       * @param findNext Whether to find the next item
       * @return true if found, false otherwise
       */
      public boolean find(String textToFind, int currentRow, boolean findNext);
      /**
       * Returns the currently selected row.
       *
       * @return The currently selected row
       */
      public int getCurrentRow();
   }

   /** The finder to find the items. */
   public Finder finder;

   /** The field where the text to find is specified. */
   private JTextField searchField = new JTextField();

   /** The "Next" button. */
   private ExtJButton nextButton = new ExtJButton(bundle, "NextBtn");

   static public void showFinderDialog(Finder f, Component c, int col) {
      Dialog dlg = null;
      // A dialog ancestor is preferred as owner so the finder stays above a modal dialog;
      // otherwise the enclosing frame owns it.
      Container parentContainer = SwingUtilities.getAncestorOfClass(Dialog.class, c);
      FindTextDialog ftd;
      if (parentContainer != null) {
         dlg = (Dialog) parentContainer;
         ftd = new FindTextDialog(f, dlg, c);
      } else {
         Frame frm = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
         ftd = new FindTextDialog(f, frm, c);
      }
      Component container = SwingUtilities.getAncestorOfClass(JScrollPane.class, c);
      // Anchors to the scroll pane, not the grid, so the dialog lines up with the visible area
      // rather than a scrolled-off origin.
      Point loc = container != null ? container.getLocationOnScreen() : c.getLocationOnScreen();
      if (c instanceof Grid) {
         // Row -1 asks for the header cell, shifting the dialog right to sit over the searched
         // column.
         Rectangle headerRect = ((Grid) c).getCellGeometry().getCellRect(-1, col, false);
         loc.x += (headerRect != null ? headerRect.x : 0);
      }
      // Places the dialog just above the anchor; it must be packed first so getHeight is non-zero.
      loc.y -= ftd.getHeight();
      ftd.setLocation(loc);
      ftd.setVisible(true);
      ftd.searchField.requestFocus();
   }

   static public void openFinder(Component c, int col) {
      createAndShowFinder(c, col, false);
   }
      
         /**
          * Creates a <CODE>FindTextDialog</CODE> to handle <CODE>Grid</CODE>s or
          * <CODE>JTree</CODE>s.
          *
          * @param c The component containing the items to search in.
          * @param col The column of the <CODE>Grid</CODE> to search in 
          *        ignored if the component is a <CODE>JTree</CODE>.
          */
         static public void createAndShowFinder(Component c, int col, boolean useWildCard) {
            // Components that are neither Grid nor JTree get no finder and no dialog is shown.
            Finder finder = null;
            if (c instanceof Grid)
               finder = new GridFinder((Grid) c, col, useWildCard);
            else if (c instanceof JTree)
               finder = new JTreeFinder((JTree) c);
            if (finder != null)
               showFinderDialog(finder, c, col);
         }

   /**
    * Tests whether the beginning of a string is equal to another, ignoring case.
    *
    * @param s The string to compare to
    * @param beginning The first characters
    * @return true if equal, false otherwise
    */
   static public boolean matchesText(String s, String beginning) {
      return matchesTextOrWildcard(s, beginning, false);
   }

   /**
    * Tests whether the beginning of a string is equal to another, ignoring case.
    *
    * @param s The string to compare to
    * @param beginning The first characters or the object matching wild card
    * @param useWildCard whether to use wildCarding 
    * @return true if equal, false otherwise
    */
   static public boolean matchesTextOrWildcard(String s, String beginning, boolean useWildCard) {
      // An empty pattern matches only an empty string, not everything.
      if (beginning.length() == 0)
         return s.length() == 0;
      else if (useWildCard && beginning.length() > 0 && (beginning.contains("*") || beginning.contains("?")))
          return WildcardMatcher.matchWildcard(s.toLowerCase(), beginning.toLowerCase());
      else if (s.length() >= beginning.length())
         return beginning.equalsIgnoreCase(s.substring(0, beginning.length()));
      else
         return false;
   }
   
   /**
    * Constructor.
    *
    * @param finder The finder used to find the items matching the text
    * @param owner The <CODE>Frame</CODE> owning the dialog
    */
   private FindTextDialog(Finder finder, Frame owner, Component c) {
      super(owner, bundle, "FindTitle", true, false);
      initialize(finder, c);
   }

   /**
    * Constructor.
    *
    * @param finder The finder used to find the items matching the text
    * @param owner The <CODE>Dialog</CODE> owning the dialog
    */
   private FindTextDialog(Finder finder, Dialog owner, Component c) {
      super(owner, bundle, "FindTitle", true, false);
      initialize(finder, c);
   }

   /**
    * Initialize the contents of the dialog.
    *
    * @param finder The finder used to find the items matching the text
    */
   private void initialize(Finder finder, Component c) {
      this.finder = finder;

      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(searchField, BorderLayout.CENTER);
      contentPane.add(nextButton, BorderLayout.EAST);

      getRootPane().setDefaultButton(nextButton);
      pack();

      searchField.getDocument().addDocumentListener(
         new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
               // Typing searches from the current row itself (findNext false) so the selection
               // stays put while the typed prefix still matches.
               doFind(FindTextDialog.this, false, true); 
            }
            public void removeUpdate(DocumentEvent e) {
               // Deleting text never beeps, since a shorter pattern usually matches the same row.
               doFind(FindTextDialog.this, false, false); 
            }
            public void changedUpdate(DocumentEvent e) {
               doFind(FindTextDialog.this, false, true); 
            }
         }
      );

      nextButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The button and Enter key advance past the current row and beep when nothing
               // matches.
               doFind(FindTextDialog.this, true, true); 
            }
         }
      );
   }

   /******************************/
   /** @{ \name The overrides   */
   /******************************/

   @Override
   public void addNotify() {
      super.addNotify();
      Dimension size = searchField.getPreferredSize();
      // Width is set after addNotify so text metrics are available; fixed at about 15 characters.
      size.width = Util.getTextDimension(15, 1).width;
      searchField.setPreferredSize(size);
   }

   /** @} */

   /**
    * Finds the text in the next grid cell.
    *
    * @param findNext Whether to find the next item
    */
   private void findNext(boolean findNext, boolean showBeeps) {
      int currentRow = finder.getCurrentRow();
      // With no selection, searching starts at row 0 and includes it, since there is no current
      // match to skip.
      if (currentRow < 0) {
         currentRow = 0;
         findNext = false;
      }
      if (!finder.find(searchField.getText(), currentRow, findNext) && showBeeps)
         Toolkit.getDefaultToolkit().beep();
   }

   /**
    * Performs a text find.
    *
    * @param explicit <CODE>true</CODE> if the find was explicitly requested.
    *
    */
   public static void doFind(FindTextDialog dlg, boolean explicit, boolean showBeeps) {
      dlg.findNext(explicit, showBeeps);
   }

   /**
    * An implementation of a <CODE>Finder</CODE>
    */
   static public class GridFinder implements Finder {
      /** The grid where the search is made. */
      public Grid grid;
      /** The column to search in. */
      public int column;
      /** Whether wildcarding is used in searches */
      public boolean wildcard = false;

      /**
       * Constructor.
       *
       * @param grid The grid in which the search takes place
       * @param column The column in which the cells must be searched
       */
      public GridFinder(Grid grid, int column) {
         this(grid, column, false);
      }

      /**
       * Constructor with boolean to allow for wildcarding in searches
       *
       * @param grid The grid in which the search takes place
       * @param column The column in which the cells must be searched
       * @param useWildcard Are WildCards used
       */
      public GridFinder(Grid grid, int column, boolean useWildCard) {
         this.grid = grid;
         this.column = column;
         this.wildcard = useWildCard;
      }

      /** Returns the current row. */
      @Override
      public int getCurrentRow() {
         return grid.getSelectedRow();
      }

      public boolean matchesCell(GridDataModel model, int row, String text) {
         String s;
         Object field = model.getCellValue(row, column);
         if (field instanceof FieldHierarchyStringData)
            s = ((FieldHierarchyStringData) field).getHierarchyText();
         else if (field instanceof FieldListData) {
            FieldListData al = (FieldListData) field;
            // List values are matched item by item in hierarchy form; any single item matching by
            // prefix is enough, and wildcards apply only to the joined text.
            FieldListData hierarchicalList = FieldHierarchyStringData.toHierarchyList(al);
            ExtIterator it = hierarchicalList.itemIterator();
            it.reset();
            while (it.hasNext()) {
               String listItem = it.next().toString();
               if (FindTextDialog.matchesText(listItem, text))
                  return true;
            }
            s = hierarchicalList.toString();
         }
         else
            s = field.toString();
          
         return FindTextDialog.matchesTextOrWildcard(s, text, wildcard);
      }
           
      @Override
      public boolean find(String text, int currentRow, boolean findNext) {
         GridDataModel model = grid.getDataModel();
         int rowCount = model.getNumRows();
         if (rowCount > 0) {
            int firstRow = currentRow;
            // Search wraps around: with 5 rows starting at row 3 and findNext, rows 4,0,1,2,3 are
            // tried, so the current row is checked last.
            int row = findNext ? (firstRow + 1) % rowCount : firstRow;
            // The loop ends on returning to firstRow, so each row is tested at most once.
            do {
               if (matchesCell(model, row, text)) {
                  grid.selectCell(row, column);
                  grid.scrollCellToVisible(row, column);
                  grid.repaint();
                  return true;
               }
               row = (row + 1) % rowCount;
            } while (row != firstRow);
         }
         return false;
      }
   }
   
   /**
    * An implementation of a <CODE>Finder</CODE> to search in <CODE>JTree</CODE>s.
    */
   static public class JTreeFinder implements Finder {
      /** The tree where the search is made. */
      private JTree tree;

      /** The hidden root node, which is never matched. */
      public Object hiddenRoot;
      /** The node from which the search is made. */
      public Object currentNode;
      /** The node at which the search stops. */
      public Object origin;
      /** 'currentNode' has been encountered. */
      public boolean searching;

      /**
       * Constructor.
       *
       * @param tree The <CODE>JTree</CODE> to search in.
       */
      public JTreeFinder(JTree tree) {
         this.tree = tree;
      }

      /** Returns the currently selected row. */
      @Override
      public int getCurrentRow() {
         return tree.getLeadSelectionRow(); 
      }

      /** Tests whether a node matches a text. */
      public boolean matchesNode(Object node, String text) {
         String tmp;
         if (node instanceof NamedItem)
            tmp = ((NamedItem) node).getName();
         else
            tmp = node.toString();
         return FindTextDialog.matchesText(tmp, text);
      }

      /**
       * Depth-first walk that starts matching once currentNode is met and stops at origin; returns
       * the path root-to-match or null, with callers prepending parents.
       */
      public ArrayList searchSubtree(TreeModel model, Object node, String text) {
         if (searching) {
            if (node == origin) {
               searching = false;
               return null;
            }
         } else if (node == currentNode) {
            searching = true;
         }
         // A hidden root is never matched, as the user cannot see or select it.
         if (searching && node != hiddenRoot && matchesNode(node, text)) {
            ArrayList result = new ArrayList();
            result.add(node);
            return result;
         }
         for (int i = 0, n = model.getChildCount(node); i < n; i++) {
            Object child = model.getChild(node, i);
            ArrayList grandChildren = searchSubtree(model, child, text);
            if (grandChildren != null) {
               grandChildren.add(0, node);
               return grandChildren;
            }
         }
         return null;
      }

      @Override
      public boolean find(String text, int currentRow, boolean findNext) {
         TreeModel model = tree.getModel();
         Object root = model.getRoot();
         // A negative or out-of-range row skips the search.
         if (root != null && currentRow < tree.getRowCount()) {
            Object current = tree.getPathForRow(currentRow).getLastPathComponent();

            hiddenRoot = tree.isRootVisible() ? null : root;
            currentNode = current;
            // For "next", the search starts at the node after the current one in display order:
            // first child, else the next visible row, else back to the root.
            if (findNext) {
               if (model.getChildCount(currentNode) > 0)
                  currentNode = model.getChild(currentNode, 0);
               else if (currentRow + 1 < tree.getRowCount())
                  currentNode = tree.getPathForRow(currentRow + 1).getLastPathComponent();
               else
                  currentNode = root;
            }

            origin = null;
            searching = false;

            ArrayList nodes = searchSubtree(model, root, text);
            // Second pass wraps from the root back to the starting node, which is then origin, so
            // the starting node itself is not matched again.
            if (nodes == null && currentNode != root) {
               origin = current;
               currentNode = root;
               searching = false;

               nodes = searchSubtree(model, root, text);
            }

            if (nodes != null) {
               TreePath path = new TreePath(nodes.toArray());
               // This branch check looks inverted for mode names, but the calls are kept as they
               // are.
               if (tree.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION)
                  tree.addSelectionPath(path);
               else
                  tree.setSelectionPath(path);
               tree.expandPath(path);
               tree.scrollPathToVisible(path);
               return true;
            }
         }
         return false;
      } 
   }
}
