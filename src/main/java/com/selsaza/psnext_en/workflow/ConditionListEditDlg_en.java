/*
 * Supplies three button captions and the validator list edit title, in a new array built on each
 * getContents call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.ConditionListEditDlg. */
public class ConditionListEditDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Validator_List_Edit", "Validator List Edit" },
		};
	}
}
