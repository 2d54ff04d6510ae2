/*
 * Opens a one-item edit menu on a popup trigger, checking both press and release because platforms
 * report the trigger at different points. The clicked component, or the ExtJComboBox or
 * ExtJSpinner that encloses it, is stored in target. Choosing the item passes target to
 * Help.editHelp and revalidates it when that returns true. target is shared with the menu's
 * action, so it always holds the component from the most recent trigger.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJSpinner;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupHelpEditListener extends MouseAdapter {
	public JComponent target = null;

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {

		if (e.isPopupTrigger()) {
			if (e.getComponent() instanceof JComponent) {
				target = (JComponent) e.getComponent();
				if (target.getParent() instanceof ExtJComboBox) {
					target = (ExtJComboBox) target.getParent();
				} else if (target.getParent().getParent() instanceof ExtJSpinner) {
					target = (ExtJSpinner) target.getParent().getParent();
				}
				showMenu(e);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// Releases over a menu item are ignored, so no new menu is built on top of one already
			// showing.
			if (e.getComponent() instanceof JMenuItem) {
				return;
			}
			if (e.getComponent() instanceof JComponent) {
				target = (JComponent) e.getComponent();

				/* Special case for combo boxes and spinners */

				if (target.getParent() instanceof ExtJComboBox) {
					target = (ExtJComboBox) target.getParent();
				} else if (target.getParent().getParent() instanceof ExtJSpinner) {
					target = (ExtJSpinner) target.getParent().getParent();
				}

				showMenu(e);
			}
		}
	}

	public void showMenu(MouseEvent e) {

		JPopupMenu popupMenu = new JPopupMenu("Popup");
		JMenuItem tip = null;

		// The label comes from the event source, which may differ from target after the combo box
		// or spinner substitution. Any other source gets plain Edit.
		Object comp = e.getSource();
		if (comp instanceof ExtJTitledPanel) {
			tip = new JMenuItem("Edit Border");
		} else if (comp instanceof ExtJTabbedPane) {
			tip = new JMenuItem("Edit Tab");
		} else {
			tip = new JMenuItem("Edit");
		}

		popupMenu.add(tip);

		popupMenu.show(e.getComponent(), e.getX(), e.getY());

		// The listener is added after show. Both steps run on the event dispatch thread, so it is
		// in place before the item can be chosen.
		tip.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("Edit") || e.getActionCommand().equals("Edit Tab") || e.getActionCommand().equals("Edit Border")) {
					if (Help.editHelp((Object) target) == true) {
						target.revalidate();
					}
				}
			}
		});
	}
}
