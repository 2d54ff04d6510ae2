package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class UserOptionsTreeModel extends DefaultTreeModel
{
	public static final long serialVersionUID = -2019878505619674305L;

	/**
	 * getting strings from ResourceBundle
	 */
	static public ResourceBundle messages =
		ExtResourceBundle.loadBundle("framework.UserOptionsTreeModel");

	public UserOptionsTreeModel()
	{
		// The root node uses -1 for its id and tab values and has no option item.
		super(new UserOptionsTreeNode(-1, messages.getString("Options"), null, -1, -1));
	}

/**
 * Applies the changes of every node, then notifies the observers of the option items.
 *
 */
	public void applyChanges()
	{
		// All nodes apply their changes before any observer hears, so observers see a consistent
		// state.
		UserOptionsTreeNode root = (UserOptionsTreeNode)this.getRoot();
		Enumeration en = root.depthFirstEnumeration();
		while (en.hasMoreElements()) {
		    UserOptionsTreeNode ouotn = (UserOptionsTreeNode)en.nextElement();
			ouotn.onOK();
		}
		// observers are notified only after every node has applied its changes

		en = root.depthFirstEnumeration();
		while (en.hasMoreElements()) {
		    UserOptionsTreeNode ouotn = (UserOptionsTreeNode)en.nextElement();
			if (ouotn.mOptionItem != null)
				ouotn.mOptionItem.notifyObservers();
		}

	}

/**
 * Inserts newChild into node, keeping the children sorted by their text.
 *
 *
 * @param  "node" a DefaultMutableTreeNode object
 * @param  "newChild" a DefaultMutableTreeNode object
 * @param  "c" a comparator
 */
	public void insertSorted( DefaultMutableTreeNode node, DefaultMutableTreeNode newChild, Comparator c)
	{
		String text = newChild.toString();
		for ( int i = 0; i < node.getChildCount(); ++i)
		{
			// Goes before the first child that is equal or greater, so an equal name lands ahead
			// of existing ones; if none, it is appended.
			if ( c.compare(text, node.getChildAt(i).toString()) <= 0)
			{
				node.insert(newChild, i);
				nodesWereInserted(node, new int[] { i });
				return;
			}
		}
		node.add(newChild);
		int index = node.getChildCount() - 1;
		nodesWereInserted(node, new int[] { index });
	}
}
