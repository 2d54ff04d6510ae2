/*
 * Seven English status and failure messages for ResourceBundle lookup, one of which takes an
 * argument.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailJob. */
public class BatchEmailJob_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat, Job_failed_0_ and the argument timeout give Job failed timeout; the
		// other six values carry no slots.
		return new Object[][] {
			{ "Errors_processing_status_", "Errors processing status" },
			{ "Failed_during_", "Failed during" },
			{ "Failed_while_sending_", "Failed while sending" },
			{ "Job_failed_0_", "Job failed {0}" },
			{ "LoadBasicUsers_failed", "Load basic users failed" },
			{ "No_Batch_Email", "No batch email" },
			{ "Unknown_Status_regarded_as", "Unknown status regarded as" },
		};
	}
}
