/*
 * Builds a titled panel where the user picks which items a workspace may use. Two radio buttons
 * switch between allowing everything and allowing a chosen list, and a tri-state check box tree
 * shows the candidate items. Each tree node wraps an item in WorkspaceWrapper, which reads and
 * writes the workspace's flag range and its itemKeys set directly, so the tree, the radios and the
 * Select All / Clear All buttons all share the workspace as their one state. Every change marks
 * the WorkspaceSetup modified and records the workspace in its changed-workspaces map. The mode
 * picks which flag pair is used and what loadTree puts in the tree.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.ReportWorkflow;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.setup.WorkspaceSetup;
import com.selsaza.psnext.util.DoubleIcon;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.TriStateCheckBoxTree;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class WorkspaceAllowedSubPanel
		extends ExtJTitledPanel
	{
	
	private ExtJRadioButton allRadio;
	public static final ResourceBundle resourceBundle = WorkspaceBasicsPanel.resourceBundle;
	public TriStateCheckBoxTree tree = new TriStateCheckBoxTree();
	private ExtJRadioButton limitRadio;
	private ExtJRadioButton catOnlyRadio;
	private ExtJButton selectAllButton = new ExtJButton();
	private ExtJButton clearAllButton = new ExtJButton();
	public Sandbox sandbox;
	public Workspace workspace;
	public WorkspaceSetup setup;
	/**
	 * Set through setLocked, which keeps the tree and every control here in step with it.
	 */
	public boolean locked;
	/**
	 * The start of the workspace flag range for this mode; catOnlyLevel is its end. Both stay 0
	 * unless the constructor sees mode 1, 2 or 3.
	 */
	public int limitLevel;
	public int catOnlyLevel;
	/**
	 * Chooses the flag pair and the tree contents: 1 gives settable types, 2 gives workflow items
	 * grouped by data provider, 3 gives field sets.
	 */
	public int mode;

	
	public WorkspaceAllowedSubPanel(Sandbox sandbox, int moiMode, ResourceBundle layout, String string, WorkspaceSetup myWorkspaceSetup, Workspace workspace)
		{
		super(new BorderLayout());
		this.sandbox = sandbox;
		this.mode = moiMode;
		this.workspace = workspace;
		this.setup = myWorkspaceSetup;
		tree.setRootVisible(false);
		
		allRadio = new ExtJRadioButton(resourceBundle, "allBtnTxt");
		// The level is fixed when the listener is built, but limitLevel and catOnlyLevel are read
		// from the fields each time the button fires.
		class LimitActionListener
			implements ActionListener
			{
			LimitActionListener(int _level)
				{
				this.level = _level;
				}

			public final int level;

			public void actionPerformed(ActionEvent e)
				{
				// A deselection event still marks the setup modified and repaints, but leaves the
				// flags unchanged.
				if(((ExtJRadioButton)e.getSource()).isSelected())
					{
					WorkspaceAllowedSubPanel.this.workspace.setFlagRange(limitLevel, catOnlyLevel, level);
					}
				setup.setModified(true);
				// The repaint is needed because every node's check state is computed from the
				// workspace flags at render time.
				setup.getChangedWorkspaces().put(WorkspaceAllowedSubPanel.this.workspace, false);
				tree.repaint();
				}
			}
		// The all button passes -1 as the level.
		allRadio.addActionListener(new LimitActionListener(-1));

		limitRadio = new ExtJRadioButton(resourceBundle, "limitBtnTxt");

		catOnlyRadio = new ExtJRadioButton(resourceBundle, "catOnlyBtnTxt");
		catOnlyRadio.addActionListener(new LimitActionListener(catOnlyLevel));

		// Grouping the radios means selecting limitRadio from selectAll or clearAll also deselects
		// allRadio.
		ButtonGroup bg = new ButtonGroup();
		bg.add(allRadio);
		bg.add(limitRadio);
		
		JPanel selectionPanel = new JPanel(new GridLayout());
		selectAllButton.setIcon(ImageUtil.loadIcon("check.gif"));
		selectAllButton.setBundleText(resourceBundle, "selectAll");
		selectAllButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				selectAll();
				}
			});
		selectAllButton.initAppearance();
		selectionPanel.add(selectAllButton);
		
		clearAllButton.setIcon(ImageUtil.loadIcon("uncheck.gif"));
		clearAllButton.setBundleText(resourceBundle, "clearAll");
		clearAllButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				clearAll();
				}
			});
		clearAllButton.initAppearance();
		selectionPanel.add(clearAllButton);
		
		JPanel boxAndLabelPanel = new JPanel(new ExtGridBagLayout());
		JPanel radioPanel = new JPanel(new ExtGridBagLayout());
		radioPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		GridBagConstraints constr = new GridBagConstraints();
		constr.gridx = 0;
		constr.gridy = 0;
		constr.anchor = GridBagConstraints.WEST;
		radioPanel.add(allRadio, constr);
		GridBagConstraints limitConstr = new GridBagConstraints();
		limitConstr.gridx = 0;
		limitConstr.gridy = 1;
		limitConstr.anchor = GridBagConstraints.WEST;
		radioPanel.add(limitRadio, limitConstr);
		boxAndLabelPanel.add(radioPanel, constr);
		
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.SOUTHEAST;
		constr.gridx = 1;
		constr.gridy = 0;
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		boxAndLabelPanel.add(selectionPanel, constr);
		
		add(boxAndLabelPanel, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		setTitleFromBundle(layout, string);
		// For example, mode 2 sets limitLevel 5 and catOnlyLevel 6, so the flag range checked and
		// set is 5 to 6.
		if(mode == 1)
			{
			limitLevel = 3;
			catOnlyLevel = 4;
			}
		else if(mode == 2)
			{
			limitLevel = 5;
			catOnlyLevel = 6;
			}
		else if(mode == 3)
			{
			limitLevel = 7;
			catOnlyLevel = 8;
			}
		// Added only after the mode block, so the captured level is this mode's limitLevel rather
		// than the field's default of 0.
		limitRadio.addActionListener(new LimitActionListener(limitLevel));

		
		// The argument is the current workspace, so the tab ids match. This call only repaints and
		// sets the radios from the workspace flags; the tree is filled by loadTree.
		setWorkspace(this.workspace);

		// The renderer overrides the icon and text the check box renderer chose. State icons are
		// merged with any icon the item supplies, and items that belong to a solution bundle get a
		// bundle-name prefix.
		tree.setCellRenderer(new TriStateCheckBoxTree().new TriStateCheckBoxRenderer()
			{
				@Override
				public Component getTreeCellRendererComponent(JTree tree, Object value,
						boolean selected, boolean expanded, boolean leaf, int row,
						boolean hasFocus)
					{
					
					super.getTreeCellRendererComponent(tree, value, selected,
							expanded, leaf, row, hasFocus);
					// the icon the check box renderer chose for the node's state
					Icon baseIcon = getIcon();

					setIcon(baseIcon);
					if(value instanceof DefaultMutableTreeNode)
						{
						Icon customIcon = null;
						TreeNode root = (TreeNode) WorkspaceAllowedSubPanel.this.tree.getModel().getRoot();
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
						Object nodeObj = node.getUserObject();
						String text = "";
						// Items that supply an icon replace the base icon. If the node also
						// carries state, that icon is combined with the check icon below.
						if(nodeObj instanceof IconProvider)
							{
							customIcon = ((IconProvider)nodeObj).getIcon();
							setIcon(customIcon);
							}
						if(nodeObj instanceof TriStateCheckBoxTree.StateData)
							{
							TriStateCheckBoxTree.StateData userObject = (TriStateCheckBoxTree.StateData) nodeObj;
							if(userObject != null)
								{
								// The root is hidden (setRootVisible(false)), so it gets no state
								// icon.
								if(node != root)
									{
									// State 1 is checked, 0 is unchecked, and any other value,
									// such as the 2 from WorkspaceWrapper for a null key, shows as
									// partial.
									if(userObject.getState() == 1)
										{
										if(customIcon!=null)
											{
											setIcon(new DoubleIcon(checkedIcon,customIcon,1));
											}
										else
											{
											setIcon(checkedIcon);
											}
										}
									else if(userObject.getState() == 0)
										{
										if(customIcon!=null)
											{
											setIcon(new DoubleIcon(uncheckedIcon,customIcon,1));
											}
										else
											{
											setIcon(uncheckedIcon);
											}
										}
									else 
										{
										if(customIcon!=null)
											{
											setIcon(new DoubleIcon(partialIcon,customIcon,1));
											}
										else
											{
											setIcon(partialIcon);
											}
										}
									
									}
								setText(userObject.toString());
								text=userObject.toString();
								}
							}
						
						final Sandbox sb = Util.getSandbox();
						
						Object item = nodeObj;
						// Wrapped nodes are checked for solution membership by the item they hold,
						// not by the wrapper.
						if(nodeObj instanceof WorkspaceWrapper)
							{
							item = ((WorkspaceWrapper)nodeObj).item;
							}
						
						// Prefix the text with the name of the solution bundle the item belongs to
						if(Client.isSolutionMode() && sb.isInSolution(item))
							{
							SolutionBundle[] bundles = sb.getSolutionBundles(item, 1);
							// Only the first bundle returned is named. Both the bundle name and
							// the node text are HTML-escaped before being put inside the HTML
							// label.
							if(bundles.length>0)
								{
								SolutionBundle pp = bundles[0];
								StringBuffer sb1 = new StringBuffer();
								sb1.append("<HTML>");
								sb1.append("<FONT COLOR=#800080>");
								sb1.append(Util.escapeHtml(pp.getName()));
								sb1.append(".</FONT>");
								sb1.append(Util.escapeHtml(text));
								sb1.append("</HTML>");
								setText(sb1.toString());
								}
							}
						
						
						}
					// Keeps the chosen icon when the label is drawn disabled, instead of the
					// greyed default.
					setDisabledIcon(getIcon());
					return this;
					}
			});

		}

	/**
	 * Read-only mode blocks check box changes in the tree and disables all the radios and buttons.
	 */
	public void setLocked(boolean _b)
		{
		locked = _b;
		tree.setReadOnly(locked);
		allRadio.setEnabled(!locked);
		limitRadio.setEnabled(!locked);
		catOnlyRadio.setEnabled(!locked);
		selectAllButton.setEnabled(!locked);
		clearAllButton.setEnabled(!locked);

		}

	/**
	 * Tree user object for one item. Its check state is derived from the enclosing panel's current
	 * workspace every time it is read, not stored in the wrapper.
	 */
	class WorkspaceWrapper
		implements TriStateCheckBoxTree.StateData
		{
		public Object item;

		public WorkspaceWrapper(Object item)
			{
			this.item = item;
			}

		public String toString()
			{
			return item.toString();
			}

		/**
		 * The key comes from Workspace.toKey and is what itemKeys holds. The display text comes
		 * from the raw item.
		 */
		public Object getItem()
			{
			return Workspace.toKey(item);
			}

		/**
		 * When the flag range is clear, meaning every item is allowed, each item shows checked.
		 * Otherwise an item is checked only if its key is in itemKeys, and an item without a key
		 * shows partial.
		 */
		@Override
		public int getState()
			{
			if(workspace.isFlagRangeClear(limitLevel, catOnlyLevel))
				{
				return 1;
				}
			else
				{
				Object key = getItem();
				if (key != null)
					{
					if (workspace.itemKeys.contains(key))
						{
						return 1;
						}
					else
						{
						return 0;
						}
					}
				else
					{
					return 2;
					}
				}
			}

		/**
		 * Nodes with a null key ignore state changes.
		 */
		@Override
		public void setState(int newstatus)
			{
			Object key = getItem();
			if (key != null)
				{
				setup.setModified(true);

				if (newstatus == 0)
					{
					// Unchecking while everything is allowed first switches to the limit mode with
					// all keys added, so only this one item ends up removed.
					if(workspace.isFlagRangeClear(limitLevel, catOnlyLevel))
						selectAll();

					workspace.itemKeys.remove(key);
					}
				else
					{
					workspace.itemKeys.add(key);
					}
				}
			}
		}

	/**
	 * Switches the workspace to the limit level and adds the key of every wrapped node, so the
	 * result looks like "all" but is an explicit list.
	 */
	public void selectAll()
		{
		workspace.setFlagRange(limitLevel, catOnlyLevel, limitLevel);
	
		// The depth-first walk also visits category nodes. Their String user objects are skipped
		// by the instanceof check.
		Enumeration enu = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (enu.hasMoreElements())
			{
			Object n = enu.nextElement();
			if (n instanceof DefaultMutableTreeNode)
				{
				Object uo = ((DefaultMutableTreeNode) n).getUserObject();
				if (uo instanceof WorkspaceWrapper)
					{
					Object key = ((WorkspaceWrapper) uo).getItem();
					workspace.itemKeys.add(key);
					}
				}
			}
		limitRadio.setSelected(true);
		setup.setModified(true);
		setup.getChangedWorkspaces().put(workspace, false);
		tree.repaint();
		}

	/**
	 * Sets the same limit flag as selectAll but empties the key set, so every node renders
	 * unchecked.
	 */
	public void clearAll()
		{
		workspace.setFlagRange(limitLevel, catOnlyLevel, limitLevel);
		workspace.itemKeys.clear();
		limitRadio.setSelected(true);
		setup.setModified(true);
		setup.getChangedWorkspaces().put(workspace, false);
		tree.repaint();
		}

	public void setWorkspace(Workspace workspace)
		{
		// The tree depends only on the rights, so it is rebuilt only when the rights differ;
		// otherwise a repaint picks up the new keys. The radios show each workspace's flags.
		if(workspace.getTabId() != this.workspace.getTabId())
			{
			this.workspace = workspace;
			loadTree(sandbox);
			}
		else
			{
			this.workspace = workspace;
			tree.repaint();
			}
		// limitRadio is selected only when the limit flag itself is set. A range holding only the
		// catOnly flag leaves neither radio selected.
		allRadio.setSelected(workspace.isFlagRangeClear(limitLevel, catOnlyLevel));
		limitRadio.setSelected(workspace.hasFlag(limitLevel));
		}

	/**
	 * The tab id decides which items are offered. The old children are dropped first, so each call
	 * rebuilds the tree from scratch.
	 */
	public void loadTree(Sandbox sandbox)
		{
		long rights = workspace.getTabId();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		root.removeAllChildren();
		if(mode == 1)
			{
			// In mode 1, tab ids other than these three leave the tree empty, which hides the
			// panel.
			if(rights == 64L || rights == 131072L || rights == 4L)
				{
				int type = Client.toDataProviderType(rights);
				DefaultMutableTreeNode groupNode = root;
				for (Iterator iter = sandbox.getSettableTypes(type).iterator(); iter.hasNext();)
					{
					SettableType dp = (SettableType) iter.next();

					DefaultMutableTreeNode node = new DefaultMutableTreeNode(new WorkspaceWrapper(dp));
					groupNode.add(node);
					}

				}
			}
		else if(mode == 2)
			{
			int type = Client.toDataProviderType(rights);
			DefaultMutableTreeNode groupNode = root;
			Vector dpTypes = ReportWorkflow.collectFieldDataProviders(sandbox,type);
			boolean hasServer = false;
			for (Iterator it1 = dpTypes.iterator(); it1.hasNext();)
				{
				WorkFlowSetupObject.FDPNameAndID dpTypeName = (WorkFlowSetupObject.FDPNameAndID) it1.next();
				// Data providers with ids 22 and 17 are left out of the tree.
				if (dpTypeName.getId() == 22 || dpTypeName.getId() == 17) continue;

				Iterator it2 = Util.getSandbox().getWorkFlowItems(dpTypeName.getId()).iterator();
				DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(dpTypeName.toString());
				while(it2.hasNext())
					{
					WorkFlowItem dp = (WorkFlowItem) it2.next();
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(new WorkspaceWrapper(dp));
					
					categoryNode.add(node);
					}
				// Empty categories are dropped. A negative provider id marks a server category,
				// and its presence prevents flattening.
				if (!categoryNode.isLeaf())
					{
					if (dpTypeName.getId() < 0)
						hasServer = true;
					groupNode.add(categoryNode);
					}
				}
			// A single non-server category is flattened: its items go directly under the root
			if(groupNode.getChildCount() == 1 && !hasServer)
				{
				DefaultMutableTreeNode temp = (DefaultMutableTreeNode) groupNode.getChildAt(0);
				groupNode.removeAllChildren();
				// add moves each node out of temp, so temp's child count falls on each pass and
				// the loop ends. For example, one category holding 3 items leaves those 3 items
				// directly under the root.
				while (temp.getChildCount() != 0 )
					{
					groupNode.add((DefaultMutableTreeNode)temp.getFirstChild());
					}
				}
			}
		else if(mode == 3)
			{
			// Tabs 128 and 256 get no field sets.
			if(rights != 128L && rights != 256L)
				{
				DefaultMutableTreeNode groupNode = root;
				Iterable fsh = sandbox.getFieldSets();
				for (Iterator iter = fsh.iterator(); iter.hasNext();)
					{
					FieldSetList.FieldSet fs = (FieldSetList.FieldSet) iter.next();
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(new WorkspaceWrapper(fs));
					groupNode.add(node);
					}
				}
			}
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(root);
		// The whole panel is hidden when the rebuild produced no items.
		setVisible(!root.isLeaf());
		}
	
	}
