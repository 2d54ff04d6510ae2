/*
 * Maps keys to English failure messages for ResourceBundle lookup, including numbered variants of
 * one message that differ only in which MessageFormat slot they carry or in trailing text. Several
 * values contain \n escapes, which Java turns into line feeds, so those messages span lines.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.MailClientProcessor. */
public class MailClientProcessor_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle loads these pairs once per bundle instance; a repeated key would let the
	 * later pair replace the earlier one in its map, and the two Http_IO numbered keys already
	 * share the base text.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Each _NOT_n value holds only slot {n}, so MessageFormat needs at least n+1 arguments:
		// formatting the _NOT_3 text with two arguments leaves {3} in the output as literal text.
		return new Object[][] {
			{ "Email_Initiation_was_NOT_", "Email Initiation was NOT" },
			{ "Email_Initiation_was_NOT_1", "Email Initiation was NOT {1}" },
			{ "Email_Initiation_was_NOT_2", "Email Initiation was NOT {2}" },
			{ "Email_Initiation_was_NOT_3", "Email Initiation was NOT {3}" },
			{ "Email_Initiation_was_NOT_4", "Email Initiation was NOT {4}" },
			{ "Email_Initiation_was_NOT_5", "Email Initiation was NOT {5}" },
			{ "Email_Initiation_was_NOT_6", "Email Initiation was NOT {6}" },
			{ "Email_Initiation_was_NOT_7", "Email Initiation was NOT {7}" },
			{ "Email_Initiation_was_NOT_8", "Email Initiation was NOT {8}" },
			{ "File_was_not_found_n_n", "File was not found\n\n" },
			{ "File_was_not_found_n_n1", "File was not found\nn1" },
			{ "File_was_not_found_n_n2", "File was not found\nn2" },
			{ "Host_name_apprears_to_be_unknown_n_n", "Host name apprears to be unknown\n\n" },
			{ "Host_name_apprears_to_be_unknown_n_n1", "Host name apprears to be unknown\nn1" },
			{ "Host_name_apprears_to_be_unknown_n_n2", "Host name apprears to be unknown\nn2" },
			{ "Http_IO_error_from_given_domain", "Http IO error from given domain" },
			{ "Http_IO_error_from_given_domain1", "Http IO error from given domain" },
			{ "Http_IO_error_from_given_domain2", "Http IO error from given domain" },
			{ "batchEmailInitiator_Exception", "Batch email initiator exception" },
			{ "clientBatchEmailInitiator_Exception", "Client batch email initiator exception" },
			{ "recreateServletEmailJobs_exception", "Recreate servlet email jobs exception" },
			{ "sendEmailAction_exception", "Send email action exception" },
		};
	}
}
