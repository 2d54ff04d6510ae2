/*
 * Holds the English text for e-mail notification setup, all looked up by key through
 * ResourceBundle. It covers names of built-in notifications with their subject and content texts,
 * link labels and encryption choices. It also holds duplicate-import prompts and entry validation
 * messages.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.EmailSetupObject. */
public class EmailSetupObject_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this on the first lookup and copies the rows into a hash table, so
	 * row order has no effect. A second row with the same key would replace the first, and a null
	 * in any row throws NullPointerException.
	 */
	@Override
	protected Object[][] getContents()
	{
		// If a caller asks for a key that is missing here and in any parent bundle, getString
		// throws MissingResourceException, so keys must stay exactly as spelled. Many values are
		// the key with underscores turned into spaces, but some differ: BuiltIn_Batch_Asgn_Due
		// gives Built-in Batch Assignments Due, and Duplicate_Prompt gives a whole question.
		// Callers must find an entry by its key, not its text.
		return new Object[][] {
			{ "30ActionConversion_msg", "30Action Conversion msg" },
			{ "30BatchConversion_msg", "30Batch Conversion msg" },
			{ "BatchEntryInvalid", "Batch Entry Invalid" },
			{ "BatchEntryNoContent", "Batch Entry No Content" },
			{ "BatchEntryNotNamed", "Batch Entry Not Named" },
			{ "Batch_Asgn_Due_content", "Batch Asgn Due content" },
			{ "Batch_Asgn_Due_subject", "Batch Asgn Due subject" },
			{ "Batch_Asgn_Overdue_content", "Batch Asgn Overdue content" },
			{ "Batch_Asgn_Overdue_subject", "Batch Asgn Overdue subject" },
			{ "Batch_Issue_Due_content", "Batch Issue Due content" },
			{ "Batch_Issue_Due_subject", "Batch Issue Due subject" },
			{ "Batch_Issue_Overdue_content", "Batch Issue Overdue content" },
			{ "Batch_Issue_Overdue_subject", "Batch Issue Overdue subject" },
			{ "BuiltIn_Batch_Asgn_Due", "Built-in Batch Assignments Due" },
			{ "BuiltIn_Batch_Asgn_Overdue", "Built-in Batch Assignments Overdue" },
			{ "BuiltIn_Batch_Issue_Due", "Built In Batch Issue Due" },
			{ "BuiltIn_Batch_Issue_Overdue", "Built In Batch Issue Overdue" },
			{ "BuiltIn_Calendar_Rework", "Built In Calendar Rework" },
			{ "BuiltIn_Mod_Project_Asgns", "Built In Mod Project Asgns" },
			{ "BuiltIn_New_Issue", "Built In New Issue" },
			{ "BuiltIn_New_Project_Asgns", "Built In New Project Asgns" },
			{ "BuiltIn_Project_Initiate", "Built In Project Initiate" },
			{ "BuiltIn_Timesheet_Rework", "Built In Timesheet Rework" },
			{ "Cal_rework_content", "Cal rework content" },
			{ "Cal_rework_subject", "Cal rework subject" },
			{ "Collab_link_", "Collab link" },
			{ "Duplicate_Prompt", "Some of the imported e-mail notifications already exist. What should be done with them?" },
			{ "Duplicate_Title", "Duplicate E-mail Notifications" },
			{ "Encryption_None", "Encryption None" },
			{ "Encryption_SSLTLS", "Encryption SSLTLS" },
			{ "Encryption_STARTTLS", "Encryption STARTTLS" },
			{ "MyGantt_link_", "My Gantt link" },
			{ "New_Email_Item", "New Email Item" },
			{ "New_issue_content", "New issue content" },
			{ "New_issue_subject", "New issue subject" },
			{ "No_email_found", "No email found" },
			{ "Planner_link_", "Planner link" },
			{ "Proj_mod_asgns_content", "Proj mod asgns content" },
			{ "Proj_mod_asgns_subject", "Proj mod asgns subject" },
			{ "Proj_new_asgns_content", "Proj new asgns content" },
			{ "Proj_new_asgns_subject", "Proj new asgns subject" },
			{ "Project_initiate_content", "Project initiate content" },
			{ "Project_initiate_subject", "Project initiate subject" },
			{ "TS_rework_content", "TS rework content" },
			{ "TS_rework_subject", "TS rework subject" },
			{ "TemplateEntryInvalid", "Template Entry Invalid" },
			{ "TemplateEntryNotNamed", "Template Entry Not Named" },
			{ "Timesheet_link_", "Timesheet link" },
			{ "TriggeredEntryInvalid", "Triggered Entry Invalid" },
			{ "TriggeredEntryNoContent", "Triggered Entry No Content" },
			{ "TriggeredEntryNoTrigger", "Triggered Entry No Trigger" },
			{ "TriggeredEntryNotNamed", "Triggered Entry Not Named" },
			{ "Workflows", "Workflows" },
			{ "_Copy_", "Copy" },
		};
	}
}
