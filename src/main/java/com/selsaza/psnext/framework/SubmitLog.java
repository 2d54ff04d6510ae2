package com.selsaza.psnext.framework;

import java.util.Date;

/**
 * The log of timesheet submissions of a sandbox: the date each submission thread was last
 * corrected, kept in the sandbox under "correctionDate" and the thread id (Sandbox.keep).
 */
public class SubmitLog {
    private final Sandbox sandbox;

    public SubmitLog(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** The recorded correction date of a submission thread, or null when none was recorded. */
    public Date getCorrectionDate(long threadId) {
        Object kept = sandbox.lookup("correctionDate", Long.valueOf(threadId));
        return kept instanceof Date ? (Date) kept : null;
    }
}
