package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import com.selsaza.psnext.help.HelpUtil;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Properties;

import javax.swing.JDialog;

/**
 * The program's dialogs: the title may come from a bundle, and the dialog has a help page
 * (setHelpPage) that its Help button opens (showHelp).
 */
public class ExtJDialog extends JDialog {

	/** The help page of the dialog ("" for the general help). */
	private String helpPage = "";

	/** Whether the dialog's bounds are kept (by its name, in the user's properties) and restored when shown again. */
	protected boolean persistBounds = true;

	/** A dialog is modal unless it is made otherwise (callers read its result after show). */
	public ExtJDialog() {
		this((Window) null);
	}

	public ExtJDialog(Window owner) {
		super(owner, ModalityType.APPLICATION_MODAL);
	}

	public ExtJDialog(Window owner, boolean modal) {
		super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
	}

	/** @param resizable whether the user may resize the dialog */
	public ExtJDialog(Window owner, boolean modal, boolean resizable) {
		this(owner, modal);
		setResizable(resizable);
	}

	public ExtJDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
	}

	/** A dialog whose title is the bundle's text of the key. */
	public ExtJDialog(Window owner, ResourceBundle bundle, String titleKey, boolean modal) {
		this(owner, modal);
		setTitleFromBundle(bundle, titleKey);
	}

	/** The title is the bundle's pattern of the key filled with the arguments. */
	public ExtJDialog(Window owner, ResourceBundle bundle, String titleKey, Object[] titleArgs, boolean modal) {
		this(owner, modal);
		setTitleFromBundle(bundle, titleKey, titleArgs);
	}

	/** @param resizable whether the user may resize the dialog */
	public ExtJDialog(Window owner, ResourceBundle bundle, String titleKey, boolean modal, boolean resizable) {
		this(owner, bundle, titleKey, modal);
		setResizable(resizable);
	}

	public ExtJDialog(Window owner, BundleString title, boolean modal) {
		this(owner, modal);
		setTitle(title.toString());
	}

	public void setTitleFromBundle(ResourceBundle bundle, String key, Object[] args) {
		if (args == null)
			setTitleFromBundle(bundle, key);
		else
			setFormattedTitle(bundle, key, args);
	}

	/**
	 * Shows the dialog centred over the given area (a window's bounds). It is shown through the
	 * dialog's own show, so a subclass whose show() centres it (OpenSaveDialog) may call this.
	 */
	public void showCentered(Rectangle area) {
		Dimension size = getSize();
		setLocation(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2);
		super.show();
	}

	/** Shows the dialog centred over the given component (the whole screen for null). */
	public void showCentered(Component over) {
		showRelativeTo(over);
	}

	public void showRelativeTo(Component over) {
		setLocationRelativeTo(over);
		super.show();
	}

	public void setTitleFromBundle(ResourceBundle bundle, String key) {
		setTitle(bundle.getString(key));
	}

	public void setBundleTitle(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }
	public void setBundleTitle(ResourceBundle bundle, String key, Object[] args) { setTitleFromBundle(bundle, key, args); }

	/** Names the dialog (Component.setName), by which the recorder finds it. */
	public void setDialogName(String name) { setName(name); }
	public void setLocalizedTitle(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }

	/** Sets the title from a bundle pattern filled with the arguments. */
	public void setFormattedTitle(ResourceBundle bundle, String key, Object[] args) {
		setTitle(MessageFormat.format(bundle.getString(key), args));
	}

	public void setHelpPage(String page) {
		helpPage = page;
	}

	public void setHelpId(String page) { setHelpPage(page); }
	public void setHelpTopic(String page) { setHelpPage(page); }

	public String getHelpPage() {
		return helpPage;
	}

	/** Opens the help page (a page of the help, see HelpUtil.openHelpPage). */
	public void openHelp(String page) {
		HelpUtil.openHelpPage(page == null || page.length() == 0 ? "index" : page);
	}

	public void setPersistBounds(boolean persist) {
		persistBounds = persist;
	}

	/**
	 * The key the dialog's session state is kept under: by default its class, so dialogs of one
	 * kind share it; subclasses add what tells their instances apart (the edited collection,
	 * project ...).
	 */
	public Object getDialogKey() {
		return getClass();
	}

	private String boundsKey() {
		String name = getName();
		return persistBounds && name != null && name.length() > 0 ? "DialogBounds." + name : null;
	}

	/**
	 * @return the bounds kept for this dialog under its name, or null when none are kept (or the
	 *         entry is malformed): then the dialog keeps its own bounds.
	 */
	public Rectangle getSavedBounds() {
		String key = boundsKey();
		String value = key == null ? null : Util.getUserProperties().getProperty(key);
		if (value == null)
			return null;
		String[] v = value.split(",");
		try {
			return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
					Integer.parseInt(v[2]), Integer.parseInt(v[3]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Showing restores the bounds kept under the dialog's name; hiding keeps them (see persistBounds). */
	@Override
	public void setVisible(boolean visible) {
		String key = boundsKey();
		if (key != null && visible && !isVisible()) {
			Rectangle r = getSavedBounds();
			if (r != null) {
				Util.fitToScreen(r);
				setBounds(r);
			}
		} else if (key != null && !visible && isVisible()) {
			Properties p = Util.getUserProperties();
			Rectangle r = getBounds();
			p.setProperty(key, r.x + "," + r.y + "," + r.width + "," + r.height);
			Util.saveUserProperties(p);
		}
		super.setVisible(visible);
	}

	/** A dialog packed larger than the screen (e.g. the Assign dialog's three grids) is shown within it. */
	@Override
	public void show() {
		if (!isVisible()) {
			Rectangle r = getBounds();
			Util.fitToScreen(r);
			setBounds(r);
		}
		super.show();
	}

	/** Opens the dialog's help page. */
	public void showHelp() {
		openHelp(helpPage);
	}

	/**
	 * The hook the sandbox messenger calls for a dialog registered with it as a MessageListener
	 * (source, message type as in MessageListener.onMessage). Dialogs that show sandbox data
	 * override it to refresh; a plain dialog shows none, so it has nothing to refresh.
	 */
	public void onMessage(Object source, int type) {
	}
}
