package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders user option list entries as HTML, marking the active item.
 */
public class UserOptionsListCellRenderer extends DefaultListCellRenderer {

	// static members
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.UserOptionsListCellRenderer");
           
	//! The dockable component whose preferences should be rendered.
	public DockableComponent dockable;
	
	// Current Sandbox
	public Sandbox sandbox;

	/****************************************************************
	 **                    Constructors/Initializers
	 ****************************************************************/
	
	/**
	 * Constructs the renderer.
	 * @param target current dockable
	 */
	public UserOptionsListCellRenderer(DockableComponent target) {
		dockable = target;
		// The sandbox is taken from the current container and not from the caller, so it is the
		// workspace sandbox at the time the renderer is built.
		sandbox = StaticContainer.getCurrentContainer().client.getSandbox();
	} // end constructor

	/**
	 * Returns the custom component to be used for rendering the cell in the data display.
	 * 
	 * @param list The list to render for.
	 * @param value The value of the cell.
	 * @param index the list index of this cell.
	 * @param isSelected Whether the cell is selected.
	 * @param cellHasFocus Whether the cell is focused.
	 * @return The custom component to be used for rendering the cell.
	 */
	@Override
	public Component getListCellRendererComponent(final JList list, 
		final Object value,
		final int index,
		final boolean isSelected,
		final boolean cellHasFocus) {
		
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        UserOptionsTreeNode node = ((UserOptionsTreeNode)value);
		StringBuffer b = new StringBuffer();
		b.append("<HTML>");
		NamedItem[] array;
		// Related-item prefixes are shown only in the full client; otherwise the list has no
		// related items.
		if (Util.isFatClient()) {
			array = sandbox.getSolutionBundles(node.mOptionItem, 1);
		}
		else {
			array = new NamedItem[0];
		}
		// Only the first related item's name is used, drawn in purple as a prefix ending in a dot.
		if (array.length > 0) {
			b.append("<FONT COLOR=#800080>");
			b.append(Util.escapeHtml(array[0].getName()));
			b.append(".</FONT>");
		}

		b.append(Util.escapeHtml(node.mLabel));
        UserOptionsTreeNode top = (UserOptionsTreeNode)node.getParent();
		if (top != null && top.isOptionActiveNode()) {
			PreferenceItem item = null;
			// A negative tab, a view id below 1, or no dockable means the global active item is
			// used; a tab other than the dockable's leaves item null, so no marker is shown.
			if (top.tabId < 0 || top.mViewId < 1 || dockable == null) {
				item = top.getActiveItemPrefList().getActiveItem();
			}
			else if (top.tabId == dockable.getTabId()) {
				item = dockable.getInstanceState().getPreference(top.mViewId);
			}
			if (item == node.mOptionItem) {
				b.append(" <FONT COLOR=#CC0000>");
				b.append(Util.escapeHtml(resourceBundle.getString("_Active_")));
				b.append("</FONT>");
			}

		}
		b.append("</HTML>");

		setText(b.toString());
		return this;
	}

}
