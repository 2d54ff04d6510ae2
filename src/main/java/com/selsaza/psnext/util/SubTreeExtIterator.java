package com.selsaza.psnext.util;

import java.util.Enumeration;
import java.util.Stack;

import javax.swing.tree.TreeNode;

/**
 * An iterator to traverse a subtree of a tree.
 * The subtree is defined by a TreeNode.
 * The iterator walks through the subtree in a depth first manner.
 */
public class SubTreeExtIterator extends ExtIteratorAdapter {

   /**
    * Constructor.
    * @param node the root of the subtree to traverse.
    */
   public SubTreeExtIterator( TreeNode node ) {
      root = node;
      current = null;
      enumStack = new Stack();
   }

   /**
    * Rebuilds the enumeration stack by walking parents up to the subtree root,
    * leaving each parent's enumeration just past the child on the path.
    */
   public SubTreeExtIterator( SubTreeExtIterator orig ) {
      root = orig.root;
      current = orig.current;
      enumStack = new Stack();
      if ( orig.current != null ) { // build the stack according to the current Node
         boolean first = true;
         TreeNode node = orig.current;
         while ( true ) {
            TreeNode parent = node.getParent();
            if ( parent == null || node == root ) {
               break;
            }
            Enumeration nodesEnum = parent.children();
            while ( nodesEnum.hasMoreElements() ) {
               if ( nodesEnum.nextElement() == node ) {
                  if ( first ) {
                     // Only the nearest level becomes childEnum, so the copy resumes with the
                     // current node's next sibling.
                     childEnum = nodesEnum;
                  }
                  break;
               }
            }
            if ( !first ) {
               enumStack.add( 0, nodesEnum );
            }
            first = false;
            node = parent;
         }
         if ( childEnum != null ) {
            // The null at the bottom ends advance() once every stacked level is used up.
            enumStack.add( 0, null );
         }
      }
   }

   public Object clone() {
      return new SubTreeExtIterator( this );
   }

   @Override
   public void reset() {
      // The iterator does nothing until reset() is called, because the constructor leaves current
      // null.
      current = root;
      enumStack.removeAllElements();
      childEnum = null;
   }

   @Override
   public Object getCurrent() {
      return current;
   }

   public boolean hasNext() {
      return( current != null );
   }

   public Object next() {
      TreeNode node = current;
      current = advance();
      return node;
   }

   private TreeNode advance() {
      // Pushing the old childEnum first means that, once a node's children run out, the walk pops
      // back to the parent's siblings. This gives a pre-order walk.
      if ( !current.isLeaf() ) {
         enumStack.push( childEnum );
         childEnum = current.children();
      }
      while ( childEnum != null ) {
         if ( childEnum.hasMoreElements() ) {
            return( TreeNode )childEnum.nextElement();
         }
         else {
            childEnum = ( Enumeration )enumStack.pop();
         }
      }
      return null;
   }

   private TreeNode root;
   private TreeNode current;
   private Enumeration childEnum;
   private Stack enumStack;
}
