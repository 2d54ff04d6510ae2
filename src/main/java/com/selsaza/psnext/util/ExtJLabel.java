package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

/**
 * Label whose text may come from a bundle (a '&' marking the mnemonic of the component it labels),
 * taking part in help and help editing. See ExtJRadioButton.
 */
public class ExtJLabel extends JLabel implements ToolTipProvider {

	public JToolTip toolTip = null;
	public String bundleName = null;
	/** The bundle key of the text; an empty key is not null, so the tip key is "_Tip" until bound. */
	public String helpKey = "";
	public String tipKey = null;
	public boolean helpPending = true;
	private boolean showHighlight = false;

	public ExtJLabel() {
		this(true);
	}

	/** @param helpEnabled false keeps the label out of help (no registration, no help editing) */
	public ExtJLabel(boolean helpEnabled) {
		super();
		helpPending = helpEnabled;
		if (helpEnabled && Util.isHelpEditAllowed() && Util.isHelpEditMode())
			addMouseListener(new PopupHelpEditListener());
	}

	public ExtJLabel(String text) {
		this();
		setText(text);
	}

	public ExtJLabel(Icon icon) {
		this();
		setIcon(icon);
	}

	public ExtJLabel(String text, int horizontalAlignment) {
		this(text);
		setHorizontalAlignment(horizontalAlignment);
	}

	public ExtJLabel(ResourceBundle bundle, String key) {
		this();
		setBundleText(bundle, key);
	}

	public ExtJLabel(BundleString bundleString) {
		this(bundleString.getBundle(), bundleString.getKey());
	}

	private static String baseNameOf(ResourceBundle bundle) {
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			return ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		return null;
	}

	// converts & to the mnemonic of the labelled component; an HTML text (its entities) is set as it is
	@Override
	public void setText(String text) {
		int mnePos = text == null || BasicHTML.isHTMLString(text) ? -1 : text.indexOf('&');
		if (mnePos > -1 && mnePos < text.length() - 1) {
			String plain = text.substring(0, mnePos) + text.substring(mnePos + 1);
			super.setText(plain);
			setDisplayedMnemonic(plain.charAt(mnePos));
			setDisplayedMnemonicIndex(mnePos);
		} else {
			super.setText(text);
		}
	}

	/** Sets the text as it is, a '&' included (HTML texts). */
	public void setRawText(String text) {
		super.setText(text);
	}

	/** The bundle text of the label (the bundle and key setBundleText was given), or null if its text was set directly. */
	public BundleString getBundle() {
		return bundleName == null ? null : new BundleString(bundleName, helpKey);
	}

	/** Sets the text from the bundle; the key is the help key and names the label. */
	public void setBundleText(ResourceBundle bundle, String key) {
		bundleName = baseNameOf(bundle);
		helpKey = key;
		setText(bundle.getString(key));
		if (getName() == null)
			setName(key);
	}

	public void setLocalizedText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void bindText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setTextFromBundle(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setLabelFromBundle(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void initText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setTextKey(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void bindResource(ResourceBundle bundle, String key) { setBundleText(bundle, key); }

	public void setBundleString(BundleString bundleString) {
		setBundleText(bundleString.getBundle(), bundleString.getKey());
	}

	/** Sets the text from the bundle, wrapped as HTML so it breaks into lines. */
	public void setBundleHtmlText(ResourceBundle bundle, String key) {
		bundleName = baseNameOf(bundle);
		helpKey = key;
		String text = bundle.getString(key);
		setRawText(text.startsWith("<html>") ? text : "<html>" + text + "</html>");
	}

	/** Sets the text from a bundle pattern filled with the arguments (MessageFormat). */
	public void setFormattedText(ResourceBundle bundle, String key, Object[] args) {
		bundleName = baseNameOf(bundle);
		helpKey = key;
		setText(MessageFormat.format(bundle.getString(key), args));
	}

	/** As setFormattedText, with the tool tip of the key ("key_Tip"). */
	public void setFormattedTextWithTip(ResourceBundle bundle, String key, Object[] args) {
		setFormattedText(bundle, key, args);
		tipKey = key + "_Tip";
		setToolTipText(bundle.getString(tipKey));
	}

	/**
	 * Sets the text from the bundle; with withTip also its tool tip ("key_Tip").
	 */
	public void bindResourceWithTip(ResourceBundle bundle, String key, boolean withTip) {
		setBundleText(bundle, key);
		if (withTip) {
			tipKey = key + "_Tip";
			setToolTipText(bundle.getString(tipKey));
		}
	}

	/** The key of the tool tip in the label's bundle. */
	public void setToolTipKey(String key) {
		tipKey = key;
	}

	/** The key set by setToolTipKey (null when none was set). */
	public String getToolTipKey() {
		return tipKey;
	}

	public void bindToolTipKey(ResourceBundle bundle, String key) {
		if (bundleName == null)
			bundleName = baseNameOf(bundle);
		tipKey = key;
		setToolTipText(bundle.getString(key));
	}

	/** Labels the component (its mnemonic goes to it) and names it. */
	public void labelComponent(Component component, String name) {
		setLabelFor(component);
		if (component != null && name != null)
			component.setName(name);
	}

	public String getResourceKey() {
		return helpKey;
	}

	/** Paints the background in the selection colour while set. */
	public void setShowHighlight(boolean show) {
		showHighlight = show;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (showHighlight) {
			Color c = UIManager.getColor("List.selectionBackground");
			if (c != null) {
				g.setColor(c);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
		super.paintComponent(g);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (helpPending) {
			Help.getInstance().registerComponent(this);
			helpPending = false;
		}
	}

	@Override
	public String getBundleName() {
		return bundleName;
	}

	@Override
	public String getHelpKey() {
		return helpKey;
	}

	@Override
	public String getHelpText() {
		String text = getText();
		int mnemonicIndex = getDisplayedMnemonicIndex();
		if (text != null && mnemonicIndex > -1 && mnemonicIndex < text.length()) {
			text = text.substring(0, mnemonicIndex) + "&" + text.substring(mnemonicIndex);
		}
		return text;
	}

	@Override
	public void setHelpText(String helpText) {
		setText(helpText);
	}

	@Override
	public JToolTip createToolTip() {
		if (toolTip == null) {
			toolTip = new JCustomToolTip(this, true);
		}
		return toolTip;
	}

	@Override
	public String getTipTitle() {
		if (tipKey != null)
			return tipKey;
		if (helpKey != null) {
			return helpKey + "_Tip";
		}
		return getName() + "_Tip";
	}

	@Override
	public String getToolTipText() {
		String text = super.getToolTipText();
		if (text == null || text.length() <= 0) {
			text = Help.getToolTipText(bundleName, getTipTitle());
		}
		return text;
	}

	@Override
	public void setTipTitle(String value) {
		setToolTipText(value);
	}

	@Override
	public void setToolTipText(String value) {
		putClientProperty("ToolTipText", value);
	}
}
