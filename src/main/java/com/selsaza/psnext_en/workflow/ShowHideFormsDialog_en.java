/*
 * Gives the form list column and the show, hide and show-in-new captions, built fresh on every
 * getContents call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.ShowHideFormsDialog. */
public class ShowHideFormsDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Forms", "Forms" },
        { "Hide", "Hide" },
        { "Name", "Name" },
        { "Show", "Show" },
        { "ShowInNew", "Show In New" },
		};
	}
}
