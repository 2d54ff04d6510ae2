/*
 * Shows the sandbox's workspaces in a Swing tree with a hidden root and one top-level group node
 * per component id. Group nodes are kept in nodesById and topNodes, so addWorkspace and rebuild
 * reuse them instead of making duplicates. rebuild empties those groups and refills them from the
 * sandbox, sorting each group by display text. It then reloads the model and restores the earlier
 * selection and collapsed groups. WorkspaceTreeNode makes workspace nodes leaves, and the renderer
 * picks each icon from the type of the node's user object.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SolutionTreeCellRenderer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class WorkspaceTree extends ExtJTree {
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.UserRolesPlugin");
    /**
     * A String user object must equal this text, the Label key of the setup.UserRolesPlugin
     * bundle, for isLabel to be true.
     */
    public static final String label = WorkspaceTree.bundle.getString("Label");
    /**
     * Every group node this tree created, in creation order; rebuild empties exactly these, so
     * nodes added through addNode keep their children.
     */
    private ArrayList topNodes;
    /**
     * Group nodes keyed by the id boxed as Long; lookups must box the same way, since a Long key
     * never equals an Integer one.
     */
    private HashMap nodesById;
    private Sandbox _sandbox;

    public WorkspaceTree(Sandbox sandbox) {
        this(sandbox, false);
    }

    public WorkspaceTree(Sandbox sandbox, boolean autoLoadClientTabs) {
        super(new DefaultMutableTreeNode("Root"));
        this.topNodes = new ArrayList();
        this.nodesById = new HashMap();
        // Ten clicks are needed to toggle a node, so double-clicking a workspace does not expand
        // or collapse its group.
        this.setToggleClickCount(10);
        this.setExpandsSelectedPaths(true);
        this.setRootVisible(false);
        this.setCellRenderer(new WorkspaceTreeRenderer());
        this._sandbox = sandbox;
        if (autoLoadClientTabs) {
            Iterator iter = Client.tabIterator();

            while (iter.hasNext()) {
                Client.Tab tab = (Client.Tab) iter.next();
                WorkspaceTreeNode next = new WorkspaceTreeNode(tab.title);
                // Tab ids share this map with workspace component ids, so a workspace whose
                // component id equals a tab id is placed under that tab's node.
                this.nodesById.put(new Long(tab.id), next);
                this.topNodes.add(next);
                ((DefaultMutableTreeNode) this.getModel().getRoot()).add(next);
            }
        }

    }

    public void addNode(Object nodeObj) {
        // The node goes under the root only: it is not in nodesById or topNodes and no model event
        // is sent, so a shown tree displays it after the next reload, such as the one in rebuild.
        WorkspaceTreeNode node = new WorkspaceTreeNode(nodeObj);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.getModel().getRoot();
        root.add(node);
    }

    public void addWorkspace(Workspace ws) {
        // Finds the group for the workspace's component, creating it and announcing it to the
        // model first when no group exists for that id yet.
        WorkspaceTreeNode clientNode = (WorkspaceTreeNode) this.nodesById.get(new Long(ws.getComponentId()));
        if (clientNode == null) {
            clientNode = new WorkspaceTreeNode(Client.getComponentName(ws.getComponentId()));
            this.nodesById.put(new Long(ws.getComponentId()), clientNode);
            this.topNodes.add(clientNode);
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.getModel().getRoot();
            rootNode.add(clientNode);
            ((DefaultTreeModel) this.getModel()).nodesWereInserted(rootNode, new int[]{rootNode.getChildCount() - 1});
        }

        WorkspaceTreeNode node = new WorkspaceTreeNode(ws);
        clientNode.add(node);
        // Sorting after the add keeps siblings ordered by display text; getChildren is not null
        // here because a child was just added.
        Collections.sort(clientNode.getChildren(), new WorkspaceTreeComparator());
        // The index is read after sorting because the event must report where the node ended up:
        // with siblings B and C, adding A puts it at 2, but the event reports 0.
        int nodeIdx = clientNode.getIndex(node);
        int[] nodeIdxs = new int[]{nodeIdx};
        ((DefaultTreeModel) this.getModel()).nodesWereInserted(clientNode, nodeIdxs);
    }

    /**
     * Rebuild makes new workspace nodes, so saved selection paths still end at discarded nodes.
     * Each path whose last node holds an equal user object but is a different node is replaced in
     * place by the full path of the new node. Paths with no match stay as they were, and every
     * selected last node must be a WorkspaceTreeNode or the cast fails.
     */
    private void updateSelectionPaths(TreePath[] selectedPaths, WorkspaceTreeNode node) {
        if (selectedPaths != null && selectedPaths.length != 0) {
            for (int i = 0; i < selectedPaths.length; ++i) {
                TreePath selectedPath = selectedPaths[i];
                WorkspaceTreeNode selectedNode = (WorkspaceTreeNode) selectedPath.getLastPathComponent();
                if (selectedNode.getUserObject().equals(node.getUserObject()) && selectedPath.getLastPathComponent() != node) {
                    selectedPaths[i] = new TreePath(node.getPath());
                }
            }

        }
    }

    public void rebuild() {
        this.rebuild((WorkspaceTreeListener) null);
    }

    /**
     * Walks the whole tree depth first and stops at the first leaf whose Workspace equals ws; with
     * no match the selection is left unchanged.
     */
    public void selectWorkspace(Workspace ws) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.getModel().getRoot();
        Enumeration workspacesEnum = root.depthFirstEnumeration();

        while (workspacesEnum.hasMoreElements()) {
            DefaultMutableTreeNode swsNode = (DefaultMutableTreeNode) workspacesEnum.nextElement();
            if (swsNode.isLeaf()) {
                Object value = swsNode.getUserObject();
                if (value instanceof Workspace && ((Workspace) value).equals(ws)) {
                    // The path is built as root, parent, node, which fits only when the workspace
                    // sits directly under a top-level group, as addWorkspace and rebuild place it.
                    TreePath parentPath = new TreePath(root).pathByAddingChild(swsNode.getParent());
                    // Expanding the group first makes the row exist, so the selection and scroll
                    // act on a visible row.
                    this.expandPath(parentPath);
                    TreePath wsPath = parentPath.pathByAddingChild(swsNode);
                    this.setSelectionPath(wsPath);
                    this.scrollPathToVisible(wsPath);
                    break;
                }
            }
        }

    }

    public void rebuild(WorkspaceTreeListener listener) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.getModel().getRoot();
        // Read before the children are cleared, so updateSelectionPaths can later point these
        // paths at the replacement nodes.
        TreePath[] selectedPaths = this.getSelectionPaths();
        TreePath rootpath = new TreePath(root);
        Set collapsedClients = new HashSet();

        Enumeration allclients = root.children();

        while (allclients.hasMoreElements()) {
            DefaultMutableTreeNode clientNode = (DefaultMutableTreeNode) allclients.nextElement();
            // reload resets all expansion state, so collapsed groups are remembered by display
            // text; a group without children is never recorded and ends up expanded.
            if (clientNode.getChildCount() > 0 && this.isCollapsed(rootpath.pathByAddingChild(clientNode))) {
                collapsedClients.add(clientNode.toString());
            }
        }

        Iterator clients = this.topNodes.iterator();

        while (clients.hasNext()) {
            WorkspaceTreeNode clientNode = (WorkspaceTreeNode) clients.next();
            // The group nodes themselves stay in the root and in nodesById; only their workspace
            // children are removed.
            clientNode.removeAllChildren();
        }

        // The sandbox's collection is cast to an Iterable of Workspace, so every element must be a
        // Workspace.
        for (Workspace ws : (Iterable<Workspace>) this._sandbox.getWorkspaces()) {
            if (listener != null && !listener.accepts(ws)) {
                continue;
            }

            WorkspaceTreeNode clientNode = (WorkspaceTreeNode) this.nodesById.get(new Long(ws.getComponentId()));
            if (clientNode == null) {
                clientNode = new WorkspaceTreeNode(Client.getComponentName(ws.getComponentId()));
                this.nodesById.put(new Long(ws.getComponentId()), clientNode);
                this.topNodes.add(clientNode);
                root.add(clientNode);
                // New groups are checked too, so a saved path ending at a group node with the same
                // name moves to this one.
                this.updateSelectionPaths(selectedPaths, clientNode);
            }

            WorkspaceTreeNode node = new WorkspaceTreeNode(ws);
            clientNode.add(node);
            this.updateSelectionPaths(selectedPaths, node);
        }

        clients = this.topNodes.iterator();

        while (clients.hasNext()) {
            WorkspaceTreeNode clientNode = (WorkspaceTreeNode) clients.next();
            // Empty groups are skipped, since a node that never had a child has a null children
            // vector, which Collections.sort would reject.
            if (clientNode.getChildCount() > 0) {
                Collections.sort(clientNode.getChildren(), new WorkspaceTreeComparator());
            }
        }

        ((DefaultTreeModel) this.getModel()).reload();
        // Selection is reapplied after reload; if nothing was selected before, row 0, the first
        // visible group under the hidden root, is selected.
        if (selectedPaths != null && selectedPaths.length > 0) {
            this.setSelectionPaths(selectedPaths);
        } else {
            this.setSelectionRow(0);
        }

        allclients = root.children();

        while (allclients.hasMoreElements()) {
            DefaultMutableTreeNode clientNode = (DefaultMutableTreeNode) allclients.nextElement();
            // Every group not recorded as collapsed is expanded, including groups created during
            // this rebuild.
            if (!collapsedClients.contains(clientNode.toString())) {
                this.expandPath(rootpath.pathByAddingChild(clientNode));
            }
        }
    }

    /**
     * Filter that rebuild consults for each workspace; returning false leaves that workspace out
     * of the tree.
     */
    public interface WorkspaceTreeListener {
        boolean accepts(Workspace workspace);
    }

    /**
     * Orders nodes by the toString of their user objects with case-sensitive String.compareTo:
     * "Zeta" sorts before "alpha" because 'Z' (90) is below 'a' (97).
     */
    class WorkspaceTreeComparator implements Comparator {
        public WorkspaceTreeComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            WorkspaceTreeNode ws1 = (WorkspaceTreeNode) o1;
            WorkspaceTreeNode ws2 = (WorkspaceTreeNode) o2;
            return ws1.getUserObject().toString().compareTo(ws2.getUserObject().toString());
        }
    }

    /**
     * Node whose kind comes from its user object: a Workspace makes a leaf that refuses children,
     * a String equal to label marks a label, and toolbar Separator and Spacer objects mark those
     * kinds.
     */
    public static class WorkspaceTreeNode extends DefaultMutableTreeNode {
        public WorkspaceTreeNode(Object userobject) {
            this.setUserObject(userobject);
        }

        @Override
        public boolean getAllowsChildren() {
            return this.getUserObject() instanceof Workspace ? false : true;
        }

        public boolean isSeparator() {
            return this.getUserObject() instanceof ExtJToolBar.Separator;
        }

        public boolean isSpacer() {
            return this.getUserObject() instanceof ExtJToolBar.Spacer;
        }

        public boolean isLabel() {
            return this.getUserObject() instanceof String && ((String) this.getUserObject()).equals(WorkspaceTree.label);
        }

        public boolean isWorkspace() {
            return this.getUserObject() instanceof Workspace;
        }

        /**
         * Returns the node's own child vector, not a copy, so sorting it reorders the real
         * children; it is null while the node has never had a child.
         */
        public Vector getChildren() {
            return this.children;
        }
    }

    /**
     * Lets the superclass set up the cell first, then replaces only the icon.
     */
    class WorkspaceTreeRenderer extends SolutionTreeCellRenderer {
        public ImageIcon editIcon = ImageUtil.loadIcon("edit.png");
        public ImageIcon folderIcon = ImageUtil.loadIcon("layoutfolder.png");
        public ImageIcon separatorIcon = ImageUtil.loadIcon("separator.png");

        public WorkspaceTreeRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Checks run in this order: the Workspace's own icon, the edit icon for a label, the
            // separator icon, the spacer's own icon, and otherwise the folder icon, for example on
            // group nodes. Values that are not WorkspaceTreeNode keep the superclass icon.
            if (value instanceof WorkspaceTreeNode) {
                WorkspaceTreeNode node = (WorkspaceTreeNode) value;
                if (node.getUserObject() instanceof Workspace) {
                    this.setIcon(((Workspace) ((WorkspaceTreeNode) value).getUserObject()).getIcon());
                } else if (node.isLabel()) {
                    this.setIcon(this.editIcon);
                } else if (node.isSeparator()) {
                    this.setIcon(this.separatorIcon);
                } else if (node.isSpacer()) {
                    this.setIcon(((ExtJToolBar.Spacer) node.getUserObject()).getIcon());
                } else {
                    this.setIcon(this.folderIcon);
                }
            }

            return this;
        }
    }
}
