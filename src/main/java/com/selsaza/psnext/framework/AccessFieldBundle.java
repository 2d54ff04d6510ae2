/*
 * Exposes two field access entries, Read and Write, as a list resource bundle; each entry names
 * the other in one of its key arrays.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessFieldBundle extends ListResourceBundle
{
  /**
   * Must stay above contents: static fields initialize in source order, and the entries read this
   * bundle.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessFieldBundle");
	@Override
	public Object[][] getContents()
	{
		return contents;
	}
	
	// General permissions for fields
	public static final Object[][] contents =
		{
			{"Read", new AccessBundleObject(bundle, "_Read", "Read_Field", 0, 0, 0, null, new String[] {"Write"})},
			{"Write", new AccessBundleObject(bundle, "_Write", "Write_Field", 1, 0, 1, new String[] {"Read"}, null)}
		};	
}
