/*
 * English texts for api.Project messages, covering opening, saving, publishing, interlink maps,
 * task links, templates, baselines and leveling. Most values are plain text, but a few are
 * MessageFormat patterns or carry leading or trailing characters that matter.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Project. */
public class Project_en extends ListResourceBundle
{
	/**
	 * The array is built fresh on each call, but ListResourceBundle calls this method once per
	 * bundle instance, on the first lookup, and keeps the pairs in its own map. Several values
	 * depend on exact characters: _does_not_exist_in_the_system_ starts with a space and
	 * The_project_was_not_opened_n ends with a line break, so trimming either value changes the
	 * output.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Placeholders are filled only through MessageFormat. Formatting not_saved_ with "Plan"
		// gives "Plan was not saved.", while Invalid_InterLink_map_entry_1 reads only {1}, so
		// formatting it with "a", "b" gives "Invalid inter link map entry b";
		// _does_not_exist_in_the_system_1 likewise reads only {1}. Keys that differ only by a
		// trailing digit, such as The_project_must_first_be, 1 and 2, hold the same text yet are
		// separate entries.
		return new Object[][] {
			{ "A_Task_with_ID_of_0_could", "A task with id of 0 could" },
			{ "CanNotApply", "Can not apply" },
			{ "Either_the_predecessor_or", "Either the predecessor or" },
			{ "Got_ProjectOpenSave_select", "Got project open save select" },
			{ "Invalid_InterLink_map_entry_", "Invalid inter link map entry" },
			{ "Invalid_InterLink_map_entry_1", "Invalid inter link map entry {1}" },
			{ "Invalid_InterLink_map_entry_2", "Invalid inter link map entry {2}" },
			{ "Invalid_Task_and_or_Project", "Invalid task and or project" },
			{ "NeedBufferTaskMsg", "Need buffer task msg" },
			{ "Problem_creating_List_for", "Problem creating list for" },
			{ "ProjAlreadyLoadedMsg", "Proj already loaded msg" },
			{ "Project", "Project" },
			{ "Project_setInterlinkFieldMap_", "Project set interlink field map" },
			{ "Project_xml_export_failed", "Project xml export failed" },
			{ "Project_xml_import_failed", "Project xml import failed" },
			{ "ResReqModeError", "Res req mode error" },
			{ "The_end_of_the_period_containing", "The end of the period containing" },
			{ "The_logged_in_user_does_not", "The logged in user does not" },
			{ "The_logged_in_user_does_not2", "The logged in user does not" },
			{ "The_predecessor_task_does", "The predecessor task does" },
			{ "The_project_can_not_be_saved", "The project can not be saved" },
			{ "The_project_must_be_opened", "The project must be opened" },
			{ "The_project_must_be_published_doc", "The project must be published doc" },
			{ "The_project_must_be_published_issue", "The project must be published issue" },
			{ "The_project_must_first_be", "The project must first be" },
			{ "The_project_must_first_be1", "The project must first be" },
			{ "The_project_must_first_be2", "The project must first be" },
			{ "The_project_was_not_opened_n", "The project was not opened\n" },
			{ "The_selected_project_could", "The selected project could" },
			{ "The_selected_project_could1", "The selected project could" },
			{ "The_successor_task_does_not", "The successor task does not" },
			{ "The_version_parameter_must", "The version parameter must" },
			{ "There_are_multiple_projects", "There are multiple projects" },
			{ "There_are_multiple_templates", "There are multiple templates" },
			{ "There_is_more_than_one_project", "There is more than one project" },
			{ "There_is_not_a_project_with", "There is not a project with" },
			{ "There_is_not_a_template_with", "There is not a template with" },
			{ "This_Project_object_was_constructed", "This project object was constructed" },
			{ "This_project_is_already_active_", "This project is already active" },
			{ "This_project_is_already_inactive_", "This project is already inactive" },
			{ "This_project_not_populated", "This project not populated" },
			{ "WrongVersionForPublish", "Wrong version for publish" },
			{ "You_can_not_save_a_project", "You can not save a project" },
			{ "_does_not_exist_in_the_system_", " does not exist in the system." },
			{ "_does_not_exist_in_the_system_1", "Does not exist in the system {1}" },
			{ "_does_not_have_interlink", "Does not have interlink" },
			{ "_has_different_data_type", "Has different data type" },
			{ "badstartdate", "The leveling finish date is before the leveling start date." },
			{ "invalidAction", "Invalid action" },
			{ "is_not_a_valid_baseline_number_", "Is not a valid baseline number" },
			{ "not_saved_", "{0} was not saved." },
			{ "pooled_risk_sim", "Pooled risk sim" },
			{ "projNotOpen", "Proj not open" },
			{ "request", "Resource request" },
			{ "setInterLinkSource_Project", "Set inter link source project" },
			{ "sysMapNotFound", "Sys map not found" },
			{ "task_outline", "Task outline" },
			{ "was_not_published_", "Was not published" },
			{ "work_package_permission", "Work package permission" },
			{ "wpDoesNotExist", "Wp does not exist" },
		};
	}
}
