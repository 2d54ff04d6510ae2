package com.selsaza.psnext.util;

import javax.swing.JMenuBar;

/**
 * The menu bar of the program's windows and components; its menus are ExtJMenus.
 */
public class ExtJMenuBar extends JMenuBar {

	public ExtJMenuBar() {
		super();
	}
}
