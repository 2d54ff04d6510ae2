package com.selsaza.psnext.util;

/**
 * Instances of this class access underlying nodes to retrieve
 * the outline structure they contain.
 *
 */
public class DefaultOutliner implements Outliner {

   /**
    * @return the outline level of the node.
    */
   @Override
   public int getLevelOf(Object node) {
      // Every method here casts to OutlineNode, so any other node type throws ClassCastException.
      return ((OutlineNode) node).getOutlineLevel();
   }

   /**
    * @param node
    * @return the parent of the node, null if it has none
    */
   @Override
   public Object getParentOf(Object node) {
      return ((OutlineNode) node).getParent2();
   }

   /**
    * @param node
    * @return if the node can contain other nodes
    */
   @Override
   public boolean isExpandable(Object node) {
      return ((OutlineNode) node).hasChildren();
   }

   /**
    * @param node
    * @return true if the node contains nodes that are displayed.
    */
   @Override
   public boolean hasChildrenOf(Object node) {
      // Reports isExpanded(), not whether children exist; use isExpandable for that.
      return ((OutlineNode) node).isExpanded();
   }

   /**
    * Sets the state of the given node - visible or not.
    *
    * @param node
    * @param val true will expand the node, false will collapse it.
    */
   @Override
   public void setExpanded(Object node, boolean val) {
      // Nodes that are not MutableOutlineNode are left unchanged without any error.
      if (node instanceof MutableOutlineNode) {
         ((MutableOutlineNode) node).setExpanded(val);
      }
   }

   /**
    * Makes an iterator that will return those nodes contained
    * by the given node. You should obey the isExpandable()
    * result of this call.
    *
    * @param node
    * @return iterator or null if none
    */
   @Override
   public ExtIterator childrenOf(Object node) {
      // May return null when the node has no children.
      return ((OutlineNode) node).getChildren();
   }
}
