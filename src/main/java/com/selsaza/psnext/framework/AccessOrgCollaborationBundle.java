/*
 * Exposes four collaboration access entries, CL1 to CL4, as a list resource bundle, each built
 * from the shared text bundle.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessOrgCollaborationBundle extends ListResourceBundle
{
	/**
	 * Must precede contents in the source, since static fields initialize in order and every entry
	 * passes this bundle.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessOrgCollaborationBundle");
	@Override
	public Object[][] getContents()
	{
		// Each entry lists lower keys in one array and higher keys in the other: CL2 gives {CL1}
		// and {CL3, CL4}.
		return contents;
	}

	// General permissions for the collaboration objects
	public static final Object[][] contents =
			{
			{"CL1", new AccessBundleObject(bundle, "Read_Collaboration",
				"Read_Collaboration_Allows", 0,0,0, null, new String[] {"CL2", "CL3", "CL4"})},
			{"CL2", new AccessBundleObject(bundle, "Post_Collaboration",
				"Post_Collaboration_Allows",1,0,1, new String[] {"CL1"}, new String[] {"CL3", "CL4"})},
			{"CL3", new AccessBundleObject(bundle, "Initiate_Collaboration",
				"Initiate_Collaboration_Allows",2,0,2, new String[] {"CL1", "CL2"}, new String[] {"CL4"})},
			{"CL4", new AccessBundleObject(bundle, "Administer_Collaboration",
				"Administer_Collaboration_",3,0,3, new String[] {"CL1", "CL2", "CL3"}, null)}
			};
}
