/*
 * Exposes four document access entries, CL1 to CL4, as a list resource bundle; CL2 to CL4 pass an
 * extra trailing 0 that CL1 omits.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessOrgDocBundle extends ListResourceBundle
{
	/**
	 * Declared before contents so its entries receive an initialized bundle.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessOrgDocBundle");

	@Override
	public Object[][] getContents()
	{
		// Returns the shared static array itself, not a copy, on every call.
		return contents;
	}

	// General permissions for the Document objects
	public static final Object[][] contents = {
		{"CL1", new AccessBundleObject(bundle, "Read_Documents", "Read_Documents_Allows", 0,0,0, null, new String[] {"CL2", "CL3", "CL4"})},
		{"CL2", new AccessBundleObject(bundle, "Post_Documents", "Post_Documents_Allows",1,0,1, new String[] {"CL1"}, new String[] {"CL3", "CL4"}, 0)},
		{"CL3", new AccessBundleObject(bundle, "Initiate_Documents", "Initiate_Documents_Allows",2,0,2, new String[] {"CL1", "CL2"}, new String[] {"CL4"}, 0)},
		{"CL4", new AccessBundleObject(bundle, "Administer_Documents", "Administer_Documents_",3,0,3, new String[] {"CL1", "CL2", "CL3"}, null, 0)}
		};
}
