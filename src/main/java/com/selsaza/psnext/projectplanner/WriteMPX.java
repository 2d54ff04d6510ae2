/*
 * Holds the localized resource bundle used for MPX output and an empty nested output item class.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class WriteMPX {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.WriteMPX");

	class OutputItem {
	}

}
