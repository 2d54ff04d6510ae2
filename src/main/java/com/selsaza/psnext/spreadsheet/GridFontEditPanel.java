/*
 * Panel with no content of its own that holds a resource bundle loaded once for the class.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

import javax.swing.JPanel;

public class GridFontEditPanel extends JPanel
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("spreadsheet.GridFontEditPanel");
}
