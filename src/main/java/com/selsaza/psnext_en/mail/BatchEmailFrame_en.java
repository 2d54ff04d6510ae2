package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailFrame. */
public class BatchEmailFrame_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "About_PSNext_Batch_Email_Utility", "About the program batch email utility" },
			{ "E_xit_altX", "E xit alt x" },
			{ "File", "File" },
			{ "Help", "Help" },
			{ "Initiate_Batch_Email", "Initiate batch email" },
			{ "Initiate_Email", "Initiate email" },
			{ "Missing_ServletURL", "Missing servlet url" },
			{ "PSNextBatchEmail_must_have", "The program batch email must have" },
			{ "PSNext_Batch_Email_Utility", "The program batch email utility" },
			{ "ServletURLLabel", "Servlet urllabel" },
			{ "Servlet_URL_", "Servlet url" },
			{ "Successful_Batch_Email_Initiation", "Successful batch email initiation" },
			{ "_About_PSNext_Batch_Email", "About the program batch email" },
		};
	}
}
