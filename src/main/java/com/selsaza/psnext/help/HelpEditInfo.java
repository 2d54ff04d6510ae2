/*
 * Holds the help text and optional tool-tip text of one resource-bundle key so the help edit flow
 * can read and replace them. The constructors read both texts from the bundle up front, drop a
 * tool tip marked with '^' at both ends, and copy the formatted help text into title, text,
 * displayName and name; setHelpText refreshes those four fields. Getters fall back to the bundle
 * when no cached text is held, and the alias methods at the end forward to the core getters and
 * setters.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class HelpEditInfo implements ToolTipProvider
{
	public ResourceBundle bundle = null;
	public String bundleKey = null;
	public String tooltipKey = null;
	public String helpText = null;
	public String toolTipText = null;

	public Object[] messageArgs = null;
	/** The help text (formatted with the arguments) as callers read it: the title of the item. */
	public String title = null;
	public String text = null;
	public String displayName = null;
	public String name = null;

	/**
	 * Will process the optional tip text key as key+"_Tip".
	 */
	public HelpEditInfo(ResourceBundle _bundle, String _bundleKey) 
	{
		// The tip key is the help key plus "_Tip"; for example, "Save" gives "Save_Tip".
		this(_bundle, _bundleKey, _bundleKey+"_Tip");
	}
	/**
	 * Uses the given optional tip text key.
	 */
	public HelpEditInfo(ResourceBundle _bundle, String _bundleKey, String optionalTipKey) 
	{
		this(_bundle, _bundleKey, null, optionalTipKey);
	}
	
	public HelpEditInfo(ResourceBundle _bundle, String _bundleKey, Object[] _messageArgs, String optionalTipKey) 
	{
		bundle = _bundle;
		bundleKey = _bundleKey;
		messageArgs = _messageArgs;
		tooltipKey = optionalTipKey;
		// Help text is read only for a non-empty key; otherwise it stays null.
		if (bundle != null && bundleKey != null && bundleKey.length() > 0) {
			helpText = _bundle.getString(_bundleKey);
		}
		if (bundle != null && optionalTipKey != null && optionalTipKey.length() > 0) {
			final String value = bundle.getString(optionalTipKey);
			if (!(value.startsWith("^") && value.endsWith("^"))) toolTipText = value;
		}
		title = text = displayName = name = getFormattedHelpText();
	}
	
	public HelpEditInfo(BundleString _bundleString, Object[] messageArgs, String toolTipKey)
	{
		this(_bundleString.getBundle(), _bundleString.getKey(), messageArgs, toolTipKey);
	}
	



	@Override
	public String getBundleName() 
	{
		    // Expects a ForgivingResourceBundle; getBundleKey checks the type before calling this.
		    return ((ExtResourceBundle.ForgivingResourceBundle)bundle).getBaseName();
	}
	
	@Override
	public String getHelpKey() 
	{
		    return bundleKey;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsaza.psnext.help.HelpProvider#getHelpText()
	 */
	@Override
	public String getHelpText()
	{
		if(this.bundle != null && this.bundleKey != null)
		{
			// A text set by setHelpText takes precedence over the bundle value.
			if(this.helpText != null) return helpText;
			return bundle.getString(bundleKey);
		}
		return null;
	}

	public String getFormattedHelpText()
	{
		if (bundle != null && bundleKey != null && bundleKey.length() > 0) 
		{
			if (messageArgs != null) 
			{
				// Arguments fill MessageFormat placeholders; for example, "Delete {0}?" with
				// {"Task"} gives "Delete Task?".
				return MessageFormat.format(helpText, messageArgs);
			} else return getHelpText();
		} else return null;
	}
	
	@Override
	public void setHelpText(String newHelpText)
	{
		helpText = newHelpText;
		title = text = displayName = name = getFormattedHelpText();
	}
	
	@Override
	public String getTipTitle() 
	{
		// Returns the tip key, while setTipTitle sets the tip text; editHelpBundle tests this key
		// and writes the new text.
		return tooltipKey;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsaza.psnext.help.ToolTipProvider#getToolTipText()
	 */
	@Override
	public String getToolTipText()
	{
		if (bundle != null && tooltipKey != null)
			if(this.toolTipText != null) 
			{
				return toolTipText;
			} 
			else
			{
				String value = bundle.getString(tooltipKey);
				
				// A marked value returns null without being cached, so each call looks it up
				// again.
				if (value.startsWith("^") && value.endsWith("^"))
				{
					return null;
				}
				else 
				{
					toolTipText = value;
					return toolTipText;
				}
			}
		else return null;
	}

	@Override
	public void setTipTitle(String newToolTipText) 
	{
		toolTipText = newToolTipText;
	}

	// ---- the same under the other names they are called by ----

	/** The base name of the bundle edits are written to, or null when there is none to edit. */
	public String getBundleKey()
	{
		return bundle instanceof ExtResourceBundle.ForgivingResourceBundle ? getBundleName() : null;
	}

	/** The key of the short help, the tool tip. */
	public String getHelpKeyShort()
	{
		return tooltipKey;
	}

	public String getText()
	{
		return getHelpText();
	}

	public void setText(String newText)
	{
		setHelpText(newText);
	}

	public void setTextValue(String newText)
	{
		setHelpText(newText);
	}

	public String getDescription()
	{
		return getToolTipText();
	}

	public void setDescription(String newToolTipText)
	{
		setTipTitle(newToolTipText);
	}

	public void setTooltipValue(String newToolTipText)
	{
		setTipTitle(newToolTipText);
	}

	public String getFormattedText()
	{
		return getFormattedHelpText();
	}
}
