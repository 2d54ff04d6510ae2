/*
 * Gives English labels for per-user email options: three addresses, batching, scheduled task and
 * status update controls, and input errors.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GlobalUserEmailOptionDialogPlugin.
 */
public class GlobalUserEmailOptionDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The value of Invalid_day_input_n ends with a newline, so text joined after it starts on a
     * new line; no other value has one. In work_days the underscore shows as a space.
     */
    static final Object[][] contents = {
        { "Batch_email_messages", "Batch email messages" },
        { "Invalid_day_input_n", "Invalid day input\n" },
        { "Invalid_email_address", "Invalid email address" },
        { "My_email_address_1", "My email address 1" },
        { "My_email_address_2", "My email address 2" },
        { "My_email_address_3", "My email address 3" },
        { "My_email_addresses_selected", "My email addresses selected" },
        { "Scheduled_task_completion_control", "Scheduled task completion control" },
        { "Scheduled_task_completion_overdue_control", "Scheduled task completion overdue control" },
        { "Status_update_due_within_control", "Status update due within control" },
        { "Status_update_is_overdue_control", "Status update is overdue control" },
        { "work_days", "work days" },
    };
}
