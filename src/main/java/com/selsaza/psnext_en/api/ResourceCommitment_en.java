/*
 * English label for api.ResourceCommitment, one row mapping Resource_Commitment to the text
 * Resource commitment.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.ResourceCommitment. */
public class ResourceCommitment_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Resource_Commitment", "Resource commitment" },
		};
	}
}
