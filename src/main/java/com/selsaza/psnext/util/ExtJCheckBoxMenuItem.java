package com.selsaza.psnext.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Check box menu item whose text may come from a bundle ('&' marking the mnemonic) or from an ExtAction.
 */
public class ExtJCheckBoxMenuItem extends JCheckBoxMenuItem {

	public String bundleName = null;
	public String helpKey = null;

	public ExtJCheckBoxMenuItem() {
		super();
	}

	public ExtJCheckBoxMenuItem(String text) {
		super();
		setMnemonicText(text);
	}

	public ExtJCheckBoxMenuItem(ResourceBundle bundle, String key) {
		super();
		initFromBundle(bundle, key);
	}

	public ExtJCheckBoxMenuItem(Action action) {
		super(action);
		if (action instanceof ExtAction) {
			ExtAction ext = (ExtAction) action;
			ext.setMenuItem(this);
			Object selected = ext.getValue(Action.SELECTED_KEY);
			if (selected instanceof Boolean)
				setSelected(((Boolean) selected).booleanValue());
			if (ext.getResourceKey() != null)
				setName("m" + ext.getResourceKey());
		}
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

	/** Sets the text from the bundle; the key names the item. */
	public void initFromBundle(ResourceBundle bundle, String key) {
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			bundleName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		helpKey = key;
		setMnemonicText(bundle.getString(key));
		setName(key);
	}

	public void setTextFromBundle(ResourceBundle bundle, String key) { initFromBundle(bundle, key); }

	/** Sets the text from a bundle pattern filled with the arguments. */
	public void initFromBundleWithArgs(ResourceBundle bundle, String key, Object[] args) {
		initFromBundle(bundle, key);
		setMnemonicText(MessageFormat.format(bundle.getString(key), args));
	}

	public void setToolTipFromBundle(ResourceBundle bundle, String key) {
		setToolTipText(bundle.getString(key));
	}

	public ExtAction getExtAction() {
		return getAction() instanceof ExtAction ? (ExtAction) getAction() : null;
	}

	/** The name of the item's action (its resource key), else the item's name. */
	public String getActionName() {
		ExtAction a = getExtAction();
		if (a != null && a.getResourceKey() != null)
			return a.getResourceKey();
		return helpKey != null ? helpKey : getName();
	}
}
