package com.selsaza.psnext.framework;

import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A read-only tree node that wraps an object. When the wrapped object is a
 * BasicHierarchicalCategory, its children are wrapped as well; children that
 * are already DefaultMutableTreeNodes are kept and reparented to this node.
 * <p>
 * Children may be pre-sorted. Objects are sorted into three groups:
 * BasicHierarchicalCategory objects come first, then LaborResource and
 * BasicUser objects, then all other objects. The objects in each group are
 * sorted using the string comparison of the toString() value of each object.
 * 
 * @see BasicHierarchicalCategory
 */
public class HCTreeNode implements TreeNode, MutableTreeNode, IconProvider
{
  public Object[] children; 
  public Object userObject; 
  public MutableTreeNode parent;
  
  
  /**
   * A standard constructor.
   * @param userObject the wrapped object; its children are wrapped too if it is a BasicHierarchicalCategory.
   * @param sort true if the children of this category are to be pre-sorted: content distinguishes BasicHierarchicalCategory(ies) from non-BasicHierarchicalCategory classes. Sort alphabetically.
   */
  public HCTreeNode(Object userObject,
                    boolean sort)
  {
    this(userObject, null, sort);
  }
  
  /**
   * A standard constructor. Children are pre-sorted.
   * @param userObject the wrapped object; its children are wrapped too if it is a BasicHierarchicalCategory.
   */
  public HCTreeNode(Object userObject)
  {
    this(userObject, null, true);
  }

  /**
   * Creates a node with the given parent.
   * 
   * @param userObject the wrapped object; its children are wrapped too if it is a BasicHierarchicalCategory.
   * @param parent the parent of the node
   * @param sort true if the children of this category are to be pre-sorted: content distinguishes BasicHierarchicalCategory(ies) from non-BasicHierarchicalCategory classes. Sort alphabetically.
   */
  public HCTreeNode(Object userObject,
                    MutableTreeNode parent,
                    boolean sort)
  {
    this.userObject = userObject;
    this.parent = parent;

    if (userObject instanceof BasicHierarchicalCategory)
    {
      BasicHierarchicalCategory hc = (BasicHierarchicalCategory)userObject;
      // The array is sized from getChildCount() before the enumeration is walked, so the
      // enumeration must return exactly that many elements, otherwise slots stay null or the index
      // runs past the end.
      children = new Object[hc.getChildCount()];
      int i = 0;
      Enumeration e = hc.children();
      while (e.hasMoreElements())
      {
        Object next = e.nextElement();
        if (next instanceof DefaultMutableTreeNode)
        {
          // A DefaultMutableTreeNode child is kept as it is rather than wrapped, and its parent is
          // set to this node, so from then on it reports this HCTreeNode as its parent.
          children[i++] = next;
          ((DefaultMutableTreeNode)next).setParent(this);
        }
        else
        {
          // Plain children are wrapped recursively with the same sort flag, so the whole subtree
          // below this node is built and ordered here, in the constructor.
          children[i++] = new HCTreeNode(next, this, sort);
        }
      }

      if (sort)
      {
        // The order is BasicHierarchicalCategory first, then LaborResource or BasicUser, then
        // everything else, and within a group it goes by toString(). A category named "Zeta" still
        // sorts ahead of a user named "Adam".
        Arrays.sort(children, new Comparator()
        {
          public int compare(Object a1,
                             Object a2)
          {
            // Nodes are unwrapped to their user objects first, so that wrapped and unwrapped
            // children are grouped by what they hold rather than by node class.
            Object o1 = a1;
            if (o1 instanceof HCTreeNode)
            {
              o1 = ((HCTreeNode)o1).getUserObject2();
            }
            else if (o1 instanceof DefaultMutableTreeNode)
            {
              o1 = ((DefaultMutableTreeNode)o1).getUserObject();
            }
            Object o2 = a2;
            if (o2 instanceof HCTreeNode)
            {
              o2 = ((HCTreeNode)o2).getUserObject2();
            }
            else if (o2 instanceof DefaultMutableTreeNode)
            {
              o2 = ((DefaultMutableTreeNode)o2).getUserObject();
            }

            if (o1 instanceof BasicHierarchicalCategory)
            {
              if (!(o2 instanceof BasicHierarchicalCategory))
              {
                return -1;
              }
            }
            else if (o2 instanceof BasicHierarchicalCategory)
            {
              return 1;
            }
            else if (o1 instanceof LaborResource || o1 instanceof BasicUser)
            {
              if (!((o2 instanceof LaborResource) || (o2 instanceof BasicUser)))
              {
                return -1;
              }
            }
            else if ((o2 instanceof LaborResource) || (o2 instanceof BasicUser))
            {
              return 1;
            }
            
            // Equal groups fall through to here. Both values must be non-null, because toString()
            // is called on each.
            int c = Util.compareStrings(o1.toString(), o2.toString());
            return c;
          }

        });
      }
    }
  }

  
  @Override
  public Icon getIcon()
  {
    if (userObject instanceof IconProvider)
    {
      return ((IconProvider)userObject).getIcon();
    }
    return null;
  }  
  
  /**
   * The screen representation of the node. Reports the name of the wrapped
   * object if it is a NamedItem, otherwise its toString() value.
   */
  public String toString()
  {
    if (userObject instanceof NamedItem)
    {
      return ((NamedItem)userObject).getName();
    }
    else   	
    {
      // This throws if the user object is null.
      return userObject.toString();
    }
  }

  /**
   * Returns the wrapped object of this node.
   */
  public Object getUserObject2()
  {
    return userObject;
  }

  /*
   *  Implementing the TreeNode interface.
   */
  public TreeNode getChildAt(int childIndex)
  {
    // The cast assumes every child is a TreeNode. Both kinds stored by the constructor are
    // TreeNodes.
    return (TreeNode)(isLeaf() ? null : children[childIndex]);
  }

  public int getChildCount()
  {
    return isLeaf() ? 0 : children.length;
  }

  public TreeNode getParent()
  {
    return parent;
  }

  public int getIndex(TreeNode node)
  {
    if (!isLeaf())
    {
      for (int i = 0; i < children.length; i++)
      {
        // Children are matched by identity, not by equals(), so an equal but different node is not
        // found.
        if (children[i] == node)
        {
          return i;
        }
      }
    }
    return -1;
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  /**
   * A node wrapping anything other than a BasicHierarchicalCategory, or a category with no
   * children, is a leaf, even though getAllowsChildren() returns true.
   */
  public boolean isLeaf()
  {
    return children == null || children.length == 0;
  }

  public Enumeration children()
  {
    // Each call returns a fresh cursor over the live children array. nextElement() past the end
    // throws ArrayIndexOutOfBoundsException, not NoSuchElementException.
    return new Enumeration()
    {
      public int index = 0;
      public boolean hasMoreElements()
      {
        return children != null && index < children.length;
      }
      
      public Object nextElement()
      {
        return children[index++];
      }
    };
  }

  /*
   *  Implementing the MutableTreeNode interface.
   */
  public void insert(MutableTreeNode child,
                     int index)
  {
    // The children are fixed at construction, so structural edits are refused. Only the parent and
    // the user object can be changed.
    throw new UnsupportedOperationException("Not really Mutable.");
  }

  public void remove(int index)
  {
    throw new UnsupportedOperationException("Not really Mutable.");
  }

  public void remove(MutableTreeNode node)
  {
    throw new UnsupportedOperationException("Not really Mutable.");
  }

  public void setParent(javax.swing.tree.MutableTreeNode parent)
  {
    this.parent = parent;
  }

  public void removeFromParent()
  {
    if (parent != null)
    {
      // The parent decides what happens here. If the parent is another HCTreeNode, remove() throws
      // UnsupportedOperationException.
      parent.remove(this);
    }
  }

  public void setUserObject(Object userObject)
  {
    this.userObject = userObject;
  }
}
