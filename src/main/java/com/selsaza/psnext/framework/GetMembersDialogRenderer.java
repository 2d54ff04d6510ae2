/*
 * Renders the rows of the member-picking tree in a GetMembersDialog, choosing an icon and a
 * localized tooltip from the type of object each node holds. Each call lets the base renderer set
 * default text, icon and colors, unwraps the node to its stored object, then overrides icon, text
 * and tooltip by type. When the dialog reports it is not enabled, rows the dialog can select get a
 * light grey background. A nested renderer instead outlines selected rows in that state.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;

public class GetMembersDialogRenderer extends ExtDefaultTreeCellRenderer {
	/**
	 * Shared by both renderers; every tooltip and the group-label keywords below are looked up
	 * here.
	 */
	public static ResourceBundle resourceBundle = 
		ExtResourceBundle.forBaseName("framework.GetMembersDialog");

	private ImageIcon usersGroupIcon = ImageUtil.loadIcon("aclusers.png");
	private ImageIcon userIcon = ImageUtil.loadIcon("acluser.png");
	private ImageIcon personIcon = ImageUtil.loadIcon("aclres.png");
	private ImageIcon resourcesGroupIcon = ImageUtil.loadIcon("aclress.png");
	private ImageIcon genericIcon = ImageUtil.loadIcon("aclgeneric.png");
	private ImageIcon genericOrgIcon = ImageUtil.loadIcon("aclgenorg.png");
	private ImageIcon genericUserGroupIcon = 
		ImageUtil.loadIcon("aclgenusergrp.png");
	private ImageIcon genericOrgGroupIcon = ImageUtil.loadIcon("aclgenorggrp.png");

	/**
	 * Consulted on every paint for the enabled state and for which objects can be selected.
	 */
	private GetMembersDialog dialog;

	public GetMembersDialogRenderer(GetMembersDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object nodeValue,
		boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Runs first so that every branch below only overrides what it needs. Rows that set no
		// text, such as BasicUser, keep the text the base renderer produced.
		super.getTreeCellRendererComponent(tree, nodeValue, sel, expanded, leaf, row, hasFocus);

		// After this, nodeValue is the stored object rather than the node, so the type checks and
		// isSelectableObject see the domain object. Other node types are passed through unchanged.
		if (nodeValue instanceof DefaultMutableTreeNode)
			nodeValue = ((DefaultMutableTreeNode) nodeValue).getUserObject();
		else if (nodeValue instanceof HCTreeNode)
			nodeValue = ((HCTreeNode) nodeValue).getUserObject2();

		if (nodeValue instanceof Organization) {
			Organization organization = (Organization) nodeValue;

			setIcon(organization.getIcon());

			setText(organization.getName());
			// An organization without a workflow is offered as a whole; one with a workflow is
			// offered as all of its users.
			if (organization.getWorkFlow() == null)
				setToolTipText(resourceBundle.getString("select_entire_Organization"));
			else
				setToolTipText(resourceBundle.getString("Select_all_users_under_this"));
		} else if (nodeValue instanceof BasicUser) {
			setIcon(userIcon);
			setToolTipText(resourceBundle.getString("Select_to_add_this_user_"));
		} else if (nodeValue instanceof Field) {
			Field field = (Field) nodeValue;

			// flag 16384 marks organization fields; range type -1 marks multiple values
			if (field.hasFlags(16384)) {
				if (field.getRangeType() == -1)
					setIcon(genericOrgGroupIcon);
				else setIcon(genericOrgIcon);
			} else {
				if (field.getRangeType() == -1)
					setIcon(genericUserGroupIcon);
				else setIcon(genericIcon);
			}

			setToolTipText(resourceBundle.getString("Select_to_add_this_generic"));
		} else if (nodeValue instanceof Person) {
			setIcon(personIcon);
			setToolTipText(resourceBundle.getString("Select_to_add_this_person_"));
		} else if (nodeValue instanceof LaborResource) {
			setIcon(((LaborResource) nodeValue).getIcon());
			setToolTipText(resourceBundle.getString("Select_to_add_this_person_"));
		} else if (nodeValue instanceof Cost) {
			setIcon(((Cost) nodeValue).getIcon());
			setToolTipText(resourceBundle.getString("Select_to_add_this_person_"));
		} else if (nodeValue instanceof String) {
			String nodeString = (String) nodeValue;
			// Plain string rows are group labels, matched case-insensitively by substring against
			// localized words. Generic is tested first, so a label containing both Generic and
			// User gets an empty tooltip and keeps the base renderer's icon.
			if (nodeString.toLowerCase().indexOf(resourceBundle.getString("Generic").toLowerCase()) > -1) {
				setToolTipText("");
			} else if (nodeString.toLowerCase().indexOf(resourceBundle.getString("User").toLowerCase()) > -1) {
				setIcon(usersGroupIcon);
				setToolTipText(resourceBundle.getString("Select_all_users_"));
			} else if (nodeString.toLowerCase().indexOf(resourceBundle.getString("Resource").toLowerCase()) > -1) {
				setIcon(resourcesGroupIcon);
				setToolTipText(resourceBundle.getString("Select_all_resources_"));
			} else {
				setToolTipText(null);
			}
		} else setToolTipText(resourceBundle.getString("Select_all_members_"));

		// The grey background marks rows that stay selectable while the dialog is not enabled.
		if (!dialog.isEnabledState()) {
			if (dialog.isSelectableObject(nodeValue))
				setBackgroundNonSelectionColor(new Color(230, 230, 230));
			else setBackgroundNonSelectionColor(getBackground());
		}

		return this;
	}

	/**
	 * Alternative renderer that leaves icons and tooltips to the base class and changes only how
	 * selected rows look.
	 */
	public static class MyTreeRenderer extends ExtDefaultTreeCellRenderer {
		/**
		 * No constructor sets this, so it must be assigned before the tree first paints.
		 */
		public GetMembersDialog dialog;
		/**
		 * Captured at construction so the border can be restored after a row was outlined.
		 */
		private final Border defaultBorder = getBorder();
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object nodeValue,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, nodeValue, sel, expanded,
				leaf, row, hasFocus);

			// Only selected rows are outlined while the dialog is not enabled; every other row
			// gets the original border back, because the renderer component is reused across rows.
			if (!dialog.isEnabledState() && sel) {
				setBorder(BorderFactory.
					createLineBorder(Color.black, 1));
				setBackgroundSelectionColor(new Color(230, 230, 230));
			} else {
				setBorder(defaultBorder);
			}

			return this;
		}
	}
}
