/*
 * Renders option tree nodes as HTML labels with icons and adds 10 pixels of height to each cell's
 * preferred, minimum and maximum sizes. For each UserOptionsTreeNode it builds the label from the
 * node's own text and, for child nodes, from a solution bundle prefix and an active marker. The
 * active marker comes from the dockable's instance state when the parent names a tab and view for
 * that dockable, and from the parent's preference list otherwise. Icons depend on the node kind,
 * and the locked icon marks named items that are not visible.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.Border;

public class UserOptionsTreeCellRenderer extends ExtDefaultTreeCellRenderer
{

/**
 * getting strings from ResourceBundle
 */
	static public ResourceBundle messages = ExtResourceBundle.loadBundle("framework.UserOptionsTreeCellRenderer");
	public DockableComponent dockable;

	public Icon	objectIcon;
	public Icon	lockedIcon;

	/**
	 * a Border instance
	 */
	public Border emptyBorder;

	/**
	 * The sandbox is taken once, when the renderer is built, and is used for every later bundle
	 * lookup.
	 */
	private Sandbox sandbox = StaticContainer.getCurrentContainer().client.getSandbox();

/**
 * Constructor for the UserOptionsTreeCellRenderer object.
 * @param dockable  a DockableComponent object.
 */

	public UserOptionsTreeCellRenderer(DockableComponent dockable)
	{
		this.dockable = dockable;
		this.emptyBorder = BorderFactory.createEmptyBorder(2,2,2,2);
		this.setBorder(emptyBorder);
		this.objectIcon			= ImageUtil.loadIcon("object.png");
		this.lockedIcon			= ImageUtil.loadIcon("objectlocked.png");
	}

	public Dimension getPreferredSize()
	{
		Dimension pref = super.getPreferredSize();
		// Only the height changes; 20 pixels of text give a 30 pixel row.
		return new Dimension(pref.width+0,pref.height+10);
	}

	public Dimension getMinimumSize()
	{
		Dimension pref = super.getMinimumSize();
		return new Dimension(pref.width+0,pref.height+10);
	}

	public Dimension getMaximumSize()
	{
		Dimension pref = super.getMaximumSize();
		return new Dimension(pref.width+0,pref.height+10);
	}


	public Component getTreeCellRendererComponent
		(
			JTree 	tree,
			Object 	value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int 	row,
			boolean hasFocus
		)
	{

		// The base class sets the defaults first; values that are not UserOptionsTreeNode keep
		// that plain rendering.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		/* Put icon and text on the node */
		if (value instanceof UserOptionsTreeNode)
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("<HTML>");

			UserOptionsTreeNode cr = (UserOptionsTreeNode)value;

			if (cr.isComponentNode()) {
				this.setIcon(null);
				buffer.append("<B>");
				// Label text is HTML-escaped so that characters such as < in a label show as text
				// inside the HTML markup.
				buffer.append(Util.escapeHtml(cr.mLabel));
				buffer.append("</B>");
			}

			UserOptionsTreeNode parent = (UserOptionsTreeNode)cr.getParent();
			if (parent == null) ;
			else
			{
				// Bundles are looked up only while the client is connected; otherwise the empty
				// array suppresses the purple prefix.
				NamedItem[] namedItems = (Client.isConnected())
                        ? sandbox.getSolutionBundles(cr.mOptionItem, 1)
                        :new NamedItem[0];


				if (namedItems.length>0 )
				{
				    buffer.append("<FONT COLOR=#800080>");
                    buffer.append(Util.escapeHtml(namedItems[0].getName()));
                    buffer.append(".</FONT>");
				}
				if (!cr.isComponentNode())
				    buffer.append(Util.escapeHtml(cr.mLabel));

				if (parent.isOptionActiveNode())
				{
					PreferenceItem activeView = null;
					// When the parent names a tab and view, the active view is looked up only if
					// that tab is the dockable's tab, and otherwise stays null. Without such ids
					// or a dockable, the parent's active preference item is used.
					if (parent.tabId >= 0 && parent.mViewId > 0 && dockable != null)
					{
						if (parent.tabId == dockable.getTabId())
							activeView = dockable.getInstanceState().getView(parent.mViewId);
					}
					else
						activeView = parent.getActiveItemPrefList().getActive();
					// Compares by identity, so only the very item object that is active gets the
					// red marker.
					if (activeView == cr.mOptionItem)
					{
						buffer.append(" <FONT COLOR=#CC0000>");
						buffer.append(Util.escapeHtml(messages.getString("_Active_")));
						buffer.append("</FONT>");
					}
				}
			}

			buffer.append("</HTML>");

			if (cr.isOptionActiveNode() || cr.isOptionNode())
				this.setIcon(null);

			if (cr.isCategoryNode())
				this.setIcon(null);

			// Named nodes always get an icon: the locked icon when their item is not visible, and
			// the object icon otherwise, including when they have no item.
			if (cr.isNamedNode()) {
				if (cr.mOptionItem != null
					&& !cr.mOptionItem.isVisible())
					this.setIcon(lockedIcon);
				else
					this.setIcon(objectIcon);
			}

			this.setText(buffer.toString());
		}
		return this;
	}
}
