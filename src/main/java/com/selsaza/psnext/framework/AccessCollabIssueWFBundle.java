/*
 * Lists the four collaboration rights for issue workflows under keys CL1 to CL4, built from the
 * framework.AccessCollabIssueWFBundle texts. The layout matches the document workflow bundle, with
 * rights 0 to 3 in group 0 chained through grants and grantedBy, except that the three higher
 * rights need object right 1.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

@SuppressWarnings("serial")
public class AccessCollabIssueWFBundle extends ListResourceBundle {
  /**
   * Static fields initialize top to bottom, so this bundle must be set before contents is built;
   * with a null bundle each label would fall back to its raw key.
   */
  public static ResourceBundle resourceBundle=ExtResourceBundle.getResourceBundle("framework.AccessCollabIssueWFBundle");

	/**
	 * CL1 is allowed by default and needs no object right. CL2, CL3 and CL4 are off by default
	 * and, through isAllowedFor, pass only for a BasicUser holding object right 1.
	 */
	public static final Object[][] contents = new Object[][] {
		{
       "CL1",
			 new AccessBundleObject(resourceBundle,
			                        "Read_Collaboration",
			                        "Read_Collaboration_Allows",
			                        0,
			                        0,
			                        0,
			                        null,
			                        new String[] {
					"CL2",
					"CL3",
					"CL4"
			},
			                        true)
	},
		{
       "CL2",
			 new AccessBundleObject(resourceBundle,
			                        "Post_Collaboration",
			                        "Post_Collaboration_Allows",
			                        1,
			                        0,
			                        1,
			                        new String[] {
					"CL1"
				},
			                        new String[] {
					"CL3",
					"CL4"},
			                        1)
	},
		{
      "CL3",
			new AccessBundleObject(resourceBundle,
			                       "Initiate_Collaboration",
			                       "Initiate_Collaboration_Allows",
			                       2,
			                       0,
			                       2,
			                       new String[] {
					"CL1",
					"CL2"
			},
			                       new String[] {
					"CL4"
			},
			                       1)
	},
		{
       "CL4",
			new AccessBundleObject(resourceBundle,
			                       "Administer_Collaboration",
			                       "Administer_Collaboration_",
			                       3,
			                       0,
			                       3,
			                       new String[] {
					"CL1",
					"CL2",
					"CL3"
			},
			                       null,
			                       1)
	}
	};
	/**
	 * Returns the shared static array itself each time.
	 */
	public Object[][] getContents() {
		return contents;
	}
}
