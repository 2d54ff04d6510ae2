/*
 * Shows a dialog that lists the tasks fetched for one object as a tree and turns the user's pick
 * into a checked task node. The constructor lays out the widgets first. getFieldData then fetches
 * the tasks and nests each node under the node whose key matches its parent id. Finally the tree
 * gets the model, single selection, the renderer and every branch expanded. onOkAction fills
 * selectedNode and sets accepted before disposing, while Cancel disposes with both left unset, so
 * accepted tells the two outcomes apart.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ForumTaskLinkDialog extends ExtJDialog
{
	static public ResourceBundle bundle = ExtResourceBundle.loadBundle("collaboration.ForumTaskLinkDialog");
	public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	public JPanel formPanel = new JPanel();
	public Border panelBorder;
	public ExtGridBagLayout panelLayout = new ExtGridBagLayout();
	public JPanel buttonPanel = new JPanel();
	public ExtJButton cancelButton = new ExtJButton();
	public ExtJButton okButton = new ExtJButton();
	public ExtJButton helpButton = new ExtJButton();
	public JScrollPane treeScrollPane = new JScrollPane();
	public ExtJTree taskTree = new ExtJTree();

	/**
	 * Replaced in the constructor by a model whose hidden root is an empty ForumTaskLinkTreeNode;
	 * getFieldData hangs every top-level task on that root.
	 */
	public DefaultTreeModel treeModel = null;
	public ExtJLabel selectLabel = new ExtJLabel(false);
	/**
	 * Every task node built by getFieldData, in the order the task manager returned them; the
	 * constructor walks it again to expand branches.
	 */
	public LinkedNodeList nodes = new LinkedNodeList();
	public ForumTaskLinkTreeCellRenderer cellRenderer = new ForumTaskLinkTreeCellRenderer();

	/**
	 * Passed unchanged to the task manager; filterFlag picks which of its two queries is used.
	 */
	public long objectId = 0L;
	public boolean filterFlag = false;
	/**
	 * Set to true only by onOkAction once a selection exists; it stays false after Cancel or when
	 * OK is pressed with nothing selected.
	 */
	public boolean accepted = false;
	/**
	 * The dialog's result: a new checked ForumTreeNode wrapping the picked task, or null until
	 * onOkAction builds it.
	 */
	public ForumTreeNode selectedNode = null;

	public GridLayout buttonLayout = new GridLayout();

	public ForumTaskLinkDialog(Frame parent, long objectId, boolean filterFlag)
	{
		super(parent, bundle, "Link_to_Task", true);
		setName("dlgCollabTaskLink");
		treeModel = new DefaultTreeModel(new ForumTaskLinkTreeNode());

		this.objectId = objectId;
		this.filterFlag = filterFlag;

		try 
		{
			// Layout runs before the tasks load. Any exception from either step skips the model
			// setup below, and it is only reported, so the dialog is still built but the tree
			// never gets treeModel.
			layoutComponents();
			getFieldData();

			taskTree.setModel(treeModel);
			taskTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			// The root is an empty placeholder, so hiding it and showing root handles makes the
			// top-level tasks look like collapsible roots.
			taskTree.setRootVisible(false);
			taskTree.setCellRenderer(cellRenderer);
			taskTree.setShowsRootHandles(true);

			// expandPath does nothing for a leaf, so this opens every node that has children and
			// the whole task outline is visible at start.
			Iterator iter = nodes.iterator();
			while (iter.hasNext())
			{
				ForumTaskLinkTreeNode node = (ForumTaskLinkTreeNode)iter.next();
				TreePath path = new TreePath(node.getPath());
				taskTree.expandPath(path);
			}
		} catch(Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in ForumTaskLinkDialog");
		}
	}	


	/**
	 * Builds the tree in two passes. The first pass wraps each task in a node and indexes it by
	 * the string of its outlineLevel. The second pass needs that full index, so a child listed
	 * before its parent still finds it. If two tasks share an outlineLevel, the later one replaces
	 * the earlier in the index and children attach to the later one.
	 */
	private void getFieldData()
	{
		ArrayList tasks = null;
        // With the flag set the tasks come from getTasks(objectId, true), otherwise from
        // getTaskList(objectId); either list must hold only BasicTask, as each element is cast.
        if(filterFlag)
        {
            tasks = Client.getTaskManager().getTasks(objectId, true);
        } else {
            tasks = Client.getTaskManager().getTaskList(objectId);
        }
		Iterator iter = tasks.iterator();
		HashMap nodeMap = new HashMap();

		while (iter.hasNext())
		{
			BasicTask task = (BasicTask)iter.next();
			ForumTaskLinkTreeNode node = new ForumTaskLinkTreeNode();
			node.task = task;
			// The key is the task's outline index (OutlineIndex, its number in the project), which
			// the outline code of each of its subtasks names as their parent.
			nodeMap.put(Integer.toString(task.outlineLevel), node);
			nodes.add(node);
		}

		ForumTaskLinkTreeNode rootNode = (ForumTaskLinkTreeNode)treeModel.getRoot();

		// attach each node under its parent, or under the root when no parent is found
		iter = nodes.iterator();
		while (iter.hasNext())
		{
			boolean foundParent = false;
			ForumTaskLinkTreeNode currentNode = (ForumTaskLinkTreeNode)iter.next();

			int parent = currentNode.getParentId();

			// Example: a node whose getParentId gives 12 goes under the node keyed "12"; -1, or a
			// number no task was indexed under, puts it at the top level. add appends, so siblings
			// keep the fetched order.
			if (parent != -1)
			{
				ForumTaskLinkTreeNode parentNode = (ForumTaskLinkTreeNode)nodeMap.get(Integer.toString(parent));
				if (parentNode != null)
				{
					parentNode.add(currentNode);
					foundParent = true;
				}
			}
			if (!foundParent){
				rootNode.add(currentNode);
			}
		}

	}

	/**
	 * Places the label in grid row 1, the tree scroll pane in row 3 and the button panel in row 4.
	 * Only the tree row has vertical weight, so resizing the dialog grows the tree alone.
	 */
	private void layoutComponents()
	throws Exception
	{
		taskTree.setName("trForumTaskLink");
		helpButton.setName("bHelp");
		selectLabel.setName("labelTaskSelect");

		panelBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);

		getContentPane().setLayout(mainLayout);
		formPanel.setBorder(panelBorder);
		formPanel.setLayout(panelLayout);

		selectLabel.setLocalizedText(bundle, "Select_a_task_to_link");
		selectLabel.setLabelFor(taskTree);

		cancelButton.setMinimumSize(new Dimension(76, 26));
		cancelButton.setLocalizedLabel(bundle, "Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancelAction(e);
			}
		});

		// Making OK the default button lets Enter run onOkAction, which still checks for a
		// selection first.
		getRootPane().setDefaultButton(okButton);
		okButton.setMinimumSize(new Dimension(76, 26));
		okButton.setLocalizedLabel(bundle, "OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOkAction(e);
			}
		});

		helpButton.setMinimumSize(new Dimension(76, 26));
		helpButton.setLocalizedLabel(bundle, "Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelpAction(e);
			}
		});

		// A default GridLayout puts the three buttons in one row at equal widths with 12-pixel
		// gaps; the panel spans two columns and sits at the east edge.
		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(12);
		buttonLayout.setVgap(12);

		this.getContentPane().add(formPanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		formPanel.add(selectLabel,
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 12, 0), 0, 0));
		formPanel.add(buttonPanel,
			new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0
			,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		formPanel.add(treeScrollPane,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));

		treeScrollPane.getViewport().add(taskTree);
	}

	/**
	 * With no selection it shows a message and returns, leaving the dialog open and accepted
	 * false. Otherwise it wraps the selected node's task in a checked ForumTreeNode keyed by the
	 * task's internalId. Any error while building that node is reported, and the dialog still
	 * closes with accepted set.
	 */
	public void onOkAction(ActionEvent e)
	{
		try
		{		
			{
				if (taskTree.getSelectionPath() == null)
				{
					MessageDialog.showMessage(bundle.getString("Please_select_the"),
											  bundle.getString("No_Task_Selected"), JOptionPane.OK_OPTION);
					return;
				}
				// The cast relies on every node in the model being a ForumTaskLinkTreeNode; single
				// selection mode means there is one selected path to read.
				ForumTaskLinkTreeNode node = (ForumTaskLinkTreeNode)taskTree.getSelectionPath().getLastPathComponent();
				BasicTask task = node.task;

				selectedNode = new ForumTreeNode();
				selectedNode.isTask = true;
				selectedNode.task = task;
				selectedNode.setChildrenAllowed(true);
				selectedNode.setDataId(task.internalId);
				selectedNode.setChecked(true);

				
			}
		} catch (Throwable error) {
			ErrorProcessing.report(error);
		}
		accepted = true;
		dispose();
	}


	public void onCancelAction(ActionEvent e)
	{
		dispose();
	}

	public void onHelpAction(ActionEvent e)
	{
		openHelp("dlgCollaborationLinkToTask");
	}
}
