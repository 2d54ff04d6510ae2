/*
 * Text field that supplies its own tooltip and help data. An explicitly set tooltip is returned
 * first; otherwise Help.getText looks the tip up using the help group and a tip title built from
 * the bound resource key or the component name. bindResource ties the field to a bundle key,
 * clears any explicit tip so the lookup is used, and renames the field, which registers it with
 * Help.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.JToolTip;
import javax.swing.JTextField;

/**
 * Extensions to JTextField with popup help and resource-bound tooltip support.
 */

public class ExtJTextField extends JTextField implements ToolTipProvider {
	/**
	 * When true, paintComponent turns on antialiasing before the normal painting.
	 */
	private boolean outlined = false;

	/**
	 * Created on the first createToolTip call and reused after that.
	 */
	public JToolTip toolTip = null;

	public ExtJTextField() {
		super();
	}

	public ExtJTextField(String text) {
		super(text);
	}

	public void setOutlined(boolean on) {
		outlined = on;
	}

	private PopupHelpEditListener helpEditListener = null;

	@Override
	public void addNotify() {
		super.addNotify();
		// Runs on each addNotify, but the edit listener is added only once per component.
		if (helpEditListener == null && Util.isPopupHelpEnabled() && Util.isHelpEditMode()) addMouseListener(helpEditListener = new PopupHelpEditListener());
	}

	public String resourceKey = null;
	public String helpGroup = null;

	/**
	 * Empty means not bound, so getTipTitle falls back to the component name.
	 */
	public String resourceName = "";

	@Override
	public void setName(String name) {
		super.setName(name);
		// Runs on every rename, including the one made by bindResource.
		Help.getInstance().register(this);
	}

	public void bindResource(ResourceBundle resource, String key) {
		resourceName = key;
		// The bundle must be an ExtResourceBundle.ForgivingResourceBundle, or this cast throws
		// ClassCastException.
		helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)resource).baseName;
		// Clearing the explicit tip makes getToolTipText fall through to the help lookup.
		setToolTipText(null);
		setName(key);
	}

	@Override
	public String getHelpGroup() {
		return helpGroup;
	}

	@Override
	public String getHelpSection() {
		return null;
	}

	public void setResourceKey(String key) {
		resourceKey = key;
	}

	@Override
	public String getHelpTopic() {
		return null;
	}

	@Override
	public void setHelpTitle(String s) {
	}

	@Override
	public JToolTip createToolTip() {
		if (toolTip == null)
			toolTip = new JCustomToolTip(this , true);
		return toolTip;
	}

	@Override
	public String getTipTitle() {
		// For key "Search" this gives "Search_Tip"; with no key and name "txt" it gives "txt_Tip";
		// with neither it gives null.
		if (resourceName != null && resourceName.length() > 0)
			return resourceName + "_Tip";
		if (getName() != null && getName().length() > 0)
			return getName() + "_Tip";
		return null;
	}

	@Override
	public String getToolTipText() {
		// a tooltip that was set explicitly wins over the help lookup
		final String s = super.getToolTipText();
		if (s != null && s.length() > 0) return s;
		else return Help.getText(helpGroup, getTipTitle());
	}

	@Override
	public void setTipTitle(String s) {
		setToolTipText(s);
	}

	@Override
	public void setToolTipText(String text) {
		// Writes the client property that super.getToolTipText reads, bypassing
		// JComponent.setToolTipText.
		putClientProperty("ToolTipText" , text);
	}

	@Override
	public void paintComponent(Graphics g) {
		if (outlined) Util.setAntialiasing(g, true);
		super.paintComponent(g);
	}
	
    public void setLocalizedText(LocalizableString l10nString) {
    	setText(l10nString.getLocalized());
    	// The text is set before the status bar update is triggered.
    	l10nString.showStatusBar();
    }
}
