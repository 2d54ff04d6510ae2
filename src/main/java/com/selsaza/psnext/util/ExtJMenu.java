package com.selsaza.psnext.util;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Menu whose text may come from a bundle ('&' marking the mnemonic) and which makes items for
 * ExtActions, naming each after the menu and the action's resource key.
 */
public class ExtJMenu extends JMenu {

	public String bundleName = null;
	public String helpKey = null;

	public ExtJMenu() {
		super();
	}

	public ExtJMenu(String text) {
		super();
		setMnemonicText(text);
	}

	public ExtJMenu(ResourceBundle bundle, String key) {
		super();
		initFromBundle(bundle, key);
	}

	/** Sets the text, a '&' in it marking the mnemonic. */
	public void setMnemonicText(String text) {
		int amp = text == null ? -1 : text.indexOf('&');
		if (amp > -1 && amp < text.length() - 1) {
			String plain = text.substring(0, amp) + text.substring(amp + 1);
			setText(plain);
			setMnemonic(plain.charAt(amp));
			setDisplayedMnemonicIndex(amp);
		} else {
			setText(text);
		}
	}

	/** Sets the text from the bundle; the menu is named "m" and the key. */
	public void initFromBundle(ResourceBundle bundle, String key) {
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			bundleName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		helpKey = key;
		setMnemonicText(bundle.getString(key));
		setName("m" + key);
	}

	private ExtJMenuItem createItem(ExtAction action) {
		ExtJMenuItem item = new ExtJMenuItem(action);
		item.setName(getName() + action.getResourceKey());
		// menus show the action's text; the icon of the action stays for tool bars
		item.setToolTipText(null);
		return item;
	}

	/** Before the menu opens, its actions take the enabled state of the current selection. */
	@Override
	public void setPopupMenuVisible(boolean visible) {
		if (visible) {
			for (Component c : getMenuComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() instanceof ExtAction)
					((ExtAction) ((JMenuItem) c).getAction()).updateEnabled();
			}
		}
		super.setPopupMenuVisible(visible);
	}

	/** Adds an item for the action at the end. */
	public ExtJMenuItem addActionItem(ExtAction action) {
		ExtJMenuItem item = createItem(action);
		add(item);
		return item;
	}

	public ExtJMenuItem addAction(ExtAction action) { return addActionItem(action); }

	public ExtJMenuItem insertActionItem(ExtAction action, int index) {
		ExtJMenuItem item = createItem(action);
		insert(item, index);
		return item;
	}

	public ExtJMenuItem addActionItemAt(ExtAction action, int index) { return insertActionItem(action, index); }
	public ExtJMenuItem insertAction(ExtAction action, int index) { return insertActionItem(action, index); }

	/** Adds a check box item for the action at the end. */
	public ExtJCheckBoxMenuItem addCheckBoxActionItem(ExtAction action) {
		ExtJCheckBoxMenuItem item = new ExtJCheckBoxMenuItem(action);
		item.setName(getName() + action.getResourceKey());
		item.setToolTipText(null);
		add(item);
		return item;
	}

	/**
	 * Hides the separators that would show with nothing between them: at the start, at the end,
	 * and after another visible separator, seen over the visible items.
	 */
	public void hideEmptySections() {
		Component[] items = getMenuComponents();
		Component lastShown = null;
		for (Component c : items) {
			if (c instanceof JPopupMenu.Separator) {
				boolean show = lastShown != null && !(lastShown instanceof JPopupMenu.Separator);
				c.setVisible(show);
				if (show)
					lastShown = c;
			} else if (c.isVisible()) {
				lastShown = c;
			}
		}
		if (lastShown instanceof JPopupMenu.Separator)
			lastShown.setVisible(false);
	}
}
