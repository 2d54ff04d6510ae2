/*
 * Shows a tri-state check box tree of the items one workspace can offer for its component, and
 * records the checked items as keys in workspace.itemKeys. The constructor loads corporate
 * preference lists into maps keyed by rights mask, then refreshTree builds or reuses a tree model
 * per component id, so the maps must be filled first. The wrapper inner classes hold no check
 * state of their own: getState reads itemKeys on every paint, and setState/applyState edit
 * itemKeys and adjust parents, siblings or children. For component 128 the panel is the tree's
 * selection handler and toggles nodes itself. Each edit marks workspaceSetup modified and
 * registers the workspace in its changed map.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.approval.ApprovalComponent;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.DocumentsComponent;
import com.selsaza.psnext.costmgr.CostMgr;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.MyWorkComponent;
import com.selsaza.psnext.portfoliocontrol.PortfolioClientTab;
import com.selsaza.psnext.projectcontrol.Initiator;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.setup.CorporatePrefsPanel;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.WorkspaceSetup;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.util.DoubleIcon;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.TriStateCheckBoxTree;
import com.selsaza.psnext.util.TriStateCheckBoxTree.NodeSelectionHandler;
import com.selsaza.psnext.util.TriStateCheckBoxTree.StateData;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Implements the <Views Preferences> section of the Workspaces dialog.
 */
public class WorkspaceViewPrefPanel extends ExtJTitledPanel implements NodeSelectionHandler {

	/**
	 * Public so callers can reach the tree; refreshTree swaps its model whenever the component id
	 * changes.
	 */
	public TriStateCheckBoxTree tree = new TriStateCheckBoxTree();
	private ExtJRadioButton allRadio;
	private ExtJRadioButton limitRadio;
	private ExtJButton expandAllButton = new ExtJButton();
	private ExtJButton collapseAllButton = new ExtJButton();
	private ExtJButton selectAllButton = new ExtJButton();
	private ExtJButton clearAllButton = new ExtJButton();

	public Sandbox sandbox;
	public Workspace workspace;
	public WorkspaceSetup workspaceSetup;
	/**
	 * Stays true until the first report tree is built; that build then schedules a full collapse,
	 * as does any later build while the workspace has flag 2.
	 */
	public boolean firstLoad = true;
	/**
	 * These three maps map a rights mask (Long) to the corporate preference node of type 9, 8 or
	 * 14; refreshTree adds each as a top-level group ahead of the component's own nodes.
	 */
	public Map node9Map = new HashMap();
	public Map node8Map = new HashMap();
	public Map node14Map = new HashMap();
	public Map spareMap = new HashMap();
	/**
	 * Maps a rights mask to an inner map from preference type (Integer) to node, for every other
	 * type; buildTreeNodes looks up the inner map by a provider's index and attaches that list
	 * under the provider's node.
	 */
	public Map nodesByIndex = new HashMap();
	public boolean readOnly;
	/**
	 * Maps a component id (boxed long) to its built TreeModel, so switching back to a component
	 * reuses the same nodes and wrappers; clearModelCache forces a rebuild from the sandbox.
	 */
	public HashMap modelCache = new HashMap();

	public WorkspaceViewPrefPanel(final Sandbox sandbox, WorkspaceSetup workspaceSetup, Workspace workspace) {
		super(new BorderLayout());
		this.sandbox = sandbox;
		this.workspace = workspace;
		this.workspaceSetup = workspaceSetup;
		// Hiding the root makes the top-level groups the first visible level; handleSelection and
		// the renderer both skip the root as well.
		tree.setRootVisible(false);

		allRadio = new ExtJRadioButton(WorkspaceBasicsPanel.resourceBundle, "allBtnTxt");
		// Selecting the first radio button sets the workspace restricted and drops every explicit
		// key, then records the workspace as changed.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (((ExtJRadioButton) ae.getSource()).isSelected()) {
					WorkspaceViewPrefPanel.this.workspace.setRestricted(true);
					WorkspaceViewPrefPanel.this.workspace.itemKeys.clear();
					WorkspaceViewPrefPanel.this.workspaceSetup.setModified(true);
					tree.repaint();
					WorkspaceViewPrefPanel.this.workspaceSetup.getChangedWorkspaces().put(WorkspaceViewPrefPanel.this.workspace, Boolean.FALSE);
				}
			}
		};
		allRadio.addActionListener(al);
		limitRadio = new ExtJRadioButton(WorkspaceBasicsPanel.resourceBundle, "limitBtnTxt");
		// Carries the limit the radio applies; the only instance created here uses -1. With -1, a
		// workspace that has no base flags is unrestricted and selectAll writes every item's key,
		// so later unchecks can remove single keys. Any other limit becomes the workspace's single
		// flag.
		class LimitActionListener implements ActionListener {
			public int limit;

			public LimitActionListener(int limit) {
				this.limit = limit;
			}

			public void actionPerformed(ActionEvent ae) {
				if (((ExtJRadioButton) ae.getSource()).isSelected()) {
					WorkspaceViewPrefPanel.this.workspaceSetup.setModified(true);
					WorkspaceViewPrefPanel.this.workspaceSetup.getChangedWorkspaces().put(WorkspaceViewPrefPanel.this.workspace, Boolean.FALSE);
					if (limit == -1) {
						if (WorkspaceViewPrefPanel.this.workspace.hasNoBaseFlags()) {
							WorkspaceViewPrefPanel.this.workspace.setRestricted(false);
							selectAll();
						}
					}
					else {
						// Entering flag 2 calls syncWorkspaceSelection(true), which unwraps the
						// nodes; leaving flag 2 for another limit calls it with false, which wraps
						// them again. The flag is switched only after the tree is synced.
						if (limit == 2 || WorkspaceViewPrefPanel.this.workspace.hasFlag(2))
							syncWorkspaceSelection(limit == 2);
						WorkspaceViewPrefPanel.this.workspace.setSingleFlag(limit);
					}
					tree.repaint();
				}
			}

		}
		;
		LimitActionListener alr = new LimitActionListener(-1);
		limitRadio.addActionListener(alr);

		// The group keeps the two radio buttons mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(allRadio);
		group.add(limitRadio);
		// Holds the expand, collapse, select-all and clear-all buttons in one row.
		JPanel p = new JPanel(new ExtGridBagLayout());

		expandAllButton.setIcon(ImageUtil.loadIcon("expall.png"));
		expandAllButton.setNameFromBundle(WorkspaceBasicsPanel.resourceBundle, "bExpandAll");
		expandAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tree.expandAll();
			}
		});
		expandAllButton.initAppearance();
		p.add(expandAllButton, new GridBagConstraints());

		collapseAllButton.setIcon(ImageUtil.loadIcon("colall.png"));
		collapseAllButton.setNameFromBundle(WorkspaceBasicsPanel.resourceBundle, "bCollapseAll");
		collapseAllButton.initAppearance();
		p.add(collapseAllButton, new GridBagConstraints());
		collapseAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tree.collapseAll();
			}
		});

		selectAllButton.setIcon(ImageUtil.loadIcon("check.gif"));
		selectAllButton.setName("bSelectAll");
		selectAllButton.setBundleText(WorkspaceBasicsPanel.resourceBundle, "selectAll");
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectAll();
			}
		});
		selectAllButton.initAppearance();
		p.add(selectAllButton, new GridBagConstraints());

		clearAllButton.setIcon(ImageUtil.loadIcon("uncheck.gif"));
		clearAllButton.setName("bClearAll");
		clearAllButton.setBundleText(WorkspaceBasicsPanel.resourceBundle, "clearAll");
		clearAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				clearSelection();
			}
		});
		clearAllButton.initAppearance();
		p.add(clearAllButton, new GridBagConstraints());

		// Each radio gets gridx 0, so they stack in one column on the left; the button row takes
		// the spare weight and sits at the south-east corner.
		JPanel top = new JPanel(new ExtGridBagLayout());
		JPanel gp = new JPanel(new ExtGridBagLayout());
		gp.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		gp.add(allRadio, c);
		gp.add(limitRadio, c);
		top.add(gp, c);

		GridBagConstraints c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.SOUTHEAST;
		c1.weightx = 1;
		c1.weighty = 1;
		top.add(p, c1);
		add(top, BorderLayout.NORTH);

		add(new JScrollPane(tree), BorderLayout.CENTER);

		// Order matters: refreshTree reads the preference maps and the title depends on the
		// workspace. setWorkspace is given the same workspace, so the component id matches and it
		// only repaints and sets the radios.
		loadPreferenceNodes(sandbox);
		setBorder(BorderFactory.createTitledBorder(""));
		updateTitle();
		refreshTree(sandbox);
		setWorkspace(workspace);

		// The renderer comes from a fresh tree's inner renderer class. It draws the check box next
		// to each node's own icon, and in solution mode puts the owning bundle's name in front of
		// the label.
		tree.setCellRenderer(new TriStateCheckBoxTree().new TriStateCheckBoxRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				// the icon the check box renderer chose for the node's state
				Icon defaultIcon = getIcon();
				setIcon(defaultIcon);
				String label = null;
				if (value instanceof DefaultMutableTreeNode) {
					Icon nodeIcon = defaultIcon;
					// The root gets no check box; only its label is set.
					TreeNode root = (TreeNode) WorkspaceViewPrefPanel.this.tree.getModel().getRoot();
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
					Object o = node.getUserObject();
					label = "";
					if (o instanceof IconProvider) {
						nodeIcon = ((IconProvider) o).getIcon();
						setIcon(nodeIcon);
					}

					if (o instanceof StateData) {
						StateData csd = (StateData) o;
						if (csd != null) {
							if (node != root) {
								// State 1 draws checked, 0 unchecked, and any other value, such as
								// -1 or 2, draws the partial box.
								if (csd.getState() == 1) {
									if (nodeIcon != null)
										setIcon(new DoubleIcon(checkedIcon, nodeIcon, 1));
									else
										setIcon(checkedIcon);
								} else if (csd.getState() == 0) {
									if (nodeIcon != null)
										setIcon(new DoubleIcon(uncheckedIcon, nodeIcon, 1));
									else
										setIcon(uncheckedIcon);
								} else {
									// A DoubleIcon draws the state icon and the node's icon side
									// by side; a node with no icon of its own gets the bare state
									// icon.
									if (nodeIcon != null)
										setIcon(new DoubleIcon(partialIcon, nodeIcon, 1));
									else
										setIcon(partialIcon);
								}
							}
							setText(csd.toString());
							label = csd.toString();
						}
					}

					// A WorkspaceWrapper is unwrapped so that the solution lookup sees the
					// underlying object, not the wrapper.
					Sandbox sandbox = Util.getSandbox();
					Object theObject = o;
					if (theObject instanceof WorkspaceWrapper)
						theObject = ((WorkspaceWrapper) theObject).value;
					// Only the first owning bundle is shown, in purple, followed by a dot and the
					// plain label. Both parts are HTML-escaped so that names cannot break the
					// markup.
					if (Client.isSolutionMode() && sandbox.isSolutionObject(theObject)) {
						SolutionBundle[] owners = sandbox.getSolutionBundles(theObject, 1);
						if (owners.length > 0) {
							StringBuffer sb = new StringBuffer();
							// to color some text create an HTML string
							sb.append("<HTML>");
							sb.append("<FONT COLOR=#800080>");
							sb.append(Util.escapeHtml(owners[0].getName()));
							sb.append(".</FONT>");
							sb.append(Util.escapeHtml(label));
							sb.append("</HTML>");
							setText(sb.toString());
						}
					}
				}

				// The disabled icon is set to the icon just chosen, so a read-only tree still
				// shows the check states.
				setDisabledIcon(getIcon());
				return this;
			}

		});
	}

	/**
	 * Expand and collapse stay enabled because they do not change the selection.
	 */
	public void setReadOnly(boolean b) {
		readOnly = b;
		tree.setReadOnly(b);
		allRadio.setEnabled(!b);
		limitRadio.setEnabled(!b);
		selectAllButton.setEnabled(!b);
		clearAllButton.setEnabled(!b);
	}

	public void clearModelCache() {
		modelCache.clear();
	}

	/**
	 * Marks me as partial (-1), which removes its own key, and then gives every child except
	 * notDisabled its own checked key. Example: folder F is checked with reports A, B and C, and B
	 * is unchecked; F's key goes and A and C get keys, so they stay checked while B shows
	 * unchecked. Every child node's user object must be a StateData.
	 */
	public void resetSiblingStates(DefaultMutableTreeNode node, StateData me, StateData notDisabled) {
		me.setState(-1);
		Enumeration ch = node.children();
		while (ch.hasMoreElements()) {
			Object o = ch.nextElement();
			if (o instanceof DefaultMutableTreeNode) {
				StateData csd = (StateData) ((DefaultMutableTreeNode) o).getUserObject();
				if (csd != notDisabled)
					csd.setState(1);
			}
		}
	}

	/**
	 * The title bundle key depends on the component id: 128 uses "Reports", 256 "Views", and every
	 * other id "ViewsPreferences".
	 */
	public void updateTitle() {
		if (workspace.getComponentId() == 128L) {
			setTitleFromBundle(WorkspaceBasicsPanel.resourceBundle, "Reports");
		} else if (workspace.getComponentId() == 256L) {
			setTitleFromBundle(WorkspaceBasicsPanel.resourceBundle, "Views");
		} else {
			setTitleFromBundle(WorkspaceBasicsPanel.resourceBundle, "ViewsPreferences");
		}
	}

	/**
	 * The tree is rebuilt only when the component id changes, because models are cached per id.
	 * With the same id the wrappers read the current workspace field on each paint, so a repaint
	 * shows the new selection.
	 */
	public void setWorkspace(Workspace workspace) {
		if (workspace.getComponentId() != this.workspace.getComponentId()) {
			this.workspace = workspace;
			updateTitle();
			refreshTree(sandbox);
		} else {
			this.workspace = workspace;
			tree.repaint();
		}
		// The first radio shows when the workspace has no base flags, otherwise the limit radio.
		allRadio.setSelected(workspace == null || workspace.hasNoBaseFlags());
		limitRadio.setSelected(workspace != null && !workspace.hasNoBaseFlags());
	}

	/**
	 * Flattens the corporate view preferences into an outline and sorts each node whose value is a
	 * PreferenceList into the maps. The maps are cleared first, and a later node with the same
	 * mask and type replaces the earlier one. Cached tree models are not touched, so they keep
	 * their old nodes until clearModelCache is called.
	 */
	public void loadPreferenceNodes(Sandbox sandbox) {
		// load the corporate view preferences.
		ViewPreferences viewPrefs = sandbox.getPreferences().getViewPreferences();

		node9Map.clear();
		node8Map.clear();
		node14Map.clear();
		nodesByIndex.clear();

		OutlineList ol = new OutlineList();
		CorporatePrefsPanel.buildOutline(ol, viewPrefs);
		for (Iterator it = ol.iterator(); it.hasNext();) {
			CorporatePrefsPanel.CorpPrefNode cpn = (CorporatePrefsPanel.CorpPrefNode) it.next();
			Long rightsMask = new Long(cpn.rightsMask);
			if (!(cpn.value instanceof PreferenceList))
				continue;

			switch (cpn.preferenceType){
			case 9:
				node9Map.put(rightsMask, cpn);
				break;
			case 8:
				node8Map.put(rightsMask, cpn);
				break;
			case 14:
				node14Map.put(rightsMask, cpn);
				break;
			default:
				Map indexMap = (Map) nodesByIndex.get(new Long(cpn.rightsMask));
				if (indexMap == null)
					nodesByIndex.put(new Long(cpn.rightsMask), indexMap = new HashMap());
				indexMap.put(new Integer(cpn.preferenceType), cpn);
				break;
			}
		}
	}

	/**
	 * Picks the icon from the type of the wrapped value: a string gets a blank 16x16 icon, a
	 * corporate preference node gets none, and a preference item gets an icon that depends on
	 * whether it is personal. toString delegates to the value, so the label and the sort order
	 * come from it.
	 */
	class IconWrapper implements IconProvider {
		public Object value;

		public IconWrapper(Object value) {
			this.value = value;
		}

		public Icon getIcon() {
			if (value instanceof IconProvider)
				return ((IconProvider) value).getIcon();
			if (value instanceof String)
				return ImageUtil.loadIcon("empty16x16.png");
			if (value instanceof CorporatePrefsPanel.CorpPrefNode)
				return null;
			if (value instanceof CargoLayoutItem)
				return ((CargoLayoutItem) value).getIcon();
			if (value instanceof PreferenceItem) {
				PreferenceItem item = (PreferenceItem) value;
				if (item.isPersonal())
					return ImageUtil.loadIcon("object.png");
				return ImageUtil.loadIcon("objectlocked.png");
			}
			return null;
		}

		public String toString() {
			return value.toString();
		}
	}

	/**
	 * Its state is derived from workspace.itemKeys each time it is asked, keyed by Workspace.toKey
	 * of the wrapped value. getState returns 1 when the workspace has no base flags and 2 (drawn
	 * partial) when the key is null. setState with 0 removes the key and any other value adds it.
	 * When unchecking with no base flags, selectAll first fills itemKeys with every key, so only
	 * this key is then taken from the full set.
	 */
	class WorkspaceWrapper extends IconWrapper implements StateData {
		public WorkspaceWrapper(Object o) {
			super(o);
		}

		public Object getKey() {
			return Workspace.toKey(value);
		}

		public int getState() {
			if (workspace.hasNoBaseFlags())
				return 1;

			Object key = getKey();
			if (key != null) {
				Collection l = workspace.itemKeys;
				return l.contains(key) ? 1 : 0;
			}
			return 2;
		}

		public void setState(int n) {
			Object key = getKey();
			if (key != null) {
				workspaceSetup.setModified(true);
				if (n == 0) {
					if (workspace.hasNoBaseFlags())
						selectAll();
					workspace.itemKeys.remove(key);
				} else
					workspace.itemKeys.add(key);
			}
		}
	}

	/**
	 * This base of the report-tree wrappers keeps its tree node so that state can be worked out
	 * from parents and children. handleSelection calls setState before applyState, so applyState
	 * sees this node's new key when it adjusts its relatives. Here only 1 adds the key, while 0
	 * and -1 both remove it.
	 */
	abstract class ReportBaseWrapper extends WorkspaceWrapper implements StateData {
		public DefaultMutableTreeNode treeNode;

		public ReportBaseWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value);
			this.treeNode = treeNode;
		}

		public abstract void applyState(int n);

		public void setState(int n) {
			Object key = getKey();
			if (key != null) {
				workspaceSetup.setModified(true);
				if (n != 1) {
					if (workspace.hasNoBaseFlags())
						selectAll();
					workspace.itemKeys.remove(key);
				} else
					workspace.itemKeys.add(key);
			}
		}

		/**
		 * The wrapped value must be an InternalIdProvider; the id is used to build report pair
		 * keys.
		 */
		public long getInternalId6() {
			return ((InternalIdProvider) value).getInternalId();
		}
	}

	// category wrapper is used for the report group
	class CategoryWrapper extends ReportBaseWrapper {
		public CategoryWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value, treeNode);
		}

		/**
		 * Order of rules: no base flags gives 1, then an explicit state on the root wins, then the
		 * group's own key gives 1. Otherwise the group is partial (-1) if any child reads
		 * non-zero, else 0.
		 */
		public int getState() {
			if (workspace.hasNoBaseFlags())
				return 1;

			Object parent = ((DefaultMutableTreeNode) treeNode.getParent()).getUserObject();
			if (parent instanceof RootWrapper) {
				int n = ((RootWrapper) parent).getRootState();
				if (n != -1)
					return n;
			}

			// if the report group for the key exists, we are selected
			if (workspace.itemKeys.contains(getKey()))
				return 1;

			// Are we neither selected nor deselected? iterate the children. If any children are selected, return -1. otherwise zero.
			for (Enumeration elements = treeNode.children(); elements.hasMoreElements();) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) elements.nextElement();
				if (child.getUserObject() instanceof WorkspaceWrapper)
					if (((WorkspaceWrapper) child.getUserObject()).getState() != 0)
						return -1;
			}
			return 0;
		}

		/**
		 * Tells the root first, which may give the other groups their own keys. Then every child
		 * report is set to 0, removing their pair keys so that the group's key alone decides their
		 * state in either direction.
		 */
		public void applyState(int n) {
			// I am a report group
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
			StateData parent = (StateData) parentNode.getUserObject();
			if (parent instanceof RootWrapper) {
				((RootWrapper) parent).onChildChanged(this);
			}
			for (Enumeration elements = treeNode.children(); elements.hasMoreElements();) {
				Object entry = elements.nextElement();
				if (entry instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) entry;
					StateData sd = (StateData) node.getUserObject();
					sd.setState(0);
				}
			}
		}
	}

	// root wrapper is used for the dynamic and static report roots
	class RootWrapper extends CategoryWrapper {
		/**
		 * The value is the root label string, such as "DynamicReportRoot!", which is also the key
		 * into the resource bundle for the shown text.
		 */
		public RootWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value, treeNode);
		}

		public String toString() {
			return WorkspaceBasicsPanel.resourceBundle.getString(value.toString());
		}

		/**
		 * A root can be in three states. Its own key means checked, the same key with "-" in front
		 * means explicitly unchecked, and neither means it follows its children. Example: if
		 * getKey() is K, then checking stores {K}, unchecking stores {-K}, and -1 removes both.
		 */
		public void setState(int n) {
			// I am the category - the root
			Object key = getKey();
			if (key != null) {
				workspaceSetup.setModified(true);
				if (n != 1) {
					if (workspace.hasNoBaseFlags())
						selectAll();
					workspace.itemKeys.remove(key);
					if (n == 0)
						workspace.itemKeys.add(getRootKey());
					else
						workspace.itemKeys.remove(getRootKey());
				} else {
					workspace.itemKeys.add(key);
					workspace.itemKeys.remove(getRootKey());
				}
			}
		}

		public Object getRootKey() {
			return "-" + getKey();
		}

		/**
		 * Returns 1 for the own key, 0 for the "-" key and -1 for neither; the own key is tested
		 * first, so it wins if both are present.
		 */
		public int getRootState() {
			Object key = getKey();
			if (key != null && workspace.itemKeys.contains(key))
				return 1;

			Object rootKey = getRootKey();
			if (rootKey != null && workspace.itemKeys.contains(rootKey))
				return 0;

			return -1;
		}

		/**
		 * The static root clears the keys of every descendant folder and report, walking
		 * breadth-first and skipping its own node. The dynamic root sets each group to -1 and each
		 * report under it to 0. Either way only the root's key decides afterwards.
		 */
		public void applyState(int n) {
			// I am a root category
			if (value.toString().equals("StaticReportRoot!")) {
				Enumeration elements = treeNode.breadthFirstEnumeration();
				elements.nextElement(); // skip the root
				while (elements.hasMoreElements()) {
					Object entry = elements.nextElement();
					if (entry instanceof DefaultMutableTreeNode) {
						StateData sd = (StateData) ((DefaultMutableTreeNode) entry).getUserObject();
						sd.setState(0);
					}
				}
			} else {
				for (Enumeration elements = treeNode.children(); elements.hasMoreElements();) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) elements.nextElement();
					if (node.getUserObject() instanceof CategoryWrapper) {
						CategoryWrapper wrapper = (CategoryWrapper) node.getUserObject();

						// neither selected nor deselected
						wrapper.setState(-1);
						// iterate the reports and clear all.
						for (Enumeration children = node.children(); children.hasMoreElements();) {
							DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
							if (child.getUserObject() instanceof ReportWrapper) {
								((ReportWrapper) child.getUserObject()).setState(0);
							}
						}
					}
				}

			}
		}

		/**
		 * Called after a group under this root changes. If the root was checked, its key is
		 * dropped and every other group gets its own key. Example: groups G1, G2 and G3 with G2
		 * unchecked leave G1 and G3 checked. If the root was explicitly unchecked, the "-" key is
		 * dropped so the children's own keys decide.
		 */
		public void onChildChanged(StateData sd) {
			int n = getRootState();
			if (n == 1) {
				// I am selected and a report or group is de-selected : all must be neither selected nor de-selected.
				setState(-1);
				for (Enumeration elements = treeNode.children(); elements.hasMoreElements();) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) elements.nextElement();
					Object obj = child.getUserObject();
					if (obj != sd && obj instanceof CategoryWrapper) {
						CategoryWrapper group = (CategoryWrapper) obj;
						group.setState(1);
					}
				}
			} else if (n == 0) {
				// I have been deselected and a report or group is selected : remove root deselection.
				setState(-1);
			}
		}
	}

	class ReportWrapper extends ReportBaseWrapper {
		public ReportWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value, treeNode);
		}

		/**
		 * Order of rules: no base flags, then the root's explicit state, then the group's key,
		 * then the pair key (group id, report id). The key includes the parent group, so the same
		 * report under two groups is tracked separately.
		 */
		public int getState() {
			if (workspace.hasNoBaseFlags())
				return 1;

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
			StateData parentObject = (StateData) parent.getUserObject();
			if (parentObject instanceof CategoryWrapper) {
				DefaultMutableTreeNode grandParent = (DefaultMutableTreeNode) parent.getParent();
				StateData gpObject = (StateData) grandParent.getUserObject();
				if (gpObject instanceof RootWrapper) {
					int n = ((RootWrapper) gpObject).getRootState();
					if (n != -1)
						return n;
				}

				Object key = ((CategoryWrapper) parentObject).getKey();
				if (key != null && workspace.itemKeys.contains(key))
					return 1;
				key = makePairKey((CategoryWrapper) parentObject, this);
				if (key != null && workspace.itemKeys.contains(key))
					return 1;
			}
			return 0;
		}

		public Object makePairKey(ReportBaseWrapper categoryWrapper, ReportBaseWrapper childWrapper) {
			return new Workspace.PairKey(categoryWrapper.getInternalId6(), childWrapper.getInternalId6());
		}

		public Object getKey() {
			return makePairKey((CategoryWrapper) ((DefaultMutableTreeNode) treeNode.getParent()).getUserObject(), this);
		}

		/**
		 * Checking a report under an unchecked group makes the group partial. Unchecking a report
		 * under a checked group gives every sibling its own pair key, drops the group's key, and
		 * lets the root adjust the other groups.
		 */
		public void applyState(int n) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
			StateData parentStateData = (StateData) parent.getUserObject();
			if (n == 1) {
				// I am a report being selected - if my group is deselected, it becomes neither selected nor deselected.
				if (parentStateData.getState() == 0) {
					parentStateData.setState(-1);
				}
			} else {
				if (parentStateData.getState() == 1) {
					Enumeration children = parent.children();
					while (children.hasMoreElements()) {
						StateData sd = (StateData) ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
						if (sd == this)
							continue;
						sd.setState(1);
					}
					parentStateData.setState(-1);

					// let the root update its state for the changed group
					StateData rootStateData = (StateData) ((DefaultMutableTreeNode) parent.getParent()).getUserObject();
					if (rootStateData instanceof RootWrapper) {
						((RootWrapper) rootStateData).onChildChanged(parentStateData);
					}

				}
			}
		}
	}

	class StaticReportWrapper extends ReportBaseWrapper {
		public StaticReportWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value, treeNode);
		}

		/**
		 * Walks up through folder ancestors, and any folder with a key makes this node checked.
		 * The first non-folder ancestor, if it is a root with an explicit state, decides next;
		 * otherwise the node's own key does.
		 */
		public int getState() {
			if (workspace.hasNoBaseFlags())
				return 1;

			// if an ancestor is selected I'm selected as well.
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
			if (parent != null) {
				StateData o = (StateData) parent.getUserObject();
				while (o instanceof FolderWrapper) {
					Object key = ((FolderWrapper) o).getKey();
					if (key != null && workspace.itemKeys.contains(key))
						return 1;
					parent = (DefaultMutableTreeNode) parent.getParent();
					if (parent == null) {
						o = null;
						break;
					}
					o = (StateData) parent.getUserObject();
				}

				// if my root is selected or deselected, use that
				if (o instanceof RootWrapper) {
					int n = ((RootWrapper) o).getRootState();
					if (n != -1)
						return n;
				}
			}

			Object key = getKey();
			if (key != null && workspace.itemKeys.contains(key))
				return 1;

			return 0;
		}

		/**
		 * Checking sets the nearest root ancestor to -1, removing both root keys so an explicit
		 * root uncheck no longer hides this node. handleSelection only checks a node that did not
		 * read 1, so that root was not checked.
		 */
		public void applyState(int n) {
			if (n != 0) {
				// I am selected: my root becomes neither selected nor deselected.
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
				while (parent != null) {
					StateData o = (StateData) parent.getUserObject(); // if this is a folder, then nothing much is required...
					if (o instanceof RootWrapper) {
						((RootWrapper) o).setState(-1);
						break;
					}
					parent = (DefaultMutableTreeNode) parent.getParent();
				}
				return;
			}

			// Unchecking under a checked parent splits the parent into explicit sibling keys and
			// then climbs while each ancestor reads checked. Example: root R is checked, with
			// folder F holding A and B; unchecking A gives B its own key, removes F's key, then
			// removes R's keys and keys R's other children. The climb stops at the first unchecked
			// ancestor or below the invisible root.
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
			StateData parentStateData = (StateData) parent.getUserObject();
			if (parentStateData.getState() == 1) {
				// I am deselected while my parent is selected: my peers stay selected
				// and my parents, except the root, must all be neither selected nor deselected.
				resetSiblingStates(parent, parentStateData, this);
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) parent.getParent();
				if (treeNode.getParent() == null)
					return; // do not do folder states of invisible root
				StateData ancestorStateData = (StateData) treeNode.getUserObject();
				StateData pathStateData = parentStateData;
				while (ancestorStateData.getState() == 1) {
					resetSiblingStates(treeNode, ancestorStateData, pathStateData);
					pathStateData = ancestorStateData;
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeNode.getParent();
					if (node.getParent() == null)
						break;
					treeNode = node;
					ancestorStateData = (StateData) treeNode.getUserObject();
				}
			}
		}
	}

	class FolderWrapper extends StaticReportWrapper {
		public FolderWrapper(Object value, DefaultMutableTreeNode treeNode) {
			super(value, treeNode);
		}

		/**
		 * The super rules give this node only 1 or 0. A 0 becomes partial (-1) when any
		 * descendant's key is in itemKeys. Every descendant's user object must be a
		 * ReportBaseWrapper.
		 */
		public int getState() {
			if (super.getState() == 0) {
				// if I am deselected, then am I also halfway?
				Enumeration elements = treeNode.breadthFirstEnumeration();
				elements.nextElement(); // skip the root
				while (elements.hasMoreElements()) {
					Object obj = elements.nextElement();
					if (obj instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) obj;
						ReportBaseWrapper rbw = (ReportBaseWrapper) child.getUserObject();
						Collection l = workspace.itemKeys;
						if (l.contains(rbw.getKey()))
							return -1;
					}
				}
				return 0;
			}
			return 1;
		}

		/**
		 * After the ancestor handling, every descendant's key is cleared, so the folder's own key
		 * alone decides when checked, and everything below is cleared when unchecked.
		 */
		public void applyState(int n) {
			super.applyState(n);
			Enumeration elements = treeNode.breadthFirstEnumeration();
			elements.nextElement(); // skip the root
			while (elements.hasMoreElements()) {
				Object obj = elements.nextElement();
				if (obj instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) obj;
					StateData sd = (StateData) child.getUserObject();
					sd.setState(0);
				}
			}
		}
	}

	/**
	 * Implemented from NodeSelectionHandler
	 */
	public void handleSelection(TriStateCheckBoxTree tree, DefaultMutableTreeNode treeNode) {
		// Installed only for the report tree, where buildTreeNodes has given every non-root node a
		// ReportBaseWrapper. A node reading 1 becomes 0, while 0 and partial both become 1.
		if (treeNode == (TreeNode) tree.getModel().getRoot())
			return; // never do anything with the root.

		ReportBaseWrapper rw = (ReportBaseWrapper) treeNode.getUserObject();
		int n = rw.getState();
		n = n == 1 ? 0 : 1;
		rw.setState(n);
		rw.applyState(n);

		repaint();
	}

	//---------------------------------------------------------------------------

	public void selectAll() {
		// Rebuilds the selection as explicit keys. For component 128 only the top-level root keys
		// are added, and their descendants read checked through them. Otherwise every wrapped node
		// in the tree gets its key, while group headers whose objects are not WorkspaceWrappers
		// are skipped.
		workspace.setRestricted(false);
		workspace.itemKeys.clear();

		// for reports only the top level nodes are selected
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
		Enumeration elements;

		if (workspace.getComponentId() == 128L)
			elements = rootNode.children();
		else {
			elements = rootNode.depthFirstEnumeration();
		}

		while (elements.hasMoreElements()) {
			Object element = elements.nextElement();
			if (element instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) element;
				Object o = node.getUserObject();
				if (o instanceof WorkspaceWrapper) {
					Object key = ((WorkspaceWrapper) o).getKey();
					workspace.itemKeys.add(key);
				}
			}

		}
		limitRadio.setSelected(true);
		workspaceSetup.setModified(true);
		tree.repaint();
		workspaceSetup.getChangedWorkspaces().put(workspace, Boolean.FALSE);
	}

	/**
	 * With b true, unwraps every wrapped node except report categories, removes the unwrapped
	 * object itself from itemKeys, and collapses the tree. With b false, wraps plain nodes again
	 * and rebuilds itemKeys from the keys of categories that read checked plus the plain nodes
	 * that follow such a category in preorder. getState is read before itemKeys is cleared, so it
	 * reflects the old selection.
	 */
	public void syncWorkspaceSelection(boolean b) {
		Enumeration elements = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		Set newReps = new HashSet();
		boolean reportDeselected = false;
		while (elements.hasMoreElements()) {
			Object element = elements.nextElement();
			if (element instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) element;
				Object o = node.getUserObject();
				if (b) {
					if (o instanceof WorkspaceWrapper) {
						o = ((WorkspaceWrapper) o).value;

						// report categories stay wrapped
						if (o instanceof MasterReport.ReportCategory)
							continue;
						node.setUserObject(o);
						workspace.itemKeys.remove(o);
					}
				} else if (!(o instanceof WorkspaceWrapper)) {
					node.setUserObject(new WorkspaceWrapper(o));
					if (reportDeselected) {
						Object key = Workspace.toKey(o);
						newReps.add(key);
					}
				} else {
					reportDeselected = false;
					WorkspaceWrapper wrapper = (WorkspaceWrapper) o;
					if (wrapper.value instanceof MasterReport.ReportCategory && wrapper.getState() == 1) {
						Object key = Workspace.toKey(wrapper.value);
						newReps.add(key);
						reportDeselected = true;
					}
				}
			}
		}
		if (b)
			tree.collapseAll();
		else {
			workspace.itemKeys.clear();
			workspace.itemKeys.addAll(newReps);
		}
	}

	/**
	 * Unlike selectAll it adds nothing back, so itemKeys ends empty while the limit radio is
	 * selected.
	 */
	public void clearSelection() {
		workspace.setRestricted(false);
		workspace.itemKeys.clear();
		limitRadio.setSelected(true);
		workspaceSetup.setModified(true);
		workspaceSetup.getChangedWorkspaces().put(workspace, Boolean.FALSE);
		tree.repaint();
	}

	/**
	 * Despite its name, expandedSet holds the labels of the top-level nodes that were collapsed.
	 * After the model is swapped, every top-level node whose label is not in it is expanded, so a
	 * newly built model opens fully except for groups whose labels were collapsed before.
	 */
	public void refreshTree(Sandbox sandbox) {
		long itemId = workspace.getComponentId();

		// remember the collapsed top level nodes
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
		TreePath rootPath = new TreePath(rootNode);
		Set expandedSet = new HashSet();
		for (Enumeration rc = rootNode.children(); rc.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) rc.nextElement();
			TreePath path = rootPath.pathByAddingChild(child);
			if (tree.isCollapsed(path))
				expandedSet.add(child.toString());
		}

		DefaultMutableTreeNode newNode;
		TreeModel model;
		// The id is autoboxed to Long here and boxed with new Long for the map lookups; equal
		// values match either way.
		model = (TreeModel) modelCache.get(itemId);
		if (model == null) {
			model = new DefaultTreeModel(newNode = new DefaultMutableTreeNode(""));
			modelCache.put(itemId, model);

			// rebuild the core and corporate preference nodes 
			newNode.removeAllChildren();
			Long itemIdLong = new Long(itemId);
			// The type 9, 8 and 14 groups are added before buildTreeNodes runs, so they appear
			// above the component's own nodes.
			addPreferenceNodes(newNode, (CorporatePrefsPanel.CorpPrefNode) node9Map.get(itemIdLong), null);
			addPreferenceNodes(newNode, (CorporatePrefsPanel.CorpPrefNode) node8Map.get(itemIdLong), null);
			addPreferenceNodes(newNode, (CorporatePrefsPanel.CorpPrefNode) node14Map.get(itemIdLong), null);
			buildTreeNodes(sandbox, itemId, newNode);
		} else {
			newNode = (DefaultMutableTreeNode) model.getRoot();
			// A cached model skips buildTreeNodes, so the selection handler that buildTreeNodes
			// would set is restored here.
			if (itemId == 128L)
				tree.setNodeSelectionHandler(this);
			else
				tree.setNodeSelectionHandler((NodeSelectionHandler) null);
		}
		tree.setModel(model);

		rootPath = new TreePath(newNode);
		for (Enumeration reps = newNode.children(); reps.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) reps.nextElement();
			if (!expandedSet.contains(child.toString())) {
				TreePath path = rootPath.pathByAddingChild(child);
				tree.expandPath(path);
			}
		}
	}

	/**
	 * Does nothing for a null node, a non-list value or an empty list. When treeNode is null, a
	 * header node (IconWrapper, no check box) is added under rootNode. Otherwise the items go
	 * under the given node and rootNode is not used. Each item is wrapped as checkable and
	 * inserted in sorted position.
	 */
	public void addPreferenceNodes(DefaultMutableTreeNode rootNode, CorporatePrefsPanel.CorpPrefNode cpn, DefaultMutableTreeNode treeNode) {
		if (cpn != null && cpn.value instanceof PreferenceList && ((PreferenceList) cpn.value).size() != 0) {
			if (treeNode == null) {
				treeNode = new DefaultMutableTreeNode(new IconWrapper(cpn));
				rootNode.add(treeNode);
			}
			for (Iterator it = ((PreferenceList) cpn.value).iterator(); it.hasNext();) {
				insertSorted(treeNode, new DefaultMutableTreeNode(new WorkspaceWrapper(it.next())));
			}
		}
	}

	/**
	 * Gives a cargo provider its code as its label, and so as its sort text.
	 */
	class CargoWrapper {
		public CargoProvider provider;

		public CargoWrapper(CargoProvider provider) {
			this.provider = provider;
		}

		public String toString() {
			return provider.getCode();
		}
	}

	/**
	 * Creates a fresh component for an id only so that its items can be collected. Ids not listed,
	 * including 128 and 256, return null and add no component nodes.
	 */
	static public DockableComponent createComponent(long itemId) {

		// REPORTS is managed separately
		switch ((int) itemId) {
			case 1:
				return new ResourceMgr();

			case 2:
				return new Initiator();

			case 4:
				return new Scheduler();

			case 8:
				return new CostMgr();

			case 16:
				return new ApprovalComponent();

			case 32:
				return new MyWorkComponent();

			case 64:
				return new CollaborationComponent(false);

			case 512:
				return new SysAdmin();

			case 32768:
				return new PortfolioClientTab();

			case 131072:
				return new DocumentsComponent(false);
		}
		return null;

	}

	public void buildTreeNodes(Sandbox sandbox, long itemId, DefaultMutableTreeNode rootNode) {
		// Builds the dynamic and static report roots, then converts each node. The depth-first
		// order visits children before parents, and every wrapper keeps its node so it can
		// navigate while computing state.
		if (itemId == 128L) {
			tree.setNodeSelectionHandler(this);
			rootNode.removeAllChildren();

			MasterReportList masterReportList = sandbox.getMasterReportList();
			masterReportList.loadIfNeeded(sandbox);

			// Dynamic Reports
			DefaultMutableTreeNode dynamicTreeNode = new DefaultMutableTreeNode("DynamicReportRoot!");
			rootNode.add(dynamicTreeNode);
			MasterReport.buildTree(dynamicTreeNode, true, false, false, masterReportList);

			// Static Reports
			DefaultMutableTreeNode staticTreeNode = new DefaultMutableTreeNode("StaticReportRoot!");
			rootNode.add(staticTreeNode);
			CannedReportObject.populateReportTree(sandbox, staticTreeNode, true);

			// convert nodes to tri-state nodes
			Enumeration elements = rootNode.depthFirstEnumeration();
			for (; elements.hasMoreElements();) {
				Object o = elements.nextElement();
				if (o instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
					Object uo = node.getUserObject();
					// MasterReport becomes a ReportWrapper, CannedReportObject a
					// StaticReportWrapper, and a category a CategoryWrapper. A direct child of the
					// root becomes a RootWrapper keyed by its label, and any other node a
					// FolderWrapper. The hidden root keeps its plain object.
					if (uo instanceof MasterReport)
						uo = new ReportWrapper(uo, node);
					else if (uo instanceof CannedReportObject)
						uo = new StaticReportWrapper(uo, node);
					else if (uo instanceof MasterReport.ReportCategory)
						uo = new CategoryWrapper(uo, node);
					else if (node.getParent() == rootNode)
						uo = new RootWrapper(uo.toString(), node);
					else if (node != rootNode)
						uo = new FolderWrapper(new CannedReportObject.ReportFolder(node), node);
					node.setUserObject(uo);
				}
			}

			// invokeLater runs the collapse after the current event finishes, so it comes after
			// refreshTree's expandPath calls and undoes them.
			if (firstLoad || workspace.hasFlag(2))
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tree.collapseAll();
						tree.repaint();
					}
				});
			firstLoad = false;
			return;
		}

		// Security Rights
		if (itemId == 256L) {
			tree.setNodeSelectionHandler((NodeSelectionHandler) null);
			for (Object o : (LinkedNodeList) Rights.rightBit5Set(8)) {
				Rights.RightsNode n = (Rights.RightsNode) o;
				rootNode.add(new DefaultMutableTreeNode(new WorkspaceWrapper(n)));
			}
			return;
		}

		tree.setNodeSelectionHandler((NodeSelectionHandler) null);

		// standard component
		DockableComponent component = createComponent(itemId);
		if (component != null) {

			// Null providers are skipped. Form providers are grouped under a label, which is the
			// template folder name for template master reports and the docking affinity label for
			// others. The groups keep the order in which they are first seen, and every other
			// provider goes under the standard views node.
			List items = component.collectItems(sandbox, false);
			DefaultMutableTreeNode standardNode = new DefaultMutableTreeNode(WorkspaceBasicsPanel.resourceBundle.getString("StandardViews"));
			List formRoots = new ArrayList();
			for (Iterator itit = items.iterator(); itit.hasNext();) {
				CargoProvider provider = (CargoProvider) itit.next();
				if (provider == null)
					continue;
				DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(new WorkspaceWrapper(new CargoWrapper(provider)));

				if (provider instanceof CargoFormProvider) {
					CargoFormProvider formProvider = (CargoFormProvider) provider;
					String code;
					if (formProvider instanceof MasterReportCargoProvider && ((MasterReportCargoProvider) formProvider).getReport() instanceof TemplateSetup.TemplateMasterReport)
						code = ((TemplateSetup.TemplateMasterReport) ((MasterReportCargoProvider) formProvider).getReport()).getFolderName();
					else
						code = formProvider.getDockingAffinity().getLabel();

					boolean found = false;
					for (int i = 0; i < formRoots.size(); i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) formRoots.get(i);
						Object obj = node.getUserObject();
						if (obj instanceof String && code.equals(obj)) {
							node.add(itemNode);
							found = true;
							break;
						}
					}
					if (!found) {
						DefaultMutableTreeNode formRoot = new DefaultMutableTreeNode(code);
						formRoots.add(formRoot);
						formRoot.add(itemNode);
					}
				} else {
					standardNode.add(itemNode);
				}

				// corporate preferences
				if (provider instanceof ViewPreferences.IndexProvider) {
					Integer index = new Integer(((ViewPreferences.IndexProvider) provider).getIndex());
					Map m = (Map) nodesByIndex.get(new Long(itemId));
					if (m != null) {
						Object o = m.get(index);
						if (o instanceof CorporatePrefsPanel.CorpPrefNode) {
							CorporatePrefsPanel.CorpPrefNode cpn = (CorporatePrefsPanel.CorpPrefNode) o;
							if (cpn.value instanceof PreferenceList) {
								addPreferenceNodes(null, cpn, itemNode);
							}
						}
					}

				}

			}

			// The standard node is added even when empty, and always before the form groups.
			rootNode.add(standardNode);
			for (int i = 0; i < formRoots.size(); i++)
				rootNode.add((DefaultMutableTreeNode) formRoots.get(i));

		}
	}

	/**
	 * Scans the children in order and inserts before the first whose label compares greater under
	 * Util.compareStrings. Equal labels go after the existing ones, and anything not smaller goes
	 * at the end. Example: children "Alpha" and "Gamma"; "Beta" is not below "Alpha" but is below
	 * "Gamma", so it lands at index 1.
	 */
	public static void insertSorted(DefaultMutableTreeNode rootNode, MutableTreeNode mutableTreeNode) {

		int ii = 0;
		for (Enumeration elements = rootNode.children(); elements.hasMoreElements(); ii++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) elements.nextElement();
			if (Util.compareStrings(mutableTreeNode.toString(), child.getUserObject().toString()) < 0) {
				rootNode.insert(mutableTreeNode, ii);
				return;
			}
		}
		rootNode.add(mutableTreeNode);

	}
}
