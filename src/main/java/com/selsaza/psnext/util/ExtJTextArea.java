package com.selsaza.psnext.util;

import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Graphics;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JTextArea;
import javax.swing.JToolTip;

/**<p>
 * JTextArea that implements the ToolTipProvider interface in order to
 * provide enhanced (multiline and formatted) tooltip text.
 *</p>
 * 
 * @see ToolTipProvider
 * @see JCustomToolTip
 */
public class ExtJTextArea extends JTextArea implements ToolTipProvider
{
	public JToolTip toolTip = null;
	public String bundleId = null;
	/**
	 * Empty keeps getTipTitle falling back to the component name.
	 */
	public String resourceKey = ""; // used in tool tip but can't be null
	public String messagePattern = null;	// implements java.text.MessageFormat formatting
	public Object[] messageArgs = null;	//  for formatted strings
	
	/**
	 * Create a text area with help support
	 */
	public ExtJTextArea()
	{
		super();
        if(Util.isHelpEnabled() && Util.isHelpEditMode())
        {
            this.addMouseListener(new PopupHelpEditListener());
        }
	}
    
	/**
	 * Paint the component after preparing the graphics context.
	 */
	@Override
	public void paintComponent( Graphics g )
	{
		Util.prepareGraphics( g, true );
		super.paintComponent( g );
	}
	
	/**
	 * Sets the text of this component to the bundle value of the given key and keeps
	 * the key for help purposes.
	 * @param b the resource bundle
	 * @param key the key of the text in the bundle.
	 * @see #getText
	 */
    public void setBundleText(ResourceBundle b, String key)
    {
       super.setText(b.getString(key));
	   // The bundle must be an ExtResourceBundle.ForgivingResourceBundle, or this cast throws
	   // ClassCastException.
	   this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)b).baseName;
       this.resourceKey = key;	
    }
    
    /**
     * Sets the text for this component using a bundle message format string.
     *
     * @param b the resource bundle containing the message
     * @param key the string key
     * @param args args to the message
     */
    public void setBundleMessage(ResourceBundle b, String key, Object[] args)
    {
    	this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)b).baseName;
		this.resourceKey = key;
		// The raw pattern is kept so getTitle can return it and setTitle can reformat it later.
		this.messagePattern = b.getString( key );
		this.messageArgs = args;
		setText(this.getFormattedText());
    }

    /**
     * Sets the text for this component using a bundle string
     *
     * @param s The bundle string
     */
    public void setBundleString(BundleString s)
    {
		this.setBundleText( s.getBundle(), s.getKey() );
    }    
    
    /**
     * Sets the name of the component and registers it with the help system.
     * @param nm the name of the component
     */
    @Override
    public void setName(String nm)
    {
		super.setName(nm);
		// Every rename registers the component again with the help system.
		com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
    }
	
	/**
	 * Keeps the bundle and key of the area's help and tip, and names the area after the key.
	 */
	public void bindResource(ResourceBundle bundle, String key)
	{
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		this.resourceKey = key;
		this.setName(key);
	}

	/**
	 * Set the internal resource bundle ID for this text area.
	 * @param bundle the resource bundle containing the tip text
	 * @param id the component name to use for this text area.
	 */
	public void bindBundle(ResourceBundle bundle, String id)
	{
		// Unlike setBundleText, the resource key is left unchanged, so the tip title may still
		// come from an earlier key.
		this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		
		this.setToolTipText(null);	//clear out tip text
		this.setName(id);
	}
	
	/**
	 * @return  the string used to identify the bundle for components
	 */
	@Override
	public String getBundleId()
	{
		return this.bundleId;
	}
	/**
	 * @return the string used to key look up in the bundle
	 */
	@Override
	public String getResourceKey()
	{
		return this.resourceKey;
	}
	
	/**
	 * Empty hook for derived classes.
	 */
	public void setTextHook( String text )
	{}
	
	/**
	 * @return the message pattern if one is set, otherwise the help text of the resource key.
	 */
	@Override
	public String getTitle()
	{
		// With a pattern set, the title is the pattern itself, not the help text.
		if ((this.bundleId != null) && (this.resourceKey != null))
		{
			if( this.messagePattern != null )
			{
				// a message has been assigned: return the plain pattern
				return this.messagePattern;
			}
			else
			{			
				return com.selsaza.psnext.help.Help.getText(
									this.bundleId, this.resourceKey);
										
			}
		}
		else
		{
			return null;
		}
	}
	/**
	 * Sets the message pattern and updates the text.
	 */
	@Override
	public void setTitle( String title)
	{		
		messagePattern = title;
		// The new pattern is formatted only when bundleId and a non-empty resourceKey are set;
		// otherwise the text becomes null.
		setText( getFormattedText() );		
	}
	
	/**
	 * Return the message formatted with its arguments, or the title if there are no arguments.
	 */
	public String getFormattedText()
	{
		if ((this.bundleId != null) && (this.resourceKey != null) && (this.resourceKey.length() > 0))
		{
			if( this.messageArgs != null )
			{
				// MessageFormat fills placeholders such as {0} from messageArgs by index.
				return MessageFormat.format( this.messagePattern, this.messageArgs );
			}
			else
			{
				// Without arguments the unformatted title, pattern or help text, is used.
				return this.getTitle();
            }

        }
        else
        {
            return null;
        }
    }
	
	@Override
	public JToolTip createToolTip()
	{
		if (this.toolTip == null)
		{
			this.toolTip = new JCustomToolTip(this, true);
		}
		return this.toolTip;
	}
	
	/**
	 * Returns the key of the tool tip: the resource key or, failing that,
	 * the component name, followed by "_Tip".
	 */
	@Override
	public String getTipTitle()
	{
		if ((this.resourceKey != null) && (this.resourceKey.length() > 0))
		{
			return (this.resourceKey + "_Tip");
		}	//only way to have an id is if associated with another
			// component through getName()
		else if ((getName() != null) && (getName().length() > 0))
		{
			return (this.getName() + "_Tip");
		}
		else
		{
			return null;
		}
	}
    
	/**
	 * Returns the string to be used as the tooltip for the component.
     * @return the string or null
	 */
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
		    return com.selsaza.psnext.help.Help.getText(this.bundleId, this.getTipTitle());
        }
    }
	
	/**
	 * Set the tool tip text.
	 */
	@Override
	public void setTipTitle(String str)
	{
		this.setToolTipText(str);
	}
	
	/**
	 * Sets the string to be used as the tooltip for the component.
	 * @param text the tooltip text for the component.
	 */
	@Override
	public void setToolTipText(String text)
	{
		// Stored as a client property instead of through JComponent.setToolTipText, so
		// ToolTipManager registration is not done here.
		this.putClientProperty("ToolTipText",text);
	}
}
