package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Implement a tree with tri-state selection.  That is,
 * nodes in the tree may be checked, unchecked, or
 * indeterminate.  This is determined by the state of its
 * children nodes. If all children nodes are checked, the 
 * parent node is marked as checked.  If none of the children 
 * are checked, the parent node is marked as unchecked.  
 * Otherwise, the node is marked as indeterminate. (I.e. 
 * some children are checked, some are not and some are 
 * indeterminate, or some are indeterminate and some are 
 * checked.
 * <p>
 * The tree items should implement the StateData interface.
 */
@SuppressWarnings("serial")
public class TriStateCheckBoxTree extends ExtJTree {
	// =================================================================
	// Interfaces

	/**
	 * Interface that must be implemented by objects contained within 
	 * the tree nodes in order to determine their state.  Obtains and 
	 * sets the three state checkbox value for a node.  The state 
	 * value is 1 (selected), 0 (unselected) or -1 (indeterminate). 
	 */
	public interface StateData {
		/**
		 * Returns the state of the check box: 1 (selected),
		 * 0 (unselected) or -1 (indeterminate).
		 *  
		 * @return The state that has been assigned to this node.
		 */
		public int getState();
		
		/**
		 * Assign a new state to the node: 1 (selected),
		 * 0 (unselected) or -1 (indeterminate).
		 * 
		 * @param state The new state that has been assigned to this node.
		 */
		public void setState(int state);
	};
	
	/**
	 * An interface used by clients to create their own node selection 
	 * rules.  If null is passed to the tree's method 
	 * <code>setSelectionHandler</code>, the default selection handling 
	 * is used. Each selected node is passed to the method 
	 * <code>handleSelection</code>.
	 */
	public interface NodeSelectionHandler {
		/**
		 * A method invoked by this object when a selection event 
		 * occurs.  The corresponding tree and node are passed.
		 * 
		 * @param tree The tree where the selection occurred.
		 * @param node The node that received that selection.
		 */
		public void handleSelection(TriStateCheckBoxTree tree, DefaultMutableTreeNode node);
	}
	
    // =================================================================
	// Fields
	
    public boolean readOnly = false;
	
	/**
	 * When non-null, this replaces the default toggle logic entirely. togglePath then changes no
	 * state and does not repaint.
	 */
	public NodeSelectionHandler selectionHandler;
	
	// =================================================================
	// Constructors
	
    public TriStateCheckBoxTree() {
        this(null);
    }

    public TriStateCheckBoxTree(Icon icon) {
        this(icon, false);
    }
    
    public void setReadOnly(boolean readyOnly){
    	this.readOnly = readyOnly;
    }

    public TriStateCheckBoxTree(Icon icon, boolean readOnly) {
    	this.readOnly = readOnly;

        setEditable(false);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        setCellRenderer(new TriStateCheckBoxRenderer(icon));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
            	// Popup-trigger presses are left for context menus, and a disabled tree ignores
            	// clicks.
            	if (!e.isPopupTrigger() && isEnabled()) {
            		// The path is null when the press is not on a row, and togglePath ignores
            		// that.
            		TreePath path = getPathForLocation(e.getX(), e.getY());
            		togglePath(path);
            	}
            }
        });
    }

    /**
     * Install a manual selection handler.  Passing a null to 
     * this method resets the selection handler to null.  This causes 
     * the tree to use the default selection handler for all 
     * selection events.
     * 
     * @param handler
     */
    public void setSelectionHandler(NodeSelectionHandler handler) {
    	selectionHandler = handler;
    }

    public void setNodeSelectionHandler(NodeSelectionHandler handler) {
    	setSelectionHandler(handler);
    }
    
    /**
     * Prepares a newly set model: every parent node takes its state from its children (from the
     * leaves up), and all nodes are expanded so that each check box shows.
     */
    public void initTree() {
    	Object root = getModel() == null ? null : getModel().getRoot();
    	if (root instanceof DefaultMutableTreeNode) {
    		Enumeration nodes = ((DefaultMutableTreeNode) root).postorderEnumeration();
    		while (nodes.hasMoreElements()) {
    			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
    			if (!node.isLeaf())
    				updateParentState(node);
    		}
    	}
    	for (int row = 0; row < getRowCount(); row++)
    		expandRow(row);
    }

    /**
     * When the state of one of the parent's child changes, this 
     * method is invoked to update the state of the parent node.  If 
     * all child nodes have the same state, the parent gets that state.  
     * Else the parent is set to indeterminate.
     * 
     * @param node The node whose state will be computed.
     */
    public void updateParentState(DefaultMutableTreeNode node) {
    	// -99 marks that no StateData child has been seen yet. A node with no StateData children
    	// is assigned -99. The renderer draws that with the partial icon, because it is neither 1
    	// nor 0.
    	int state = -99;
    	for(int i=0; i<node.getChildCount(); i++) {
    		Object userObject = ((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
    		if (userObject instanceof StateData) {
    			StateData stateData = (StateData)userObject;
    			if (state == -99)
    				state = stateData.getState();
    			else if (stateData.getState() != state)	// One of the child states differs -> indeterminate
    				state = -1;
    			// Once the result is indeterminate, no later child can change it. For example,
    			// children 1, 1, 0 give -1, and children 0, 0 give 0.
    			if (state == -1)
    				break;
    		}
    	}
    	// Assign the new state to the node
    	
		if (node.getUserObject() instanceof StateData)
			((StateData)node.getUserObject()).setState(state);
    }
    
    /**
     * Toggles the state of the node identified by the specified path,
     * unless the tree is read-only.
     *
     * @param path the <code>TreePath</code> to toggle
     */
    @SuppressWarnings("unchecked")
	public void togglePath(TreePath path) {
    	// This check runs before the custom handler too, so a handler is never called on a
    	// read-only tree.
    	if (path == null || readOnly) return;

        Object selected = path.getLastPathComponent();
        if (selected instanceof DefaultMutableTreeNode) {
        	DefaultMutableTreeNode node = (DefaultMutableTreeNode)selected;

        	if (selectionHandler != null)
        		selectionHandler.handleSelection(this, node);
        	else {
	        	// Default selection handler
	        	
	        	// Determine the new state of the node
	        	
	        	TreeNode root = (TreeNode) getModel().getRoot();
	        	// The root is never toggled, so it keeps whatever state it was given.
	        	if(node != root && node.getUserObject() instanceof StateData){
	        		StateData stateData = (StateData)node.getUserObject();
	        		// Checked becomes unchecked. Unchecked and indeterminate (-1) both become
	        		// checked.
	        		int newState = (stateData.getState() == 1 ? 0 : 1);
	        		
	        		// Assign the new state to the node and all its children
	        		
	        		stateData.setState(newState);
	        		// The enumeration starts with the node itself. Every descendant holding
	        		// StateData ends up with the same state.
	        		Enumeration e = node.breadthFirstEnumeration();
	        		while(e.hasMoreElements()){
	        			DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
	        			if(n.getUserObject() instanceof StateData){
	        				StateData s = (StateData)n.getUserObject();
	        					s.setState(newState);
	        			}
	        		}
	        		
	        		// Update the state of the node's antecedents
	        		
	        	DefaultMutableTreeNode tn1 = (DefaultMutableTreeNode)node.getParent();
	        	// Walks upward from the parent and stops before the root, so the root's state is
	        	// never recomputed. Each level is recomputed after the level below it, which it
	        	// reads.
	        	while (tn1 != root) {
	        		updateParentState(tn1);
	        		tn1 = (DefaultMutableTreeNode) tn1.getParent();
	        	}
	        	
	    	        repaint();
	        	}
        	}
        }
    }
    // =================================================================
	// Nested Classes

    public class TriStateCheckBoxRenderer extends ExtDefaultTreeCellRenderer {
    	public Icon overlayIcon;
    	public Icon uncheckedIcon;
    	public Icon checkedIcon;
    	public Icon partialIcon;
    	
        /**
         * This constructor loads "disablecheck.gif" as the partial icon, while the no-argument one
         * loads "subitemschecked.gif".
         */
        public TriStateCheckBoxRenderer(Icon icon) {
            setOverlayIcon(icon);
        }

        public TriStateCheckBoxRenderer() {
            uncheckedIcon = ImageUtil.loadIcon("uncheck.gif");
            checkedIcon = ImageUtil.loadIcon("check.gif");
            partialIcon = ImageUtil.loadIcon("subitemschecked.gif");
        }
        
        public void setOverlayIcon(Icon icon) {
        	overlayIcon = icon;
            uncheckedIcon = ImageUtil.loadIcon("uncheck.gif");
            checkedIcon = ImageUtil.loadIcon("check.gif");
            partialIcon = ImageUtil.loadIcon("disablecheck.gif");
        	if (icon != null) {
                // When an overlay icon is given, it is combined into all three state icons here.
                uncheckedIcon = new DoubleIcon(uncheckedIcon, icon, 1);
                checkedIcon = new DoubleIcon(checkedIcon, icon, 1);
                partialIcon = new DoubleIcon(partialIcon, icon, 1);
        	}
        }
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            setIcon(overlayIcon);
            if (value instanceof DefaultMutableTreeNode) {
            	Icon overlay = overlayIcon;
            	// getModel() is the enclosing tree's model, since this renderer is an inner class
            	// of the tree.
            	TreeNode root = (TreeNode) getModel().getRoot();
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object obj = node.getUserObject();
                // An IconProvider user object supplies its own overlay in place of the tree's
                // icon, even when the icon it returns is null.
                if (obj instanceof IconProvider) {
                	overlay = ((IconProvider)obj).getIcon();
                	setIcon(overlay);
                }

                if (obj instanceof StateData) {
                    StateData stateData = (StateData)obj;

                    if (stateData != null) {
                    	// The root shows no check box. It keeps the overlay icon but still takes
                    	// its text from the StateData.
                    	if (node != root) {
	                    	if (stateData.getState() == 1) {
	                    		if(overlay != null && overlay != overlayIcon)
	                            	setIcon(new DoubleIcon(checkedIcon, overlay, 1));
	                            else
	                            	setIcon(checkedIcon);
	                    	}
	                        else if (stateData.getState() == 0) {
	                        	if(overlay != null && overlay != overlayIcon)
	                            	setIcon(new DoubleIcon(uncheckedIcon, overlay, 1));
	                            else
	                            	setIcon(uncheckedIcon);
	                        }
	                        else {
	                        	// Any state other than 1 or 0 gets the partial icon, including -99
	                        	// from updateParentState.
	                        	if(overlay != null && overlay != overlayIcon)
	                            	setIcon(new DoubleIcon(partialIcon, overlay, 1));
	                            else
	                            	setIcon(partialIcon);
	                        }
                    	}
                    	
                        // The label comes from the user object's toString().
                        setText(stateData.toString());
                    }
                }
            }
            
            // The disabled icon isn't set when the icon is set in the 
            // renderer, so ensure it is set by copying the renderer icon.
            
            setDisabledIcon(getIcon());
                        		
            return this;
        }
    }
}
