package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.MailClientProcessor. */
public class MailClientProcessor_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Email_Initiation_was_NOT_", "Email initiation was not" },
			{ "Email_Initiation_was_NOT_1", "Email initiation was not {1}" },
			{ "Email_Initiation_was_NOT_2", "Email initiation was not {2}" },
			{ "Email_Initiation_was_NOT_3", "Email initiation was not {3}" },
			{ "Email_Initiation_was_NOT_4", "Email initiation was not {4}" },
			{ "Email_Initiation_was_NOT_5", "Email initiation was not {5}" },
			{ "Email_Initiation_was_NOT_6", "Email initiation was not {6}" },
			{ "Email_Initiation_was_NOT_7", "Email initiation was not {7}" },
			{ "Email_Initiation_was_NOT_8", "Email initiation was not {8}" },
			{ "File_was_not_found_n_n", "File was not found n n" },
			{ "File_was_not_found_n_n1", "File was not found n n1" },
			{ "File_was_not_found_n_n2", "File was not found n n2" },
			{ "Host_name_apprears_to_be_unknown_n_n", "Host name apprears to be unknown n n" },
			{ "Host_name_apprears_to_be_unknown_n_n1", "Host name apprears to be unknown n n1" },
			{ "Host_name_apprears_to_be_unknown_n_n2", "Host name apprears to be unknown n n2" },
			{ "Http_IO_error_from_given_domain", "Http io error from given domain" },
			{ "Http_IO_error_from_given_domain1", "Http io error from given domain1" },
			{ "Http_IO_error_from_given_domain2", "Http io error from given domain2" },
			{ "batchEmailInitiator_Exception", "Batch email initiator exception" },
			{ "clientBatchEmailInitiator_Exception", "Client batch email initiator exception" },
			{ "recreateServletEmailJobs_exception", "Recreate servlet email jobs exception" },
			{ "sendEmailAction_exception", "Send email action exception" },
		};
	}
}
