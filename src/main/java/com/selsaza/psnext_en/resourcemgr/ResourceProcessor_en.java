/*
 * English progress texts, error reports and retry prompts for saving, locking and unlocking
 * resources, resource requests and contracts.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceProcessor.
 */
public class ResourceProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Numbered arguments need not appear in order. The first renumbering message shows the old
     * number {0}, the old name {2}, the new number {1} and the new name {3}. So arguments 10, 11,
     * A and A2 read number 10 and name A, saved with the number 11 and the name A2. The progress
     * pattern with 3 and 8 gives Updating resource 3 of 8. The lock and save errors end in a
     * newline, so several can be stacked in one text.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Error_locking_resource_0_n", "Error locking resource {0}\n" },
        { "Error_occurred_while_locking", "Error occurred while locking" },
        { "Error_occurred_while_locking1", "Error occurred while locking" },
        { "Error_saving_contract_0_", "Error saving contract {0}" },
        { "Error_saving_resource_0_n", "Error saving resource {0}\n" },
        { "PSNext", "The program" },
        { "Resource_Save_Error", "Resource Save Error" },
        { "Retry", "Retry" },
        { "Save_changes_to", "Save changes to {0}?" },
        { "Saving_", "Saving" },
        { "Saving_Contract", "Saving Contract" },
        { "Selsaza_PSNext", "The program" },
        { "Suppress_subsequent_warnings", "Suppress subsequent warnings" },
        { "This_resource_was_saved_but", "This resource was saved, but another resource already used its number {0} and name {2}: it was saved with the number {1} and the name {3}." },
        { "This_resource_was_saved_but1", "This resource was saved, but another resource already used its number {0}: it was saved with the number {1}." },
        { "This_resource_was_saved_but2", "This resource was saved, but another resource already used its name {0}: it was saved as {1}." },
        { "Unable_to_unlock_resource", "Unable to unlock resource" },
        { "Unable_to_unlock_resource_request", "Unable to unlock resource request" },
        { "Updating_resource_0_of_1_", "Updating resource {0} of {1}" },
        { "Would_you_like_to_try_saving", "The resource could not be saved. Would you like to try saving it again?" },
    };
}
