/*
 * Modal chooser for picking one or several nodes of a category tree, either by clicking in the
 * tree or by typing names into a search field. The dialog keeps the chosen items in a
 * LinkedNodeList that every part reads and writes. The inner CategoryBrowseTree turns clicks,
 * Shift-clicks and the space key into toggleNode or setNodeChecked calls on that list,
 * updateSearchText rewrites the field from it, and the renderer draws checked icons by asking
 * isSelectedIn. initialize must build the field, tree, model and selection before buildLayout,
 * which ends with syncTreeSelection to mirror the list into the tree. On OK, applySearchText
 * resolves the field text back into the list when the root provides hierarchical names, and
 * isCancelled tells which button closed the dialog.
 */
package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.DoubleIcon;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.QuoteTokenizer;
import com.selsaza.psnext.util.ScrollableMsgDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal dialog owned by the client's main frame. Every constructor ends in initialize, which sets
 * the flags, selection, tree and layout before the dialog is shown.
 */
public class CategoryTreeBrowseDialog extends ExtJDialog {
	
	/**
	 * Shared bundle for the button labels, the default title, the Find button text and the error
	 * messages.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.CategoryTreeBrowseDialog");

	public JScrollPane treeScrollPane = new JScrollPane();
	
	private JPanel contentPanel = new JPanel();

	public JPanel auxPanel = new JPanel();

	public ExtJButton okButton = new ExtJButton();

	public ExtJButton cancelButton = new ExtJButton();

	public ExtJButton helpButton = new ExtJButton();

	public JPanel buttonPanel = new JPanel();

	private GridLayout buttonLayout = new GridLayout();

	/**
	 * When false, toggleNode and setNodeChecked ignore input, so the selection list cannot change;
	 * it is set through setEnabled.
	 */
	public boolean enabled = true;

	/**
	 * Label comes from the FindBtn key; the listener that opens FindTextDialog on the tree is
	 * attached in initialize.
	 */
	private ExtJButton findButton = new ExtJButton(resourceBundle, "FindBtn");

	public CategoryBrowseTree tree;

	public CategoryBrowseTreeModel treeModel;

	public JPanel searchPanel = new JPanel();

	/**
	 * Text form of the selection: rewritten by updateSearchText after each accepted change and
	 * parsed back by applySearchText on OK.
	 */
	public JTextField searchField;
	
	/**
	 * true if the Dialog is set to allow multiple selections
	 */
	public boolean multiValued;
	
	/**
	 * true if only leaf nodes may be selected
	 */
	public boolean leafOnly;
	
	/**
	 * true if the dialog is set to allow a "none" selection
	 */
	public boolean allowClear;
	
	/**
	 * Holds tree nodes (the default root, or nodes found by lookup on OK) and user objects (added
	 * by clicks). setSelection stores the caller's list without copying, so the caller's reference
	 * sees every change.
	 */
	public LinkedNodeList selection;
	
	/**
	 * true if the dialog is cancelled
	 */
	public boolean cancelled;
	
	public BoxLayout2 searchLayout = new BoxLayout2();
	
	/**
	 * Resolved title text that buildLayout applies; for the bundle constructors it is the bundle's
	 * value for the title key.
	 */
	public String dialogTitle;

	/**
	 * Chooses the renderer's icon set; initialize assigns it before building the tree because the
	 * tree constructor hands it to the renderer.
	 */
	public int categoryType = 0;

	/**
	 * Negative means current names; zero or more makes names, lookups and the field text come from
	 * HierarchicalCategory and Organization as of this time. OK and Cancel reset it to -1.
	 */
	public long asOfDate = -1;

	/**
	 * Most constructors only fill defaults (allowNone false, categoryType 0, root visible,
	 * asOfDate -1) and chain to one of the two full constructors.
	 */
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			TreeNode root, LinkedNodeList sel, String title, long asOfMassSeconds) {
		this(multi, leaf, false, root, sel, title, 0, asOfMassSeconds);
	}
	
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			TreeNode root, LinkedNodeList sel, String title) {
		this(multi, leaf, false, root, sel, title, 0, -1);
	}

	public CategoryTreeBrowseDialog(boolean multi, boolean leaf, TreeNode root, LinkedNodeList sel, String title, int categoryType) {
		this(multi, leaf, false, root, sel, title, categoryType, -1);
	}

	public CategoryTreeBrowseDialog(boolean multi, boolean leaf, boolean allowNone,
			TreeNode root, LinkedNodeList sel, String title) {
		this(multi, leaf, allowNone, root, sel, title, 0, -1);
	}
	
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf, boolean allowNone,
			TreeNode root, LinkedNodeList sel, ResourceBundle bundle, String title) {
		this(multi, leaf, allowNone, root, sel, bundle, title, 0);
	}

	public CategoryTreeBrowseDialog(boolean multi, boolean leaf, boolean allowNone,
			TreeNode root, LinkedNodeList sel, String title, boolean rootVisible) {
		this(multi, leaf, allowNone, root, sel, title, 0, rootVisible, -1);
	}

	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			boolean allowNone, TreeNode root, LinkedNodeList sel, String title, int categoryType, long asOfDate) {
		this(multi, leaf, allowNone, root, sel, title, categoryType, true, asOfDate);
	}
	
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			boolean allowNone, TreeNode root, LinkedNodeList sel, String title, int categoryType) {
		this(multi, leaf, allowNone, root, sel, title, categoryType, true, -1);
	}

	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			boolean allowNone, TreeNode root, LinkedNodeList sel, ResourceBundle bundle, String title, int categoryType) {
		this(multi, leaf, allowNone, root, sel, bundle, title, categoryType, true, -1);
	}

	/**
	 * Uses the bundle's Browse_Categories text as the title and binds the dialog to the help page
	 * dlgBrowseCategories.
	 */
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf, TreeNode root, LinkedNodeList sel) {
		this(multi, leaf, root, sel, resourceBundle.getString("Browse_Categories"), -1L);
		this.setHelpPage("dlgBrowseCategories");
	}

    public CategoryTreeBrowseDialog(boolean multi, boolean leaf, TreeNode root, LinkedNodeList sel, long asOfDate) {
        this(multi, leaf, root, sel, resourceBundle.getString("Browse_Categories"), asOfDate);
        this.setHelpPage("dlgBrowseCategories");
    }
    
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			boolean allowNone, TreeNode root, LinkedNodeList sel, String title, 
			int categoryType, boolean rootVisible) {
        this(multi, leaf, allowNone, root, sel, title, categoryType, rootVisible, -1);
	}
	
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
			boolean allowNone, TreeNode root, LinkedNodeList sel, ResourceBundle bundle, String title, 
			int categoryType, boolean rootVisible) {
        this(multi, leaf, allowNone, root, sel, bundle, title, categoryType, rootVisible, -1);
	}

	/**
	 * Gives the superclass the title key with the bundle and gives initialize the bundle's text
	 * for that key, so title must exist as a key in bundle.
	 */
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
            boolean allowNone, TreeNode root, LinkedNodeList sel, ResourceBundle bundle, String title, 
            int categoryType, boolean rootVisible, long asOfDate) {
		super(Client.getMainFrame(), bundle, title, true);
		initialize(multi, leaf, allowNone, root, sel, bundle.getString(title), categoryType, rootVisible, asOfDate);			
	}
	
	/**
	 * Here title is literal text rather than a bundle key.
	 */
	public CategoryTreeBrowseDialog(boolean multi, boolean leaf,
            boolean allowNone, TreeNode root, LinkedNodeList sel, String title, 
            int categoryType, boolean rootVisible, long asOfDate) {
        super(Client.getMainFrame(), title, true);
        initialize(multi, leaf, allowNone, root, sel, title, categoryType, rootVisible, asOfDate);          
    }
    
	public void initialize(boolean allowMultiJobs, boolean leafOnly,
			boolean allowNone, TreeNode rootNode, LinkedNodeList sel,
			String title, int categoryType, boolean rootVisible, long asOfDate) {
		// default to Cancel the dialog
		setCancelled(true);
		// Must precede setTree: the tree's renderer and convertValueToText read asOfDate.
		this.setAsOfDate(asOfDate);
		
        setName("dlgCatTreeBrowse");
        this.categoryType = categoryType;
		// initialize the CategoryTreeBrowseDialog member variables
		setMultiValued(allowMultiJobs);
		setLeafOnly(leafOnly);
        setAllowClear(allowNone);
        // A caller's list is used as is; otherwise a new list starts with the root selected, or
        // empty when a none selection is allowed.
        if( sel != null ) {
        	setSelection( sel );
        }
        else {
        	LinkedNodeList tlList = new LinkedNodeList();
        	if (!allowNone) {
        		// Select the root node by default.
        		tlList.appendNode(rootNode);
        	}
        	setSelection(tlList);
        }
        // Order matters: the field must exist before the tree that receives it, and the tree
        // constructor reads categoryType and the selection set above. The model is attached after
        // the tree exists.
        setSearchField( new JTextField() );
        setTree( new CategoryBrowseTree(this, allowMultiJobs, allowNone, getSearchField()) );
        setTreeModel( new CategoryBrowseTreeModel(rootNode) );
        getTree().setRootVisible(rootVisible);
        getTree().setModel(getTreeModel());
        setDialogTitle(title);
		// A layout failure is reported and swallowed, so construction still continues to the Find
		// listener and sizing.
		try {
			buildLayout();
		}
		catch( Exception e ) {
			ErrorProcessing.reportWithContext( e, "Initialization error in CategoryTreeBrowseDialog");
		}
		findButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				FindTextDialog.openFinder(tree, 0);
			}
		});
		// default size
		setSize(400, 300);
	}

    /**
     * Read-only mode: false hides OK, relabels Cancel as Close and makes it the default button.
     * Passing true restores only the flag and editability; OK stays hidden and Close keeps its
     * label.
     */
    public void setEnabled(boolean b) {
        enabled = b;
        getSearchField().setEditable(b);
        if (!b) {
            okButton.setVisible(false);
            cancelButton.setBundleText(resourceBundle, "Close");
            getRootPane().setDefaultButton(cancelButton);
        }
    }
	
	/**
	 * Makes the search field read-only.
	 */
	public void getFieldData() {        
        getSearchField().setEditable(false);	
	}
	
	/**
	 * @return Returns the tree.
	 */
	public CategoryBrowseTree getTree() {
		return tree;
	}

	/**
	 * @return Returns the dialogTitle.
	 */
	private String getDialogTitle() {
		return dialogTitle;
	}

	/**
	 * @param dialogTitle The dialogTitle to set.
	 */
	private void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}


	/**
	 * @param tree The tree to set.
	 */
	private void setTree(CategoryBrowseTree tree) {
		this.tree = tree;
		this.tree.setName( "trCategoryBrowse" );
	}

	/**
	 * @return Returns the treeModel.
	 */
	private CategoryBrowseTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * @param treeModel The treeModel to set.
	 */
	private void setTreeModel(CategoryBrowseTreeModel treeModel) {
		this.treeModel = treeModel;
	}

	/**
	 * @return Returns the multiValued.
	 */
	private boolean isMultiValued() {
		return multiValued;
	}

	/**
	 * @param multiValued The multiValued to set.
	 */
	private void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}

	/**
	 * @return Returns the allowClear.
	 */
	private boolean isAllowClear() {
		return allowClear;
	}

	/**
	 * @param allowClear The allowClear to set.
	 */
	private void setAllowClear(boolean allowClear) {
		this.allowClear = allowClear;
	}

	/**
	 * @return Returns the leafOnly.
	 */
	private boolean isLeafOnly() {
		return leafOnly;
	}

	/**
	 * @param leafOnly The leafOnly to set.
	 */
	private void setLeafOnly(boolean leafOnly) {
		this.leafOnly = leafOnly;
	}

	/**
	 * @return Returns the selection.
	 */
	public LinkedNodeList getSelection() {
		return selection;
	}
	
	/**
	 * @return true if the object is selected in this dialog's tree.
	 */
	public boolean isNodeInTree( Object userObject ) {
		// Checks the dialog's selection list by the rules of isSelectedIn, not the JTree's own
		// selection model.
		return isSelectedIn( userObject, getTree() );
	}
	public void setAsOfDate( long date) {
		asOfDate = date;
	}
	
	public String getSearchText() {
		return searchField.getText();
	}
	

	
	/**
	 * @param selection The selection to set.
	 */
	public void setSelection(LinkedNodeList selection) {
		// Stores the reference without copying; a caller holding the same list sees the dialog's
		// changes as they happen.
		this.selection = selection;
	}
	
	public ExtIterator selectionIterator() {
		// Each caller in this class calls reset() on the result before iterating.
		return getSelection().extIterator();
	}
	
	/**
	 * @return Returns the searchField.
	 */
	public JTextField getSearchField() {
		return searchField;
	}
	
	/**
	 * Creates a search string from the selection in the tree.
	 */
	public void updateSearchText() {
		// Joins the display names of all selected items with FieldListData.SEPARATOR. Example:
		// items X and Y, where Y contains the separator after its first character, give X, the
		// separator, then Y in quotes. An empty selection leaves the field empty.
		ExtIterator i = selectionIterator();
		String content = new String("");
		String value;
		i.reset();
		if (i.hasNext()) {
			Object node = i.next();

			// Hierarchical items are named by getPathRange(0,-1,asOfDate) when a date is set and
			// the item is a HierarchicalCategory, otherwise by substring(0,-1); any other item by
			// toString.
			if (node instanceof HierarchicalNameProvider) {
			    String nodeName = "";
				if (node instanceof HierarchicalCategory && asOfDate >= 0) {
					// use the name as of the dialog's date
					nodeName = ((HierarchicalCategory)node).getPathRange(0,-1,asOfDate);
				} else {
					nodeName = ((HierarchicalNameProvider)node).substring(0,-1);
				}
				value = nodeName;
			}
			else {
				value = node.toString();
			}
			// The first name is quoted only in multi-valued mode, since single mode looks the
			// whole text up as one name on OK.
			if (value.indexOf( FieldListData.SEPARATOR ) > 0 && isMultiValued()) {
				content = "\"" + value + "\"";
			}
			else {
				content = value;
			}
		}
		while (i.hasNext()) {
			Object node = i.next();
			String nodeName = "";
			if (node instanceof HierarchicalNameProvider) {
				if (node instanceof HierarchicalCategory && asOfDate >= 0) {
					// use the name as of the dialog's date
					nodeName = ((HierarchicalCategory)node).getPathRange(0,-1,asOfDate);
				} else {
					nodeName = ((HierarchicalNameProvider)node).substring(0,-1);
				}
				value = nodeName;
			}
			else {
				value = node.toString();
			}
			// Later items are always in multi-valued context, so they are quoted whenever they
			// contain the separator past position 0.
			if (value.indexOf( FieldListData.SEPARATOR ) > 0) {
				value = "\"" + value + "\"";
			}
			content += FieldListData.SEPARATOR + value;
		}
		getSearchField().setText(content);
	}

	/**
	 * @param searchField The searchField to set.
	 */
	private void setSearchField(JTextField searchField) {
		this.searchField = searchField;
	}
	
	
	
	/**
	 * @return Returns the canceled.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @param canceled The canceled to set.
	 */
	private void setCancelled(boolean canceled) {
		this.cancelled = canceled;
	}

	/**
	 * JTree view that turns mouse presses, Shift-clicks and the space key into changes of the
	 * outer dialog's selection list. Its selection model allows one path at a time, so multiple
	 * choices live only in that list and show as checkbox icons. A pending path remembers the
	 * initial or last clicked node so the highlight can be restored after the first layout or an
	 * expansion.
	 */
	public class CategoryBrowseTree extends ExtJTree implements TreeSelectionListener, TreeExpansionListener {

		public static final long serialVersionUID = -8968635791153854506L;

	    private boolean multiSelect;
		private boolean leafOnly;
		/**
		 * Read through isInteractive; when false, the mouse and key handlers ignore input and the
		 * renderer shades rows that are in the selection.
		 */
		private boolean interactive = true;
		private TreePath pendingPath;
		
		/**
		 * Is this the first time doLayout is run?
		 */
		public boolean firstLayout = true;

		private CategoryTreeBrowseDialog dialog;

		
		/**
		 * Constructor for CategoryBrowseTree.
		 */
		public CategoryBrowseTree(CategoryTreeBrowseDialog dialog, boolean multi, boolean leaf, JTextField searchField) {
			setDialog(dialog);
			attachSearchField(searchField);
			setMultiSelect(multi);
			setLeafOnly(leaf);	
			// A toggle count of 10 keeps double-clicks, which also reach mousePressed, from
			// expanding or collapsing nodes while the user selects.
			setToggleClickCount(10); // > 0
			
			Help.getInstance().registerComponent(this);
			
			// Checkbox icons appear when either multi or leaf is set.
			boolean isCheckBoxesEnabled = (multi || leaf );
			setCellRenderer( new CategoryBrowseTreeCellRenderer(dialog.categoryType, isCheckBoxesEnabled, getDialog()));
			configure();

			// set up the listeners to keep the dialog Search Field and selection
			// concurrent with the tree selection.
			updateSearchText();
			addTreeSelectionListener(this);
			addTreeExpansionListener(this);
			// The pending path points at the first selected item when it is a TreeNode, built from
			// its parent chain; a user object or empty list leaves no pending path.
			TreePath pp = null;
			if (!getDialog().getSelection().isEmpty()) {
				Object fo = getDialog().getSelection().getFirst();
				if (fo instanceof TreeNode)	{
					pp = new TreePath(((DefaultTreeModel)getModel()).getPathToRoot((TreeNode)fo));
				}
			}
			setPendingPath(pp);
		}
		
		/**
		 * @return Returns the pendingPath.
		 */
		private TreePath getPendingPath() {
			return pendingPath;
		}

		/**
		 * @param pendingPath The pendingPath to set.
		 */
		private void setPendingPath(TreePath pendingPath) {
			this.pendingPath = pendingPath;
		}

		private void attachSearchField(JTextField searchField) {
			// nothing to attach
		}

		/**
		 * @return Returns the multiSelect.
		 */
		private boolean isMultiSelect() {
			return multiSelect;
		}

		/**
		 * @param multiSelect The multiSelect to set.
		 */
		private void setMultiSelect(boolean multiSelect) {
			this.multiSelect = multiSelect;
		}

		/**
		 * @return Returns the leafOnly.
		 */
		private boolean isLeafOnly() {
			return leafOnly;
		}

		/**
		 * @param leafOnly The leafOnly to set.
		 */
		private void setLeafOnly(boolean leafOnly) {
			this.leafOnly = leafOnly;
		}
		
		/**
		 * @return Returns the dialog.
		 */
		private CategoryTreeBrowseDialog getDialog() {
			return dialog;
		}
		/**
		 * @param dialog The dialog to set.
		 */
		private void setDialog(CategoryTreeBrowseDialog dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * With a single-path selection model, JTree highlights one row; multiple choices are kept
		 * in the dialog's list instead.
		 */
		public void configure() {
            setEditable( false );
            setSelectionModel( new CategoryTree.CategoryTreeSelectionModel() );

			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			setShowsRootHandles(true);

			
			// Shift-click checks or unchecks a whole subtree in multi mode; any other press
			// applies the clicked path. A press outside any row gives a null path, which both
			// handlers ignore.
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if(!isInteractive(CategoryBrowseTree.this)) {
						return;
					}
					if(!e.isPopupTrigger()) {
						TreePath path = CategoryBrowseTree.this.getPathForLocation(e.getX(), e.getY());
						if ( (e.getModifiers() & InputEvent.SHIFT_MASK) != 0 && isMultiSelect() ) {
							CategoryBrowseTree.this.togglePath( path );
						}
						else {	
							applySelection( path );
						}
					}
				}

			});
			
			addKeyListener( new KeyAdapter() {
				public void keyTyped(KeyEvent ke) {
					if ( !isInteractive(CategoryBrowseTree.this) ) {
						return;
					}
					
					// Space applies the row already highlighted, so the keyboard selects like a
					// click.
					if (ke.getKeyChar() == KeyEvent.VK_SPACE) {
						applySelection(CategoryTreeBrowseDialog.this.tree.getSelectionPath());
					}
				}
			});


		}
		
		
        /**
         * Runs once: the first layout applies the pending path from the constructor, in the same
         * single, non-leaf mode that treeExpanded uses.
         */
        public void doLayout() {
            if (firstLayout) {
            	firstLayout = false;
                if (!isMultiSelect() && ! isLeafOnly()) {
                    applySelection(getPendingPath());
                }
            }
            super.doLayout();
        }
		
        /**
         * Never removes descendant selections.
         */
		public boolean removeDescendantSelectedPaths(TreePath path,
				boolean includePath)
		{
			// JTree calls this when a node collapses; returning false keeps a selected row
			// selected even when it is hidden under the collapsed parent.
			return false;

		}

		/**
		 * Once the expansion occurs, if this is single select, we apply
		 * a "pending path" if one is present.
		 */
        public void treeExpanded(TreeExpansionEvent event) {
            if(getPendingPath()!= null && ! isMultiSelect()
                && ! isLeafOnly()) {
                // Both the path and its row are set so the highlight lands on the pending node
                // once it becomes visible.
                setSelectionPath(getPendingPath());
                setSelectionRow(getRowForPath(getPendingPath()));
            }
        }

        public void treeCollapsed(TreeExpansionEvent event) {
        }
        
        
        
		/**
		 * Updates the searchField and selection after a change in the tree selection.
		 */
		public void valueChanged(TreeSelectionEvent e) {
			// In multi mode, selection events change nothing; only explicit presses and keys alter
			// the list.
			if( !isMultiSelect() ) {
				applySelection(e.getPath());
			}
		}
		
		/**
		 * Shows organization names as of the dialog's date.
		 */
		public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{
			if( value instanceof Organization && CategoryTreeBrowseDialog.this.asOfDate >= 0) {
				return ((Organization)value).getNameAsOf( CategoryTreeBrowseDialog.this.asOfDate );
			}
			else {
				return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
			}
		}
		
		/**
		 * Common end point of presses, space and selection events: in single, non-leaf mode it
		 * also moves the highlight, then records the path as pending and toggles the node in the
		 * dialog through toggleNode.
		 */
		private void applySelection(TreePath path) {
			if (path == null) return;
			// single-select trees also move the tree selection
			if (!isMultiSelect() && !isLeafOnly()) {
				setSelectionPath(path);
				setSelectionRow(getRowForPath(path));
			}
			TreeNode p = (TreeNode)path.getLastPathComponent();
            if (path != null) {
                setPendingPath(path);
            }
			if( p != null ) {
				CategoryTreeBrowseDialog.this.toggleNode(p);
			}
			repaint();
		}
		
		/**
		 * The new state is the opposite of the clicked node's own state and is pushed to its whole
		 * subtree; for example, Shift-clicking an unchecked parent checks it and every selectable
		 * descendant.
		 */
		public void togglePath(TreePath path) {
			if (path == null) return;
			else {
			    setPendingPath(path);
			}
			TreeNode p = (TreeNode)path.getLastPathComponent();
			if( p != null ) {
			    // check or uncheck the node and its descendants
			    Object user = ( p instanceof DefaultMutableTreeNode ) ? ((DefaultMutableTreeNode)p).getUserObject() : p;
			    // Membership is tested on the user object, matching what setNodeChecked stores.
			    setPathChecked( path, !CategoryTreeBrowseDialog.this.getSelection().contains( user ) );
			    CategoryTreeBrowseDialog.this.updateSearchText();
			}
			repaint();
		}
		

        /**
         * Recurses depth-first over every descendant and expands each path on the way, so the
         * whole affected subtree ends up visible.
         */
        public void setPathChecked( TreePath path, boolean checked ) {
            expandPath( path );
            TreeNode node = (TreeNode)path.getLastPathComponent();
            setNodeChecked( node, checked );
            if( node != null ) {
                Enumeration children = node.children();
                while( children.hasMoreElements() ) {
                    setPathChecked( path.pathByAddingChild(children.nextElement()), checked );
                }
            }
            
        }
        
        /**
         * Adds or removes the user object, or the object itself when it is not a
         * DefaultMutableTreeNode, skipping it when the dialog is disabled or canSelect refuses it.
         * A refused parent does not stop its children, which setPathChecked visits anyway. Objects
         * that are not TreeNodes count as leaves, and the contains check keeps duplicates out of
         * the list.
         */
        public void setNodeChecked( Object obj, boolean checked ) {
            Object toCheck = obj;
            if( obj instanceof DefaultMutableTreeNode ) {
                toCheck = ((DefaultMutableTreeNode)obj).getUserObject();
            }
            boolean isLeaf = !( obj instanceof TreeNode ) || ((TreeNode)obj).isLeaf();
            if( !CategoryTreeBrowseDialog.this.enabled || !CategoryTreeBrowseDialog.this.canSelect( isLeaf, toCheck ) ) {
                return;
            }
            if( checked ) {
                if( ! CategoryTreeBrowseDialog.this.getSelection().contains(toCheck) ) {
                    CategoryTreeBrowseDialog.this.getSelection().add( toCheck );
                }
            }
            else {
                if( CategoryTreeBrowseDialog.this.getSelection().contains( toCheck ) ) {
                    CategoryTreeBrowseDialog.this.getSelection().remove( toCheck );
                }
            }
                   
        }

		/**
		 * @return Returns the multiSelect.
		 */
		public static boolean isMultiSelectOf(CategoryTreeBrowseDialog.CategoryBrowseTree topTree) {
			return topTree.isMultiSelect();
		}
		
		/**
		 * @return Returns the dialog.
		 */
		public static CategoryTreeBrowseDialog dialogOf(CategoryTreeBrowseDialog.CategoryBrowseTree topTree) {
			return topTree.getDialog();
		}
		/**
		 * @return Returns the interactive.
		 */
		public static boolean isInteractive( CategoryTreeBrowseDialog.CategoryBrowseTree tree ) {
			return tree.interactive;
		}

		/**
		 * @param tree
		 * @param selPath
		 */
		public static void applyClick(CategoryTreeBrowseDialog.CategoryBrowseTree tree, TreePath selPath) {
			// Lets code outside the tree run the same path as a click.
			tree.applySelection(selPath);
		}
	}

	/**
	 * Only a non-leaf in a leaf-only dialog is refused; userObject does not change the answer.
	 */
	public boolean canSelect( boolean isLeaf, Object userObject ) {
		return isLeaf || !isLeafOnly();
	}


	/** <p>The default cell renderer for CategoryTrees.</p>.
	 *      <p>Renders an icon depending on the node's selection state,
	 *         level and leaf type.</p>
	 */
	class CategoryBrowseTreeCellRenderer extends ExtDefaultTreeCellRenderer {
		public ImageIcon corpUncheckIcon;

		public ImageIcon corpCheckIcon;

		public ImageIcon parentUncheckIcon;

		public ImageIcon parentCheckIcon;

		public ImageIcon leafUncheckIcon;

		public ImageIcon leafCheckIcon;

		/**
		 * Copy of categoryType: 1 and 2 pick their own icon sets, and any other value picks the
		 * third set.
		 */
		public int       style = 0;
		
		/**
		 * When set, selectable nodes show checked or unchecked images; otherwise each icon pair
		 * below holds one image for both states.
		 */
		public boolean         showCheckboxes;

		public ImageIcon checkIcon;

		public ImageIcon uncheckIcon;
		
		public CategoryTreeBrowseDialog owner;

		/**
		 * Loads every icon once per renderer; only the checkbox variant of each style uses
		 * distinct checked and unchecked images for its leaves.
		 */
		public CategoryBrowseTreeCellRenderer(int catType, boolean showCheckboxes, CategoryTreeBrowseDialog owner) {
			this.owner = owner;
			this.style = catType;
			this.showCheckboxes = showCheckboxes;
			checkIcon = ImageUtil.loadIcon( "check.gif" );
            uncheckIcon = ImageUtil.loadIcon( "uncheck.gif" );
			if (style == 1) {
				if( showCheckboxes ) {
					corpUncheckIcon = ImageUtil.loadIcon( "uncheckcorpwide.png" );
					corpCheckIcon = ImageUtil.loadIcon( "checkcorpwide.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "uncheckjobclassparent.png" );
					parentCheckIcon = ImageUtil.loadIcon( "checkjobclassparent.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "uncheckjobclass.png" );
					leafCheckIcon = ImageUtil.loadIcon( "checkjobclass.png" );
				}
				else {
					corpUncheckIcon =  ImageUtil.loadIcon( "aclcorp.png" );
					corpCheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "jobclassparent.png" );
					parentCheckIcon = ImageUtil.loadIcon( "jobclassparent.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "jobclass.png" );
					leafCheckIcon = ImageUtil.loadIcon( "jobclass.png" );
				}
			}
			else if (style == 2) {
				if( showCheckboxes ) {
					corpUncheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					corpCheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "skillparent.png" );
					parentCheckIcon = ImageUtil.loadIcon( "skillparent.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "uncheckskill.png" );
					leafCheckIcon = ImageUtil.loadIcon( "checkskill.png" );
				}
				else {
					corpUncheckIcon =  ImageUtil.loadIcon( "aclcorp.png" );
					corpCheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "skillparent.png");
					parentCheckIcon = ImageUtil.loadIcon( "skillparent.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "skill.png" );
					leafCheckIcon = ImageUtil.loadIcon( "skill.png" );
				}
			}
			else {
				if( showCheckboxes ) {
					corpUncheckIcon = ImageUtil.loadIcon( "uncheckcorpwide.png" );
					corpCheckIcon = ImageUtil.loadIcon( "checkcorpwide.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "uncheckorgwide.png" );
					parentCheckIcon = ImageUtil.loadIcon( "checkorgwide.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "uncheckorgchildwide.png" );
					leafCheckIcon = ImageUtil.loadIcon( "checkorgchildwide.png" );
				}
				else {
					corpUncheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					corpCheckIcon = ImageUtil.loadIcon( "aclcorp.png" );
					parentUncheckIcon = ImageUtil.loadIcon( "aclorgtree.png" );
					parentCheckIcon = ImageUtil.loadIcon( "aclorgtree.png" );
					leafUncheckIcon = ImageUtil.loadIcon( "orgtreechild.png" );
					leafCheckIcon = ImageUtil.loadIcon( "orgtreechild.png" );
				}
			}
		}
		
		public Component getTreeCellRendererComponent(JTree tree, Object node,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// run the parent method first
			super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, hasFocus);
			// Dated organizations show their name as of asOfDate; other hierarchical providers
			// show getName8.
			if( node instanceof Organization && CategoryTreeBrowseDialog.this.asOfDate >= 0 ) {
				setText( ((Organization)node).getNameAsOf(CategoryTreeBrowseDialog.this.asOfDate) );
			}
			
			else if(node instanceof HierarchicalNameProvider){
				setText(((HierarchicalNameProvider)node).getName8());
			}

			// A DefaultMutableTreeNode is unwrapped only when its user object supplies an icon;
			// otherwise userObject stays the node itself.
			Object userObject = node;
			if ( node instanceof DefaultMutableTreeNode ) {
			    Object obj = ((DefaultMutableTreeNode)node).getUserObject();
			    if (obj instanceof IconProvider){
			        userObject = obj;
			    }
			}			
			
			if (userObject instanceof IconProvider){
				IconProvider iconProvider = (IconProvider)userObject;
				Icon objectIcon = iconProvider.getIcon();
				
				// The check mark is drawn in front of the object's own icon, and only for items
				// canSelect allows, so refused parents in leaf-only mode show no box.
				if ( showCheckboxes && CategoryTreeBrowseDialog.this.canSelect( leaf, userObject ) ) {
					// Selection is tested on the node itself; isSelectedIn unwraps
					// DefaultMutableTreeNode.
					Icon checkIcon = CategoryTreeBrowseDialog.this.isSelectedIn( node, tree ) ? this.checkIcon : uncheckIcon;
					objectIcon = new DoubleIcon(checkIcon, objectIcon, 0);
				}
				
				setIcon(objectIcon);
			}
			else if( node instanceof TreeNode ) {
				TreeNode nd = (TreeNode)node;
				if (nd.getParent() == null ) { 
					if (CategoryTreeBrowseDialog.this.isSelectedIn( node, tree ) ) {
						setIcon(this.corpCheckIcon);
					}
					else {
						setIcon(this.corpUncheckIcon); // Root Node - corporate
					}
				}
				else if (nd.getChildCount() == 0) {
					if (CategoryTreeBrowseDialog.this.isSelectedIn( node, tree )) {
						setIcon(this.leafCheckIcon);
					}
					else {
						setIcon(this.leafUncheckIcon); // leaf Level of hierarchy
					}
				}
				else {
					if (CategoryTreeBrowseDialog.this.isSelectedIn( node, tree )) {
						setIcon(this.parentCheckIcon);
					}
					else {
						setIcon(this.parentUncheckIcon); // All other intermediate levels (non-leaf)
					}
				}
			}

			// In a non-interactive tree, rows in the owner's selection get a light grey background
			// and the others the renderer's own background.
			if( tree instanceof CategoryBrowseTree 
					&& !CategoryBrowseTree.isInteractive((CategoryBrowseTree)tree) ) {
				if(owner.isNodeInTree( userObject ) ) {
					setBackgroundNonSelectionColor(new Color(230, 230, 230));
				}
				else {
					setBackgroundNonSelectionColor(getBackground());
				}
			}
			
			// then return the panel with our mods
			return this;
		}

	}

	/**
	 * Plain DefaultTreeModel with no added behavior.
	 */
	class CategoryBrowseTreeModel extends DefaultTreeModel {
		
		public static final long serialVersionUID = -164557744729270926L;

		/**
		 * Constructor for CategoryTreeModel.
		 * @param root
		 */
		public CategoryBrowseTreeModel(TreeNode root) {
			super(root);
		}

	
	}

	/**
	 * Lays out a grid: search field in row 0, tree with the Find button beside it in row 1, the
	 * options panel in row 2 and the buttons in row 10. Empty rows take no space in GridBagLayout,
	 * so row 10 keeps the buttons last.
	 */
	public void buildLayout() throws Exception {
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		contentPanel.setLayout(new ExtGridBagLayout());
		this.setTitle(getDialogTitle());
        
        // Width is set to 300 while the field keeps its natural height.
        int preferredHeight = getSearchField().getPreferredSize().height;
        getSearchField().setPreferredSize(new Dimension(300, preferredHeight));
		searchPanel.setLayout(this.searchLayout);
		searchPanel.add(getSearchField(), null);
		treeScrollPane.getViewport().add(this.tree, null);

		okButton.setBundleText(resourceBundle, "OK");
		// With OK as the root pane's default button, Enter triggers okPressed.
		this.getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	okPressed(e);
		    }
		});
        
		cancelButton.setBundleText(resourceBundle, "Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	cancelPressed(e);
		    }
		});

		helpButton.setBundleText(resourceBundle, "Help");
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) { helpPressed(e); }
		});
		buttonLayout.setHgap(12);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);

		contentPanel.add(searchPanel, new GridBagConstraints(0,0,1,1,0.0,0.0
				,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(6, 6, 6, 6), 0, 0));
		// Only the tree has weight, so resizing the dialog grows the tree.
		contentPanel.add(treeScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(1, 6, 6, 6), 0, 0));
		contentPanel.add(findButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 6, 6, 6), 0, 0));
		// Options callers add under the tree (e.g. "process all descendants also").
		auxPanel.setLayout(new GridBagLayout());
		contentPanel.add(auxPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		
		// Runs last, once the tree sits in its scroll pane, to highlight the initial selection.
		syncTreeSelection();
	}

	/**
	 * @return the panel under the tree where callers add their option controls (GridBag layout).
	 */
	public JPanel getOptionsPanel() {
		return auxPanel;
	}

	/**
	 * @return Returns the contentPanel.
	 */
	public JPanel getContentPanel() {
		return contentPanel;
	}

	/**
	 * Return the first TreeNode in the tree anywhere with a user object that
	 * equals the specified node.
	 */
	public TreeNode findNode( Object parent, Object toFind ) {
		// Pre-order depth-first search through DefaultMutableTreeNode children, matching user
		// objects with toFind.equals; other node types end that branch. toFind must not be null.
		if( parent instanceof DefaultMutableTreeNode ) {
			DefaultMutableTreeNode nd = (DefaultMutableTreeNode)parent;
			if( toFind.equals( nd.getUserObject() ) ) {
				return nd;
			}
			Enumeration<?> children = nd.children();
			while( children.hasMoreElements() ) {
				Object oc = children.nextElement();
				TreeNode tn = findNode(oc, toFind);
				if( tn != null ) {
					return tn;
				}
			}
		}
		return null;
	}
	
	/**
	 * Translates the values in the selection list/selection model to components
	 * on the CategoryBrowseTree and sets these paths to be selected.
	 */
	public void syncTreeSelection() {	
		// Each entry resolves to a node, its ancestors expand, and it becomes the selected path.
		// Since setSelectionPath replaces, the last resolvable entry ends up highlighted, and
		// entries with no matching node are skipped.
		getTree().clearSelection();
		ExtIterator i = selectionIterator();
		i.reset(); 
		while(i.hasNext()) {
			Object ne = i.next();
			
			if( ! (ne instanceof TreeNode) ) {
				// User objects are searched for under the model's root.
				ne = findNode( ((TreeNode)getTree().getModel().getRoot()), ne );
			}
			
			if( ne instanceof TreeNode ) {
				TreePath tp = getTreePath((TreeNode)ne);
				getTree().makeVisible(tp);
				getTree().setSelectionPath(tp);
			}
		}
	}
	
	/**
	 * Builds the path root-first by recursing to the top: for R, then child A, then grandchild B,
	 * it returns [R, A, B].
	 */
	public TreePath getTreePath( TreeNode node ) {
		TreeNode parent = node.getParent();
		if( parent == null ) {
			return new TreePath( node );
		}
		else {
			return getTreePath(parent).pathByAddingChild(node);
		}
	}
	
	/**
	 * Closes only when the typed text resolves; on failure the error has been shown and the dialog
	 * stays open. asOfDate returns to -1 so a reused dialog shows current names.
	 */
	public void  okPressed(ActionEvent evt) {
		if( applySearchText( ) ) {
			setCancelled(false);
			asOfDate = -1;
			setVisible(false);
		}
	}
	/**
	 * Cancel leaves the selection list as the presses left it; only isCancelled records the
	 * outcome.
	 */
	public void  cancelPressed(ActionEvent evt) {
		setCancelled(true);
		asOfDate = -1;
		setVisible(false);
	}
	public void  helpPressed(ActionEvent evt) {
		showHelp();
	}
	
	/**
	 * Turns the field text back into the selection. If the root is not a HierarchicalNameProvider,
	 * nothing is parsed and OK always succeeds. With a date set, names resolve through
	 * findByFullName as of that date, otherwise through lookup.
	 */
	private boolean applySearchText( ) {
		if( getTreeModel().getRoot() instanceof HierarchicalNameProvider ) {
			HierarchicalNameProvider root = (HierarchicalNameProvider)getTreeModel().getRoot();
			String searchText = getSearchField().getText();
	
			// this covers the case of clearing a category box
			if( isAllowClear() && searchText.length() == 0) {
				getSelection().clear();
				return true;
			}
			// Single mode looks up the whole text as one name; a miss shows an error and returns
			// false with the selection untouched.
			if( !isMultiValued() ) {
				Object selObj = null;
				TreeNode po = null;
				if (root instanceof HierarchicalCategory && asOfDate >= 0) {
					po = (TreeNode)((HierarchicalCategory)root).findByFullName( searchText, asOfDate );
				} else {
					po = (TreeNode)root.lookup( searchText  );
				}
				if (po == null) {
					String msgStr = MessageFormat.format(resourceBundle.getString("No_item_could_be_found_for"), searchText);
					ScrollableMsgDlg.showMessage(Client.getMainFrame(), msgStr, resourceBundle.getString("PSNext"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
	
				// Clearing first makes the found node the only entry.
				getSelection().clear();
				getSelection().appendNode(po);				
			}
			else {
				// In multi-valued mode the text is split on FieldListData.DELIMITER, with quoted
				// tokens kept whole. The first unresolved token aborts with the selection
				// untouched, because the clear happens only once the first token has resolved. A
				// later failure leaves the earlier tokens already appended.
				QuoteTokenizer qt = new QuoteTokenizer(FieldListData.DELIMITER, searchText);
				boolean firstTime = true;
				while(qt.hasNext()) {
					searchText = (String)qt.next();	
					Object selObj = null;
					TreeNode po = null;
					if (root instanceof HierarchicalCategory && asOfDate >= 0) {
						po = (TreeNode)((HierarchicalCategory)root).findByFullName( searchText, asOfDate );
					} else {
						po = (TreeNode)root.lookup( searchText  );
					}
					
					if (po == null) {
						String msgStr = MessageFormat.format(resourceBundle.getString("No_item_could_be_found_for"), searchText);
						ScrollableMsgDlg.showMessage(Client.getMainFrame(), msgStr, resourceBundle.getString("PSNext"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					if (firstTime) {
						getSelection().clear();							
						firstTime = false;
					}
					getSelection().appendNode(po);
				}
			}
		}		
		return true;
	}

	/**
	 * Toggles the node's user object in the selection and refreshes the search text.
	 * @param p
	 */
	public void toggleNode(TreeNode p) {
		// Example: in single mode, choosing B while A is selected replaces A with B; choosing B
		// again clears it only if allowClear, otherwise nothing changes. In multi mode each call
		// flips B's membership. The field is rewritten only when the node was accepted.
		if(!enabled)
		{
			return;
		}
		if (p == null) return;
		else {
			Object user = p;
			if ( p instanceof DefaultMutableTreeNode) {
			    user = ((DefaultMutableTreeNode)p).getUserObject();
			}			
			
			if ( p == null || !canSelect( p.isLeaf(), user ) ) 
			{
				return;
			}
			if( CategoryBrowseTree.isMultiSelectOf(getTree()) ) {
				if ( getSelection().contains(user) ) {
					getSelection().remove(user);
				}
				else {
					getSelection().add(user);
				}
			}
			else {
				// This is a single select dialog, so, no matter what is going on in the UI
				// we should always just apply the path and the user object
				if( ! getSelection().contains(user) ) {
					// Replacing rather than appending leaves exactly this one object in the list.
					getSelection().clear();
					getSelection().add(user);
				}

                else if (isAllowClear()){
                    // if you click again on the same object, and allowNone is true, deselect it and make the field empty
                    getSelection().clear();
                }
			}
		}
		updateSearchText();
	}	
	

	
	/**
	 * Uses the selection of the dialog bound to the given tree, which must be a
	 * CategoryBrowseTree. Hierarchical items match by equal substring(0,-1) strings, so distinct
	 * objects with equal names count as selected, and every entry must then be a
	 * HierarchicalNameProvider. DefaultMutableTreeNodes match by user object; anything else is
	 * never selected.
	 */
	public boolean isSelectedIn( Object p, JTree tree ) {
		// compare the node with the selection of the dialog the tree is bound to
		if( p instanceof HierarchicalNameProvider ) {
			HierarchicalNameProvider nd = (HierarchicalNameProvider)p;
			ExtIterator it = CategoryTreeBrowseDialog.CategoryBrowseTree.dialogOf((CategoryBrowseTree)tree).selectionIterator();
			it.reset();
			while( it.hasNext() ) {
				HierarchicalNameProvider cat = (HierarchicalNameProvider)it.next();
				if(nd.substring(0,-1).equals(cat.substring(0,-1)) ) {
					return true;
				}
			}
		}
		else if (p instanceof DefaultMutableTreeNode) {
			return CategoryTreeBrowseDialog.CategoryBrowseTree.dialogOf((CategoryBrowseTree)tree).getSelection().contains( ((DefaultMutableTreeNode)p).getUserObject() );
		}

		return false;
	}

	/** Same as {@link #setHelpId(String)}: the help page of this dialog. */
	public void setHelpKey(String key) {
		setHelpId(key);
	}
}
