/*
 * Supplies English labels and error messages for a security settings panel. It covers password
 * length, strength, aging and history, login lockout, the text of reset messages, and whether
 * internal authentication is enabled.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SecurityPanel. */
public class SecurityPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Enforce_strong_password_checking and its 2 and 3 variants hold the same text but are
		// separate keys, so each can change on its own. Keys ending in an underscore drop it in
		// the text, and tfLockoutDur shows as Tf Lockout Dur, so callers must look up by key. A
		// missing key makes getString throw MissingResourceException unless a parent bundle has
		// it.
		return new Object[][] {
			{ "Admin_Reset_Password_Message", "Admin Reset Password Message" },
			{ "Age_Warn_Period_", "Age Warn Period" },
			{ "Allow_automatic_unlock_dur_", "Allow automatic unlock dur" },
			{ "Enforce_Admin_Unlock_", "Enforce Admin Unlock" },
			{ "Enforce_strong_check_error_", "Enforce strong check error" },
			{ "Enforce_strong_password_checking", "Enforce strong password checking" },
			{ "Enforce_strong_password_checking2", "Enforce strong password checking" },
			{ "Enforce_strong_password_checking3", "Enforce strong password checking" },
			{ "Integer_error", "Integer error" },
			{ "Internal_Authentication", "Internal Authentication" },
			{ "Internal_authentication_is_enabled_", "Internal authentication is enabled" },
			{ "Internal_authentication_is_not_enabled_", "Internal authentication is not enabled" },
			{ "Invalid_Login_Timeout_", "Invalid Login Timeout" },
			{ "Lockout_Dur_", "Lockout Dur" },
			{ "Max_Pswd_Age_", "Max Pswd Age" },
			{ "Min_Max_Age_error_", "Min Max Age error" },
			{ "Min_Pswd_Age_", "Min Pswd Age" },
			{ "Min_password_length", "Min password length" },
			{ "Minimum_password_length_error_", "Minimum password length error" },
			{ "Missing_password_tag", "Missing password tag" },
			{ "Num_Prev_Pswds_", "Num Prev Pswds" },
			{ "Number_of_invalid_login_", "Number of invalid login" },
			{ "Password_Aging", "Password Aging" },
			{ "Password_Validation", "Password Validation" },
			{ "Reset_subject_label", "Reset subject label" },
			{ "Reset_text_label", "Reset text label" },
			{ "Warning_period_Max_Age_error_", "Warning period Max Age error" },
			{ "tfLockoutDur", "Tf Lockout Dur" },
		};
	}
}
