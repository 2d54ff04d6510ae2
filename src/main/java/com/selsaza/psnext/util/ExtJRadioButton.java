/*
 * Radio button whose label may come from a resource bundle, with '&' marking the mnemonic
 * character, and which reports its bundle, key and label to the help system so they can be edited.
 * setText strips the '&' and sets the mnemonic, getHelpAlt puts it back, and setHelpText sends
 * edited text through setText again. The button registers with Help the first time it is added to
 * a container.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.util.ResourceBundle;

import javax.swing.JRadioButton;
import javax.swing.JToolTip;

public class ExtJRadioButton extends JRadioButton implements ToolTipProvider {

	public JToolTip toolTip = null;
    public String helpName = null;
	public String bundleName = null;
	public String helpKey = "";
 	public boolean helpPending = true;

    public ExtJRadioButton() {
		super();
		// Help-edit mode is checked once, at construction; a button created outside that mode
		// never gets the edit listener later.
		if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) 
			addMouseListener(new PopupHelpEditListener());
    }

    public ExtJRadioButton(String text) {
        super(text);
		if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) 
			addMouseListener(new PopupHelpEditListener());
   }
        

	public ExtJRadioButton(BundleString bundleString) {
		this(bundleString.getBundle(), bundleString.getKey());
	}        

	public ExtJRadioButton(ResourceBundle bundle, String key) {
		// Passing the bundle text through this(String) routes it into the overridden setText, so
		// an '&' in the bundle value becomes the mnemonic.
		this(bundle.getString(key));
		helpKey = key;
     	bundleName = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
	}

    public void setTextFromBundle(ResourceBundle bundle, String key) { bindBundle(bundle, key); }
    public void setBundleText(ResourceBundle bundle, String key) { bindBundle(bundle, key); }

    public void bindBundle(ResourceBundle bundle, String key) {
    	this.setText(bundle.getString(key));
     	bundleName = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		helpKey = key;
    }
    
	// converts & to mnemonic char.
	@Override
	public void setText(String text) {
		// Only the first '&' is removed; for "&Auto" mnePos is 0, the label becomes "Auto" and the
		// mnemonic is 'A' at index 0.
		int mnePos = text.indexOf('&');
		if (mnePos > -1) {
			String testText = text.substring(0, mnePos) + text.substring(mnePos + 1);
			super.setText(testText);
			// A trailing '&' leaves mnePos equal to the stripped length, so no mnemonic is set.
			if (mnePos < testText.length()) {
				setMnemonic(testText.charAt(mnePos));
				setDisplayedMnemonicIndex(mnePos);
			}
		}  else {
			super.setText(text);
		}
    }

    /* (non-Javadoc)
	 * @see java.awt.Component#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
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
	public String getHelpParam() {
		return helpKey;
	}
	
	@Override
	public String getHelpAlt() {
		String text = getText();
		int mnemonicIndex = getDisplayedMnemonicIndex();
		if (mnemonicIndex > -1 && mnemonicIndex < text.length()) {
			// Reinserts '&' before the displayed mnemonic, so "Auto" with index 0 yields "&Auto",
			// the form setText accepts back.
			text = text.substring(0, mnemonicIndex) + "&" + text.substring(mnemonicIndex);
		}
		return text;
	}
	
	@Override
	public void setHelpText(String helpText) { 
		setText(helpText);
	}
		   
   // Lazily gets a tooltip object to pass
	@Override
	public JToolTip createToolTip() {
		if (toolTip == null) {
			toolTip = new JCustomToolTip(this, true);
		}
		return toolTip;
	}

	
    // returns tooltip in-bundle key
    @Override
    public String getTipTitle() {
    	// helpKey starts as an empty string, so an unbound button yields "_Tip"; the name fallback
    	// runs only if helpKey has been set to null.
    	if (helpKey != null) {
        	return helpKey + "_Tip";
    	}
        return getName() + "_Tip";
    }

    @Override
    public String getToolTipText() {
        String text = super.getToolTipText();
        if (text == null || text.length() <= 0) {
        	text = Help.getToolTipText(bundleName,getTipTitle());
        }
        return text;
    }

    // sets tooltip in-bundlekey
	@Override
	public void setTipTitle(String value) {
		setToolTipText(value);
	}

    // sets tooltip TEXT
    @Override
    public void setToolTipText(String value) {
        putClientProperty("ToolTipText", value);
    }
}
