/*
 * Panel whose titled border text comes from a resource bundle and which reports help group,
 * section and topic to the help system. Every title setter stores the bundle's base name as
 * helpGroup and the key as resourceName, keeps the looked-up text in titleText, and installs a
 * border made by Util.createTitledBorder. setBorder lets an ExtTitledBorder override those help
 * fields. setHelpTitle replaces titleText and rebuilds the title through buildTitle. buildTitle
 * either formats titleText with titleArgs or falls back to getHelpTopic.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.HelpProvider;
import com.selsaza.psnext.help.PopupHelpEditListener;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * ExtJPanel with titled borders and resource bundle support.
 */

public class ExtJTitledPanel extends ExtJPanel implements HelpProvider {

	public boolean titleEnabled = true;
	public String bundleKey = null;
	public String helpGroup = null;
	public String resourceName = "";
	public String titleText = null;
	/**
	 * When non-null, buildTitle formats titleText with these arguments.
	 */
	public Object titleArgs[] = null;
	/**
	 * Refers to the inner titled border, even when a compound border is installed, so
	 * setTitleColor and setHelpTitle can still reach it.
	 */
	public TitledBorder titledBorder = null;

	public ExtJTitledPanel(LayoutManager layoutManager , boolean isDoubleBuffered) {
		super(layoutManager, isDoubleBuffered);
		// The help modes are checked once, at construction; a listener is added to every instance
		// built while they are on.
		if (Util.isPopupHelpEnabled() && Util.isHelpEditMode()) addMouseListener(new PopupHelpEditListener());
	}

	public ExtJTitledPanel(LayoutManager layout) {
		this (layout , true);
	}
	
	public ExtJTitledPanel(boolean isDoubleBuffered) {
		this(new FlowLayout() ,isDoubleBuffered);
	}

	public ExtJTitledPanel() {
		this(true);
	}

	public ExtJTitledPanel(ResourceBundle bundle, String key) {
		this(true);
		String title = key;
		// With a null bundle the key itself becomes the title and helpGroup stays null.
		if (bundle != null) title = bundle.getString(key);
		titledBorder = Util.createTitledBorder(title);
		setBorder(titledBorder);
		if (bundle != null)
			helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)
					bundle).baseName;
		resourceName = key;
	}
	
	@Override
	public void setBorder(Border b) {
		super.setBorder(b);
		// This runs after the bundle setters have stored their fields, so an ExtTitledBorder's
		// help group and section replace them.
		if (b instanceof ExtTitledBorder) {
			ExtTitledBorder eb = (ExtTitledBorder)b;
			helpGroup = eb.getHelpGroup();
			resourceName = eb.getHelpSection();
		}
	}

	/**
	 * These five methods all delegate to setTitleFromBundle.
	 */
	public void setLocalizedTitle(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }
	public void bindTitle(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }
	public void setTitleResource(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }
	public void setBorderTitle(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }
	public void setBundleText(ResourceBundle bundle, String key) { setTitleFromBundle(bundle, key); }

	public void setTitleFromBundle(ResourceBundle bundle, String key) {
		String title = key;
		// With a null bundle only the border changes; the help fields and titleText keep their
		// values.
		if (bundle != null) {
			title = bundle.getString(key);
			titleText = bundle.getString(key);
			helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)
					bundle).baseName;
			resourceName = key;
		}
		titledBorder = Util.createTitledBorder(title);
		setBorder(titledBorder);
	}

	public void setCompoundTitle(ResourceBundle bundle, String key) {
		helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)
				bundle).baseName;
		resourceName = key;
		titleText = bundle.getString(key);
		titledBorder = Util.createTitledBorder(bundle.getString(key));
		// Adds an empty inset of 0 on top and 4 on the left, bottom and right inside the titled
		// border.
		setBorder(BorderFactory.createCompoundBorder(titledBorder,
                BorderFactory.createEmptyBorder(0,4,4,4)));
	}
	
	public void setTitleWithArgs(ResourceBundle bundle, String key, Object args[]) {
		helpGroup = ((ExtResourceBundle.ForgivingResourceBundle)
				bundle).baseName;
		resourceName = key;
		titleText = bundle.getString(key);
		titleArgs = args;
		// The fields must be set before this call, because buildTitle reads them. For example,
		// titleText "Tasks ({0})" with args {3} builds "Tasks (3)".
		titledBorder = Util.createTitledBorder(buildTitle());
		setBorder(BorderFactory.createCompoundBorder(titledBorder,
                BorderFactory.createEmptyBorder(0,4,4,4)));
	}
	
	public void setTitleColor(Color color) {
		// Requires that a title setter has run; if titledBorder is still null this throws
		// NullPointerException.
		titledBorder.setTitleColor(color);
	}

	@Override
	public String getName() {
		return super.getName();
	}
	
	@Override
	public void setName(String nm) {
		super.setName(nm);
	}	

	@Override
	public String getHelpGroup() {
		return helpGroup;
	}

	@Override
	public String getHelpSection() { 
		return resourceName;
	}

	@Override
	public String getHelpTopic() { 
		// A stored titleText takes priority over the help lookup; with no group or section the
		// result is null.
		if (helpGroup != null && resourceName != null) {
			if (titleText != null) return titleText;
			return Help.getText(helpGroup, resourceName);
		} else
			return null;
	}

	public String buildTitle() {
		// An empty or missing resourceName gives a null title.
		if (helpGroup != null && resourceName != null && resourceName.length() > 0) {
			if (titleArgs != null) return MessageFormat.format(titleText , titleArgs);
			else return getHelpTopic();
		}
		return null;		
	}
	
	@Override
	public void setHelpTitle(String s) {
		titleText = s;
		// Without a border only titleText is stored. With a border and no args, buildTitle returns
		// getHelpTopic, which returns s when group and section are set; otherwise the title
		// becomes null.
		if (titledBorder != null) {
			titledBorder.setTitle(this.buildTitle());
			repaint();
		}
	}

}
