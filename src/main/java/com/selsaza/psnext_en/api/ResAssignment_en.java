/*
 * English texts for api.ResAssignment: the ResAssignment label and the message saying an
 * assignment is not a labor resource.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.ResAssignment. */
public class ResAssignment_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ResAssignment", "Res assignment" },
			{ "This_assignment_is_not_a_LaborResource", "This assignment is not a labor resource" },
		};
	}
}
