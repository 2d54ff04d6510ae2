/*
 * A popup menu tied to one component and a title, shown only when it holds items. The constructor
 * stores both before running initialize and reports any failure instead of throwing.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ComponentPopupMenu extends JPopupMenu 
{
	public static final long serialVersionUID = 251793158741264894L;
	
	public static ResourceBundle bundle = 
		ExtResourceBundle.forBaseName("framework.ComponentPopupMenu");  //$NON-NLS-1$
	private boolean menuActive = false;

	public ExtJMenuItem menuItem=new ExtJMenuItem();	
	
	public JComponent component;
	public String title=null;
		
	public ComponentPopupMenu(JComponent aComponent,String aTitle)
	{
		setComponent(aComponent);
		setTitle(aTitle);
				
		// Construction completes even when initialize fails, so callers still get a menu.
		try 
		{
			initialize();
		} 
		catch(Exception e) 
		{
			ErrorProcessing.reportWithContext(e, "Initialization error in ComponentPopupMenu"); //$NON-NLS-1$
		}		
	}

	private void initialize() throws Exception {
		
	}
	
	private void setComponent(JComponent aComponent) {
		component=aComponent;
	}

	private void setTitle(String aTitle) {
		title=aTitle;
		
	}

	public boolean isMenuActive() {
		return menuActive;
	}

	/**
	 * A menu is shown only when it holds at least one item.
	 */
	public boolean canShow() {
		// getComponentCount counts the menu's child items, so an empty menu returns false.
		return getComponentCount() > 0;
	}
}
