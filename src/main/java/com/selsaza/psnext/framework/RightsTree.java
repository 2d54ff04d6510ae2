/*
 * A Swing tree that shows a Rights model as check-box style nodes and lets a single click toggle
 * the right under the pointer. The same Rights object is the tree model, the renderer's source for
 * the checked state and the target of each toggle, so setRights keeps all three in step. An
 * optional RightsTreeNodeInfoProvider can mark nodes as disabled or partial; the renderer and the
 * toggle logic both consult it. After each toggle the registered RightsTreeListener objects are
 * told which node changed, and the tree repaints.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Jtree which known how to display excluded and included rights.
 * It also know to put the info on the node via an Interface implementation:
 *            RightsTreeNodeInfoProvider.
 */
public class RightsTree extends ExtJTree
{
    /**
     * Fixed serialization id for this Swing component class.
     */
    public static final long serialVersionUID = 4054232014280309412L;

    // the access control list that is changed as a side effect of toggling the tree
    private Rights rights;
    /**
     * Created in the constructor before setRights runs, because setRights and setNodeInfoProvider
     * both forward to it.
     */
    private RightsTreeCellRenderer cellRenderer;
    // by default toggling the tree is enabled.
    public boolean toggleEnabled = true;
    /**
     * Raw list of RightsTreeListener objects, notified in the order they were added;
     * addRightsListener keeps it free of duplicates.
     */
    public ArrayList listeners = new ArrayList();
    /**
     * Null means no node is ever disabled or partial, and icons come only from the Rights state.
     */
    public RightsTreeNodeInfoProvider nodeInfoProvider = null;

    /**
     * Builds the tree through the one-argument constructor, so the flag is set only after the
     * model, renderer and mouse listener exist.
     */
    public RightsTree(Rights rights, boolean toggleEnabled)
	{
		this(rights);
		this.toggleEnabled = toggleEnabled;
	}

    public RightsTree(Rights rights)
	{
		super();
        // With a count of ten, a single or double click never expands or collapses a node, so
        // clicks reach the toggle logic in the mouse listener instead.
        setToggleClickCount(10); // disables toggle on double click
        Help.getInstance().registerObjectForHelpLookup(this);
        // The renderer must exist before setRights below, which calls cellRenderer.setRights and
        // would otherwise fail on a null field.
        cellRenderer = new RightsTreeCellRenderer(rights);
        setCellRenderer(cellRenderer);
        setRights(rights);
        configureTree();
	}

    /////////////////////////////
    //
    // Method: getToolTipText
    //
    //////////////////////////////
    @Override
    public String getToolTipText(MouseEvent event)
    {
        
        // Returns null when the pointer is over no row, so no tool tip is shown there.
        TreePath treePath = getPathForLocation(event.getX(), event.getY()) ;
        if ( treePath != null ) {
            // The cast assumes every node in the model is a Rights.RightsNode, which holds while
            // the model is a Rights object.
            Rights.RightsNode crtNode = ( Rights.RightsNode ) treePath.getLastPathComponent() ;
            // tool tips come from the right itself, not from the nodeInfoProvider
            if ( crtNode.getHelpInfo() != null ) {
                return crtNode.getHelpInfo().getToolTipText() ;
            }
            else {
                return null ;
            }
        }
        return null ;
    }

    
    //////////////////////////////
    //
    // Method: setNodeInfoProvider
    //
    //////////////////////////////
    public void setNodeInfoProvider(RightsTreeNodeInfoProvider nodeInfoProvider)
    {
        this.nodeInfoProvider = nodeInfoProvider;
        // Passes the provider on so the icons drawn match the disabled state that toggleRight
        // checks.
        cellRenderer.setInfoProvider(nodeInfoProvider);
    }
    
    //////////////////////////////////
    //
    // Method: addRightsListener
    //
    //////////////////////////////////
    public void addRightsListener(RightsTreeListener  rightsTreeListener)
    {
        // contains uses equals, so adding the same listener twice leaves one entry and one
        // notification per toggle.
        if ( ! listeners.contains(rightsTreeListener)) {
                listeners.add(rightsTreeListener)   ;
        }  
    }

    //////////////////////////////////
   	//
   	// Method: getRights
   	//
   	//////////////////////////////////
   	public Rights getRights()
   	{
   		return rights;
   	}

    //////////////////////////////////
    //
    // Method: setRights
    //
    //////////////////////////////////
    public void setRights(Rights rights)
    {
        this.rights = rights;
        // The Rights object is the tree model itself, so replacing it swaps the displayed nodes as
        // well as the toggled data.
        setModel(rights);
        cellRenderer.setRights(rights);
        // Lays the tree out again after the model change.
        validate();
    }

    /**
     * Set the rights with the toggle flag.
     */
    public void setRightsWithToggle(Rights rights, boolean en)
    {
    	// Does the same as setRights and also sets whether clicks may toggle rights.
    	toggleEnabled= en;
    	this.rights = rights;
    	setModel(rights);
    	cellRenderer.setRights(rights);
    	validate();
    }

	/////////////////////////////////////////
	//
	// Set if toggling is supported or not.
	//
	////////////////////////////////////////
	public void setToggleEnabled(boolean toggleEnabled) {
		this.toggleEnabled = toggleEnabled;
	}

    ///////////////////////////////
    //
    // Method: configureTree
    //
    ///////////////////////////////
    public void configureTree()
    {
        // Also the name under which the tree can be looked up, for example by tests.
        setName("trRights");
        setEditable(false);
        // Single selection keeps one current node for the mouse and popup handling.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setShowsRootHandles(true);
        // The root is hidden, so the user sees its children as the top level; root handles let
        // those be expanded.
        setRootVisible(false);
        MouseAdapter listener = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent event)
            {
                if (event.isPopupTrigger())
                {
                    // A popup trigger press does nothing here, neither toggling nor showing a
                    // menu.
                    return;
                }

                if (Util.isEditingSupported())
                {
                    // The right button opens the Edit menu only when editing is both supported and
                    // enabled; in every other case a right press does nothing below.
                    if (Util.isEditingEnabled() && event.getButton() == MouseEvent.BUTTON3)
                    {
                        showPopupMenu(event);
                        return;
                    }
                }

                // Any single press with a button other than the right one toggles the right under
                // the pointer; a press outside any row gives a null path, which toggleRight
                // ignores.
                if (event.getClickCount() == 1 && event.getButton() != MouseEvent.BUTTON3)
                {
                    toggleRightAt(RightsTree.this, getPathForLocation(event.getX(), event.getY()));
                }
            }

            public void showPopupMenu(MouseEvent event)
            {
                JPopupMenu popup = new JPopupMenu("Popup");
                JMenuItem item = new JMenuItem("Edit");
                item.setActionCommand("Edit");
                popup.add(item);
                
                // The path is final so the action listener can reach the clicked node after the
                // menu closes.
                final TreePath path = getPathForLocation(event.getX(), event.getY()) ;
                
                // Over an empty area there is no node, so the menu is not shown.
                if (path != null)
                {
                    popup.show(event.getComponent(), event.getX(), event.getY());
                }
                
                item.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        if ( ae.getActionCommand().equals("Edit"))
                        {   
                            Rights.RightsNode crtNode = ( Rights.RightsNode ) path.getLastPathComponent() ;
                           
                            if ( crtNode.getHelpInfo() != null ) {
                            }
                            // Edit opens the help for the clicked right's help info; the boolean
                            // result is not used.
                            if (Help.showHelpFor(crtNode.getHelpInfo()))
                                {
                                }
                        }
                    }
                }) ;

            }
        } ;
        addMouseListener(listener);
    }
    
    /////////////////////////////
    //
    // Method: toggleRight
    //
    /////////////////////////////
    private void toggleRight(TreePath treePath)
    {
    	//if toggling is disabled, don't do anything
    	if (!toggleEnabled)
    		return;

        	
        if (treePath == null)
        {
            return;
        }
        // The cast relies on the model holding only Rights.RightsNode objects.
        Rights.RightsNode crtNode = (Rights.RightsNode) treePath.getLastPathComponent();
        // a disabled node can never be toggled, so we are done
        if ( nodeInfoProvider != null && nodeInfoProvider.isDisabled(crtNode) ) {
            return;
        }
		if (crtNode != null)
		{
			// The node changes the shared Rights first, so listeners called below already see the
			// new state.
			crtNode.apply(rights);
            
           // Each listener gets the same node, in the order it was registered.
           Iterator i =  listeners.iterator();

            for (; i.hasNext();) {
                RightsTreeListener listener =(RightsTreeListener) i.next();
                listener.onRightToggled(crtNode);
            }    
 		}
        // Repainting makes the renderer read the changed rights and redraw the icons.
        repaint();
    }

    //////////////////////////////////
    //
    // Method: toggleRightAt
    //
    //////////////////////////////////
    public static void toggleRightAt(RightsTree tree, TreePath treePath)
    {
        // Static entry point that delegates to the private toggle logic, which also applies the
        // toggle flag and the provider check.
        tree.toggleRight(treePath);
    }

    //////////////////////////////////
    //  class RightsTreeCellRenderer
    //
    //////////////////////////////////
    /**
     * Renders our checked and unchecked icons as well as disabled.
     */
    class RightsTreeCellRenderer extends ExtDefaultTreeCellRenderer 
    {
        /**
         * Must be the same Rights the tree toggles, or the checked icons would show a different
         * state; setRights on the tree keeps them equal.
         */
        public Rights rights;
        public ImageIcon uncheckedIcon;
        public ImageIcon checkedIcon;
        public ImageIcon partialIcon;
        public ImageIcon disabledUncheckedIcon;
        public ImageIcon disabledCheckedIcon;
        /**
         * Not read anywhere in this renderer.
         */
        public int level = 0;
        public RightsTreeNodeInfoProvider infoProvider;

        ////////////////////////////
        //
        // Constructor: RightsTreeCellRenderer
        //
        ////////////////////////////
        public RightsTreeCellRenderer(Rights rights)
        {
            this.rights = rights;
            // Five icons are loaded once per renderer and reused for every cell.
            uncheckedIcon = ImageUtil.loadIcon("uncheckright.png");
            checkedIcon = ImageUtil.loadIcon("checkright.png");
            partialIcon = ImageUtil.loadIcon("tricheckright.png");
            disabledUncheckedIcon =  ImageUtil.loadIcon("disableduncheckright.png");
            disabledCheckedIcon = ImageUtil.loadIcon("disabledcheckright.png");
        }
        
        //////////////////////////////////
        //
        // Method: setInfoProvider
        //
        //////////////////////////////////
        public void setInfoProvider(RightsTreeNodeInfoProvider infoProvider)
        {
            this.infoProvider = infoProvider;
        }
    

        //////////////////////////////////
        //
        // Method: setRights
        //
        //////////////////////////////////
        public void setRights(Rights rights)
        {
            this.rights = rights;
        }

        ////////////////////////////
        //
        // Method: getTreeCellRendererComponent
        //
        ////////////////////////////
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
            boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // use text renderer component for getting color
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    
            // Values that are not rights nodes keep the default label and icon set by the
            // superclass call.
            if (value instanceof Rights.RightsNode)
            {
                Rights.RightsNode node = (Rights.RightsNode)value;
                
                // set the icon of the rendering component to disabled, partial, checked or unchecked
                if ( infoProvider != null && infoProvider.isDisabled(node) ) {
                    // For a disabled node the provider alone decides checked or unchecked,
                    // whatever the Rights hold.
                    if ( infoProvider.isChecked(node) ) 
                        setIcon(disabledCheckedIcon);
                    else 
                        setIcon(disabledUncheckedIcon);
                                        
                } else if ( infoProvider != null && infoProvider.isPartial(node) ) {
                    // Partial is checked after disabled, so a node both disabled and partial shows
                    // a disabled icon.
                    setIcon(partialIcon);

                } else if (node.isSet(rights)) {
                    // Only when the provider decides nothing does the icon follow the Rights;
                    // without a provider this branch and the next are the only ones used.
                    setIcon(checkedIcon);

                } else {
                    setIcon(uncheckedIcon);
                }
            }
            // The renderer is itself the component, so it is reused for every cell.
            return this;
        }
    }

}
