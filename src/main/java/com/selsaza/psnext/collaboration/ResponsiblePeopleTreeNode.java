package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.Util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node whose nodeType picks the icon: 0 user set, 1 corporate, 2 organization, 3 user, 4
 * generic or warning.
 */
public class ResponsiblePeopleTreeNode extends DefaultMutableTreeNode implements IconProvider, Comparable
{
  public int nodeType;
  public String label;

  public ResponsiblePeopleTreeNode(int nodeType, String label)
  {
    this.nodeType = nodeType;
    this.label = label;
  }

  // Defines the icons member variables for the tree
  public ImageIcon usersIcon = ImageUtil.loadIcon("aclusers.png");
  public ImageIcon corporateIcon = ImageUtil.loadIcon("aclcorp.png");
  public ImageIcon orgTreeIcon = ImageUtil.loadIcon("aclorgtree.png");
  public ImageIcon userIcon = ImageUtil.loadIcon("acluser.png");
  public ImageIcon genericIcon = ImageUtil.loadIcon("aclgeneric.png");

  /**
   * Return the icon based on the node type.
   */
  public Icon getIcon()
  {
    switch(nodeType)
    {
      case 0:
        return usersIcon;
      case 1:
        return corporateIcon;
      case 2:
        return orgTreeIcon;
      case 3:
        return userIcon;
      case 4:
        return genericIcon;
      default:
        return ImageUtil.loadIcon("rednot.png");
    }
  }

  /**
   * Return the string to display in the tree
   */
  public String toString()
  {
    return label;
  }

  /**
   * Compare to objects for sorting purposes.
   * @param o       The object to compare to.
   */
  public int compareTo(Object o)
  {
    if(o instanceof ResponsiblePeopleTreeNode)
    {
      ResponsiblePeopleTreeNode node = (ResponsiblePeopleTreeNode)o;
      // Ordering is by label only, so two TreeSet entries with equal labels count as duplicates
      // and the second is dropped; two users with the same display name show once.
      return Util.compareStrings(label, node.label);
    }
    // Any other kind of object compares as equal, which would collapse it into a node already in a
    // sorted set.
    return 0;
  }

  /**
   * Returns the node itself so the icon renderer can reach getIcon through the user object.
   */
  public Object getUserObject()
  {
    return this;
  }
}
