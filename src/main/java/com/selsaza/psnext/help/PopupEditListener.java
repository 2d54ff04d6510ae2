/*
 * install gives a component a popup menu with one Edit item, whose PopupActionListener sends the
 * menu's invoker to Help.editHelp. The PopupEditListener attached to the menu has empty callbacks,
 * so all behaviour comes from that item.
 */
package com.selsaza.psnext.help;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupEditListener implements PopupMenuListener {

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public static void install(JComponent c) {
		JPopupMenu popupMenu = new JPopupMenu("Popup");

		JMenuItem tip = new JMenuItem("Edit");
		tip.addActionListener(new PopupActionListener());
		popupMenu.add(tip);

		PopupEditListener listener = new PopupEditListener();
		popupMenu.addPopupMenuListener(listener);

		// setComponentPopupMenu replaces any popup menu the component already had.
		c.setComponentPopupMenu(popupMenu);
	}

}
