/*
 * Handles the Edit item of menus built by PopupEditListener.install. It walks from the menu item
 * to its JPopupMenu and on to the menu's invoker. A JComponent invoker goes to Help.editHelp and
 * is revalidated when that call returns true.
 */
package com.selsaza.psnext.help;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupActionListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println("Selected: " + e.getActionCommand());
		if (e.getActionCommand().equals("Edit")) {
			Component comp = ((JPopupMenu) ((JMenuItem) e.getSource()).getParent()).getInvoker();
			if (comp instanceof JComponent) {
				JComponent jc = ((JComponent) comp);
				if (Help.editHelp((Object) jc) == true) {
					jc.revalidate();
				}
			}
		}
	}
}
