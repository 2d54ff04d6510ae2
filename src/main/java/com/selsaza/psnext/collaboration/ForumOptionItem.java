/*
 * Holds collaboration option values with defaults. getDialogPlugin creates a new
 * ForumOptionDialogPlugin for each call, which loads these fields into its controls and writes
 * them back.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

public class ForumOptionItem
	extends UserOptionItem {

	public UserOptionsDialogPlugin getDialogPlugin() {
		return new ForumOptionDialogPlugin(this);
	}

	public ForumOptionItem() {
	}

	public String caption = "Default";
	public String exampleText = "Example";
	public String note = "";
	public boolean firstFlag = true;
	public boolean secondFlag = false;
	/**
	 * Maps to the first, second or third radio button.
	 */
	public int selectedOption = 0; // 0 - 2
}
