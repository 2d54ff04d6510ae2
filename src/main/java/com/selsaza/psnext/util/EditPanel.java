package com.selsaza.psnext.util;

import java.util.ResourceBundle;

/** implemented by panels that can be placed in edit dialogs
 */
public interface EditPanel {
	
	/**
	 * Bundle for the panel's own texts.
	 */
	public ResourceBundle getResourceBundle();
	
	public String getTitle();

	/**
	 * Called to commit the panel's edits.
	 */
	public void apply();
	
	public static interface EditPanelProvider {
		public EditPanel getEditPanel();
	}
}
