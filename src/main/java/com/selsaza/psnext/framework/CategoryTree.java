package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.NamedItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 *
 * General superclass used for category trees.
 * @exclude
 *
 */
public class CategoryTree extends ExtJTree
{
	/**
	 * Serial version UID.
	 */
	public static final long serialVersionUID = -3887098084311260894L;

	/**
	 * The text field used to display selected category.
	 */
	private JTextField textField;

	/**
	 * The popup menu used to sort categories.
	 */
	private CategoryTreePopupMenu popupMenu;

	/**
	 * The listener for tree events.
	 */
	private CategoryTreeListener listener;

	/**
	 * The index of the row whose background should be highlighted.
	 */
	private int highlightRow;

	/**
	 * @return the index of the row whose background should be highlighted.
	 */
	public int getHighlightRow()
	{
		return highlightRow;
	}

	/**
	 * Retrieves the listener for tree events.
	 * @return The listener for tree events.
	 */
	private CategoryTreeListener getListener()
	{
		return listener;
	}

	/**
	 * @return The text field used to display selected category.
	 */
	private JTextField getTextField()
	{
		return textField;
	}

	/**
	 * @return The popup menu used to sort categories.
	 */
	private CategoryTreePopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded,
					 boolean leaf, int row, boolean hasFocus)
	{
		// Named items show their name rather than toString(); a null value renders as an empty
		// string so the tree never shows "null".
		if (value instanceof NamedItem)
		{
			return ((NamedItem) value).getName();
		}
		else if (value != null)
			return value.toString();
		else
			return "";
	}

	/**
	 * Called when the tree selection has changed.
	 */
	public void onSelectionChanged()
	{
		// Only a BasicHierarchicalCategory updates the text field and listener; clearing the
		// selection or picking another node type leaves both unchanged.
		Object node = getLastSelectedPathComponent();
		if (node instanceof BasicHierarchicalCategory)
		{
			BasicHierarchicalCategory category = (BasicHierarchicalCategory) node;
			// The text field and listener are both optional, so each is checked for null
			// separately.
			if (getTextField() != null)
			{
				getTextField().setText(category.toString());
				getTextField().setToolTipText(category.getPathString());
			}

			if (getListener() != null)
				getListener().onCategorySelected(category);
		}
	}

	/**
	 * Shows the popup menu at given mouse event coordinates.
	 * @param event The mouse event used to show the popup menu.
	 */
	private void showPopupMenu(MouseEvent event)
	{
		// Reorganization menus are checked before organization menus; the order matters if one
		// menu type is a subclass of the other.
		if (getPopupMenu() instanceof ReOrganizationTreePopupMenu)
		{
			// A click outside any row gives a null path, so the menu is still shown but keeps its
			// previously set target.
			TreePath path = getPathForLocation(event.getX(), event.getY());
			if (path != null)
			{
				// This cast assumes every node in a tree using this menu is a ReOrganization; any
				// other node type throws ClassCastException.
				ReOrganization obj = (ReOrganization) path.getLastPathComponent();
				((ReOrganizationTreePopupMenu) getPopupMenu()).setReOrganization(obj);
				((ReOrganizationTreePopupMenu) getPopupMenu()).setRowIndex(getRowForLocation(event.getX(), event.getY()));
			}
		}
		else if (getPopupMenu() instanceof OrganizationTreePopupMenu)
		{
			TreePath path = getPathForLocation(event.getX(), event.getY());
			if (path != null)
			{
				// This cast likewise assumes every node is an Organization.
				Organization obj = (Organization) path.getLastPathComponent();
				((OrganizationTreePopupMenu) getPopupMenu()).setOrganization(obj);
				((OrganizationTreePopupMenu) getPopupMenu()).setRowIndex(getRowForLocation(event.getX(),
									 event.getY()));
			}
		}

		// With no popup menu set, nothing is shown.
		if (getPopupMenu() != null)
			getPopupMenu().show(event.getComponent(), event.getX(), event.getY());
	}

	/**
	 * Used to handle a mouse event.
	 * @param event The mouse event to handle.
	 */
	private void maybeShowPopup(MouseEvent event)
	{
		// Popup triggers differ by platform, some on press and some on release, so both handlers
		// check isPopupTrigger().
		if (event.isPopupTrigger())
			showPopupMenu(event);
	}

	/**
	 * Used to handle a mouse event.
	 * @param event The mouse event to handle.
	 */
	private void popupOrSelectRow(MouseEvent event)
	{
		if (event.isPopupTrigger())
			showPopupMenu(event);
		else
		{
			// A release away from any row gives -1 and leaves the selection unchanged.
			int row = getRowForLocation(event.getX(), event.getY());
			if (row >= 0)
				setSelectionRow(row);
		}
	}

	/**
	 * Used by the mouse listener.
	 * @param event The mouse event to handle.
	 * @param tree The tree for which the event is fired.
	 */
	public static void handleMousePressed(CategoryTree tree, MouseEvent event)
	{
		// Press only opens the popup; selection is made on release so a popup press does not also
		// change the selection.
		tree.maybeShowPopup(event);
	}

	/**
	 * Used by the mouse listener.
	 * @param event The mouse event to handle.
	 * @param tree The tree for which the event is fired.
	 */
	public static void handleMouseReleased(CategoryTree tree, MouseEvent event)
	{
		tree.popupOrSelectRow(event);
	}

	/**
	 * Extends the default cell renderer to add icons.
	 *
	 */
	public static class CategoryTreeRenderer extends ExtDefaultTreeCellRenderer
	{
		/**
		 * Icon displayed for an enterprise organization
		 */
		public ImageIcon corpIcon = ImageUtil.getImageIcon("aclcorp.png");

		/**
		 * Icon displayed for an organization tree
		 */
		public ImageIcon orgTreeIcon =
			ImageUtil.getImageIcon("aclorgtree.png");

		/**
		 * Icon displayed for an organization child element
		 */
		public ImageIcon orgTreeChildIcon =
			ImageUtil.getImageIcon("orgtreechild.png");

		/**
		 * Icon displayed for users
		 */
		public ImageIcon usersIcon = ImageUtil.getImageIcon("aclusers.png");

		/**
		 * Icon displayed for a user
		 */
		public ImageIcon userIcon = ImageUtil.getImageIcon("acluser.png");

		/**
		 * Icon displayed for an organization user
		 */
		public ImageIcon orgUserIcon = ImageUtil.getImageIcon("aclorguser.png");

		/**
		 * Icon displayed for resources
		 */
		public ImageIcon resourceIcon = ImageUtil.getImageIcon("aclres.png");

		/**
		 * Icon displayed for resource roles
		 */
		public ImageIcon resourceRoleIcon = ImageUtil.getImageIcon("aclress.png");

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
								  boolean sel, boolean expanded,
								  boolean leaf, int row,
								  boolean hasFocus)
		{
			// The superclass call configures this component; its return value is ignored and this
			// is returned below.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);

			if (tree instanceof CategoryTree)
			{
				// The border and background are reset on every other row because the renderer
				// component is reused for each cell.
				if (((CategoryTree) tree).getHighlightRow() == row)
				{
					setBorder(BorderFactory.createLineBorder(Color.black, 1));
					setBackgroundNonSelectionColor(Color.cyan);
				}
				else
				{
					setBorder(null);
					setBackgroundNonSelectionColor(tree.getBackground());
				}
			}

			if (value instanceof Organization)
			{
				Organization organization = (Organization) value;
				// A node with no parent category shows the enterprise icon, a childless node the
				// leaf icon, and any other node the parent icon.
				if (organization.getParentCategory() == null)
					setIcon(corpIcon);
				else if (!organization.hasChildren())
					setIcon(orgTreeChildIcon);
				else
					setIcon(orgTreeIcon);
			}

			// These icons are fetched on every paint rather than cached in fields like the
			// organization icons.
			if (value instanceof JobClassification)
			{
				JobClassification jc = (JobClassification) value;
				if (jc.getParentCategory() == null)
					setIcon(ImageUtil.getImageIcon("aclcorp.png"));
				else if (!jc.hasChildren())
					setIcon(ImageUtil.getImageIcon("jobclass.png"));
				else
					setIcon(ImageUtil.getImageIcon("jobclassparent.png"));
			}

			if (value instanceof Skill)
			{
				Skill skill = (Skill) value;
				if (skill.getParentCategory() == null)
					setIcon(corpIcon);
				else if (!skill.hasChildren())
					setIcon(ImageUtil.getImageIcon("skill.png"));
				else
					setIcon(ImageUtil.getImageIcon("skillparent.png"));
			}
			return this;
		}
	}

	/**
	 *
	 * This selection model ignores requests to select a node (path).
	 *
	 */
	public static class CategoryTreeSelectionModel extends DefaultTreeSelectionModel
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setSelectionPath(TreePath path)
		{
		}
	}
}
