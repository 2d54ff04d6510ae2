/*
 * Maps sixteen keys to English labels and messages for ResourceBundle lookup; none of the values
 * has a format slot.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailFrame. */
public class BatchEmailFrame_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls getContents once per bundle instance, on the first lookup, and
	 * keeps the pairs in a map, so the new array built here is made only for that first call.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Keys are matched case-sensitively, so Servlet_URL_ and ServletURLLabel are separate
		// entries with different text.
		return new Object[][] {
			{ "About_PSNext_Batch_Email_Utility", "About the program batch email utility" },
			{ "E_xit_altX", "E xit altX" },
			{ "File", "File" },
			{ "Help", "Help" },
			{ "Initiate_Batch_Email", "Initiate batch email" },
			{ "Initiate_Email", "Initiate email" },
			{ "Missing_ServletURL", "Missing Servlet URL" },
			{ "PSNextBatchEmail_must_have", "The program Batch Email must have" },
			{ "PSNext_Batch_Email_Utility", "The program batch email utility" },
			{ "ServletURLLabel", "Servlet URL:" },
			{ "Servlet_URL_", "Servlet URL" },
			{ "Successful_Batch_Email_Initiation", "Successful batch email initiation" },
			{ "_About_PSNext_Batch_Email", "About the program batch email" },
			{ "About_PSNext_Batch_Email_Utility_desc", "About the program Batch Email Utility desc" },
			{ "Exit_BatchEmailApp", "Exit Batch Email App" },
			{ "Initiate_Batch_Email_desc", "Initiate Batch Email desc" },
		};
	}
}
