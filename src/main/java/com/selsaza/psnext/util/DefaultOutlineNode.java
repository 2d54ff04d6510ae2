/*
 * Abstract outline node that builds ancestry queries from only getParent2 and isExpanded, leaving
 * the structure and the expand state to subclasses; processColumns does nothing.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * A default implementation of an {@link OutlineNode}.
 *
 * @see OutlineNode
 */

public abstract class DefaultOutlineNode extends PersistentObject implements OutlineNode {
   public static final long serialVersionUID = 2828651053953185876L;

   @Override
   public abstract OutlineNode getParent2();

   @Override
   public abstract int getOutlineLevel();

   @Override
   public abstract boolean isExpanded();

   public abstract void setExpanded(boolean expand);

   @Override
   public abstract boolean hasChildren();

   /**
    * Starts at n's parent, so n is never counted as its own ancestor, and walks up until a null
    * parent.
    */
   public boolean isAncestorOf(OutlineNode n) {
      OutlineNode parent = n.getParent2();
      while (parent != null) {
         if (this == parent) {
            return true;
         }
         parent = parent.getParent2();
      }
      return false;
   }

   /**
    * Returns the nearest ancestor whose isExpanded() is true, or null when the walk reaches a null
    * parent without finding one.
    */
   public OutlineNode getCollapsedAncestor() {
      OutlineNode parent = this.getParent2();
      while (parent != null) {
         if (parent.isExpanded()) {
            return parent;
         }
         parent = parent.getParent2();
      }
      return null;
   }

   @Override
   public void processColumns(ProcessColControl p) throws DBInterfaceException {}

}
