/*
 * Provides the responsibles caption and the ACL label text, two entries rebuilt on each
 * getContents call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateResponsiblesPanel. */
public class WFStateResponsiblesPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Responsibles", "Responsibles" },
			{ "ACL_label", "ACL label" },
		};
	}
}
