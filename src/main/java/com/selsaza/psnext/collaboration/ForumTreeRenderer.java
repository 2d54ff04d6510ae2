/*
 * Draws and edits one cell of a grid that shows a forum topic tree, using a single panel holding a
 * single label for every cell. The label text comes from the tree node at the cell's row, built
 * with the showDetails flag. prepareRenderer and prepareEditor both return that same panel, so
 * each call overwrites the label text, font, colour and opacity left by the previous call. Editing
 * begins on a double click, on a typed key, or on any other kind of event. The editor holds no
 * value of its own.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JPanel;

public class ForumTreeRenderer extends AbstractGridCellEditor implements GridCellRenderer {
	private JPanel panel = new JPanel ();
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public ExtJLabel label = new ExtJLabel();
    public ForumTopicTree topicTree;
    public boolean showDetails = false;

    public ForumTreeRenderer (ForumTopicTree topicTree, boolean showDetails) {
        super ();
        // initLayout runs after this assignment, so the label is added to the panel that the
        // renderer and editor return.
        panel = new JPanel ();
        this.showDetails = showDetails;
        this.topicTree = topicTree;
        try {
            initLayout();
        } catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization of ForumTreeRenderer failed");
        }
    }

    @Override
    public void setValue3(Object value) {}

    @Override
    public Object getValue3() {
        // Always an empty string, whatever was passed to setValue3.
        return "";
    }

    @Override
	public boolean shouldStartEdit (EventObject event) {
        return true;
    }
    
    @Override
    public boolean canEditCell(GridCellEditorInfo info, int row, int column) {
        // A mouse event needs two or more clicks, so a single click returns false and a double
        // click returns true. A key event counts only when it is KEY_TYPED, not when it is a press
        // or release. Any other event, including a null one, allows editing.
        if (info.getEvent() instanceof MouseEvent) {
            return (((MouseEvent) info.getEvent()).getClickCount() >= 2);
        } else if (info.getEvent() instanceof KeyEvent) {
            return (((KeyEvent) info.getEvent()).getID() == KeyEvent.KEY_TYPED);            
        } else {
            return true;
        }
    }

    @Override
    public void focusEditor (EventObject event, Component editor, GridCellEditorInfo info) {
        // Only edits started from the keyboard move focus to the panel. In every case the editor
        // component becomes the panel's next focusable component.
        if (event instanceof KeyEvent) {
            panel.requestFocus ();
        }
        panel.setNextFocusableComponent (editor);
    }

    @Override
    public Component prepareEditor (GridCellEditorInfo info, Object value) {
        ForumTreeNode node = topicTree.getNodeAt(info.getRow ());
        // When no node exists at the row, the label keeps the text from the last row it was
        // prepared for.
        if (node != null) {
            label.setText (node.getDisplayName (showDetails));            
        }
    	return panel;
    }
    
    @Override
    public Component prepareRenderer (GridCellRendererInfo info, Object value) {
        ForumTreeNode node = topicTree.getNodeAt(info.getRow ());
        if (node != null) {
            // Font and opacity follow the grid's cell info, but only for rows that have a node.
            label.setFont (info.getFont());
            label.setOpaque (!info.isTransparent());
            panel.setOpaque (!info.isTransparent());
            label.setText (node.getDisplayName(showDetails));
          // Project, organization, root, filter, folder and placeholder nodes get white text.
          // Every other node gets black text.
          if (node.isProject || node.isOrganization || 
              node.isProjectsRoot || node.isFilterFolder ||
              node.isProjectsFilter || node.isPortfolioFilter ||
              node.isDocumentsRoot || node.isIssuesRoot ||
              node.isPlaceholder) {
              label.setForeground(Color.white);
          } else {
              label.setForeground(Color.black);            
          }
        }
        return panel;
    }

    private void initLayout () throws Exception
    {
        label.setName ("labelLabel");

        panel.setLayout (layout);
        // A null background makes the label and panel take their parent's background.
        label.setBackground (null);
        panel.setBackground (null);
        // The label fills the whole cell in both directions, anchored west, with a 4-pixel left
        // inset.
        panel.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D
            , GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 4, 0, 0), 0, 0));
    }
}
