/*
 * Serves a fixed tree of data access rights to a Swing tree: a root, three top-level rights, and
 * fixed child lists of sub-rights under two of them. All nodes and lists are static and built once
 * in the static initializer, so every model instance shows the same tree, and the listener and
 * edit methods do nothing because the tree never changes. Each node checks itself against a Rights
 * object and toggles itself there, using the right methods for group 0 nodes and the sub-right
 * methods for other groups. A top node's right index is mapped by toGroupIndex to its child list
 * and its child count.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.BitSet;
import java.util.ResourceBundle;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DataAccessRightsTreeModel implements TreeModel {
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.DataAccessRightsTreeModel");
    public static ResourceBundle rightsBundle = ExtResourceBundle.forBaseName("framework.Rights");
    /**
     * The root is built with index -1, so isSet always reports it as not set.
     */
    private static final RightsNode root = new RightsNode(bundle, "Global_Data_Access", -1, -1, -1);
    /**
     * Top-level nodes, all built with node type 0; their position in this array is their child
     * index under the root.
     */
    public static final RightsNode[] topNodes = {new RightsNode(rightsBundle, "Global_Data_Access", 12, 0, 0), new RightsNode(rightsBundle, "Reorganization", 10, 0, 0), new RightsNode(rightsBundle, "work_offline", 14, 0, 0)};
    private static final LinkedNodeList[] childLists = {new LinkedNodeList(), new LinkedNodeList()};
    /**
     * Holds exactly the eleven ids given to the nodes in childLists[0].
     */
    private static final BitSet projectRightIds = new BitSet();
    private static final BitSet reorganizationRightIds;
    private static final Rights.SubRightsInfo[] subRightsInfos;

    static {
        projectRightIds.set(45);
        projectRightIds.set(46);
        projectRightIds.set(47);
        projectRightIds.set(67);
        projectRightIds.set(68);
        projectRightIds.set(49);
        projectRightIds.set(3);
        projectRightIds.set(50);
        projectRightIds.set(63);
        projectRightIds.set(14);
        projectRightIds.set(69);
        reorganizationRightIds = new BitSet();
        reorganizationRightIds.set(62);
        reorganizationRightIds.set(60);
        reorganizationRightIds.set(61);
        // Entries follow toGroupIndex order; the counts 11 and 3 equal the sizes of childLists[0]
        // and childLists[1]. getChildCount reads these counts while getChild walks the lists, so
        // both must change together.
        subRightsInfos = new Rights.SubRightsInfo[]{new Rights.SubRightsInfo(projectRightIds, 11), new Rights.SubRightsInfo(reorganizationRightIds, 3), new Rights.SubRightsInfo(new BitSet(), 0)};
        // Insertion order here is the display order used by getChild and getIndexOfChild.
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Project_Access", 45, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Resource_Access", 46, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Cost_Item_Access", 47, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Org_based_Doc", 67, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Org_based_Issue", 68, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Report_Category_Access", 49, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Static_Report_Access", 3, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_API_Approval_Access", 50, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Field_Access", 63, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_Form_Tab_Access", 14, 1, 1));
        childLists[0].addLast(new RightsNode(rightsBundle, "Global_User_Access", 69, 1, 1));
        childLists[1].addLast(new RightsNode(rightsBundle, "View_Reorganization", 60, 1, 1));
        childLists[1].addLast(new RightsNode(rightsBundle, "Edit_Reorganization", 61, 1, 1));
        childLists[1].addLast(new RightsNode(rightsBundle, "Reorganize", 62, 1, 1));
    }

    public static class RightsNode extends Rights.RightsNode {
        public RightsNode(ResourceBundle rb, String resKey, int rightId, int nodeType, int isLeaf) {
            super(rb, resKey, rightId, nodeType, isLeaf);
        }

        @Override // com.selsaza.psnext.framework.Rights.RightsNode
        public boolean isSet(Rights dsRights) {
            // A negative index is never set; group 0 nodes are checked as rights, all other groups
            // as sub-rights.
            if (this.index < 0) {
                return false;
            }
            if (this.group == 0) {
                return dsRights.hasRight(this.index);
            }
            return dsRights.hasSubRight(this.index);
        }

        @Override // com.selsaza.psnext.framework.Rights.RightsNode
        public void apply(Rights dsRights) {
            // Toggles this node's single right: if present it is removed, otherwise added, in the
            // rights or the sub-rights set depending on the group.
            BitSet rights = new BitSet();
            rights.set(this.index);
            if (this.group == 0) {
                if (dsRights.hasRights(rights)) {
                    dsRights.removeRights(rights);
                } else {
                    dsRights.addRights(rights);
                }
            } else if (dsRights.hasSubRights(rights)) {
                dsRights.removeSubRights(rights);
            } else {
                dsRights.addSubRights(rights);
            }
        }

        @Override // com.selsaza.psnext.framework.Rights.RightsNode
        public String toString() {
            return this.label;
        }
    }

    /**
     * Maps a top node's right index to its child list: 12 gives 0, 10 gives 1, and anything else,
     * such as 14, gives -1.
     */
    private int toGroupIndex(int groupType) {
        if (groupType == 12) {
            return 0;
        }
        if (groupType == 10) {
            return 1;
        }
        return -1;
    }

    @Override // javax.swing.tree.TreeModel
    public Object getRoot() {
        return root;
    }

    @Override // javax.swing.tree.TreeModel
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override // javax.swing.tree.TreeModel
    public void addTreeModelListener(TreeModelListener l) {
    }

    @Override // javax.swing.tree.TreeModel
    public void removeTreeModelListener(TreeModelListener l) {
    }

    @Override // javax.swing.tree.TreeModel
    public Object getChild(Object parent, int index) {
        // Children of the root come from topNodes; a group 0 node walks its child list up to the
        // requested position, so the node with index 10 and child index 2 yields the Reorganize
        // entry. Nodes of other groups have no children, and a bad index or a -1 group index ends
        // in a caught exception that returns null.
        RightsNode rightsNode = (RightsNode) parent;
        try {
            if (parent == root) {
                return topNodes[index];
            }
            if (rightsNode.group != 0) {
                return null;
            }
            int i = 0;
            ExtIterator iter = childLists[toGroupIndex(rightsNode.index)].extIterator();
            iter.reset();
            while (iter.hasNext()) {
                RightsNode node = (RightsNode) iter.next();
                if (i == index) {
                    return node;
                }
                i++;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override // javax.swing.tree.TreeModel
    public int getChildCount(Object parent) {
        RightsNode rightsNode = (RightsNode) parent;
        if (rightsNode == root) {
            return topNodes.length;
        }
        if (rightsNode.group != 0) {
            return 0;
        }
        // The count comes from subRightsInfos rather than from the list itself; for example, the
        // node with index 10 uses subRightsInfos[1], which was built with count 3.
        return subRightsInfos[toGroupIndex(rightsNode.index)].getCount();
    }

    @Override // javax.swing.tree.TreeModel
    public boolean isLeaf(Object node) {
        // Group 1 nodes are leaves, and so is the group 0 node whose index is 14, which has no
        // child list; other group 0 nodes are not leaves.
        if (((RightsNode) node).group == 1) {
            return true;
        }
        if (((RightsNode) node).group != 0 || ((RightsNode) node).index != 14) {
            return false;
        }
        return true;
    }

    @Override // javax.swing.tree.TreeModel
    public int getIndexOfChild(Object parent, Object child) {
        // Null arguments give -1; under the root a top node is found by matching its right index,
        // and under a group 0 node the position comes from that node's child list.
        if (parent == null || child == null) {
            return -1;
        }
        RightsNode parentNode = (RightsNode) parent;
        RightsNode childNode = (RightsNode) child;
        // For top nodes the position under the root is their place in the topNodes order.
        if (parent == root && childNode.group == 0) {
            for (int i = 0; i < topNodes.length; i++) {
                if (topNodes[i].index == childNode.index) {
                    return i;
                }
            }
            return -1;
        }
        if (parentNode.group == 0) {
            return childLists[toGroupIndex(parentNode.index)].indexOf(child);
        }
        return -1;
    }
}
