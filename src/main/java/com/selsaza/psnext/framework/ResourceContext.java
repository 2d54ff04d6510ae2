package com.selsaza.psnext.framework;

/** What a sandbox keeps about the resources' work that is not in the resources themselves. */
public class ResourceContext {
    private final SubmitLog submitLog;

    public ResourceContext(Sandbox sandbox) {
        submitLog = new SubmitLog(sandbox);
    }

    /** The log of the timesheet submissions. */
    public SubmitLog getSubmitLog() {
        return submitLog;
    }
}
