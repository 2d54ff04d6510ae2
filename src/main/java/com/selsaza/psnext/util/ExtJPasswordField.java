/*
 * Password field that takes part in the help and tooltip system: bindBundle records the bundle
 * base name and key, setName registers the field with Help on its first call, and in help-edit
 * mode addNotify attaches a popup edit listener. Tooltip text comes from an explicitly set value
 * first, and otherwise from the bundle under a key ending in "_Tip".
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.util.ResourceBundle;

import javax.swing.JPasswordField;
import javax.swing.JToolTip;

public class ExtJPasswordField extends JPasswordField 
								implements ToolTipProvider  {

	public JToolTip toolTip = null;
    public String helpName = null;
	public String bundleName = null;
	public String helpKey = null;
 	public boolean helpPending = true;

    public ExtJPasswordField() {
    	super();
    }
    
	private PopupHelpEditListener helpEditListener = null;

	@Override
	public void addNotify() {
		super.addNotify();	
		// Runs on each addNotify, but the edit listener is added only once per field.
		if (helpEditListener == null && Util.isHelpEditAllowed() && Util.isHelpEditMode()) 
			addMouseListener(helpEditListener = new PopupHelpEditListener());
	}

    public void bindBundle(ResourceBundle bundle, String key) {
    	helpKey = key;
    	// The bundle must be an ExtResourceBundle.ForgivingResourceBundle; any other
    	// ResourceBundle makes this cast throw ClassCastException.
    	bundleName = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		setName( key );
    }
    
    /* (non-Javadoc)
 * @see java.awt.Component#setName(java.lang.String)
 */
@Override
public void setName(String name) {
		super.setName(name);
		// Because helpPending is cleared here, only the first setName registers the field with
		// Help; later renames do not register it again.
		if (helpPending) {
		    Help.getInstance().registerComponent(this);
		    helpPending = false;
		}
   }


	@Override
	public String getBundleName() {
		return bundleName;
	}
	
	/**
	 * Returns null, so the field exposes no editable help text; setHelpText below likewise ignores
	 * any edit.
	 */
	@Override
	public String getHelpParam() {
		return null;
	}
	
	@Override
	public String getHelpAlt() {
		return null;
	}
	
	@Override
	public void setHelpText(String helpText) { }	
   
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
    	if (helpKey != null) {
        	// For helpKey "login" the lookup key is "login_Tip"; with no key bound, the component
        	// name is used in its place.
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
