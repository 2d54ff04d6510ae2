/*
 * Provides the one English message shown when menus are opened outside their own workspace.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

public class MenuOptionsDialogPlugin_en extends ListResourceBundle {
	/**
	 * Private, so only this class reaches the array, which getContents returns for
	 * ListResourceBundle to load.
	 */
	private static final Object[][] contents = {
		{ "Cannot_edit_or_display_menu", "The menus can be edited only from the workspace they belong to." },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
