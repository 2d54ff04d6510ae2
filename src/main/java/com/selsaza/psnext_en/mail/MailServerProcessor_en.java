/*
 * Holds English failure and diagnostic messages looked up by key through ResourceBundle; exactly
 * one value carries a format slot.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.MailServerProcessor. */
public class MailServerProcessor_en extends ListResourceBundle
{
	/**
	 * Key lookup is exact and case-sensitive; a key absent here is sought in the parent bundle and
	 * otherwise raises MissingResourceException.
	 */
	@Override
	protected Object[][] getContents()
	{
		// The _Req_1 text uses only {1}, so MessageFormat reads the second argument: with
		// arguments x and y it yields the base text followed by y, and x is not shown.
		return new Object[][] {
			{ "Batch_not_run", "Batch not run" },
			{ "Failed_during_AsgnSumBatchEmail", "Failed during asgn sum batch email" },
			{ "Failed_during_IssueSumBatchEmail", "Failed during issue sum batch email" },
			{ "Failed_during_ProjectBatchEmail", "Failed during project batch email" },
			{ "Failed_during_ResourceBatchEmail", "Failed during resource batch email" },
			{ "Failed_sending_test_email", "Failed sending test email" },
			{ "Failed_while_performing_a", "Failed while performing a" },
			{ "Failed_while_preparing_to_sendHTML", "Failed while preparing to send html" },
			{ "LoadBasicUsers_failed", "Load basic users failed" },
			{ "No_from_or_to_addresses", "No from or to addresses" },
			{ "PSServlet_getConfigData_failed", "Psservlet get config data failed" },
			{ "in_MailServerProcessor_doBatchEmailInitiatorReq_", "In mail server processor do batch email initiator req" },
			{ "in_MailServerProcessor_doBatchEmailInitiatorReq_1", "In mail server processor do batch email initiator req {1}" },
			{ "in_MailServerProcessor_doSendEmailActionReq", "In mail server processor do send email action req" },
		};
	}
}
