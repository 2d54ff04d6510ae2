/*
 * Renders tree nodes through ExtDefaultTreeCellRenderer. In solution mode the label becomes HTML
 * that puts the first solution bundle's name in purple before the node text. The node is unwrapped
 * to its option item or user object before the sandbox is asked about it.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.setup.SolutionBundle;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SolutionTreeCellRenderer
    extends ExtDefaultTreeCellRenderer {
  private static final long serialVersionUID = 1L;

  private Sandbox sandbox = Util.getSandbox();
  private GenericToSolutionObjectConverter converter;

  public SolutionTreeCellRenderer() {
    Verify.require(this instanceof JLabel);
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree,
      Object value, boolean selected, boolean expanded,
      boolean leaf, int row, boolean hasFocus) {
    Component comp =
        super.getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, hasFocus);
    // value.toString() is the label even when the unwrapped item is a different object.
    String orig = value != null ? value.toString() : "";
    Object item = value;

    if (value instanceof UserOptionsTreeNode) {
      if (((UserOptionsTreeNode) value).mOptionItem != null) {
        item = ((UserOptionsTreeNode) value).mOptionItem;
      }
    }
    else if (value instanceof DefaultMutableTreeNode) {
      item = ((DefaultMutableTreeNode) value).getUserObject();
    }

    if (converter != null) {
      converter.convert(value);
    }

    // Outside solution mode, or when the sandbox gives no bundle for the item, the plain text is
    // set.
    if (Client.isSolutionMode()
        && sandbox.isSolutionObject(item)) {
      SolutionBundle[] bundles = sandbox.getSolutionBundles(item, 1);
      if (bundles.length > 0) {
        StringBuffer buff = new StringBuffer();
        buff.append("<HTML>");
        buff.append("<FONT COLOR=#800080>");
        buff.append(Util.escapeHtml(bundles[0].getName()));
        buff.append(".</FONT>");
        buff.append(Util.escapeHtml(orig));
        buff.append("</HTML>");
        orig = buff.toString();
      }
    }
    ((JLabel) comp).setText(orig);
    return comp;
  }
}
