package com.selsaza.psnext.framework;

import java.util.Date;

/**
 * The log of timesheet submissions of a sandbox: when the user last read each submission thread (the
 * notes of an assignment), as the user's collaboration options record it.
 */
public class SubmitLog {
    private final Sandbox sandbox;

    public SubmitLog(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** The date the user last read a submission thread, or null when it was never read. */
    public Date getCorrectionDate(long threadId) {
        return sandbox.getUserOptions().getCollaborationOptions().getLastRead(threadId);
    }
}
