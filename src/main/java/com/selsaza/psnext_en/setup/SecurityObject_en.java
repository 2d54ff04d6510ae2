/*
 * Gives English password messages: errors for length, age, reuse and strength checks, reset
 * instructions, and the default subject and body of a reset mail.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SecurityObject. */
public class SecurityObject_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Strong_password_check_error_0_1 takes a length, then a set of characters. With
		// MessageFormat, 8 and !@# it asks for at least 8 characters including one of the
		// characters !@#. Reset_msg_default puts its one argument at the very end.
		return new Object[][] {
			{ "ForceChangePS_use_client_", "Force Change PS use client" },
			{ "Force_reset_password_instructions_", "Force reset password instructions" },
			{ "Invalid_password", "Invalid password" },
			{ "MD5_password_error", "MD5 password error" },
			{ "Min_age_password_error_", "Min age password error" },
			{ "Min_length_password_error_0", "Min length password error {0}" },
			{ "Optional_reset_password_instructions_0", "Optional reset password instructions {0}" },
			{ "Previous_password_match_error", "Previous password match error" },
			{ "Reset_msg_default", "Your password has been reset. Your new password is {0}" },
			{ "Reset_subject_default", "Your password has been reset" },
			{ "Strong_password_check_error_0_1", "The password must be at least {0} characters long and contain an upper-case letter, a lower-case letter, a digit and one of the characters {1}" },
		};
	}
}
