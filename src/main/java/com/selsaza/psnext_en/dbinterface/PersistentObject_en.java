/*
 * Supplies English texts for persistence messages about record locks, optimistic concurrency
 * conflicts, trigger events, view generation and remote communication errors. The only behavior is
 * the getContents override. ListResourceBundle reads its key and text pairs on the first lookup
 * and caches them in a map, so later lookups do not call the method again. Keys must match the
 * lookups exactly, case included. A key absent here falls through to a parent bundle, if one is
 * set, or else raises MissingResourceException.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.PersistentObject. */
public class PersistentObject_en extends ListResourceBundle {
    /**
     * Each inner pair is a key and then its text. ListResourceBundle throws NullPointerException
     * for a null key or value when it builds its map, and if a key appeared twice the later pair
     * would win.
     */
    protected Object[][] getContents() {
        // If these texts pass through MessageFormat, the braced digits are filled in order:
        // TriggerFiredMsg with T, R, 1 and 2 gives "Trigger T fired for R from 1 to 2". The Append
        // texts start with a space, so they can be joined straight onto a name.
        return new Object[][] {
            { "Can_t_call_getCount_on_a_DISTINCT", "Can t call getCount on a DISTINCT" },
            { "FullUserDisplay", "{0} ({1})" },
            { "MissingUser", "Unknown user {0}" },
            { "OfflineSessionAppend", " (offline session)" },
            { "Optimistic_concurrency_conflict", "Optimistic concurrency conflict" },
            { "Optimistic_concurrency_conflict1", "Optimistic concurrency conflict" },
            { "PendingSessionAppend", " (pending session)" },
            { "ReadonlyLockedByUser", "Read only" },
            { "SessionIDAppend", " (session {0})" },
            { "The_internalVersion_will_wrap", "The internalVersion will wrap" },
            { "This_record_is_currently_locked", "This record is currently locked {0}" },
            { "This_record_is_locked_by_another", "This record is locked by another" },
            { "TriggerBadTypeMsg", "The trigger type {1} does not apply to {0}" },
            { "TriggerBypassedMsg", "Trigger {0} bypassed for {1}" },
            { "TriggerFailedMsg", "Trigger {0} failed for {1}: {2}" },
            { "TriggerFiredMsg", "Trigger {0} fired for {1} from {2} to {3}" },
            { "TriggerFiredMsgNoSpan", "Trigger {0} fired for {1}" },
            { "ViewGenerationFailed", "View generation failed" },
            { "ViewTableCleared", "The table of the view {0} was cleared" },
            { "communication_err_beginRemoteBlobSelect", "Communication err beginRemoteBlobSelect {0}" },
            { "communication_err_beginRemoteSave", "Communication err beginRemoteSave {0}" },
            { "communication_err_beginRemoteSelect", "Communication err beginRemoteSelect {0}" },
            { "communication_err_delete", "Communication err delete {0}" },
            { "communication_err_endRemoteSave", "Communication err endRemoteSave {0}" },
            { "communication_err_endRemoteSelect", "Communication err endRemoteSelect" },
            { "communication_err_getNextRemoteBlobRecord", "Communication err getNextRemoteBlobRecord" },
            { "communication_err_getNextRemoteRecord", "Communication err getNextRemoteRecord" },
            { "communication_err_insert", "Communication err insert {0}" },
            { "communication_err_lock", "Communication err lock {0}" },
            { "communication_err_unlock", "Communication err unlock {0}" },
            { "communication_err_update", "Communication err update {0}" },
        };
    }
}
