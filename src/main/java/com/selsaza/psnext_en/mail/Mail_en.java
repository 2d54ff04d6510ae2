/*
 * Supplies English mail setup and delivery error text for ResourceBundle lookup; the three keys
 * ending in 1 each pair with a base key and add a {1} slot.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.Mail. */
public class Mail_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Two values end in \n, a line feed, so text appended after them starts on a new line;
		// with MessageFormat, {1} takes the second argument and the first is left out.
		return new Object[][] {
			{ "Blank_from_address_in_init", "Blank from address in init" },
			{ "Check_setup", "Check setup" },
			{ "Failure_initializing_mail_n", "Failure initializing mail\n" },
			{ "Host_", "Host" },
			{ "Invalid_address_", "Invalid address" },
			{ "Invalid_address_1", "Invalid address {1}" },
			{ "Mail_was_not_sent_due_to_an", "Mail was not sent due to an" },
			{ "MessagingException", "Messaging exception" },
			{ "PSNext_Default_Administrator", "The program default administrator" },
			{ "Send_mail_failed_n", "Send mail failed\n" },
			{ "Sender_", "Sender" },
			{ "Unknown_host", "Unknown host" },
			{ "Valid_Host_name_is_required", "Valid host name is required" },
			{ "Valid_sent_address_", "Valid sent address" },
			{ "Valid_sent_address_1", "Valid sent address {1}" },
			{ "Valid_unsent_address_", "Valid unsent address" },
			{ "Valid_unsent_address_1", "Valid unsent address {1}" },
		};
	}
}
