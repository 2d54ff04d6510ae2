package com.selsaza.psnext.util;

import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JToolTip;
import javax.swing.SpinnerModel;
import javax.swing.ToolTipManager;

/**
 * JSpinner that implements the ToolTipProvider interface in order to provide enhanced (multiline and formatted)
 * tooltip text.
 *
 * @see ToolTipProvider
 * @see JCustomToolTip
 */
public class ExtJSpinner extends JSpinner implements ToolTipProvider
{
	public JToolTip toolTip = null;
	public String helpPage = null;
	public String bundleId = null;
	public String resourceKey = "";
	public boolean helpPending = true;
	
	/**
	 * Creates a spinner with help support.
	 */
	public ExtJSpinner()
	{
		super();
        if(Util.isHelpEnabled() && Util.isHelpEditMode())
        {
            this.addMouseListener(new PopupHelpEditListener());
            // The cast assumes the default editor is a DefaultEditor, which holds for the models
            // JSpinner builds its editors for; a custom editor would throw here.
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)this.getEditor();
            editor.getTextField().addMouseListener(new PopupHelpEditListener());
        }
	}
	
	/**
	 * Creates a spinner for the given model with help support.
	 */
	public ExtJSpinner(SpinnerModel mdl)
	{
		super(mdl);
        if(Util.isHelpEnabled() && Util.isHelpEditMode())
        {
            this.addMouseListener(new PopupHelpEditListener());
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)this.getEditor();
            editor.getTextField().addMouseListener(new PopupHelpEditListener());
        }
	}
	
    @Override
    public void setName(String name)
    {
		super.setName(name);
    }
	
	/**
	 * Set the internal resource bundle ID for this spinner.
	 * @param bundle the resource bundle containing the tip text
	 * @param id the key that is also used as the component name of this spinner.
	 */
	public void bindBundle(ResourceBundle bundle, String id)
	{
		resourceKey = id;		
		// The bundle must be an ExtResourceBundle.ForgivingResourceBundle, or this cast throws
		// ClassCastException.
		bundleId = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		
		// Storing null as the client property makes getToolTipText fall back to the help text
		// looked up from bundleId and the tip title.
		this.setToolTipText(null);	//clear out tip text
		this.setName(id);
	}
	
	/**
	 * Overridden to add tool tip/help support.
	 * Registers the spinner, its buttons and its text field with the help system
	 * and removes them from the ToolTipManager.
	 */	
	@Override
	public void addNotify()
	{
		super.addNotify();
		// Runs only once: addNotify is called again each time the spinner is re-added to a
		// hierarchy, and helpPending stops repeat registration.
		if( helpPending )
		{
			Component comps[] = this.getComponents();
			for(int i = 0; i < comps.length; i++)
			{
				// only the arrow buttons are handled here
				if( comps[i] instanceof JButton )
				{
					com.selsaza.psnext.help.Help.getInstance().registerComponent((JComponent)comps[i]);
					// Taking the component out of the shared ToolTipManager leaves tooltips to the
					// help system alone.
					ToolTipManager.sharedInstance().unregisterComponent((JComponent)comps[i]);
				}
			}
			
			com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
			ToolTipManager.sharedInstance().unregisterComponent(this);
			
			// The text field is a separate child inside the editor, so it needs its own
			// registration to show help when hovered.
			com.selsaza.psnext.help.Help.getInstance().registerComponent(((DefaultEditor)getEditor()).getTextField());
			ToolTipManager.sharedInstance().unregisterComponent(((DefaultEditor)getEditor()).getTextField());
			helpPending = false;
		}
	}
	
	// ToolTipProvider implementation
	@Override
	public String getBundleId()
	{
		return this.bundleId;
	}
	@Override
	public String getResourceKey()
	{
		// Returns null even when bindBundle has set resourceKey; the key is used only through
		// getTipTitle.
		return null;
	}
	@Override
	public String getTitle()
	{
		return null;
	}
	@Override
	public void setTitle(String s)
	{}
	@Override
	public JToolTip createToolTip()
	{ 
		if (toolTip == null)
		{
			toolTip = new JCustomToolTip(this, true);
		}
		return toolTip;
	}
	@Override
	public String getTipTitle()
	{
		if ((this.resourceKey != null) && (this.resourceKey.length() > 0))
		{
			// The resource key takes precedence over the component name; for example, key "Qty"
			// gives "Qty_Tip".
			return (this.resourceKey + "_Tip");
		}
		else if ((getName() != null) && (getName().length() > 0))
		{
			return (this.getName() + "_Tip");
		}
		else
		{
			return null;
		}
	}
	@Override
	public String getToolTipText()
	{
		String text = super.getToolTipText();
		if (text != null && text.length() > 0)
		{
			return text;
		}
		else
		{
			return com.selsaza.psnext.help.Help.getText(
							bundleId, this.getTipTitle());
		}
	}

	@Override
	public void setTipTitle(String str)
	{
		this.setToolTipText(str);
	}
	@Override
	public void setToolTipText(String str)
	{
		// The text is stored as a client property instead of through JComponent.setToolTipText, so
		// the component is never registered with ToolTipManager here.
		this.putClientProperty("ToolTipText",str);
	}
	@Override
	public void setEditor(JComponent editor)
	{
		// Replacing the editor drops the listener and tooltip that were set on the old text field,
		// so the tooltip, and in help-edit mode the listener, are set again on the new one.
		super.setEditor(editor);
		if (editor instanceof DefaultEditor)
		{
			if(Util.isHelpEnabled() && Util.isHelpEditMode())
				((DefaultEditor)editor).getTextField().addMouseListener(new PopupHelpEditListener());
			((DefaultEditor)editor).getTextField().setToolTipText(this.getToolTipText());
		}
	}
}
