/*
 * Declares the English texts of the light timesheet client as GWT Constants methods, each
 * returning one string. GWT.create generates the implementing class at compile time. A method
 * returns the text from the properties file for the current locale when that file defines its key,
 * and otherwise returns its @DefaultStringValue. The key is the method name, so renaming a method
 * disconnects it from existing translations.
 */
package com.selsaza.psnext_en.light.client;

import com.google.gwt.i18n.client.Constants;

/**
 * English strings of the light (GWT) timesheet client. GWT.create builds the implementation from
 * the default values.
 */
public interface InterfaceConstants extends Constants {

    /**
     * applicationTitle, title and smallScreenTitle share the same default but are separate keys,
     * so a locale file can give each one its own text.
     */
    @DefaultStringValue("Timesheet")
    String applicationTitle();

    @DefaultStringValue("Timesheet")
    String title();

    @DefaultStringValue("Timesheet")
    String smallScreenTitle();

    @DefaultStringValue("Accept")
    String acceptLabel();

    @DefaultStringValue("Decline")
    String declineLabel();

    @DefaultStringValue("OK")
    String okLabel();

    @DefaultStringValue("Cancel")
    String cancelLabel();

    @DefaultStringValue("Close")
    String closeLabel();

    /**
     * cancelButton and cancelLabel both default to Cancel, and changing one default leaves the
     * other unchanged.
     */
    @DefaultStringValue("Cancel")
    String cancelButton();

    @DefaultStringValue("Save")
    String save();

    @DefaultStringValue("Submit")
    String submit();

    @DefaultStringValue("Log out")
    String logout();

    @DefaultStringValue("Add Task")
    String addTask();

    @DefaultStringValue("Add Tasks")
    String addTaskTitle();

    @DefaultStringValue("Add Tasks")
    String addTasksButton();

    @DefaultStringValue("Actual effort")
    String actualEffortLabel();

    @DefaultStringValue("Actual")
    String actualEffortAltLabel();

    @DefaultStringValue("Planned effort")
    String plannedEffortLabel();

    @DefaultStringValue("Planned")
    String plannedEffortAltLabel();

    /**
     * This has the same default text as saveChangesConfirm, but the two methods are separate keys
     * and do not share an override.
     */
    @DefaultStringValue("Do you want to save your changes?")
    String confirmSaveChanges();

    @DefaultStringValue("Do you want to save your changes?")
    String saveChangesConfirm();

    @DefaultStringValue("Daily Notes")
    String dailyNotesTitle();

    @DefaultStringValue("Note")
    String noteTitle();

    @DefaultStringValue("Note")
    String noteColumnTitle();

    @DefaultStringValue("Date")
    String dateColumnTitle();

    @DefaultStringValue("Effort")
    String effortColumnTitle();

    @DefaultStringValue("Date:")
    String dateLabel();

    /**
     * The pattern letters follow GWT DateTimeFormat: MM is a two-digit month, dd a two-digit day
     * and yyyy a four-digit year, with the slashes kept as literal separators and the month
     * written first.
     */
    @DefaultStringValue("MM/dd/yyyy")
    String dateFormat();

    /**
     * A NumberFormat pattern that groups digits in threes and always shows exactly two decimals,
     * so 1234.5 is formatted as 1,234.50.
     */
    @DefaultStringValue("#,##0.00")
    String numberPattern();

    @DefaultStringValue("Error")
    String errorTitle();

    @DefaultStringValue("Type text to filter")
    String filterPrompt();

    /**
     * Although it is named like a getter, its key is still getLastUpdateText, and its default text
     * differs in case from headerLastUpdate.
     */
    @DefaultStringValue("Last update")
    String getLastUpdateText();

    @DefaultStringValue("ID")
    String headerId();

    @DefaultStringValue("Name")
    String headerName();

    @DefaultStringValue("Last Update")
    String headerLastUpdate();

    @DefaultStringValue("Notes")
    String headerNotes();

    @DefaultStringValue("Remaining Effort")
    String headerRemainingEffort();

    @DefaultStringValue("Status")
    String headerStatus();

    @DefaultStringValue("Total")
    String headerTotal();

    @DefaultStringValue("ID")
    String idHeader();

    @DefaultStringValue("Name")
    String nameHeader();

    @DefaultStringValue("The date is not valid.")
    String invalidDate();

    @DefaultStringValue("Please enter a valid number.")
    String invalidNumberMessage();

    @DefaultStringValue("Language:")
    String languageLabel();

    @DefaultStringValue("Log in")
    String loginButton();

    @DefaultStringValue("Login failed. Check your user name and password.")
    String loginFailed();

    @DefaultStringValue("Log in to your timesheet")
    String loginHeader();

    @DefaultStringValue("Please enter your user name and password.")
    String missingCredentials();

    @DefaultStringValue("No tasks were found for this project.")
    String noTasksMessage();

    @DefaultStringValue("Non-Project")
    String nonProjectId();

    @DefaultStringValue("Password:")
    String passwordLabel();

    @DefaultStringValue("User name:")
    String userNameLabel();

    @DefaultStringValue("Remember me")
    String rememberMe();

    @DefaultStringValue("Project:")
    String projectFilterLabel();

    @DefaultStringValue("Task:")
    String taskFilterLabel();

    @DefaultStringValue("Tasks")
    String taskListLabel();

    @DefaultStringValue("Time Rules")
    String timeRuleTitle();

    @DefaultStringValue("Total")
    String totalLabel();
}
