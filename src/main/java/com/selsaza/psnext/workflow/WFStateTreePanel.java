/*
 * Builds and drives the navigation tree of a workflow definition editor: a setup branch, a blank
 * spacer row, and a state branch that holds a properties subtree and an actions branch following
 * whichever WorkFlowNode setState supplies. Most nodes carry an IdNode whose key is passed to
 * WFStateDefPanel.showCard when the user picks that row, and a refused switch moves the selection
 * back to the node held in selectedNode. setCurrentNode keeps selectedNode and selectionPath up to
 * date, and buildLayout sets them first by selecting the setup node, because setState and
 * rebuildActionNodes both read selectedNode.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/***
 * This code adds/removes components to flip between the WorkFlow node properties
 * panel and the Action properties panels
 * 
 */

public class WFStateTreePanel extends JPanel implements TreeSelectionListener {

	/**
	 * Supplies the No_State_Selected placeholder text and the State_HTML_begin and State_HTML_end
	 * pieces used for the state row label.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("workflow.WFStateTreePanel");

	private JScrollPane scrollPane = new JScrollPane();

	private Sandbox sandbox;
	public WorkFlowNode workFlowNode;

	private boolean editable;
	/**
	 * Read from the definition panel in the constructor; populateNodes attaches the two forms
	 * nodes only when it is above -1, and isNonSelectable blocks them when it is below -1.
	 */
	private long stateId = -1;

	private ExtJTree tree;

	/**
	 * Hidden root; because of setRootVisible(false) its children (setup, blank, state) show as
	 * top-level rows.
	 */
	private DefaultMutableTreeNode rootNode = null;

	private DefaultMutableTreeNode setupNode = null;
	private DefaultMutableTreeNode setupPermissionsNode = null;
	private DefaultMutableTreeNode setupResponsiblesNode = null;
	private DefaultMutableTreeNode setupFormsNode = null;
	private DefaultMutableTreeNode setupCommandsNode = null;
	/**
	 * Spacer row between the setup and state branches; valueChanged refuses to select it.
	 */
	private DefaultMutableTreeNode blankNode = null;
	/**
	 * Its label shows the current state's name or a placeholder; setState and refreshStateLabel
	 * replace its IdNode.
	 */
	private DefaultMutableTreeNode stateNode = null;
	private DefaultMutableTreeNode statePropertiesNode = null;
	private DefaultMutableTreeNode statePermissionsNode = null;
	private DefaultMutableTreeNode stateFormsNode = null;
	private DefaultMutableTreeNode stateFigAttrNode = null;
	private DefaultMutableTreeNode stateResponsiblesNode = null;
	/**
	 * Its children mirror the current state's action list and are recreated by rebuildActionNodes.
	 */
	private DefaultMutableTreeNode actionsNode = null;
	private DefaultMutableTreeNode hiddenNode = null;
	private DefaultMutableTreeNode detailNode = null;
	private DefaultMutableTreeNode pendingNode = null;
	/**
	 * Last accepted selection; valueChanged returns to it when a new selection is refused.
	 */
	private DefaultMutableTreeNode selectedNode = null;
	private TreePath selectionPath = null;
	private WFStateDefPanel defPanel = null;
	/**
	 * Cached in buildLayout; rebuildActionNodes inserts through it so the tree receives insert
	 * events.
	 */
	private DefaultTreeModel treeModel = null;
	/**
	 * While false, valueChanged ignores selection events, which lets the selection be reset
	 * without re-entering the handler.
	 */
	public boolean selectionEnabled = true;

	// *** Public ***//

	public WFStateTreePanel(Sandbox sandboxArg, WFStateDefPanel wfDefPanel, boolean editMode) {
		this.sandbox = sandboxArg;
		this.editable = editMode;
		defPanel = wfDefPanel;
		// Must be set before buildLayout, because populateNodes decides from stateId whether to
		// attach the forms nodes.
		stateId = defPanel.workFlowItem.nextId;
		buildLayout();
		setMinimumSize(new Dimension(175, 150));
		setPreferredSize(new Dimension(175, 150));
		setVisible(true);

	}

	/**
	 * Runs on every layout pass, so the horizontal scroll goes back to 0 each time while the
	 * vertical position is kept.
	 */
	public void validateTree() {
		// make sure the tree is displayed all the way to the left
		scrollPane.getViewport().setViewPosition(
				new Point(0, scrollPane.getViewport().getViewPosition().y));
		super.validateTree();
	}

	private void buildLayout() {

		setBorder(BorderFactory.createLoweredBevelBorder());

		setLayout(new BorderLayout(0, 0));

		rootNode = new DefaultMutableTreeNode("");
		// Built before the tree exists and with no state, so the actions branch starts empty and
		// every IdNode target is null.
		populateNodes(rootNode, null);

		tree = new ExtJTree(rootNode);
		tree.setName("trWorkFlow");

		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Relies on the tree still using a DefaultTreeCellRenderer; removing the three icons
		// leaves text-only rows.
		DefaultTreeCellRenderer defTreeCellRenderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
		defTreeCellRenderer.setLeafIcon(null);
		defTreeCellRenderer.setClosedIcon(null);
		defTreeCellRenderer.setOpenIcon(null);

		treeModel = (DefaultTreeModel) tree.getModel();

		tree.addTreeSelectionListener(this);

		tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {

				// Any error from the click handler is reported here instead of propagating into
				// the Swing event thread.
				try {
					handleMouseClick(evt);
				} catch (Throwable e) {
					ErrorProcessing.reportWithContext(e,
							"Exception caught in WFStateTreePanel(tree).mouseClicked");
				}
			}
		});

		scrollPane.getViewport().add(tree);

		add(scrollPane, BorderLayout.CENTER);
		// Expands only those descendants of the state branch that have children, which opens the
		// state properties subtree; the setup branch stays collapsed, and the actions branch is
		// skipped while it is an empty leaf.
		expandAll(tree, stateNode);
		// Gives selectedNode its first value, which later reverts in valueChanged and the parent
		// check in rebuildActionNodes depend on.
		selectNode(setupNode);
	}

	/**
	 * Reassigns every branch field, so calling it again points those fields at new nodes rather
	 * than at the ones already shown in the tree.
	 */
	public void populateNodes(DefaultMutableTreeNode topNode, WorkFlowNode workFlowNode) {
		DefaultMutableTreeNode labelNode = null;

		// SETUP
		setupNode = new DefaultMutableTreeNode(new IdNode("SETUP_PROPERTIES",
				WFSetupPropsPanel.workflowSetupTitle, workFlowNode));
		topNode.add(setupNode);

		// PERMISSIONS
		setupPermissionsNode = new DefaultMutableTreeNode(new IdNode("SETUP_PERMISSIONS",
				WFSetupPermissionsPanel.labelDefaultPermissions, workFlowNode));
		setupNode.add(setupPermissionsNode);

		// RESPONSIBLES
		setupResponsiblesNode = new DefaultMutableTreeNode(new IdNode("SETUP_RESPONSIBLES",
				WFSetupResponsiblesPanel.defaultRespTitle, workFlowNode));
		setupNode.add(setupResponsiblesNode);

		// FORMS
		setupFormsNode = new DefaultMutableTreeNode(new IdNode("SETUP_FORMS",
				WFSetupFormsPanel.labelDefaultFormAccess, workFlowNode));
		// When stateId is -1 or lower, the node is still created and its field set, but it is
		// never attached and so gets no row.
		if (stateId > -1) { // does not apply to ALL
			setupNode.add(setupFormsNode);
		}

		// INITIAL COMMANDS
		setupCommandsNode = new DefaultMutableTreeNode(new IdNode("SETUP_COMMANDS",
				WFSetupCmdsPanel.labelInitialCommands, workFlowNode));

		setupNode.add(setupCommandsNode);

		// BLANK NODE
		blankNode = new DefaultMutableTreeNode(" "); // should be non-selectable
		topNode.add(blankNode);

		// STATE NODE
		stateNode = new DefaultMutableTreeNode(new IdNode("STATE_PROPERTIES", "<HTML><B>&lt;"
				+ messages.getString("No_State_Selected") + "&gt;</B></HTML>", workFlowNode));
		topNode.add(stateNode);

		// Uses the same STATE_PROPERTIES key as stateNode, so selecting either row asks for the
		// same card.
		statePropertiesNode = new DefaultMutableTreeNode(new IdNode("STATE_PROPERTIES",
				WFStatePropsPanel.title, workFlowNode));
		stateNode.add(statePropertiesNode);

		// PERMISSIONS
		statePermissionsNode = new DefaultMutableTreeNode(new IdNode("STATE_PERMISSIONS",
				WFStatePermissionsPanel.title, workFlowNode));
		statePropertiesNode.add(statePermissionsNode);

		// RESPONSIBLES
		stateResponsiblesNode = new DefaultMutableTreeNode(new IdNode("STATE_RESPONSIBLES",
				WFStateResponsiblesPanel.title, workFlowNode));
		statePropertiesNode.add(stateResponsiblesNode);

		// FORMS
		stateFormsNode = new DefaultMutableTreeNode(new IdNode("STATE_FORMS",
				WFStateFormsPanel.title, workFlowNode));
		if (stateId > -1) { // does not apply to ALL
			statePropertiesNode.add(stateFormsNode);
		}

		// FIGURE ATTRIBUTES
		stateFigAttrNode = new DefaultMutableTreeNode(new IdNode("STATE_FIGATTR",
				WFStateFigAttrPanel.figureAttributesTitle, workFlowNode));
		statePropertiesNode.add(stateFigAttrNode);

		// ACTIONS BRANCH
		actionsNode = new DefaultMutableTreeNode(new IdNode("ACTIONS",
				WFActionsPanel.actionsTitle, workFlowNode));
		stateNode.add(actionsNode);

		// These children hold the WorkFlowAction itself rather than an IdNode, so valueChanged
		// shows no card for them, and refreshActionNode and selectAction, which only inspect
		// IdNode children, pass over them until rebuildActionNodes replaces them.
		if (workFlowNode != null) {
			for (int i = 0; i < workFlowNode.getActions().size(); i++) {
				WorkFlowAction action = (WorkFlowAction) workFlowNode.getActions().get(i);
				DefaultMutableTreeNode actionNode = new DefaultMutableTreeNode(action);
				actionsNode.add(actionNode);
			} // for
		} // if workFlowNode

	}

	public void selectFigAttrNode() {
		selectNode(stateFigAttrNode);
	}

	public void selectStateProperties() {
		selectNode(statePropertiesNode);
	}

	// force select a node
	public void selectNode(DefaultMutableTreeNode node) {
		// setSelectionPath fires valueChanged synchronously, which may accept the node or restore
		// the old one; the check below records the node only if it really ended up selected, which
		// also covers reselecting the current node, where no event fires.
		tree.setSelectionPath(new TreePath(node.getPath()));
		if (tree.getLastSelectedPathComponent() == node)
			setCurrentNode(node);
	}

	public void setCurrentNode(DefaultMutableTreeNode node) {
		// Updates only the bookkeeping, not the tree's selection; selectNode moves both.
		selectedNode = node;
		selectionPath = new TreePath(selectedNode.getPath());
	}

	/**
	 * Recurses depth first, expanding each child that has children; start itself opens only as a
	 * side effect, since expandPath also makes the path's ancestors viewable.
	 */
	private static void expandAll(JTree tree, DefaultMutableTreeNode start) {

		Enumeration ent = start.children();
		while (ent.hasMoreElements()) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) ent.nextElement();
			if (!dmtn.isLeaf()) {
				tree.expandPath(new TreePath(dmtn.getPath()));
				expandAll(tree, dmtn);
			}
		}
	}

	/**
	 * Example: with stateId -2 both forms nodes are flagged; at -1 they are not in the tree at all
	 * and this check does not flag them; at 0 or above they are ordinary rows.
	 */
	public boolean isNonSelectable(DefaultMutableTreeNode dmtn) {
		boolean nonSelectable = false;
		if (dmtn == rootNode || dmtn == blankNode) {
			nonSelectable = true;
		} else if (stateId < -1 && ((dmtn == setupFormsNode) || (dmtn == stateFormsNode))) {
			// not allowed for ALL workflow object
			nonSelectable = true;
		}
		return nonSelectable;
	}

	/**
	 * Order of steps: ignore the event while disabled, bounce off non-selectable rows, ask the
	 * definition panel to show the card for an IdNode's key, undo the selection if that is
	 * refused, and otherwise record the node and load an action target into its panel.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		boolean okSwitch = true;

		if (!selectionEnabled)
			return;

		DefaultMutableTreeNode newSelection = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		TreePath newPath = e.getPath();
		TreePath oldPath = e.getOldLeadSelectionPath();

		// Null after the selection is cleared; nothing is recorded then.
		if (newSelection == null) {
			return;

		} else if (isNonSelectable(newSelection)) {
			// The listener is off during the reset so the reverting setSelectionPath does not
			// re-enter this method, and the finally block turns it back on even if the reset
			// throws.
			selectionEnabled = false;
			try {
				tree.setSelectionPath(new TreePath(selectedNode.getPath()));
			} finally {
				selectionEnabled = true;
			}
			return;
		}

		// Nodes whose user object is not an IdNode skip showCard, leaving okSwitch true so they
		// are accepted.
		Object nodeInfo = newSelection.getUserObject();

		if (nodeInfo instanceof IdNode) {
			IdNode idNode = (IdNode) nodeInfo;
			okSwitch = defPanel.showCard(idNode.getKey());
		}

		if (!okSwitch) {
			// selection is changed back
			tree.setSelectionPath(new TreePath(selectedNode.getPath()));
			return;
		}

		// Recorded only after any card switch has been accepted, so a refused card never becomes
		// the fallback selection.
		setCurrentNode(newSelection);

		// actions to take after panel has changed
		if (nodeInfo instanceof IdNode) {
			IdNode idNode = (IdNode) nodeInfo;
			if (idNode.getTarget() != null) {
				if (idNode.getTarget() instanceof WorkFlowAction) {
					WorkFlowAction action = (WorkFlowAction) idNode.getTarget();
					// Action rows made by rebuildActionNodes carry their WorkFlowAction as target,
					// so picking one loads that action into the action panel after its card is
					// shown.
					defPanel.updateActionPanel(action);
				} else if (idNode.getTarget() instanceof WorkFlowNode) {
					WorkFlowNode node = (WorkFlowNode) idNode.getTarget();
				}
			}
		}

	}

	public void refreshStateLabel() {
		// Does nothing until setState has set workFlowNode; unlike setState, it builds the label
		// from the bundle's begin and end pieces around the state name.
		if (stateNode != null && workFlowNode != null) {
			stateNode.setUserObject(new IdNode("STATE_PROPERTIES", messages
					.getString("State_HTML_begin")
					+ workFlowNode.getName()
					+ messages.getString("State_HTML_end"), workFlowNode));
			((DefaultTreeModel) tree.getModel()).nodeChanged(stateNode);
			tree.repaint();
		}

	}

	/**
	 * Matches by equals rather than identity, so an updated object equal to the stored action
	 * replaces it, and setTarget then resets the label from its toString. Only the first match is
	 * updated; if nothing matches, only the repaint happens.
	 */
	public void refreshActionNode(WorkFlowAction action) {

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

		int children = model.getChildCount(actionsNode);

		for (int i = 0; i < children; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(actionsNode, i);
			if (child.getUserObject() instanceof IdNode) {
				IdNode childIdNode = (IdNode) child.getUserObject();
				if (childIdNode.getTarget() instanceof WorkFlowAction
						&& ((WorkFlowAction) childIdNode.getTarget()).equals(action)) {
					childIdNode.setTarget(action);
					model.nodeChanged(child);
					break;
				}
			}

		}
		tree.repaint();
	}

	public void setState(WorkFlowNode newNode) {
		// Passing null clears the state: the label returns to the placeholder and the five state
		// subnodes get a null target. selectedNode must already be set, because the closing
		// rebuildActionNodes call reads its parent.
		workFlowNode = newNode;

		if (workFlowNode != null) {
			stateNode.setUserObject(new IdNode("STATE_PROPERTIES", "<HTML><B>"
					+ workFlowNode.getName() + "</B></HTML>", workFlowNode));
		} else {
			stateNode.setUserObject(new IdNode("STATE_PROPERTIES", "<HTML><B>&lt;"
					+ messages.getString("No_State_Selected") + "&gt;</B></HTML>", workFlowNode));
		}

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		model.nodeChanged(stateNode);

		((IdNode) statePropertiesNode.getUserObject()).setTarget(workFlowNode);
		model.nodeChanged(statePropertiesNode);
		((IdNode) statePermissionsNode.getUserObject()).setTarget(workFlowNode);
		model.nodeChanged(statePermissionsNode);
		((IdNode) stateResponsiblesNode.getUserObject()).setTarget(workFlowNode);
		model.nodeChanged(stateResponsiblesNode);
		((IdNode) stateFormsNode.getUserObject()).setTarget(workFlowNode);
		model.nodeChanged(stateFormsNode);
		((IdNode) stateFigAttrNode.getUserObject()).setTarget(workFlowNode);
		model.nodeChanged(stateFigAttrNode);

		rebuildActionNodes((WorkFlowAction) null);

	}

	/**
	 * Compares targets by identity, so only the very object stored in the tree is found; if no
	 * child matches, the selection stays as it was.
	 */
	public void selectAction(WorkFlowAction action) {
		// find the node that has this target
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		int nodeCount = actionsNode.getChildCount();
		for (int i = 0; i < nodeCount; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(actionsNode, i);
			if (child.getUserObject() instanceof IdNode) {
				IdNode idNode = (IdNode) child.getUserObject();
				if (idNode.getTarget() != null
						&& idNode.getTarget() instanceof WorkFlowAction
						&& (WorkFlowAction) idNode.getTarget() == action) {
					selectNode(child);
					return;
				}
			}

		}

	}

	/**
	 * Recreates the actions branch in list order, each child an IdNode with key ACTION, the
	 * action's toString as label and the action as target; currAction does not affect the result.
	 */
	public void rebuildActionNodes(WorkFlowAction currAction) {

		// remember whether an action node was selected
		// so an action node is selected again afterwards
		boolean actionWasSelected = false;
		// selectedNode must not be null here, or this dereference throws.
		if (selectedNode.getParent() == actionsNode)
			actionWasSelected = true;

		// remove all action nodes

		actionsNode.removeAllChildren();

		DefaultMutableTreeNode actionNode = null;
		if (workFlowNode != null) {
			// go through all the actions and recreate their nodes
			for (int i = 0; i < workFlowNode.getActions().size(); i++) {
				WorkFlowAction actionTo = (WorkFlowAction) workFlowNode.getActions().get(i);

				actionNode = new DefaultMutableTreeNode(new IdNode("ACTION", actionTo.toString(),
						actionTo));
				// Inserting at index i keeps tree order equal to list order, since the branch was
				// emptied just before.
				treeModel.insertNodeInto(actionNode, actionsNode, i);
			} // for each action
		} // if workFlowNode != null

		// removeAllChildren went around the model and fired no events, so this tells the tree the
		// whole branch changed, dropping any paths into the old children.
		treeModel.nodeStructureChanged(actionsNode);
		// If an action row had been selected, the selection moves to the first new action, or to
		// the actions row when there are none, because the old node has left the tree.
		tree.repaint();

		// select the first action node or the actions node
		if (actionWasSelected) {
			// try to find first leaf
			if (actionsNode.getChildCount() > 0)
				selectNode(actionsNode.getFirstLeaf());
			else
				selectNode(actionsNode);
		}

	}

	// ////////////////////////////////////////////
	// Mouse Listener
	// ////////////////////////////////////////////

	public void handleMouseClick(MouseEvent e) {

		// getRowForLocation returns -1 when the point is not on any row, so clicks in empty space
		// skip the checks below.
		int row = tree.getRowForLocation(e.getX(), e.getY());
		TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());

		if (row != -1) {

			if (e.getClickCount() == 1) {

				// ***********************************
				// *** 	 SINGLE	CLICK
				// ***********************************

			} else if (e.getClickCount() == 2) {

				// ***********************************
				// *** 	DOUBLE	CLICK
				// ***********************************

			} // double-Click
		} // has a selection

	} // handleMouseClick

	// ///////////////////////////////
	// /PRIVATE /CLASS -- IdNode
	// ///////////////////////////////
	private class IdNode {
		/**
		 * Passed to defPanel.showCard to choose a card; several nodes can share one key.
		 */
		public String key;
		/**
		 * The row text, which the tree gets through toString; it may contain HTML.
		 */
		public String label;
		/**
		 * The workflow object the card works on; null for nodes built with no state and after
		 * setState(null).
		 */
		public Object target;

		public IdNode(String keyArg, String labelArg, Object targetArg) {
			key = keyArg;
			label = labelArg;
			target = targetArg;
		}

		public String getKey() {
			return key;
		}

		public void setLabel(String string) {
			label = string;
		}

		public Object getTarget() {
			return target;
		}

		public void setTarget(Object obj) {
			// Only WorkFlowAction targets refresh the label; any other target, null included,
			// leaves the label as it was, which is why setState keeps the state subnode titles.
			target = obj;
			if (target instanceof WorkFlowAction)
				setLabel(((WorkFlowAction) target).toString());
		}

		/**
		 * DefaultTreeCellRenderer draws a node by its user object's toString, so this label is
		 * exactly what the row shows.
		 */
		public String toString() {
			return label;
		}

	} // class

	// ///////////////////////////////
	// /PRIVATE /CLASS -- CUSTOM CELL RENDERER
	// ///////////////////////////////
	private class MyRenderer extends DefaultTreeCellRenderer {

		private boolean highlighted;
		public WFStateTreePanel owner;

		public MyRenderer() {
			super();
		}

		// so we can control which nodes are selectable
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
				boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, isSelected, expanded, isLeaf, row,
					hasFocus);
			highlighted = false;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			// owner must be assigned before the first render, since isNonSelectable is called on
			// it; non-selectable rows are drawn disabled, and highlighted records whether such a
			// row is the selected one.
			if (owner.isNonSelectable(node)) {
				setEnabled(false);
				if (isSelected)
					highlighted = true;
			}

			return this;
		}

	} // class MyRenderer

}
