/*
 * A modal dialog that lists canned reports as a tree in an outline grid and lets the user tick
 * reports and folders to pregenerate. The constructor builds the tree from the sandbox, re-ticks
 * anything already named in the caller's lists, and lays out the components. OutlineGrid keeps the
 * ticked nodes in a set. DataModel turns the tree into rows. A TreeNodeDefaultOutliner holds the
 * expanded set and the flat flag, and the model, renderer and editor share that one instance.
 * Pressing OK refills the caller's two lists from the ticked set and sets the flag that
 * getFieldData returns.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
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
import com.selsaza.psnext.util.ExtJTextArea;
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

/** Allow the user to pregenerate reports by selecting one or more reports from a treelist */
public class GenerateCannedDlg extends ExtJDialog
{

/**
 * Stays public, unlike most of the panels below, so outside code can reach the root panel and its
 * layout.
 */
public JPanel contentPanel = new JPanel();
public BorderLayout borderLayout = new BorderLayout();
private JPanel buttonPanel = new JPanel();
private ExtJButton cancelButton = new ExtJButton();
private ExtJButton okButton = new ExtJButton();
private ExtGridBagLayout buttonLayout = new ExtGridBagLayout();
private JPanel centerPanel = new JPanel();
private BorderLayout centerLayout = new BorderLayout();
private JPanel gridPanel = new JPanel();
private JPanel radioPanel = new JPanel();
private ExtJRadioButton hierarchicalButton = new ExtJRadioButton();
private ExtGridBagLayout radioLayout = new ExtGridBagLayout();
private ExtJRadioButton flatButton = new ExtJRadioButton();
private JScrollPane scrollPane = new JScrollPane();
private BorderLayout gridLayout = new BorderLayout();
private OutlineGrid outlineGrid;
private ExtJButton helpButton = new ExtJButton();

/**
 * Becomes true only in handleOk, so a dialog closed by Cancel, Close or the window reports false.
 */
private boolean generated = false;

/**
 * Supplies every label, header and message key used in this file, including the NEVER text in the
 * date column.
 */
public static ResourceBundle bundle = ExtResourceBundle.getBundle("reports.GenerateCannedDlg");

/** never changes, just used internally */
private static final GridColHeaderInfo[] headerInfos = new GridColHeaderInfo[3];

/**
 * Header order fixes the column indexes used everywhere else: 0 is name, 1 is folder, 2 is last
 * generated date.
 */
static
	{
	headerInfos[0]=new GridColHeaderInfo(bundle,"Name");
	headerInfos[1]=new GridColHeaderInfo(bundle,"Folder");
	headerInfos[2]=new GridColHeaderInfo(bundle,"Last_Generated");
	}

/** these are set as soon as the dialog is created, and refilled with the user's choice if the user hits ok */
public List reports;
/**
 * Holds folder path strings joined with "/" as getNodePath builds them, while reports holds
 * CannedReportObject instances or, on input, possibly Long ids.
 */
public List paths;


/** allow the user to pregenerate reports by selecting one or more reports from a treelist */
public GenerateCannedDlg(Sandbox sandbox, 
	List paths, List reports, 
	boolean readOnly)
	{
	// The true argument makes the dialog modal, so the caller's show returns only after OK or
	// Cancel has disposed it.
	super(
		Util.getMainFrame(),
		bundle,
		"Pregenerate_Reports",
		true);

	// The caller's list objects are kept rather than copied, so handleOk's clear and add calls
	// change the caller's own lists.
	this.paths = paths;
	this.reports = reports;
	this.readOnly=readOnly;
	// A null list is replaced with an empty one, so selectInitial and handleOk never need a null
	// check.
	if( this.paths==null ) this.paths = new LinkedNodeList();
	if( this.reports==null )this.reports = new LinkedNodeList();
	try
	    {
	    // readOnly has to be set before this point, because the OutlineGrid constructor reads it
	    // to decide whether ticking is allowed.
	    MutableTreeNode root = CannedReportObject.buildReportTree(sandbox);
	    outlineGrid = new OutlineGrid(root);
	    // The grid has to exist before initComponents, which puts it into the scroll pane.
	    outlineGrid.selectInitial(this.paths,this.reports);
	    initComponents();
	    pack();
	    // The fixed 500 by 300 size replaces whatever size pack computed.
	    setSize(500,300);
		}
	catch( Exception e )
		{
		// Any failure while building the tree or the components is printed and not rethrown, so
		// the constructor always returns.
		e.printStackTrace();
		}
	}

/**
 * Returns true only if the user pressed OK, and only then do the two lists hold the new choice.
 */
public boolean getFieldData() { return generated; }

public boolean readOnly;

/**
 * Builds the buttons, the radio pair and the nested panels. It relies on outlineGrid already being
 * built, because the grid goes into the scroll pane's viewport.
 */
private void initComponents() throws Exception
	{
	okButton.setBundleText(bundle,"OK");
	okButton.addActionListener(new java.awt.event.ActionListener()
		{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			handleOk(e);
			}
		});

	// In read-only mode OK is hidden, Cancel is relabelled Close and becomes the default button,
	// so Enter just closes the dialog.
	if( readOnly )
		{
		okButton.setVisible(false);
		cancelButton.setBundleText(bundle,"Close");
		getRootPane().setDefaultButton(cancelButton);
		}
	else
		{
		cancelButton.setBundleText(bundle,"Cancel");
		getRootPane().setDefaultButton(okButton);
		}
	
	cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			dispose();
			}
		});
	
	helpButton.setBundleText(bundle,"Help");
	helpButton.addActionListener(new java.awt.event.ActionListener()
		{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			openHelp("dlgGenerateReportsParameterDefinition");
			}
		});
	hierarchicalButton.bindBundle(bundle,"Hierarchical");
	flatButton.bindBundle(bundle,"Flat");
	hierarchicalButton.setSelected(true);
	ButtonGroup bg = new ButtonGroup();
	bg.add(hierarchicalButton);
	bg.add(flatButton);
	// Both radio buttons report the same value, whether Flat is selected. setTreeMode ignores a
	// call that does not change the mode, so the paired change events do the switch once.
	hierarchicalButton.addChangeListener(new ChangeListener()
	    {
	    @Override
	    public void stateChanged(ChangeEvent e)
	        {
	        getOutlineGrid(GenerateCannedDlg.this).setTreeMode(getFlatButton(GenerateCannedDlg.this).isSelected());
	        }
	    });
	flatButton.addChangeListener(new ChangeListener()
	    {
	    @Override
	    public void stateChanged(ChangeEvent e)
	        {
	        getOutlineGrid(GenerateCannedDlg.this).setTreeMode(getFlatButton(GenerateCannedDlg.this).isSelected());
	        }
	    });

	contentPanel.setLayout(borderLayout);
	buttonPanel.setLayout(buttonLayout);
	centerPanel.setLayout(centerLayout);
	gridPanel.setLayout(gridLayout);
	radioPanel.setLayout(radioLayout);

	centerPanel.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)));

	getContentPane().add(contentPanel);

	// This empty label has weight 1.0 in column 0, so it takes the spare width in the button row.
	// The message area below also borrows its colours and font so it looks like a plain label.
	JLabel offscreen = new JLabel();

	buttonPanel.add(
		offscreen,
		new GridBagConstraints(
			0, 0, 1, 1, 
			1.0, 0.0, 
			GridBagConstraints.EAST, 
			GridBagConstraints.NONE, 
			new Insets(5, 0, 5, 0), 
			0, 0));

	buttonPanel.add(
		okButton,
		new GridBagConstraints(
			1, 0, 1, 1, 
			1.0, 0.0, 
			GridBagConstraints.EAST, 
			GridBagConstraints.NONE, 
			new Insets(5, 0, 5, 0), 
			0, 0));

	buttonPanel.add(
		cancelButton,
		new GridBagConstraints(
			2, 0, 1, 1, 
			0.0, 0.0, 
			GridBagConstraints.CENTER, 
			GridBagConstraints.NONE, 
			new Insets(5, 5, 5, 0), 
			0, 0));

	buttonPanel.add(
		helpButton,
		new GridBagConstraints(
			3, 0, 1, 1, 
			0.0, 0.0, 
			GridBagConstraints.CENTER, 
			GridBagConstraints.NONE, 
			new Insets(0, 5, 0, 5), 
			0, 0));

	contentPanel.add(buttonPanel, BorderLayout.SOUTH);
	contentPanel.add(centerPanel, BorderLayout.CENTER);
	
	JPanel messagePanel = new JPanel(new BorderLayout());
	ExtJTextArea msgLbl = new ExtJTextArea();
	msgLbl.setLineWrap(true);
	msgLbl.setWrapStyleWord(true);
	msgLbl.setBorder(null);
	msgLbl.setBundleText(bundle,"Choose_one_or_more_report");
	// Copying the label's background, foreground and font makes the read-only, wrapping text area
	// blend into the panel.
	msgLbl.setBackground(offscreen.getBackground());
	msgLbl.setForeground(offscreen.getForeground());
	msgLbl.setFont(offscreen.getFont());
	msgLbl.setEditable(false);
	messagePanel.add(msgLbl);
	messagePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	
	centerPanel.add(messagePanel, BorderLayout.NORTH);
	gridPanel.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));
	centerPanel.add(gridPanel, BorderLayout.CENTER);
	radioPanel.setBorder(BorderFactory.createEmptyBorder(2,5,3,5));
	centerPanel.add(radioPanel, BorderLayout.SOUTH);
	gridPanel.add(scrollPane, BorderLayout.CENTER);
	
	scrollPane.getViewport().add(outlineGrid, null);

	radioPanel.add(
		hierarchicalButton,
		new GridBagConstraints(
			0, 0, 1, 1, 
			1.0, 0.0, 
			GridBagConstraints.WEST, 
			GridBagConstraints.NONE, 
			new Insets(0, 5, 0, 0), 
			97, 0));
	radioPanel.add(
		flatButton,
		new GridBagConstraints(
			0, 1, 1, 1, 
			0.0, 0.0, 
			GridBagConstraints.WEST, 
			GridBagConstraints.NONE, 
			new Insets(0, 5, 0, 0), 
			0, 0));
	}

/**
 * Joins user object strings from the node up to, but not including, the first ancestor whose user
 * object is null. For root(null) > "Sales" > "Monthly" the Monthly node gives "Sales/Monthly". The
 * node's own user object must not be null.
 */
public String getNodePath(DefaultMutableTreeNode node)
    {
    String path = node.getUserObject().toString();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
    while( parent != null && parent.getUserObject() != null )
        {
        path = parent.getUserObject().toString() + "/" + path;
        parent = (DefaultMutableTreeNode) parent.getParent();
        }
    return path;
    }

/**
 * Rebuilds both caller lists from the ticked set and closes the dialog. A HashSet has no fixed
 * order, so the lists' order is not that of the grid.
 */
public void handleOk(ActionEvent e)
    {
	// mark the data as changed
	generated = true;

	// collect all the user selected nodes into our list
	reports.clear();
	// Clearing before the loop means the lists hold only this OK's choice, with nothing left from
	// the initial selection.
	paths.clear();
	Iterator i = outlineGrid.selectedNodes.iterator();
	while( i.hasNext() )
	    {
	    DefaultMutableTreeNode n = (DefaultMutableTreeNode) i.next();
	    // Ticked reports always go into reports. A ticked folder becomes a path only in
	    // hierarchical mode, so in flat mode any ticked folders are dropped.
	    if( n.getUserObject() instanceof CannedReportObject )
	        {
	        reports.add(n.getUserObject());
	        }
	    else
	        {
	        if( hierarchicalButton.isSelected() )
	            {
	            paths.add(getNodePath(n));
	            }
	        }
	    }
	
	dispose();
    }

/**
 * Static accessors that the anonymous listeners and OutlineGrid use to reach the dialog's private
 * fields.
 */
public static ExtJRadioButton getFlatButton(GenerateCannedDlg parm1)
	{
	return parm1.flatButton;
	}

public static OutlineGrid getOutlineGrid(GenerateCannedDlg parm1)
	{
	return parm1.outlineGrid;
	}

public static GridColHeaderInfo[] getHeaderInfos()
	{
	return headerInfos;
	}

/** this class acts like a model for the grid down below */
static class DataModel implements GridDataModel, Comparator
	{
	/**
	 * Holds tree nodes, not user objects. Column 0 hands the node itself to the renderer and
	 * editor.
	 */
	public Vector rows = new Vector();
	public TreeNodeDefaultOutliner outliner;
	public TreeNode root;
	public DataModel(TreeNode root, TreeNodeDefaultOutliner outliner)
	    {
	    this.outliner = outliner;
	    this.root = root;
	    // The outliner starts with an empty expanded set, so this first load lists every node of
	    // the tree in hierarchical order.
	    collectRows(this.root,false);
	    }
	
	/** we are sortable */
	public int sortColumn = 0;
	
	/**
	 * Holds 1 for ascending or -1 for descending. compare multiplies its sign into every result.
	 */
	public int sortDirection = 1;
	
	/**
	 * Only the flat-mode double-click calls this. The same column twice flips direction, and a new
	 * column restarts ascending. For example, column 2, then 2, then 0 gives direction 1, then -1,
	 * then 1.
	 */
	public void sortBy(int column)
	    {
	    if( column==sortColumn )
	        {
	        sortDirection = -sortDirection;
	        }
	    else
	        {
	        sortColumn = column;
	        sortDirection = 1;
	        }
	    reload(true);
	    }
	@Override
	public int compare(Object p1, Object p2)
	    {
	    // Only flat mode sorts, and flat rows are leaves only. The cast therefore needs every
	    // leaf's user object to be a CannedReportObject, or a ClassCastException follows.
	    CannedReportObject t1 = (CannedReportObject)((DefaultMutableTreeNode)p1).getUserObject();
	    CannedReportObject t2 = (CannedReportObject)((DefaultMutableTreeNode)p2).getUserObject();
	    
	    // A long is used because the date branch stores a raw millisecond difference, which could
	    // overflow an int.
	    long comparison = 0;
	    if( sortColumn==0 )
	        {
	        comparison = Util.compareStrings(t1.getName(),t2.getName());
	        if( comparison==0 ) comparison = Util.compareStrings(t1.path.toString(),t2.path.toString());
	        }
	    else if( sortColumn==1 )
	        {
	        comparison = Util.compareStrings(t1.path.toString(),t2.path.toString());
	        if( comparison==0 ) comparison = Util.compareStrings(t1.getName(),t2.getName());
	        }
	    else
	        {
	        if( t1.date==null ) // reports that were never generated sort last
	            {
	            if( t2.date!=null )
	                comparison = 1;
	            }
	        else if( t2.date==null )
	            comparison = -1;
	        
	        // With both dates null, or both set, the date difference decides. Equal dates fall
	        // back to name and then to path.
	        if( comparison==0 )
	            {
	            comparison = t1.date==null ? 0 : t1.date.getTime() - t2.date.getTime();
	            if( comparison==0 )
	                {
		            comparison = Util.compareStrings(t1.getName(),t2.getName());
			        if( comparison==0 ) comparison = Util.compareStrings(t1.path.toString(),t2.path.toString());
	                }
	            }
	        }
	    
	    // Reduces the long to -1, 0 or 1 and applies the direction. For dates 1000 and 3000 the
	    // difference is -2000, which returns -1 ascending and 1 descending.
	    return comparison>0 ? sortDirection : comparison<0 ? -sortDirection : 0;
	    }

	/** rebuild the row list from the tree of nodes, sorted when in flat mode */
	public void reload(boolean flatMode)
	    {
	    rows.clear();
	    collectRows(root,flatMode);
	    // Hierarchical mode keeps tree order, and only flat mode is sorted with this model as the
	    // comparator.
	    if( flatMode ) Collections.sort(rows,this);
	    }


	/**
	 * Does nothing in flat mode. Otherwise it adds or removes the node from the outliner's
	 * expanded set and rebuilds the rows in tree order.
	 */
	public void toggleNode(TreeNode node)
	    {
	    if( !outliner.flat )
	        {
	        if( !outliner.expandedNodes.remove(node) )
	            outliner.expandedNodes.add(node);
	        
	        reload(false);
	        }
	    }

	/** simple function we use to fill up the rows vector with all our objects */
	public void collectRows(TreeNode node, boolean flatMode)
	    {
	    // In hierarchical mode a node's children are listed only while that node is absent from
	    // expandedNodes, so toggling a node into the set hides its whole subtree. Flat mode always
	    // walks the whole tree.
	    if( flatMode || !outliner.expandedNodes.contains(node) )
		    {
		    Enumeration children = node.children();
		    while( children.hasMoreElements() )
		        {
		        TreeNode child = (TreeNode) children.nextElement();
		        // Flat mode keeps leaves only, so folders never appear as rows there. Recursion
		        // still continues through each child, leaf or not.
		        if( !flatMode || child.isLeaf() )
					{
		            rows.add(child);
					}
		        collectRows(child,flatMode);
		        }
		    }
	    }

	@Override
	public int getNumRows()
		{
		return rows.size();
		}

	@Override
	public int getNumColumns()
		{
		return 3;
		}

	@Override
	public boolean isCellEditable(int parm1, int parm2)
		{
		// Only the outline column accepts an editor, and that editor is what receives expand
		// clicks and tick clicks.
		return parm2==0;
		}

	@Override
	public boolean clear(int parm1, int parm2)
		{
		return false;
		}

	@Override
	public Object getRowHeaderValue(int parm1)
		{
		return "";
		}

	@Override
	public Object getColumnHeaderValue(int column)
		{
		// An out-of-range column gets an empty header, and the help lookup below gets null.
		return column<0||column>=getNumColumns() ? "" : getHeaderInfos()[column].text;
		}

	@Override
	public HelpInfo getColumnHeaderHelpInfo(int column)
		{
		return column<0||column>=getNumColumns() ? null : new HelpInfo(getHeaderInfos()[column]);
		}

	public Object getRow(int index)
		{
		return rows.get(index);
		}

	@Override
	public Object getCellValue(int row, int col)
		{
		Object node = getRow(row);
		// Column 0 returns the tree node itself, because the outline renderer and editor need the
		// node to draw its level and icons.
		if( col==0 ) return node;
		
		if( node instanceof DefaultMutableTreeNode )
		    node = ((DefaultMutableTreeNode)node).getUserObject();
		if( node instanceof CannedReportObject )
		    {
		    CannedReportObject object = (CannedReportObject)node;
		    if( col==1 )
		        return object.path;
		    else if( col==2 )
		        {
		        // A missing date, or one whose time is below 10, shows the bundle's NEVER text
		        // instead of a Date.
		        return 
			        object.date==null||object.date.getTime()<10
			        	? GenerateCannedDlg.bundle.getString("NEVER")
			        	: object.date;
				}
		    }
		return "";
		}

	@Override
	public boolean setCellValue(Object parm1, int parm2, int parm3)
		{
		return false;
		}

	}

/** this subclass draws check icons next to the nodes and keeps track of which ones are user-selected */
class OutlineGrid extends PopupMenuGrid implements OutlineAdjustmentListener,
													OutlineNodeIconProvider,
													GridColumnModel,
													MouseListener,
													GridSelectionListener,
													IconClickListener
	{
	public OutlineNodeRenderer nodeRenderer;
	public OutlineNodeEditor nodeEditor;
	private Icon plusIcon;
	private Icon minusIcon;
	private Icon checkedIcon;
	private Icon uncheckedIcon;
	
	public boolean iconsVisible = true;
	public TreeNodeDefaultOutliner outliner = new TreeNodeDefaultOutliner();
	
	public OutlineGrid(TreeNode root)
		{
		super(new DataModel(root,new TreeNodeDefaultOutliner()),null,null,false,true);
		setColumnModel(this);
		outliner = ((DataModel)getDataModel()).outliner;
		nodeRenderer = new OutlineNodeRenderer(new GridCellLabelRenderer(),outliner); // allows us to have an icon plus parent/child relationships
		nodeEditor = new OutlineNodeEditor(new GridCellTextEditor(),outliner);
		nodeEditor.addAdjustmentListener(this); // notify us when the user wants to expand/collapse a node
		// readOnly belongs to the enclosing dialog. Without this listener, clicking a tick icon
		// changes nothing.
		if( !readOnly) 
			nodeEditor.addIconClickListener(this); // notify us when somebody clicks on one of the check icons
		nodeRenderer.getNodePanel().setIconProvider(this);
	    nodeEditor.setEditingDisabled(true);
		
		setSelectionMode(1,true,false);
		setRequestMode(4); 

		plusIcon =	ImageUtil.loadIcon("plussignwhite.gif");
		minusIcon=	ImageUtil.loadIcon("minussignwhite.gif");
		checkedIcon = ImageUtil.loadIcon("check.gif");
		uncheckedIcon = ImageUtil.loadIcon("uncheck.gif");
		addSelectionListener(this);
		}

	/**
	 * Holds DefaultMutableTreeNode instances for both reports and folders. iconClicked toggles
	 * membership, and handleOk reads the set.
	 */
	public HashSet selectedNodes = new HashSet();
	public int savedWidth;
	
	public boolean isNodeSelected(Object node)
	    {
	    return selectedNodes.contains(node);
	    }
	
	/**
	 * Runs once, right after construction, while the model is still in hierarchical mode with
	 * nothing collapsed, so every node is a row to search.
	 */
	public void selectInitial(List paths, List reports)
		{
		if( paths.size()+reports.size()>0 )
		    {
		    DataModel model = (DataModel) getDataModel();
            Iterator cursor = reports.iterator();
            while( cursor.hasNext() )
                {
                // A report entry may be a Long id or a CannedReportObject. Any other type keeps -1
                // and is matched against internalId like any other id.
                long needle = -1;
                Object t = cursor.next();
                if( t instanceof Long ) needle = ((Long)t).longValue();
                else if( t instanceof CannedReportObject ) needle = ((CannedReportObject)t).internalId;

                // The search stops at the first row whose internalId matches, so each report entry
                // ticks at most one node.
                for( int r=0; r<model.getNumRows(); r++ )
                    {
                    t = model.getRow(r);
                    if( t instanceof DefaultMutableTreeNode )
                        {
                        t = ((DefaultMutableTreeNode)t).getUserObject();
                        if( t instanceof CannedReportObject )
                            {
                            CannedReportObject stick = (CannedReportObject)t;
                            if( needle==stick.internalId )
                                {
                			    selectedNodes.add(model.getRow(r));
                			    break;
                                }
                            }
                        }
                    }
                }
            
            // Path entries are cast to String, and only folder nodes, whose user object is a
            // String, are compared.
            cursor = paths.iterator();
            while( cursor.hasNext() )
                {
                String needle = (String) cursor.next();
                for( int r=0; r<model.getNumRows(); r++ )
                    {
                    Object t = model.getRow(r);
                    if( t instanceof DefaultMutableTreeNode )
                        {
                        Object stick = ((DefaultMutableTreeNode)t).getUserObject();
                        if( stick instanceof String )
                            {
                            /** this is the complete path of the folder/report being considered */
                            String hay = getNodePath((DefaultMutableTreeNode)t);
                            // There is no break here, so every folder node whose full path equals
                            // the string is ticked.
                            if( Util.equalStrings(needle,hay) )
                                                        selectedNodes.add(t);
                            }
                        }
                    }
                }
		    }
		}

    @Override
    public void mouseClicked(MouseEvent e)
        {
        super.mouseClicked(e);
        }

    @Override
    public void onSelectionChanged(GridSelectionEvent event)
    	{
    	}

    @Override
    public void mouseEntered(MouseEvent e)
        {
        super.mouseEntered(e);
        }

    @Override
    public void mouseExited(MouseEvent e)
        {
        super.mouseExited(e);
        }

    @Override
    public void mousePressed(MouseEvent e)
        {
        super.mousePressed(e);
        if( !e.isConsumed() )
            {
            // Runs only when the superclass left the event unconsumed, and only for a
            // double-click.
            if( e.getClickCount()>1 )
            	{
            	int row = rowAtPoint(e.getPoint());
                // With no row under the pointer, a double-click re-sorts by the column under the
                // pointer. This happens only in flat mode, since hierarchical mode keeps tree
                // order.
                if( row == -1 )
             	   {
                   if( outliner.flat )
                       {
                       int col = columnAtPoint(e.getPoint());
                       ((DataModel)getDataModel()).sortBy(col);
                       refreshCells(-1,-1,-1,-1);
                       }
                   }
                else
                    {
                    // The grid reached through the dialog is this same grid, so this reads the row
                    // that was clicked. Folder rows are ignored.
                    Object grubby = ((DataModel)getOutlineGrid(GenerateCannedDlg.this).getDataModel()).getRow(row);
                    grubby = ((DefaultMutableTreeNode)grubby).getUserObject();
                    if( grubby instanceof CannedReportObject )
                        {
                        Sandbox sandbox = Util.getSandbox();
                        CannedReportObject report = ((CannedReportObject)grubby);
                        // The favorite is looked up only once per report and cached on the object
                        // before the report dialog opens.
                        if( report.favorite == null )
	                        report.favorite = CannedReportObject.findFavorite(sandbox,report.getInternalId());
                        new CannedReportDlg(sandbox,(CannedReportObject)grubby,true,null).show();
                        e.consume();
                        }
                    }
                }
            }
        }

	/**
	 * Both radio listeners call this, so the guard lets only a real change rebuild the rows and
	 * move column widths.
	 */
	public void setTreeMode(boolean flatMode)
	    {
	    if( outliner.flat != flatMode )
	        {
		    // Stops any cell edit before the row list is replaced, so the edit is not left on a
		    // row that has changed.
		    stopEditing();
		    DataModel model = (DataModel) getDataModel();
		    outliner.flat = flatMode;
		    model.reload(flatMode);
		    if( flatMode )
		        {
		        // Flat mode shows the folder column by splitting column 0. A previous width is
		        // reused if it is nonzero and no wider than column 0, otherwise half is taken. For
		        // example, {100,0,100} becomes {50,50,100}.
		        if( savedWidth==0 || savedWidth>columnWidths[0] ) savedWidth = columnWidths[0]/2;
		        columnWidths[1] = savedWidth;
		        columnWidths[0] -= columnWidths[1];
		        }
		    else
		        {
		        // Returning to tree mode gives the folder width back to column 0 and keeps it for
		        // the next switch. For example, {50,50,100} becomes {100,0,100} with 50 saved.
		        savedWidth = columnWidths[1];
		        columnWidths[0] += savedWidth;
		        columnWidths[1] = 0;
		        }
		    refreshCells(-1,-1,-1,-1);
	        }
	    }
	
    @Override
    public void mouseReleased(MouseEvent e)
        {
        super.mouseReleased(e);
		}

	@Override
	public GridCellEditor getCellEditor(int row, int col, Object value)
		{
		// Only column 0 gets an editor. Text editing was turned off in the constructor, so this
		// editor serves the expand and tick icon clicks.
		if( col == 0 )
			{
			nodeEditor.setNodeValue(value);
			return nodeEditor;
			}
		return null;
		}

	/**
	 * These are per-column pixel widths. The folder column starts at 0 and gets its width only
	 * while the grid is flat.
	 */
	public int[] columnWidths = new int[]{100,0,100};
	
	@Override
	public boolean isColumnVisible(int num)
	    {
	    // The folder column is hidden outside flat mode, and any index outside the width array is
	    // reported as not visible.
	    return outliner.flat || num!=1 ? num>=0&&num<columnWidths.length : false;
	    }
	
	/**
	 * Stores the second argument as the new width of column from. Out-of-range indexes are
	 * ignored, and so is the folder column outside flat mode.
	 */
	@Override
	public void moveColumn(int from, int to)
	    {
	    if( (outliner.flat||from!=1)&&from<columnWidths.length&&from>=0 ) // the folder column only takes a width in flat mode
	        columnWidths[from] = to;
	    }
	
	@Override
	public int getColumnWidth(int column)
	    {
	    // Negative columns have width 0, and columns past the array report a fixed 20.
	    return column<0 ? 0 : column<columnWidths.length ? columnWidths[column] : 20;
	    }	
	@Override
	public boolean isResizable()
	    {
	    return false;
	    }

	/** the main cell renderer, we always use our own one, which allows us to draw an icon and know to use the parent/child relationships */
	@Override
	public GridCellRenderer getCellRenderer(int row, int col, Object value)
		{
		if( col == 0 )
			{
			nodeRenderer.getNodePanel().setNode(value); // let the CellPanel know which node it is supposed to be
			return nodeRenderer;
			}

		return super.getCellRenderer(row, col, value);
		}

	/**
	 * An expand or collapse from the editor toggles the node in the model and then redraws, as
	 * every row rebuild in this class does.
	 */
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent event)
		{
		((DataModel)getDataModel()).toggleNode((TreeNode)event.getSource());
		refreshCells(-1,-1,-1,-1);
		}

    @Override
    public void iconClicked(EventObject event)
        {
        Object node = event.getSource();
        // Clicking a tick flips that node's membership: remove returns false when the node was
        // absent, so the node is added instead.
        if( !selectedNodes.remove(node) )
            selectedNodes.add(node);
        }

	@Override
	public boolean hasIcons()
		{
		return true;
		}

	@Override
	public Icon getIcon4(Object node)
		{
		// Returns the plus icon for any node that has a parent. The root has no parent and gets no
		// icon.
		if( outliner.getParentOf(node)!=null )
			return plusIcon;
		return null;
		}

	@Override
	public Icon getCollapsedIcon(Object node)
		{
		if( outliner.getParentOf(node)!=null )
			return minusIcon;
		return null;
		}

	@Override
	public Icon getExpandedIcon(Object node)
		{
		Icon icon = null;
		if( node instanceof IconProvider )
		    icon = ((IconProvider)node).getIcon();
		else if( node instanceof DefaultMutableTreeNode &&
		    ((DefaultMutableTreeNode)node).getUserObject() instanceof IconProvider )
		    icon = ((IconProvider) ((DefaultMutableTreeNode)node).getUserObject()).getIcon();
		// The tick or empty box is drawn only alongside a node's own icon. A node whose user
		// object gives no icon shows neither.
		if( icon != null )
		    icon = new DoubleIcon(isNodeSelected(node) ? checkedIcon : uncheckedIcon,icon,4,1);
		return icon;
		}
	}

/**
 * Gives the outline renderer and editor their view of the tree. It holds the expanded set that
 * DataModel consults and the flat flag that switches all outline behaviour.
 */
static class TreeNodeDefaultOutliner implements Outliner
    {
    public HashSet expandedNodes = new HashSet();
    public boolean flat = false;
    
	@Override
	public int getLevelOf(Object node)
		{
		int level = 0;
		// In flat mode every row is level 0, so no indent is drawn.
		if( !flat && node instanceof TreeNode )
		    {
		    TreeNode parent = ((TreeNode)node).getParent();
		    // DefaultMutableTreeNode.toString returns null when its user object is null, so the
		    // loop stops at the root. A child of a child of the root is level 1.
		    while( parent != null && parent.toString() != null )
		        {
		        level++;
		        parent = parent.getParent();
		        }
		    }
		return level;
		}

	@Override
	public Object getParentOf(Object node)
		{
		if( node instanceof TreeNode )
		    return ((TreeNode)node).getParent();
		return null;
		}

	@Override
	public boolean isExpandable(Object node)
		{
		// Only nodes with at least one child can be expanded. Any object that is not a TreeNode
		// cannot.
		return node instanceof TreeNode ? ((TreeNode)node).getChildCount()!=0 : false;
		}

	@Override
	public boolean hasChildrenOf(Object node)
		{
		return expandedNodes.contains(node);
		}

	@Override
	public void setExpanded(Object node, boolean expanded)
		{
		if( expanded ) expandedNodes.add(node); else expandedNodes.remove(node);
		}

	@Override
	public ExtIterator childrenOf(Object node)
		{
		// The node must be a TreeNode. Its children are copied into a new list in tree order, so
		// the iterator never touches the live tree.
		TreeNode p = (TreeNode) node;
		
		LinkedNodeList children = new LinkedNodeList();
		for( Enumeration e = p.children(); e.hasMoreElements(); )
		    children.add(e.nextElement());
		return children.toExtIterator();
		}

    }
}
