/*
 * Panel that supplies its own tooltip the same way the extended text field does: an explicitly set
 * tip wins, otherwise Help.getText is asked with the help group and a tip title from the bound key
 * or the panel name. Registration with Help happens in addNotify, only on the first call, guarded
 * by helpRegistered. bindResource takes the help group from the bundle's base name and clears the
 * explicit tip. Help section and topic are always null.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ResourceBundle;

import javax.swing.JToolTip;

/**
 * Panel with popup help and resource-bound tooltip support.
 */

public class ExtJTipProviderPanel extends ExtJPanel implements ToolTipProvider {
	
	/**
	 * Built lazily by createToolTip and shared by later tooltips.
	 */
	public JToolTip toolTip = null;

	public String helpSection = null;
	public String helpGroup = null;

	/**
	 * Empty means not bound; getTipTitle then tries the panel name.
	 */
	public String resourceName = "";
	// true until the panel has been registered with help
	public boolean helpRegistered = true;

	/**
	 * Kept so repeated addNotify calls do not stack more listeners.
	 */
	private PopupHelpEditListener popupHelpEditListener = null;

	public ExtJTipProviderPanel(LayoutManager layout , boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public ExtJTipProviderPanel(boolean isDoubleBuffered) {
		super(new FlowLayout(),isDoubleBuffered);
	}

	public ExtJTipProviderPanel() {
		this(true);
	}

	@Override
	public void setName(String nm) {
		super.setName(nm);
	}
	
	public void bindResource(ResourceBundle resource, String key) {
		resourceName = key;
		// Requires an ExtResourceBundle.ForgivingResourceBundle; any other bundle type fails this
		// cast.
		helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)resource).baseName;
		// Clears the explicit tip so getToolTipText uses the help lookup.
		setToolTipText(null);
		setName(key);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Checked on each addNotify, so the listener is added the first time both help modes are
		// on while the panel is shown.
		if (Util.isPopupHelpEnabled() && Util.isHelpEditMode() && popupHelpEditListener == null) {
			popupHelpEditListener = new PopupHelpEditListener();
			addMouseListener(popupHelpEditListener);
		}
		// Registers only on the first addNotify; the popup edit listener is likewise added only
		// once.
		if (helpRegistered) {
			Help.getInstance().register(this);
			helpRegistered = false;
		}			
	}

	@Override
	public String getHelpGroup() { return helpGroup; }

	@Override
	public String getHelpSection() {
		return null;
	}

	@Override
	public String getHelpTopic() { return null; }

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
		// Key "Options" gives "Options_Tip"; no key and no name gives null.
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
		// Stores the text directly in the client property that super.getToolTipText reads.
		putClientProperty("ToolTipText" , text);
	}

}
