/*
 * Models one entry of a flat linked outline list, where nesting comes only from outline levels: a
 * node's children are the entries that follow it with a deeper level, up to the first entry at its
 * own level or shallower. The three mutators (addChild, getChildIndex and setExpanded) change the
 * parent, level and collapse flag only when the value differs. Before changing it, each records an
 * undo entry that snapshots all three fields, provided an active undo manager has a sequence
 * running. Undo and redo swap that snapshot with the live values through the static accessors,
 * which record nothing. Serialization stores a format number, the level and the flag.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Default implementation of OutlineListNode.
 *
 * @see OutlineListNode
 */

public class DefaultOutlineListNode extends DefaultOutlineNode implements OutlineListNode, Externalizable {
   public static final long serialVersionUID = -3629879585876793845L;

   /**
    * Set only through addChild or the undo swap; writeExternal does not store it.
    */
   private OutlineNode outlineParent = null;
   /**
    * Never negative when set through getChildIndex, which clamps its argument at 0.
    */
   private int outlineLevel = 0;
   private transient int cachedIndex = -1;
   /**
    * The entry that holds this node in its LinkedNodeList, set by setListNode; until it is set,
    * hasChildren is false and getChildren returns null.
    */
   private transient LinkedNodeList.Node listNode = null;
   private boolean childrenCollapsed = false;

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // The leading 1 is a format number, which readExternal reads and ignores; the level and flag
      // must be written in the same order readExternal reads them.
      out.writeInt(1);
      out.writeInt(this.outlineLevel);
      out.writeBoolean(this.childrenCollapsed);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      this.outlineLevel = in.readInt();
      this.childrenCollapsed = in.readBoolean();
   }

   @Override
   public OutlineNode getParent2() {
      return this.outlineParent;
   }

   @Override
   public void addChild(OutlineNode parent) {
      // Passing the current parent again records no undo entry and changes nothing.
      if (this.outlineParent != parent) {
         if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            // The undo object snapshots the current fields in its constructor, so it has to be
            // built before the assignment below for undo to restore the old parent.
            ExtUndoManager.getActiveManager().addUndo(new UndoDefaultOutlineListNodeSetValues("DefaultOutlineListNode setOutlineParent"));
         }

         this.outlineParent = parent;
      }
   }

   @Override
   public int getOutlineLevel() {
      return this.outlineLevel;
   }

   @Override
   public int getChildIndex(int desired) {
      // Negative requests become 0, e.g. -2 sets the level to 0, and the method returns the level
      // now stored.
      desired = Math.max(desired, 0);
      if (this.outlineLevel != desired) {
         // create undo item
         if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoDefaultOutlineListNodeSetValues("DefaultOutlineListNode setOutlineLevel"));
         }

         this.outlineLevel = desired;
      }
      return this.outlineLevel;
   }

   @Override
   public void applyCriteria(Criteria c) {
      // no-op
   }

   @Override
   public void setListNode(LinkedNodeList.Node n) {
      this.listNode = n;
   }

   @Override
   public LinkedNodeList.Node getListNode() {
      return this.listNode;
   }

   public OutlineNode getOutlineParentNode() {
      if (this.listNode != null && this.listNode.hasNext()) {
         return (OutlineNode) this.listNode.getNext().getValue();
      } else {
         return null;
      }
   }

   @Override
   public boolean hasChildren() {
      // Only the next entry is checked: with this node at level 1, a next entry at level 2 gives
      // true, and one at level 1 or 0 gives false; the last entry in the list gives false.
      if (this.listNode != null && this.listNode.hasNext()) {
         return ((OutlineNode) this.listNode.getNext().getValue()).getOutlineLevel() > this.getOutlineLevel();
      }
      return false;
   }

   @Override
   public boolean isExpanded() {
      return this.childrenCollapsed;
   }

   @Override
   public void setExpanded(boolean isExpanded) {
      // The argument is stored straight into childrenCollapsed, which isExpanded returns
      // unchanged.
      if (this.childrenCollapsed != isExpanded) {
         // create undo item
         if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoDefaultOutlineListNodeSetValues("DefaultOutlineListNode setOutlineChildrenCollapsed"));
         }

         this.childrenCollapsed = isExpanded;
      }
   }

   @Override
   public ExtIterator getChildren() {
      // With no children the result is null, not an empty iterator.
      if (this.hasChildren()) {
         LinkedNodeList a = new LinkedNodeList();
         LinkedNodeList.Node n = this.listNode;
         int level = this.getOutlineLevel();

         // Example: this node at level 1 followed by levels 2, 3, 2, 1 collects the two level-2
         // entries, skips the level-3 entry, and stops at the final level 1.
         while (n.hasNext()) {
            n = n.getNext();
            OutlineNode on = (OutlineNode) n.getValue();
            int l = on.getOutlineLevel();

            if (l <= level) {
               break;
            }

            if (l == level + 1) {
               a.add(on);
            }
         }

         return a.extIterator();
      }
      return null;
   }

   /**
    * These static accessors read and write the fields directly with no undo recording, so the undo
    * swap can restore values without adding new undo entries.
    */
   public static OutlineNode getOutlineParent(DefaultOutlineListNode a) {
      return a.outlineParent;
   }

   public static int getOutlineLevel(DefaultOutlineListNode a) {
      return a.outlineLevel;
   }

   public static boolean isChildrenCollapsed(DefaultOutlineListNode a) {
      return a.childrenCollapsed;
   }

   public static OutlineNode setOutlineParent(DefaultOutlineListNode a, OutlineNode outlineParent) {
      a.outlineParent = outlineParent;
      return outlineParent;
   }

   public static int setOutlineLevel(DefaultOutlineListNode a, int outlineLevel) {
      a.outlineLevel = outlineLevel;
      return outlineLevel;
   }

   public static boolean setChildrenCollapsed(DefaultOutlineListNode a, boolean childrenCollapsed) {
      a.childrenCollapsed = childrenCollapsed;
      return childrenCollapsed;
   }

   /**
    * Snapshots all three fields whichever one the change touched, so one class serves all three
    * mutators.
    */
   class UndoDefaultOutlineListNodeSetValues extends ExtUndo {
      public OutlineNode fieldOutlineParent;
      public int fieldOutlineLevel;
      public boolean fieldOutlineChildrenCollapsed;

      public UndoDefaultOutlineListNodeSetValues(String name) {
         super(name);
         this.fieldOutlineParent = DefaultOutlineListNode.getOutlineParent(DefaultOutlineListNode.this);
         this.fieldOutlineLevel = DefaultOutlineListNode.getOutlineLevel(DefaultOutlineListNode.this);
         this.fieldOutlineChildrenCollapsed = DefaultOutlineListNode.isChildrenCollapsed(DefaultOutlineListNode.this);
      }

      /**
       * Swaps live and saved values, so one object can undo and redo any number of times: saved
       * level 2 and live level 3 become live 2 and saved 3 after undo, and redo puts 3 back.
       */
      private void swapState() {
         OutlineNode temp1 = DefaultOutlineListNode.getOutlineParent(DefaultOutlineListNode.this);
         DefaultOutlineListNode.setOutlineParent(DefaultOutlineListNode.this, this.fieldOutlineParent);
         this.fieldOutlineParent = temp1;
         int temp2 = DefaultOutlineListNode.getOutlineLevel(DefaultOutlineListNode.this);
         DefaultOutlineListNode.setOutlineLevel(DefaultOutlineListNode.this, this.fieldOutlineLevel);
         this.fieldOutlineLevel = temp2;
         boolean temp3 = DefaultOutlineListNode.isChildrenCollapsed(DefaultOutlineListNode.this);
         DefaultOutlineListNode.setChildrenCollapsed(DefaultOutlineListNode.this, this.fieldOutlineChildrenCollapsed);
         this.fieldOutlineChildrenCollapsed = temp3;
      }

      @Override
      public void undo() {
         super.undo();
         this.swapState();
      }

      @Override
      public void redo() {
         super.redo();
         this.swapState();
      }
   }
}
